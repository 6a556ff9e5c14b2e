// Stand-in for brigadier: collects source, parsed nodes, arguments and command while a command is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    private int start;
    private int end;

    public CommandContextBuilder(S source, int start) {
        this.source = source;
        this.start = start;
        this.end = start;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, start);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.end = end;
        return copy;
    }

    public S getSource() {
        return source;
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withNode(CommandNode<S> node, int nodeStart, int nodeEnd) {
        if (nodes.isEmpty()) start = nodeStart;
        nodes.add(node);
        end = nodeEnd;
    }

    public void withCommand(Command<S> command) {
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    /** Start and end of the parsed part of the input (equal when nothing was parsed). */
    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, List.copyOf(nodes));
    }
}
