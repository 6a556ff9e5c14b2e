// Stand-in for JEI: base of JEI's client-to-server packets; the server runs process for the sender.
package mezz.jei.common.network.packets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public abstract class PlayToServerPacket<T extends PlayToServerPacket<T>> implements CustomPacketPayload {
    @Override
    public abstract Type<T> type();

    public abstract void process(ServerPlayer player);
}
