/*
 * End-to-end game tests for the container stat service, run against a real item vault block and a
 * clipboard item carrying a real content component. Most tests follow one path: place a vault,
 * fill it through its item handler capability, read it with readContainer, write a material list
 * onto a clipboard in inventory slot 0, then run statClipboard and read the entries back with
 * ClipboardIO. The other tests feed statClipboard or compute a hand-built stack list, or check
 * that readContainer returns null for unloaded, distant or non-container positions. Further tests
 * check that the rewritten clipboard no longer matches a pre-stat copy, and that compute leaves
 * its input entries untouched.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.ContainerStatService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 容器统计的端到端测试：真实物品保险柜、真实剪贴板内容组件。
 * 断言读取结果与勾选结果。
 */
@GameTestHolder("createclipboardbox")
@PrefixGameTestTemplate(false)
public class ContainerStatGameTest {

    /**
     * Template-relative position shared by the vault tests; each test converts it with absolutePos
     * before touching the level.
     */
    private static final BlockPos VAULT = new BlockPos(1, 1, 1);

    /** 在指定模板坐标建保险柜并造一个创造模式 mock 玩家（站在箱子正上方）。 */
    private static Player playerAt(GameTestHelper helper, BlockPos pos) {
        // The vault must exist before the capability lookup or readContainer runs, so block
        // placement comes first.
        helper.setBlock(pos, AllBlocks.ITEM_VAULT.get().defaultBlockState());
        BlockPos abs = helper.absolutePos(pos);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Adding 0.5 on X and Z and 1.0 on Y puts the player over the centre of the block's top
        // face, well inside interaction range.
        player.teleportTo(abs.getX() + 0.5, abs.getY() + 1.0, abs.getZ() + 0.5);
        return player;
    }

    @GameTest(template = "empty")
    public static void vaultContentsTickClipboard(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player player = playerAt(helper, VAULT);
        BlockPos abs = helper.absolutePos(VAULT);

        // 保险柜暴露 ItemHandler，塞入 64 个铁锭
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, abs, null);
        helper.assertTrue(handler != null, "保险柜应暴露 ItemHandler 能力");
        // Passing false for simulate makes the insert real, so the 64 ingots land in vault slot 0.
        handler.insertItem(0, new ItemStack(Items.IRON_INGOT, 64), false);

        // A null result means readContainer rejected the position, so the test asserts non-null
        // before using the list.
        List<ItemStack> contents = ContainerStatService.readContainer(level, player, abs);
        helper.assertTrue(contents != null, "readContainer 不应拒绝已加载且在距离内的容器");
        // Counts are summed over every returned stack, so the check holds however the vault
        // reports its slots.
        int iron = contents.stream().filter(s -> s.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum();
        helper.assertTrue(iron == 64, "应读到铁锭 64，实际 " + iron);

        // 剪贴板需求 32 个铁锭，放进槽位 0
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        // The one-count stack serves only as the item key, and 32 is the required amount written
        // onto the clipboard.
        materials.put(new ItemStack(Items.IRON_INGOT), 32);
        player.getInventory().setItem(0, clipboardWith(materials));

        // result[0] is the number of entries checked off: 64 available is at least 32 required, so
        // exactly one entry is expected.
        int[] result = ContainerStatService.statClipboard(player, 0, contents);
        helper.assertTrue(result != null, "剪贴板槽位应有效");
        helper.assertTrue(result[0] == 1, "应勾选 1 条，实际 " + result[0]);

        // The stack is fetched from the inventory again to check what statClipboard wrote back
        // into slot 0.
        List<ClipboardEntry> after = ClipboardIO.readAllEntries(player.getInventory().getItem(0));
        helper.assertTrue(after.size() == 1 && after.get(0).checked, "铁锭条目应被勾选");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void partialSupplyReducesAmount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player player = playerAt(helper, VAULT);
        BlockPos abs = helper.absolutePos(VAULT);
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, abs, null);
        helper.assertTrue(handler != null, "保险柜应暴露 ItemHandler 能力");
        handler.insertItem(0, new ItemStack(Items.IRON_INGOT, 64), false);
        List<ItemStack> contents = ContainerStatService.readContainer(level, player, abs);
        helper.assertTrue(contents != null, "应读到容器内容");

        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        // The clipboard asks for 100 while the vault holds 64, so 100 - 64 = 36 should remain
        // required and the entry should stay unchecked.
        materials.put(new ItemStack(Items.IRON_INGOT), 100);
        player.getInventory().setItem(0, clipboardWith(materials));

