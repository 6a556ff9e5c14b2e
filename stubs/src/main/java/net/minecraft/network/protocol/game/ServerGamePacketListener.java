// Stand-in for Minecraft 1.21.1: server side of one player's connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;
import net.minecraft.server.level.ServerPlayer;

public interface ServerGamePacketListener extends PacketListener {
    ServerPlayer getPlayer();
}
