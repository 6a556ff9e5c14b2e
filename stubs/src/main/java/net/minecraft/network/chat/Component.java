// Stand-in for Minecraft 1.21.1: chat text (literal or translatable, with style and siblings) and its JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    FormattedCharSequence getVisualOrderText();

    @Override default String getString() {
        return FormattedText.super.getString();
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** JSON text format: a bare string for unstyled plain text, else {"text"|"translate", "with", style keys, "extra"}. */
    class Serializer {
        private Serializer() {}

        /**
         * The registries are ignored in this stub; the game encodes through them.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        static JsonElement toJsonTree(Component component) {
            MutableComponent c = (MutableComponent) component;
            Style s = c.getStyle();
            if (c.literalText() != null && s.isEmpty() && c.getSiblings().isEmpty()) {
                return new JsonPrimitive(c.literalText());
            }
            JsonObject o = new JsonObject();
            if (c.literalText() != null) {
                o.addProperty("text", c.literalText());
            } else {
                o.addProperty("translate", c.translationKey());
                if (c.translationArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : c.translationArgs()) {
                        if (a instanceof Component ac) with.add(toJsonTree(ac));
                        else if (a instanceof Number n) with.add(n);
                        else if (a instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            }
            if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            HoverEvent hover = s.getHoverEvent();
            if (hover != null) {
                JsonObject h = new JsonObject();
                h.addProperty("action", hover.getAction().getName());
                // Only show_item gets contents here, and just the id and count; the game also
                // writes the stack's components and the contents of text and entity hovers.
                HoverEvent.ItemStackInfo info = hover.getValue(HoverEvent.Action.SHOW_ITEM);
                if (info != null) {
                    ItemStack stack = info.getItemStack();
                    JsonObject contents = new JsonObject();
                    contents.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                    contents.addProperty("count", stack.getCount());
                    h.add("contents", contents);
                }
                o.add("hoverEvent", h);
            }
            if (s.getClickEvent() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.getClickEvent().getAction().getName());
                click.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", click);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
