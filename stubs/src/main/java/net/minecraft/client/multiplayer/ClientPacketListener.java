// Stand-in for Minecraft 1.21.1: the client's game connection (sends to the server, applies what it receives).
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    public ClientPacketListener(Consumer<Packet<?>> packetSink, Consumer<CustomPacketPayload> payloadSink,
            Predicate<CustomPacketPayload.Type<?>> channels) {
        super(packetSink, payloadSink, channels);
    }

    /** Applies a clientbound packet from the server. */
    @SuppressWarnings("unchecked")
    public void receive(Packet<?> packet) {
        ((Packet<ClientGamePacketListener>) packet).handle(this);
    }
}
