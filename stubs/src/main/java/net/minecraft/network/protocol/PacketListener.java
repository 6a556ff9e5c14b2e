// Stand-in for Minecraft 1.21.1: the side that handles received packets.
package net.minecraft.network.protocol;

public interface PacketListener {
}
