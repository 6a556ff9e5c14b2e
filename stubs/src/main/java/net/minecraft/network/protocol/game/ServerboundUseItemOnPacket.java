// Stand-in for Minecraft 1.21.1: right-click on a block; the server uses the block if the player can reach it.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult hit;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit) {
        this.hand = hand;
        this.hit = hit;
    }

    @Override public void handle(ServerGamePacketListener listener) {
        ServerPlayer player = listener.getPlayer();
        ServerLevel level = player.serverLevel();
        BlockPos pos = hit.getBlockPos();
        // Only loading and reach are checked here; Minecraft also checks the world border, build
        // height and spawn protection.
        if (level.isLoaded(pos) && player.canInteractWithBlock(pos, 1.0))
            player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
    }
}
