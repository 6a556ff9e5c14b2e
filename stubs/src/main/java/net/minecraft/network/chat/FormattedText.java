// Stand-in for Minecraft 1.21.1: text made of styled runs that can be walked in order.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Walks each styled run (style already merged with the parents'); stops when the consumer returns a value. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit((s, text) -> {
            b.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return b.toString();
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
