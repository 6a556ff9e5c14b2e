/*
 * Hands a client-side auto-craft request to the integrated server thread, so that
 * CraftExecutor.doCraftServer runs with the server-side player matching the client player. A
 * static AtomicBoolean acts as a single-slot lock: run claims it before queuing work, and each
 * path that ends the attempt clears it. Without an integrated server, the player only gets a chat
 * message.
 */
package com.talvofen.createclipboardbox.autocraft;

import com.talvofen.createclipboardbox.CreateClipboardBox;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Runs the auto-craft on the singleplayer server thread and only allows one auto-craft at a time. */
public final class SingleplayerCraftLauncher {
    private SingleplayerCraftLauncher() {
    }

    /**
     * Written from the client thread in run and cleared on the server thread, hence atomic; true
     * from a successful claim until the queued task finishes.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    /** Whether an auto-craft is in progress. */
    public static boolean isRunning() {
        return RUNNING.get();
    }

    /** Dispatches the auto-craft for this player to the integrated server thread. */
    public static void run(LocalPlayer clientPlayer) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer singleplayerServer = mc.getSingleplayerServer();
        if (singleplayerServer == null) {
            clientPlayer.displayClientMessage(Component.literal("联机模式自动合成（GUI 宏）将在后续阶段实现，请使用单机。"), false);
            return;
        }
        // compareAndSet checks and claims in one step, so two quick calls cannot both get past
        // this point.
        if (!RUNNING.compareAndSet(false, true)) {
            clientPlayer.displayClientMessage(Component.literal("自动合成正在执行中。"), false);
            return;
        }
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(clientPlayer.getUUID());
        // No queued task will clear the flag on this path, so it is released here.
        if (sp == null) {
            RUNNING.set(false);
            return;
        }
        // execute queues the lambda on the server thread and run returns at once.
        singleplayerServer.execute(() -> {
            try {
                CraftExecutor.doCraftServer(sp);
            } catch (Exception e) {
                CreateClipboardBox.LOGGER.error("Auto-craft failed", e);
                sp.displayClientMessage(Component.literal("自动合成出错：" + e.getMessage()), false);
            } finally {
                // Released in finally so a thrown error does not block every later auto-craft.
                RUNNING.set(false);
            }
        });
    }
}