        int[] result = ContainerStatService.statClipboard(player, 0, contents);
        helper.assertTrue(result != null, "剪贴板槽位应有效");
        // result[1] counts entries whose amount was reduced without being checked off.
        helper.assertTrue(result[1] == 1, "应更新 1 条，实际 " + result[1]);
        List<ClipboardEntry> after = ClipboardIO.readAllEntries(player.getInventory().getItem(0));
        helper.assertTrue(after.size() == 1, "应仍为 1 条");
        helper.assertTrue(!after.get(0).checked, "部分满足不应勾选");
        helper.assertTrue(after.get(0).itemAmount == 36, "剩余需求应为 36，实际 " + after.get(0).itemAmount);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void rejectsUnloadedPosition(GameTestHelper helper) {
        // No block is placed here, and the position below lies far outside the test structure.
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // 远离加载区块的坐标，必须被拦截而非抛异常
        List<ItemStack> contents = ContainerStatService.readContainer(helper.getLevel(), player,
                new BlockPos(999_999, 100, 999_999));
        helper.assertTrue(contents == null, "未加载位置应返回 null 而不是抛异常");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void rejectsOutOfRange(GameTestHelper helper) {
        Player player = playerAt(helper, VAULT);
        BlockPos abs = helper.absolutePos(VAULT);
        // The vault stays loaded and the player moves about 1000 blocks away on X and Z, so only
        // the distance check can reject the read.
        player.teleportTo(abs.getX() + 1000, abs.getY(), abs.getZ() + 1000);
        List<ItemStack> contents = ContainerStatService.readContainer(helper.getLevel(), player, abs);
        helper.assertTrue(contents == null, "超出交互距离应返回 null");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void rejectsNonContainer(GameTestHelper helper) {
        // A separate position holding plain stone, a block with no item handler.
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, Blocks.STONE);
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        BlockPos abs = helper.absolutePos(pos);
        player.teleportTo(abs.getX() + 0.5, abs.getY() + 1.0, abs.getZ() + 0.5);
        List<ItemStack> contents = ContainerStatService.readContainer(helper.getLevel(), player, abs);
        helper.assertTrue(contents == null, "石头不是容器，应返回 null");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void rejectsNonClipboardSlot(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Slot 0 holds stone rather than a clipboard, so statClipboard is expected to return null
        // instead of a zero result.
        player.getInventory().setItem(0, new ItemStack(Items.STONE));
        int[] result = ContainerStatService.statClipboard(player, 0,
                List.of(new ItemStack(Items.IRON_INGOT, 64)));
        helper.assertTrue(result == null, "非剪贴板槽位应返回 null");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void noMatchReturnsZero(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.IRON_INGOT), 32);
        player.getInventory().setItem(0, clipboardWith(materials));
        // Only gold is supplied against an iron requirement. The slot does hold a clipboard, so
        // the result must be non-null and read {0, 0}.
        int[] result = ContainerStatService.statClipboard(player, 0,
                List.of(new ItemStack(Items.GOLD_INGOT, 64)));
        helper.assertTrue(result != null, "剪贴板槽位应有效");
        helper.assertTrue(result[0] == 0 && result[1] == 0, "无匹配应返回 {0,0}");
        helper.succeed();
    }

    /**
     * 外来线程读 ServerLevel 的方块实体应得到 null，
     * 说明容器内容必须由服务端线程读取。
     */
    @GameTest(template = "empty")
    public static void blockEntityIsNullFromForeignThread(GameTestHelper helper) {
        helper.setBlock(VAULT, AllBlocks.ITEM_VAULT.get().defaultBlockState());
        ServerLevel level = helper.getLevel();
        BlockPos abs = helper.absolutePos(VAULT);
        // 基线：服务端线程读有实体
        helper.assertTrue(level.getBlockEntity(abs) != null, "服务端线程应能取到方块实体");
        // Starting at true means the final assertion fails if the probe thread never overwrites
        // the value.
        boolean[] foreignSawEntity = {true};
        Throwable[] foreignError = {null};
        // Single-element arrays let the lambda report its result and any throwable back to the
        // test thread.
        Thread foreign = new Thread(() -> {
            try {
                foreignSawEntity[0] = level.getBlockEntity(abs) != null;
            } catch (Throwable t) {
                foreignError[0] = t;
            }
        }, "ccb-foreign-thread-probe");
        foreign.start();
        try {
            // The join waits at most 10 seconds, and the isAlive check below turns a stuck probe
            // into a test failure rather than a hang.
            foreign.join(10_000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
        helper.assertTrue(!foreign.isAlive(), "探测线程不应卡住");
        helper.assertTrue(foreignError[0] == null,
                "外来线程读取不应抛异常，实际：" + foreignError[0]);
        helper.assertTrue(!foreignSawEntity[0],
                "外来线程读 ServerLevel 的方块实体应为 null —— 这正是容器内容必须由服务端线程读取的原因");
        helper.succeed();
    }

    /**
     * 统计勾选后，剪贴板物品必须与操作前快照不再 matches，
     * 否则 broadcastChanges 不会下发。
     */
    @GameTest(template = "empty")
    public static void checkedChangeIsVisibleToRemoteSnapshot(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.IRON_INGOT), 32);
        player.getInventory().setItem(0, clipboardWith(materials));
        // A copy taken before the stat runs, standing for the last stack the client was sent.
        ItemStack remoteSnapshot = player.getInventory().getItem(0).copy();
        int[] result = ContainerStatService.statClipboard(player, 0,
                List.of(new ItemStack(Items.IRON_INGOT, 64)));
        helper.assertTrue(result != null && result[0] == 1, "应勾选 1 条，实际 "
                + (result == null ? "null" : result[0]));
        ItemStack live = player.getInventory().getItem(0);
        // ItemStack.matches compares item, count and data components, so only a changed content
        // component can make this false.
        helper.assertTrue(!ItemStack.matches(remoteSnapshot, live),
                "ItemStack.matches(同步前快照, 当前值) 必须为 false，否则 broadcastChanges 不发包，客户端会一直显示未勾选");
        helper.succeed();
    }

    /** compute 不得改动入参条目，结果必须是新实例。 */
    @GameTest(template = "empty")
    public static void computeDoesNotMutateInput(GameTestHelper helper) {
        // The immutable Map.of result is copied into a LinkedHashMap because clipboardWith takes a
        // Map of material to amount.
        ItemStack clipboard = clipboardWith(new LinkedHashMap<>(
                Map.of(new ItemStack(Items.IRON_INGOT), 32)));
        // readAll yields pages of entries, and index 0 is the first page, which holds the single
        // iron entry.
        List<ClipboardEntry> pages0 = ClipboardEntry.readAll(clipboard).get(0);
        ClipboardEntry original = pages0.get(0);
        helper.assertTrue(!original.checked, "前置：条目应为未勾选");
        // compute works on the entry pages and the supplied stacks directly, with no player or
        // inventory involved.
        ContainerStatService.StatResult result = ContainerStatService.compute(List.of(pages0),
                List.of(new ItemStack(Items.IRON_INGOT, 64)));
        helper.assertTrue(result.checked() == 1, "应勾选 1 条");
        helper.assertTrue(!original.checked,
                "compute 不得改动入参条目（否则会破坏物品栏同步的差异检测）");
        helper.assertTrue(original.itemAmount == 32, "compute 不得改动入参数量");
        // A reference comparison that proves the result carries a new entry object, not the
        // original with its flag flipped.
        helper.assertTrue(result.pages().get(0).get(0) != original,
                "结果必须是新实例，不能复用入参对象");
        helper.assertTrue(result.pages().get(0).get(0).checked, "结果里的新条目应已勾选");
        helper.succeed();
    }

    /** 部分满足形态：数量被扣减后也必须能被同步检测到。 */
    @GameTest(template = "empty")
    public static void partialUpdateIsVisibleToRemoteSnapshot(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        Map<ItemStack, Integer> materials = new LinkedHashMap<>();
        materials.put(new ItemStack(Items.IRON_INGOT), 100);
        player.getInventory().setItem(0, clipboardWith(materials));
        ItemStack remoteSnapshot = player.getInventory().getItem(0).copy();
        int[] result = ContainerStatService.statClipboard(player, 0,
                List.of(new ItemStack(Items.IRON_INGOT, 64)));
        helper.assertTrue(result != null && result[1] == 1, "应更新 1 条（扣减为 36）");
        helper.assertTrue(!ItemStack.matches(remoteSnapshot, player.getInventory().getItem(0)),
                "扣减后的数量变化也必须能被同步检测到");
        helper.succeed();
    }

    /**
     * Builds a clipboard item whose content component is produced by ClipboardIO.buildContent from
     * the material-to-amount map.
     */
    private static ItemStack clipboardWith(Map<ItemStack, Integer> materials) {
        ItemStack clipboard = new ItemStack(AllBlocks.CLIPBOARD.get().asItem());
        clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, ClipboardIO.buildContent(materials));
        return clipboard;
    }
}
