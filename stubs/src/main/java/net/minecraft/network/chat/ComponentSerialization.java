// Stand-in for Minecraft 1.21.1: codec writing a Component in the JSON text format (any DynamicOps); reading is not supported.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(new Encoder<>() {
        @Override public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            if (!prefix.equals(ops.empty())) return DataResult.error(() -> "Cannot merge a component into " + prefix);
            return DataResult.success(convert(ops, Component.Serializer.toJsonTree(input)));
        }
    }, new Decoder<>() {
        // Decoding always returns an error in this stub, unlike Minecraft's codec, which reads a
        // component back from the same text format.
        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Reading components is not supported by this stand-in: " + input);
        }
    });

    private ComponentSerialization() {}

    @SuppressWarnings("unchecked")
    private static <T> T convert(DynamicOps<T> ops, JsonElement json) {
        if (ops instanceof com.mojang.serialization.JsonOps) return (T) json;
        if (json.isJsonArray()) {
            java.util.List<T> list = new java.util.ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(convert(ops, e)));
            return ops.createList(list.stream());
        }
        if (json.isJsonObject()) {
            Map<T, T> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(ops.createString(e.getKey()), convert(ops, e.getValue())));
            return ops.createMap(map);
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        return p.isBoolean() ? ops.createBoolean(p.getAsBoolean()) : p.isNumber() ? ops.createNumeric(p.getAsNumber()) : ops.createString(p.getAsString());
    }
}
