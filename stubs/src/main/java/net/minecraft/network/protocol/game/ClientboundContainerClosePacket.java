// Stand-in for Minecraft 1.21.1: the server closed the player's menu; the client closes its screen.
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;

public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    @Override public void handle(ClientGamePacketListener listener) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.containerMenu.containerId == containerId) mc.player.clientSideCloseContainer();
    }
}
