// Stand-in for NeoForge 21.1: registers payload types with their codec and handler for one network version.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** A registrar whose channels the other side may lack. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    /**
     * Only server-bound play payloads can be registered in this stub.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new NetworkRegistry.Registration<>(type, reader, handler, version, optional));
        return this;
    }
}
