// Stand-in for Minecraft 1.21.1: server end of a player's connection; what reaches the client is up to whoever builds it.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final Consumer<Packet<?>> toClient;

    /** Becomes the player's connection; {@code toClient} delivers clientbound packets (e.g. queued on the client). */
    public ServerGamePacketListenerImpl(ServerPlayer player, Consumer<Packet<?>> toClient) {
        this.player = player;
        this.toClient = toClient;
        player.connection = this;
    }

    @Override public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        toClient.accept(packet);
    }

    /** Applies a serverbound packet from this player's client. */
    @SuppressWarnings("unchecked")
    public void receive(Packet<?> packet) {
        ((Packet<ServerGamePacketListener>) packet).handle(this);
    }
}
