// Stand-in for Minecraft 1.21.1: a creative inventory tab; its display items are built on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final Supplier<? extends Collection<ItemStack>> generator;
    private List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Builder b) {
        this.displayName = b.title;
        this.icon = b.icon;
        this.generator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() { return icon.get(); }

    /** Empty until {@link CreativeModeTabs#tryRebuildTabContents} has built the tabs. */
    public Collection<ItemStack> getDisplayItems() { return displayItems; }

    void buildContents() {
        displayItems = new ArrayList<>(generator.get());
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private Supplier<? extends Collection<ItemStack>> generator = List::of;

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(Supplier<? extends Collection<ItemStack>> generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
