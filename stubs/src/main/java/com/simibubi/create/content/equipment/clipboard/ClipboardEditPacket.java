// Stand-in for Create 6: client edit of a held clipboard, applied by the server to the given inventory slot.
package com.simibubi.create.content.equipment.clipboard;

import java.util.List;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;

import net.createmod.catnip.net.base.ServerboundPacketPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** clipboardContent null removes the data; targetedBlock null edits the item in slot hotbarSlot. */
public record ClipboardEditPacket(int hotbarSlot, ClipboardContent clipboardContent, BlockPos targetedBlock)
        implements ServerboundPacketPayload {
    public static final Type<ClipboardEditPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create", "clipboard_edit"));

    @Override
    public Type<ClipboardEditPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ServerPlayer player) {
        // Edits aimed at a placed clipboard need its block entity; no such block entities exist here.
        if (targetedBlock != null)
            return;
        ItemStack stack = player.getInventory().getItem(hotbarSlot);
        if (!AllBlocks.CLIPBOARD.isIn(stack))
            return;
        if (clipboardContent == null) {
            stack.remove(AllDataComponents.CLIPBOARD_CONTENT);
            return;
        }
        if (hasClickEvent(clipboardContent))
            return;
        stack.set(AllDataComponents.CLIPBOARD_CONTENT, clipboardContent);
    }

    private static boolean hasClickEvent(ClipboardContent content) {
        for (List<ClipboardEntry> page : content.pages())
            for (ClipboardEntry entry : page)
                if (entry.text != null && hasClickEvent(entry.text))
                    return true;
        return false;
    }

    private static boolean hasClickEvent(Component text) {
        if (text.getStyle().getClickEvent() != null)
            return true;
        for (Component sibling : text.getSiblings())
            if (hasClickEvent(sibling))
                return true;
        return false;
    }
}
