// Stand-in for Minecraft 1.21.1: what a text shows on hover (here: an item preview).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) {
        return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value);
    }

    @Override public int hashCode() { return 31 * action.hashCode() + Objects.hashCode(value); }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value=" + value + "}"; }

    public static class Action<T> {
        /**
         * This stub defines only SHOW_ITEM; Minecraft also has SHOW_TEXT and SHOW_ENTITY.
         */
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>("show_item");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String getName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }

    /** The previewed stack, compared by item, count and components. */
    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) {
            this.stack = stack.copy();
        }

        public ItemStack getItemStack() { return stack.copy(); }

        @Override public boolean equals(Object o) {
            return o instanceof ItemStackInfo i && ItemStack.matches(i.stack, stack);
        }

        @Override public int hashCode() {
            return Objects.hash(stack.getItem(), stack.getCount(), stack.getComponents());
        }

        @Override public String toString() { return stack.toString(); }
    }
}
