// Stand-in for Minecraft 1.21.1: client side of the connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
