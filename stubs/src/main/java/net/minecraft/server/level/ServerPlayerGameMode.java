// Stand-in for Minecraft 1.21.1: a server player's game mode and block use.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    /** Right-click on a block with the main hand uses the block (chests, tables open their menu). Items are not used on blocks here. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        return level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
    }
}
