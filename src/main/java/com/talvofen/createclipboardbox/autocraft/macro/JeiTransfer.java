/*
 * Builds and sends one JEI recipe-transfer packet that moves one item into each requested crafting
 * grid slot, and is meant to run only once JEI is known to be loaded. canSend needs a live client
 * connection and a ConnectionToServer that can carry PacketRecipeTransfer.TYPE. transferRound
 * first validates its input and calls canSend. It then collects grid slots 1..9 and every menu
 * slot backed by the player's inventory, and picks the fullest matching stack for each placement.
 * Finally it sends a single packet. Each failure path returns false so the caller can fall back to
 * click placement.
 */
package com.talvofen.createclipboardbox.autocraft.macro;

import com.talvofen.createclipboardbox.CreateClipboardBox;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.common.network.packets.PacketRecipeTransfer;
import mezz.jei.common.transfer.TransferOperation;
import mezz.jei.neoforge.network.ConnectionToServer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * 直接引用 JEI 的实现类。{@link JeiBridge} 先用 ModList 判断 JEI 是否加载，
 * 只在确认加载后才调用这里。
 *
 * 流程：为每个目标格(1..9)在玩家背包槽中找一个源槽，组成传输操作，
 * 连同合成格槽位和背包槽位列表打包成 {@code PacketRecipeTransfer} 发给服务端。
 */
public final class JeiTransfer {

    private JeiTransfer() {
    }

    /** JEI 是否已加载。 */
    public static boolean isJeiLoaded() {
        // The null check makes this return false instead of throwing when no mod list is
        // available.
        return net.neoforged.fml.ModList.get() != null && net.neoforged.fml.ModList.get().isLoaded("jei");
    }

    /** 已连接服务器且能发送 JEI 摆盘包（canSendPacket）。 */
    public static boolean canSend() {
        if (!isJeiLoaded()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a client connection there is no server to send to, so JEI is never asked.
        if (mc == null || mc.getConnection() == null) {
            return false;
        }
        try {
            // A fresh ConnectionToServer is made per call; any exception here is logged and
            // treated as "cannot send".
            return new ConnectionToServer().canSendPacket(PacketRecipeTransfer.TYPE);
        } catch (Throwable t) {
            CreateClipboardBox.LOGGER.warn("[CCB] JEI canSendPacket \u68c0\u67e5\u5f02\u5e38: {}", t.toString());
            return false;
        }
    }

    /**
     * 用 JEI 发一次摆盘包，每轮摆一组；{@code sets} 仅用于日志。
     * 返回 true 表示包已发出；false 表示无法发送，调用方应回退点击摆盘。
     */
    public static boolean transferRound(AbstractContainerMenu menu, Inventory inv,
            List<CraftMacro.GridPlace> places, int sets) {
        // Besides null or empty input, sets below 1 is rejected even though sets is otherwise only
        // logged.
        if (menu == null || places == null || places.isEmpty() || sets < 1) {
            return false;
        }
        if (!canSend()) {
            CreateClipboardBox.LOGGER.warn("[CCB] JEI \u6446\u76d8\u901a\u9053\u4e0d\u53ef\u7528\uff08\u670d\u52a1\u7aef\u672a\u88c5 JEI \u6216\u672a\u63e1\u624b\uff09\uff0c\u56de\u9000\u70b9\u51fb\u6446\u76d8\u3002");
            return false;
        }

        List<TransferOperation> ops = new ArrayList<>();
        // 合成格槽位 1..9
        List<Integer> craftingSlots = new ArrayList<>();
        // 属于玩家背包的菜单槽位
        List<Integer> inventorySlots = new ArrayList<>();
        // Grid slot numbers are fixed at 1..9 whatever menu is passed in.
        for (int i = 1; i <= 9; i++) {
            craftingSlots.add(i);
        }
        // Identity comparison with inv keeps only slots backed by the player's own inventory; the
        // list holds menu slot indices, not inventory indices.
        for (var slot : menu.slots) {
            if (slot.container == inv) {
                inventorySlots.add(slot.index);
            }
        }

        // Every placement must find a source, otherwise the round returns before any packet is
        // built, so nothing partial is sent.
        for (CraftMacro.GridPlace p : places) {
            int invSlot = findBestInventorySlot(menu, inv, p.item());
            if (invSlot < 0) {
                // 背包里没有该材料：不发包，由调用方回退点击摆盘
                CreateClipboardBox.LOGGER.warn("[CCB] JEI \u6446\u76d8\u7f3a\u6599 {} (grid={})\uff0c\u56de\u9000\u3002",
                        p.item().getItem(), p.gridSlot());
                return false;
            }
            // Each operation moves a count of 1, so one round fills the grid for exactly one set.
            ops.add(new TransferOperation(invSlot, p.gridSlot(), 1));
        }

        try {
            var packet = new PacketRecipeTransfer(ops, craftingSlots, inventorySlots, false, true);
            new ConnectionToServer().sendPacketToServer(packet);
            CreateClipboardBox.LOGGER.info(
                    "[CCB] JEI \u6446\u76d8\u53d1\u5305 sets={} ops={}\uff08\u6bcf\u8f6e1\u7ec4\uff09", sets, ops.size());
            return true;
        } catch (Throwable t) {
            CreateClipboardBox.LOGGER.warn("[CCB] JEI \u6446\u76d8\u53d1\u5305\u5f02\u5e38: {}", t.toString());
            return false;
        }
    }

    /** 在背包槽里找与 {@code match} 同物品同组件且数量最多的槽，找不到返回 -1。 */
    private static int findBestInventorySlot(AbstractContainerMenu menu, Inventory inv,
            ItemStack match) {
        // bestCount starts at -1 so the first matching stack always wins; strict > keeps the
        // earliest slot on ties, e.g. counts 5, 12, 12 pick the second slot.
        int best = -1;
        int bestCount = -1;
        for (var slot : menu.slots) {
            if (slot.container != inv) {
                continue;
            }
            ItemStack stack = slot.getItem();
            // Components must match too, so a stack with extra data does not match a plain one of
            // the same item.
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, match)) {
                continue;
            }
            if (stack.getCount() > bestCount) {
                best = slot.index;
                bestCount = stack.getCount();
            }
        }
        return best;
    }

}
