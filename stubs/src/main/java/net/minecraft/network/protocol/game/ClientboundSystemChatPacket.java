// Stand-in for Minecraft 1.21.1: a chat or action-bar line from the server; the client hands it to Minecraft.chatSink.
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener listener) {
        Minecraft.getInstance().chatSink.accept(content, overlay);
    }
}
