// Stand-in for brigadier: a kind of command error whose message depends on one value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import java.util.function.Function;

public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, Message> message;

    public DynamicCommandExceptionType(Function<Object, Message> message) {
        this.message = message;
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object arg) {
        return new CommandSyntaxException(this, message.apply(arg), reader.getString(), reader.getCursor());
    }
}
