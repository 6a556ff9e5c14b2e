/*
 * Turns an ordered map of item stacks to amounts into WRITTEN Create clipboard content and sends
 * it to the server as an edit of one inventory slot. buildContent calls entryText for each entry
 * and splits the entries into pages. writeToSlot or writeToOffhand then wraps the result in a
 * ClipboardEditPacket. The packet goes through sendToServer, so the write methods are meant for
 * the client side. readAllEntries does the reverse read and flattens every page of a stack into
 * one list.
 */
package com.talvofen.createclipboardbox.autocraft;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEditPacket;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

/**
 * 把"配方缺料"写进玩家【副手或背包】里的 Create 剪贴板。
 *
 * <p>写入经 Create 的 {@link ClipboardEditPacket} 发往服务端；{@link #buildContent} 产出的内容为 WRITTEN 类型。
 */
public class ClipboardIO {

    /** 副手槽位号。 */
    public static final int OFFHAND_SLOT = 40;
    /** 每页最大条目数。 */
    public static final int ENTRIES_PER_PAGE = 15;
    /** 组数标记字符（Unicode ▤）。 */
    public static final String STACK_MARK = "\u25A4";
    /** 组大小。 */
    public static final int STACK_SIZE = 64;

    private ClipboardIO() {}

    /** 该物品是否为 Create 剪贴板。 */
    public static boolean isClipboard(ItemStack stack) {
        // The check is against Create's clipboard block item, so any other stack is rejected.
        return AllBlocks.CLIPBOARD.isIn(stack);
    }

    /** 一次性读出剪贴板全部条目（拍平所有页）。 */
    public static List<ClipboardEntry> readAllEntries(ItemStack stack) {
        List<ClipboardEntry> result = new ArrayList<>();
        // Pages are appended in order, so the flat list keeps page order and entry order.
        for (List<ClipboardEntry> page : ClipboardEntry.readAll(stack)) {
            result.addAll(page);
        }
        return result;
    }

    /**
     * 渲染单个缺料条目文本：「物品名 x总数 | X▤ +Y」。
     * 物品名悬浮显示物品 → 黑色「 x总数」→ 灰色组数与余数。
     */
    public static MutableComponent entryText(ItemStack icon, int amount) {
        // The name is a translation key, so it is shown in the reader's language, and hovering
        // over it shows the icon stack.
        MutableComponent name = Component.translatable(icon.getDescriptionId())
                .setStyle(Style.EMPTY.withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_ITEM, new HoverEvent.ItemStackInfo(icon))));
        return Component.empty()
                .append(name)
                .append(Component.literal(" x" + amount).withStyle(ChatFormatting.BLACK))
                .append(Component.literal(" | " + (amount / STACK_SIZE) + STACK_MARK + " +" + (amount % STACK_SIZE))
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * 由有序的缺料 map（物品 → 份数）构建 WRITTEN 剪贴板内容（调用方负责排序）。
     *
     * <ul>
     * <li>{@code icon}：该物品数量为 1 的副本</li>
     * <li>{@code text}：{@link #entryText} 生成的条目文本</li>
     * <li>{@code itemAmount}：真实总数</li>
     * </ul>
     * 每页最多 {@link #ENTRIES_PER_PAGE} 条，超出部分写到下一页。
     */
    public static ClipboardContent buildContent(Map<ItemStack, Integer> materials) {
        List<List<ClipboardEntry>> pages = new ArrayList<>();
        List<ClipboardEntry> page = new ArrayList<>();
        for (Map.Entry<ItemStack, Integer> e : materials.entrySet()) {
            // The icon is copied before its count is set to 1, so the caller's map key is left
            // unchanged.
            ItemStack icon = e.getKey().copy();
            icon.setCount(1);
            int amount = e.getValue();
            MutableComponent text = entryText(icon, amount);
            // The entry starts unchecked and stores the real total as its amount, while the icon
            // stays at count 1.
            page.add(new ClipboardEntry(false, text).displayItem(icon, amount));
            // A page is closed once it reaches 15 entries. For example, 31 materials give pages of
            // 15, 15 and 1.
            if (page.size() >= ENTRIES_PER_PAGE) {
                pages.add(page);
                page = new ArrayList<>();
            }
        }
        // Adds the last partial page only if it has entries. An empty map gives no pages, and
        // exactly 15 entries give a single page.
        if (!page.isEmpty()) pages.add(page);
        // The content is not read-only, opens on the first page and carries no copied values.
        return new ClipboardContent(ClipboardOverrides.ClipboardType.WRITTEN,
                pages, false, 0, Optional.empty());
    }

    /**
     * 经 {@link ClipboardEditPacket} 把内容写进指定槽位的剪贴板：副手传 {@link #OFFHAND_SLOT}，
     * 背包传槽位号。
     */
    public static void writeToSlot(int slot, ClipboardContent content) {
        // The slot is a player inventory index, and 40 is the offhand in the player inventory
        // layout.
        CatnipServices.NETWORK.sendToServer(new ClipboardEditPacket(slot, content, null));
    }

    /** 把内容写入玩家副手剪贴板。 */
    public static void writeToOffhand(ClipboardContent content) {
        writeToSlot(OFFHAND_SLOT, content);
    }
}
