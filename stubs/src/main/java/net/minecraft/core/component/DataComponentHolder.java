// Stand-in for Minecraft 1.21.1: something carrying data components (an ItemStack).
package net.minecraft.core.component;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }
}
