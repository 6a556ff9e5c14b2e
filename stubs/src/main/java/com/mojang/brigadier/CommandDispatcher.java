// Stand-in for brigadier: holds a command tree, parses input against it and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    /** Nothing matched at the start, or the matched command has nothing to run (as Minecraft words it). */
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(
            new LiteralMessage("Unknown or incomplete command, see below for error"));
    /** A command matched but the rest of the input fits none of its children. */
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(
            new LiteralMessage("Incorrect argument for command"));
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a top-level literal; an existing literal of the same name keeps its children and gains the new ones. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the deepest parsed node; parse problems are thrown as CommandSyntaxException. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (context.getNodes().isEmpty()) throw UNKNOWN_COMMAND.createWithContext(reader);
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        if (context.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return context.getCommand().run(context.build());
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(new StringReader(input), source);
    }

    public ParseResults<S> parse(StringReader reader, S source) {
        return parseNodes(root, reader, new CommandContextBuilder<>(source));
    }

    /** Tries every usable relevant child of node at the reader; keeps the attempt that got furthest. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> attempts = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                attempts.add(parseNodes(child, reader, context));
            } else {
                attempts.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (attempts.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        ParseResults<S> best = attempts.get(0);
        for (ParseResults<S> attempt : attempts) {
            if (better(attempt, best)) best = attempt;
        }
        return best;
    }

    /** Reading all the input wins; then having no errors. */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        boolean aDone = !a.getReader().canRead();
        boolean bDone = !b.getReader().canRead();
        if (aDone != bDone) return aDone;
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }
}
