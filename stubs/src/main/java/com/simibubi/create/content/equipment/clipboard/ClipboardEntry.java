// Stand-in for Create 6: one mutable clipboard line (check box, text, optional item icon with amount).
package com.simibubi.create.content.equipment.clipboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.simibubi.create.AllDataComponents;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public class ClipboardEntry {
    public boolean checked;
    public MutableComponent text;
    public ItemStack icon;
    public int itemAmount;

    public ClipboardEntry(boolean checked, MutableComponent text) {
        this.checked = checked;
        this.text = text;
        this.icon = ItemStack.EMPTY;
        this.itemAmount = 0;
    }

    public ClipboardEntry displayItem(ItemStack icon, int amount) {
        this.icon = icon;
        this.itemAmount = amount;
        return this;
    }

    /** Fresh mutable page lists holding the stack's entry objects; empty when the stack has no clipboard data. */
    public static List<List<ClipboardEntry>> readAll(ItemStack clipboardItem) {
        List<List<ClipboardEntry>> pages = new ArrayList<>();
        ClipboardContent content = clipboardItem.get(AllDataComponents.CLIPBOARD_CONTENT);
        if (content == null)
            return pages;
        for (List<ClipboardEntry> page : content.pages())
            pages.add(new ArrayList<>(page));
        return pages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ClipboardEntry other))
            return false;
        return checked == other.checked && Objects.equals(text, other.text)
                && ItemStack.isSameItemSameComponents(icon, other.icon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(checked, text, icon.getItem(), icon.getComponents());
    }
}
