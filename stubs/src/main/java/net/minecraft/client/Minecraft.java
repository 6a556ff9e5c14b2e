// Stand-in for Minecraft 1.21.1: the client singleton: player, level, game mode, open screen, chat output, task queue.
package net.minecraft.client;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.phys.HitResult;

public class Minecraft extends BlockableEventLoop<Runnable> {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public final Font font = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    /** Where chat (false) and action-bar (true) lines shown to the player go. */
    public BiConsumer<Component, Boolean> chatSink = (message, actionBar) -> System.out.println(message.getString());
    private IntegratedServer singleplayerServer;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** The player's connection, null when not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Null unless playing singleplayer. */
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out at the GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }
}
