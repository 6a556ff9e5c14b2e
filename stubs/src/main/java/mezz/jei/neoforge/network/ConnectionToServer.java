// Stand-in for JEI (NeoForge): client connection used to send JEI packets to the server.
package mezz.jei.neoforge.network;

import mezz.jei.common.network.packets.PlayToServerPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ConnectionToServer {
    public boolean canSendPacket(CustomPacketPayload.Type<?> packetType) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(packetType);
    }

    public <T extends PlayToServerPacket<T>> void sendPacketToServer(T packet) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.hasChannel(packet.type()))
            connection.send(packet);
    }
}
