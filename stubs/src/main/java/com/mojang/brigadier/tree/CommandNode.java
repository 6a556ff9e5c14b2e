// Stand-in for brigadier: a node of the command tree with children, a requirement and an optional command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    /** Reads this node's part of the input and records it in the context. */
    public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds a child; a child with the same name is merged: its command (if any) and its children are taken over. */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child");
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> grandChild : node.getChildren()) existing.addChild(grandChild);
    }

    /** The children worth trying at the cursor: the literal matching the next word, or else the arguments. */
    public List<CommandNode<S>> getRelevantNodes(StringReader input) {
        int end = input.getString().indexOf(' ', input.getCursor());
        String word = input.getString().substring(input.getCursor(), end < 0 ? input.getString().length() : end);
        CommandNode<S> literal = children.get(word);
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    /**
     * Prints Name{name}; brigadier's nodes print as <literal name>, <argument name:type> or
     * <root>.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + "}";
    }
}
