/*
 * Provides the "/ccb barrel" and "/ccb vault" commands, which turn the clipboard a player holds
 * into filled container items. onRegisterCommands adds both subcommands through buildSub, and
 * hasPermission gates each one. run reads every page of the clipboard and keeps each unchecked
 * entry that has an icon and a positive amount as a Material. pack then spreads those materials
 * across as many barrel or Create item vault stacks as needed. run puts each container into the
 * player's inventory, drops any that do not fit, and reports the counts.
 */
package com.talvofen.createclipboardbox.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 指令：/ccb barrel [target]    → 把目标玩家手上的 create:clipboard 中
 *                                  每条「未勾选、有物品、有数量」的
 *                                  条目按物品个数依次装进木桶
 *       /ccb vault  [target]    → 同上，但用 ItemVaultBlock
 * <p>
 * 槽位上限：vault = AllConfigs.server().logistics.vaultCapacity
 *           barrel 永远 27 槽
 * <p>
 * 权限 OP（2）；创造模式免 OP
 */
public class ClipboardContainersCommand {

    /**
     * Barrels always use this fixed slot count, while the vault count is read from Create's server
     * config each time the command runs.
     */
    private static final int BARREL_SLOTS = 27;

    /**
     * 待合并材料
     */
    private record Material(ItemStack icon, int remaining) {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("ccb")
                        .then(buildSub("barrel", false))
                        .then(buildSub("vault", true))
        );
    }

    /**
     * Without an argument the command targets the executing player, and getPlayerOrException fails
     * for non-player sources. With the "target" argument it acts on the named player instead.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildSub(String name, boolean isVault) {
        return Commands.literal(name)
                .requires(ClipboardContainersCommand::hasPermission)
                .executes(ctx -> run(ctx, isVault, ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(ctx -> run(ctx, isVault, EntityArgument.getPlayer(ctx, "target")))
                );
    }

    private static boolean hasPermission(CommandSourceStack src) {
        // Passes at permission level 2 or higher, or for a source whose entity is a player in
        // creative mode.
        if (src.hasPermission(2)) return true;
        if (src.getEntity() instanceof Player p && p.isCreative()) return true;
        return false;
    }

    /**
     * Returns 1 when containers were generated and 0 after sending a failure message.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, boolean isVault, ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        // The off hand is checked only when the main hand is empty. A non-clipboard item in the
        // main hand therefore fails the check even if the off hand holds a clipboard.
        if (held.isEmpty()) held = player.getOffhandItem();
        if (held.isEmpty() || !held.has(AllDataComponents.CLIPBOARD_CONTENT)) {
            ctx.getSource().sendFailure(Component.literal("手上没有可识别的 create:clipboard（手持剪贴板无效）。"));
            return 0;
        }

        List<List<ClipboardEntry>> pages = ClipboardEntry.readAll(held);

        List<Material> materials = new ArrayList<>();
        int skipped = 0;
        for (List<ClipboardEntry> page : pages) {
            for (ClipboardEntry e : page) {
                // The skipped counter includes checked entries as well as entries with an empty
                // icon or a zero or negative amount.
                if (e.checked || e.icon.isEmpty() || e.itemAmount <= 0) {
                    skipped++;
                    continue;
                }
                // The icon is copied so that later setCount calls on slot copies never touch the
                // clipboard's own stacks.
                materials.add(new Material(e.icon.copy(), e.itemAmount));
            }
        }

        if (materials.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("剪贴板中没有需要生成的未勾选材料。"));
            return 0;
        }

        int slotCount = isVault
                ? AllConfigs.server().logistics.vaultCapacity.get()
                : BARREL_SLOTS;

        // For example, 30 valid materials of at most one stack each, packed into 27-slot barrels,
        // yield two barrels holding 27 and 3 stacks.
        List<ItemStack> containers = pack(materials, slotCount, isVault, player);

        int generated = 0;
        int dropped = 0;
        for (ItemStack c : containers) {
            // Inventory.add can shrink the stack it is given, so a copy is added. If add fails,
            // that same copy is dropped at the player.
            ItemStack copy = c.copy();
            if (!player.getInventory().add(copy)) {
                player.drop(copy, false);
                dropped++;
            }
            // generated counts every container, including those dropped on the ground.
            generated++;
        }

        Component msg = Component.literal(
                "已生成 " + generated + " 个" + (isVault ? "物品库" : "木桶")
                        + (dropped > 0 ? "（其中 " + dropped + " 个掉落在地上）" : "")
                        + "（跳过 " + skipped + " 条已勾选/无效条目）。");
        // Passing true also broadcasts the success message to other operators.
        ctx.getSource().sendSuccess(() -> msg, true);
        return 1;
    }

    /**
     * 装载算法：按材料顺序依次装箱，每槽最多放一组（不超过物品堆叠上限），装满一个容器再开下一个
     *
     * @param materials 每条物品材料队列，有序（按剪贴板页 + 行顺序）
     * @param slotCount 容器槽位上限
     * @param isVault   true=物品库 / false=木桶
     */
    private static List<ItemStack> pack(List<Material> materials, int slotCount, boolean isVault, ServerPlayer player) {
        // The queue keeps clipboard order: a material stays at the head until its whole remaining
        // amount has been placed.
        List<ItemStack> result = new ArrayList<>();
        LinkedList<Material> queue = new LinkedList<>(materials);

        while (!queue.isEmpty()) {
            ItemStack container = isVault
                    ? new ItemStack(AllBlocks.ITEM_VAULT.get().asItem())
                    : new ItemStack(Items.BARREL);
            ItemStackHandler handler = isVault ? new ItemStackHandler(slotCount) : null;
            List<ItemStack> slotStacks = isVault ? null : new ArrayList<>(slotCount);

            int used = 0;
            // Each slot takes exactly one stack from one material, capped by that item's max stack
            // size. For example, 100 of a 64-stack item fills one slot with 64, leaves 36 at the
            // head, and the next slot takes the 36.
            while (used < slotCount && !queue.isEmpty()) {
                Material m = queue.getFirst();
                int max = m.icon().getMaxStackSize();
                int put = Math.min(max, m.remaining());
                ItemStack slot = m.icon().copy();
                slot.setCount(put);
                if (isVault) {
                    handler.setStackInSlot(used, slot);
                } else {
                    slotStacks.add(slot);
                }
                int left = m.remaining() - put;
                if (left <= 0) queue.pollFirst();
                else queue.set(0, new Material(m.icon(), left));
                used++;
            }

            if (isVault) {
                // 物品库：把库存序列化后写入方块实体数据
                CompoundTag inv = handler.serializeNBT(player.level().registryAccess());
                // The vault inventory goes into block entity data under "Inventory", together with
                // a "StorageType" string, so that placing the item loads the stored stacks.
                CompoundTag be = new CompoundTag();
                be.put("Inventory", inv);
                be.putString("StorageType", "CombinedInv");
                BlockItem.setBlockEntityData(container,
                        AllBlockEntityTypes.ITEM_VAULT.get(), be);
            } else {
                // 木桶走原版 DataComponents.CONTAINER
                while (slotStacks.size() < slotCount) slotStacks.add(ItemStack.EMPTY);
                // The list is padded with empty stacks up to the full slot count before it becomes
                // the barrel's vanilla container component.
                container.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(slotStacks));
            }
            result.add(container);
        }
        return result;
    }
}
