// Stand-in for Minecraft 1.21.1: the server opened a menu; the client shows it (client and server share the menu object).
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final AbstractContainerMenu menu;
    private final Component title;

    public ClientboundOpenScreenPacket(AbstractContainerMenu menu, Component title) {
        this.menu = menu;
        this.title = title;
    }

    @Override public void handle(ClientGamePacketListener listener) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.player.containerMenu = menu;
        mc.setScreen(new ContainerScreen(menu, mc.player.getInventory(), title));
    }
}
