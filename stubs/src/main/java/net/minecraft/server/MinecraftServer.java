// Stand-in for Minecraft 1.21.1: the logical server: one level, its players and its task queue.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

public abstract class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final PlayerList playerList = new PlayerList();
    /** Built on the thread that creates the server, which counts as the server thread from then on. */
    private final ServerLevel overworld = new ServerLevel(this);

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** One server tick: queued tasks, then each player's tick. */
    public void tickServer() {
        runAllTasks();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.tick();
    }
}
