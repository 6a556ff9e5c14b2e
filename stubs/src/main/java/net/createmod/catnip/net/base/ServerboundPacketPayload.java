// Stand-in for Catnip: a client-to-server payload that applies itself on the server for the sending player.
package net.createmod.catnip.net.base;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface ServerboundPacketPayload extends CustomPacketPayload {
    void handle(ServerPlayer player);
}
