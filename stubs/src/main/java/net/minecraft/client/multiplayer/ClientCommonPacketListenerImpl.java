// Stand-in for Minecraft 1.21.1 / NeoForge: client end of the connection; whoever builds it decides what a send does.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public abstract class ClientCommonPacketListenerImpl {
    private final Consumer<Packet<?>> packetSink;
    private final Consumer<CustomPacketPayload> payloadSink;
    private final Predicate<CustomPacketPayload.Type<?>> channels;

    /** Vanilla packets, mod payloads and the server's known payload channels. */
    protected ClientCommonPacketListenerImpl(Consumer<Packet<?>> packetSink, Consumer<CustomPacketPayload> payloadSink,
            Predicate<CustomPacketPayload.Type<?>> channels) {
        this.packetSink = packetSink;
        this.payloadSink = payloadSink;
        this.channels = channels;
    }

    public void send(Packet<?> packet) {
        packetSink.accept(packet);
    }

    public void send(CustomPacketPayload payload) {
        payloadSink.accept(payload);
    }

    /** Whether the server accepts this payload type. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.test(type);
    }
}
