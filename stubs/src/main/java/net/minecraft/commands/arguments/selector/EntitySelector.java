// Stand-in for Minecraft 1.21.1: a parsed player target: a name, or the selector @s, @p or @a.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** Exactly one of playerName and selector (the letter after '@') is set. */
public record EntitySelector(String playerName, char selector) {
    /**
     * Unlike Minecraft, no permission check is made before matching, so selectors work from any
     * source.
     */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (selector == 's') {
            if (source.getEntity() instanceof ServerPlayer self) return self;
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        if (source.getServer() == null) throw EntityArgument.NO_PLAYERS_FOUND.create();
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (player == null) throw EntityArgument.NO_PLAYERS_FOUND.create();
            return player;
        }
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        if (players.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
        if (selector == 'p') {
            return players.stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .orElseThrow();
        }
        // Minecraft throws NO_PLAYERS_FOUND whenever the match count is not one.
        if (players.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_PLAYER.create();
        return players.get(0);
    }
}
