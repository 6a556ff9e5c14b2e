// Stand-in for Minecraft 1.21.1: the players on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Only appends to the list here; Minecraft's version also sets up the connection and announces
     * the join.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /** Case-insensitive, as player names are. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
}
