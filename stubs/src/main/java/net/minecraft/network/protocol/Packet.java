// Stand-in for Minecraft 1.21.1: a game packet; it carries its own effect on the receiving side.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
