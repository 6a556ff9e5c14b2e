// Stand-in for Minecraft 1.21.1: the client closed its container screen; the server closes the player's menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<ServerGamePacketListener> {
    /**
     * The stub drops containerId; the real packet stores it.
     */
    public ServerboundContainerClosePacket(int containerId) {
    }

    @Override public void handle(ServerGamePacketListener listener) {
        listener.getPlayer().doCloseContainer();
    }
}
