// Stand-in for Minecraft 1.21.1: the set of registries a level exposes (here always the built-in ones).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /**
     * Only built-in registries resolve here; a real level's registries also include data-driven
     * ones.
     */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }
    };

    static RegistryAccess builtin() {
        return BUILTIN;
    }
}
