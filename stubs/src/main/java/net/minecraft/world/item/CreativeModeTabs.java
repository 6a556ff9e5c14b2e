// Stand-in for Minecraft 1.21.1: the vanilla "Ingredients" tab, filled from data/minecraft/creative_tab/ingredients.json.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> INGREDIENTS =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("ingredients"));
    private static final Map<ResourceLocation, List<Item>> DATA = new HashMap<>();
    private static FeatureFlagSet builtWith;

    static {
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, INGREDIENTS.location(), CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.ingredients"))
                .icon(() -> new ItemStack(Items.IRON_INGOT))
                .displayItems(() -> DATA.getOrDefault(INGREDIENTS.location(), List.of()).stream().map(ItemStack::new).toList())
                .build());
    }

    private CreativeModeTabs() {}

    /** Tab contents from the game data (called by Bootstrap). */
    public static void setTabData(ResourceLocation tab, List<Item> items) {
        DATA.put(tab, List.copyOf(items));
        builtWith = null;
    }

    /** Builds every tab's display items; false when they were already built for these flags. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider registries) {
        // Only the feature flags decide a rebuild here; hasPermissions and registries are ignored,
        // unlike Minecraft, which also rebuilds when the permission flag or the registries change.
        if (enabledFeatures.equals(builtWith)) return false;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents();
        builtWith = enabledFeatures;
        return true;
    }
}
