// Stand-in for Minecraft 1.21.1: a creative inventory tab; its display items are built on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Supplier<? extends Collection<ItemStack>> generator;
    private List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Builder b) {
        this.generator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    /** Empty until {@link CreativeModeTabs#tryRebuildTabContents} has built the tabs. */
    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    void buildContents() {
        displayItems = new ArrayList<>(generator.get());
    }

    public static class Builder {
        private Supplier<? extends Collection<ItemStack>> generator = List::of;

        /**
         * The title and icon are ignored here, unlike Minecraft, where the tab keeps both for
         * display.
         */
        public Builder title(Component title) {
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            return this;
        }

        public Builder displayItems(Supplier<? extends Collection<ItemStack>> generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
