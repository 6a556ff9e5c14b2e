/*
 * Checks that the server-side clipboard rewrite done by statClipboard is picked up by the player
 * inventory menu's change detection. A recording synchronizer is installed on
 * player.inventoryMenu; it counts the initial-data send and logs every slot index passed to
 * sendSlotChange. One test runs the stat and then broadcastChanges, and expects the clipboard's
 * menu slot in the log. The other calls broadcastChanges with nothing modified and expects an
 * empty log.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.ContainerStatService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 验证统计改写剪贴板内容后，broadcastChanges 会下发对应槽位；
 * 内容未变时则不下发。
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class ContainerStatSyncGameTest {

    /**
     * Stands in for the network synchronizer. Only the initial-data and slot-change callbacks
     * record anything; the carried and data callbacks are no-ops.
     */
    private static final class RecordingSynchronizer implements ContainerSynchronizer {
        final List<Integer> changedSlots = new ArrayList<>();
        int initialDataCalls = 0;

        @Override
        public void sendInitialData(AbstractContainerMenu container, NonNullList<ItemStack> items,
                                    ItemStack carried, int[] initialData) {
            initialDataCalls++;
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu container, int slot, ItemStack itemStack) {
            changedSlots.add(slot);
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu containerMenu, ItemStack stack) {
            // 本路径不用，占位
        }

        @Override
        public void sendDataChange(AbstractContainerMenu container, int id, int value) {
        }
    }

    /** 服务端写入剪贴板内容后，broadcastChanges 必须真的把对应数据槽下发。 */
    @GameTest(template = "empty")
    public static void broadcastChangesSendsSlotAfterStat(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // 剪贴板放到玩家背包 0 号槽
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.IRON_INGOT), 32);
        ItemStack clipboard = clipboardWith(materials);
        player.getInventory().setItem(0, clipboard);

        AbstractContainerMenu menu = player.inventoryMenu;
        RecordingSynchronizer sync = new RecordingSynchronizer();
        // Installing the synchronizer sends initial data, which sets the baseline that
        // broadcastChanges later compares against; the test expects exactly one such call.
        menu.setSynchronizer(sync);
        helper.assertTrue(sync.initialDataCalls == 1, "建立基线时应发送一次初始数据");
        // Clearing the log leaves only slot changes sent by the later broadcastChanges.
        sync.changedSlots.clear();

        // Inventory slot 0 sits at a different index inside the menu, so the menu's slots are
        // scanned for the one backed by the player inventory at container slot 0. The value -1
        // means it was not found.
        int menuSlot = -1;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot.container == player.getInventory() && slot.getContainerSlot() == 0) {
                menuSlot = i;
                break;
            }
        }
        helper.assertTrue(menuSlot >= 0, "应能在菜单里定位到玩家背包槽 0");

        // 服务端改写剪贴板内容
        int[] result = ContainerStatService.statClipboard(player, 0,
                List.of(new ItemStack(Items.IRON_INGOT, 64)));
        helper.assertTrue(result != null && result[0] == 1, "应勾选 1 条");

        // Compares each menu slot with the baseline and sends only those that differ, which is
        // where a changed clipboard should show up.
        menu.broadcastChanges();
        helper.assertTrue(sync.changedSlots.contains(menuSlot),
                "broadcastChanges 必须下发被改动的剪贴板槽位 " + menuSlot
                        + "，实际下发：" + sync.changedSlots
                        + "（若为空，说明新旧值被判为相等 —— 客户端将永远看不到勾选）");
        helper.succeed();
    }

    /** 内容未变时 broadcastChanges 不应下发任何槽位。 */
    @GameTest(template = "empty")
    public static void noChangeMeansNoSlotUpdate(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.IRON_INGOT), 32);
        player.getInventory().setItem(0, clipboardWith(materials));

        AbstractContainerMenu menu = player.inventoryMenu;
        RecordingSynchronizer sync = new RecordingSynchronizer();
        menu.setSynchronizer(sync);
        // Nothing changes between setting the baseline and the broadcast, so any logged slot would
        // be a false difference.
        sync.changedSlots.clear();

        menu.broadcastChanges();
        helper.assertTrue(sync.changedSlots.isEmpty(),
                "无改动时不应下发任何槽位，实际：" + sync.changedSlots);
        helper.succeed();
    }

    /**
     * Same clipboard builder as in the other test class.
     */
    private static ItemStack clipboardWith(Map<ItemStack, Integer> materials) {
        ItemStack clipboard = new ItemStack(AllBlocks.CLIPBOARD.get().asItem());
        clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, ClipboardIO.buildContent(materials));
        return clipboard;
    }
}
