// Stand-in for NeoForge 21.1: sends payloads to the server over the client's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Minecraft.getInstance().getConnection();
        connection.send(payload);
        for (CustomPacketPayload p : payloads) {
            connection.send(p);
        }
    }
}
