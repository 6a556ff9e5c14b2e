// Stand-in for Minecraft 1.21.1: the one Component implementation; translatable text resolves through Language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    String literalText() { return text; }

    String translationKey() { return key; }

    Object[] translationArgs() { return args; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent plainCopy() { return new MutableComponent(text, key, args); }

    @Override public MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    /** This component's own text: the literal, or the translation with its arguments filled in. */
    private String contents() {
        if (text != null) return text;
        String format = Language.getInstance().getOrDefault(key);
        Matcher m = ARG.matcher(format);
        StringBuilder b = new StringBuilder();
        int next = 0;
        int last = 0;
        while (m.find()) {
            b.append(format, last, m.start());
            last = m.end();
            String conv = m.group(2);
            if (conv.equals("%")) {
                b.append('%');
            } else if (conv.equals("s") || conv.equals("d")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (i >= 0 && i < args.length) {
                    // A Component argument is flattened to its plain string, so its own styling is
                    // lost. Minecraft's translatable text keeps the argument as a separately
                    // styled part.
                    b.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
                } else {
                    b.append(m.group());
                }
            } else {
                // Here %d is filled like %s, and an unknown conversion or an out-of-range index is
                // left as written. Minecraft fills only %s (and %%), and on anything else shows
                // the whole format unfilled.
                b.append(m.group());
            }
        }
        return b.append(format.substring(last)).toString();
    }

    @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style s = style.applyTo(parent);
        Optional<T> r = consumer.accept(s, contents());
        for (int i = 0; r.isEmpty() && i < siblings.size(); i++) r = siblings.get(i).visit(consumer, s);
        return r;
    }

    @Override public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> runs = new ArrayList<>();
        visit((s, t) -> {
            runs.add(FormattedCharSequence.forward(t, s));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(runs);
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.style.equals(style);
    }

    @Override public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, style);
    }

    @Override public String toString() {
        return (text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}")
                + (style.isEmpty() ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
