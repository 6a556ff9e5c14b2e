// Stand-in for brigadier: a command node matching one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public static final DynamicCommandExceptionType LITERAL_INCORRECT =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Expected literal " + v));

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        String literal = getName();
        int start = reader.getCursor();
        int end = start + literal.length();
        boolean matches = reader.getString().startsWith(literal, start)
                && (end == reader.getString().length() || reader.getString().charAt(end) == ' ');
        if (!matches) throw LITERAL_INCORRECT.createWithContext(reader, literal);
        reader.setCursor(end);
        // Brigadier also records the matched span as a StringRange when it calls withNode; this
        // stub records the node alone.
        context.withNode(this);
    }
}
