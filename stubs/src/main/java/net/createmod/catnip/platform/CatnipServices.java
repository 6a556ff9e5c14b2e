// Stand-in for Catnip: platform services; NETWORK sends payloads to the server through NeoForge.
package net.createmod.catnip.platform;

import net.createmod.catnip.platform.services.NetworkHelper;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CatnipServices {
    public static final NetworkHelper NETWORK = payload -> PacketDistributor.sendToServer(payload);

    private CatnipServices() {
    }
}
