// Stand-in for Minecraft 1.21.1: DynamicOps that also carry the registries (they add nothing else here).
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private RegistryOps(DynamicOps<T> delegate) {
        super(delegate);
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate);
    }
}
