// Stand-in for NeoForge 21.1: the registered payload channels (id -> type, codec, handler).
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    /** The channel registered for the id, or null. */
    public static Registration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    static void register(Registration<?> registration) {
        // In this stub, registering an id a second time silently replaces the earlier channel,
        // whereas NeoForge rejects duplicate payload ids.
        PAYLOADS.put(registration.type().id(), registration);
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            String version, boolean optional) {
    }
}
