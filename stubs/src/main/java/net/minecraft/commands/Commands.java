// Stand-in for Minecraft 1.21.1: command-tree builders for command sources, and running typed commands with error replies.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a chat line such as "/ccb barrel"; the leading slash is optional. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    /** Executes a parsed command; errors reach the source as red lines, the second showing where ("...<--[HERE]"). */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(e.getRawMessage() instanceof Component c ? c : Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                String before = (at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at);
                source.sendFailure(Component.literal(before + e.getInput().substring(at) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            // Minecraft sends the translatable "command.failed" message here; this stub sends
            // fixed English text instead.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
