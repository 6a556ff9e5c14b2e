// Stand-in for Minecraft 1.21.1: crafting table; right-click opens a 3x3 crafting menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CraftingTableBlock extends Block {
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() {
                return Component.translatable("container.crafting");
            }

            @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) {
                return new CraftingMenu(id, inventory, pos);
            }
        });
        // No interact-with-crafting-table statistic is awarded here, unlike Minecraft, which
        // awards it before returning CONSUME.
        return InteractionResult.CONSUME;
    }
}
