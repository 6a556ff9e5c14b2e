/*
 * Helpers that write edited tree results back to a clipboard the player is holding. The slot
 * pickers check the off hand and main hand with `ClipboardIO.isClipboard` and return an inventory
 * slot index, or -1 when there is no player or no clipboard. `write` builds clipboard content from
 * a material map and stores it in a slot chosen by one of the pickers. `slotName` labels that slot
 * for display.
 */
package com.talvofen.createclipboardbox.client.tree;

import com.talvofen.createclipboardbox.autocraft.ClipboardIO;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * 把树编辑结果写回手持剪切板的助手。
 * <ul>
 *     <li>{@link #write(int, Map)} —— 把材料打包写入指定剪切板槽位</li>
 *     <li>{@link #pickClipboardSlot(Minecraft)} / {@link #pickMainHandSlot} / {@link #pickOffhandSlot} ——根据
 *        副/主手是否持有剪切板选择目标槽位</li>
 * </ul>
 */
public final class TreeEditWriter {

    private TreeEditWriter() {}

    /**
     * 选择目标剪切板槽位。优先级：副手 → 主手 → 无（返回 -1）。
     */
    public static int pickClipboardSlot(Minecraft mc) {
        // A null client or an absent player means there is no target.
        if (mc == null || mc.player == null) return -1;
        ItemStack off = mc.player.getOffhandItem();
        // When both hands hold a clipboard, the off hand wins.
        if (ClipboardIO.isClipboard(off)) return Inventory.SLOT_OFFHAND;
        ItemStack main = mc.player.getMainHandItem();
        // The main hand resolves to the selected hotbar index, so the result is an ordinary
        // inventory slot number.
        if (ClipboardIO.isClipboard(main)) return mc.player.getInventory().selected;
        return -1;
    }

    /**
     * 把 {@code materials} 打包为剪切板内容并写入 {@code slot}。
     */
    public static void write(int slot, Map<ItemStack, Integer> materials) {
        // The slot is passed through unchanged, so callers pick it first with one of the methods
        // above.
        ClipboardIO.writeToSlot(slot, ClipboardIO.buildContent(materials));
    }

    /** 主手槽位（仅当主手是剪切板），否则 -1。*/
    public static int pickMainHandSlot(Minecraft mc) {
        if (mc == null || mc.player == null) return -1;
        return ClipboardIO.isClipboard(mc.player.getMainHandItem()) ? mc.player.getInventory().selected : -1;
    }

    /** 副手槽位（仅当副手是剪切板），否则 -1。 */
    public static int pickOffhandSlot(Minecraft mc) {
        if (mc == null || mc.player == null) return -1;
        return ClipboardIO.isClipboard(mc.player.getOffhandItem()) ? Inventory.SLOT_OFFHAND : -1;
    }

    /** 槽位的显示名：副手或主手。 */
    public static Component slotName(int slot) {
        // Any value other than the off-hand constant, including -1, is labeled as the main hand.
        return slot == Inventory.SLOT_OFFHAND
                ? Component.translatable("gui.createclipboardbox.tree.slot.offhand")
                : Component.translatable("gui.createclipboardbox.tree.slot.main");
    }
}
