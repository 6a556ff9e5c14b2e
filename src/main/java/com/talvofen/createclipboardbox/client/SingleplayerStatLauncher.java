/*
 * Hands a stat request from the client to the integrated server. It finds the server player with
 * the client player's UUID and queues ContainerStatService.readAndStat with that player's selected
 * hotbar slot, logging any exception and reporting it in chat.
 */
package com.talvofen.createclipboardbox.client;

import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.ContainerStatService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SingleplayerStatLauncher {

    private SingleplayerStatLauncher() {}

    public static void run(LocalPlayer clientPlayer, BlockPos pos) {
        IntegratedServer singleplayerServer = Minecraft.getInstance().getSingleplayerServer();
        if (singleplayerServer == null) return;
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(clientPlayer.getUUID());
        if (sp == null) return;
        // The job is queued with execute so it runs on the server thread, not on the client thread
        // that handled the click; the selected slot is read when the job runs.
        singleplayerServer.execute(() -> {
            try {
                ContainerStatService.readAndStat(sp, pos, sp.getInventory().selected);
            } catch (Exception e) {
                CreateClipboardBox.LOGGER.error("Container stat failed", e);
                sp.displayClientMessage(
                        Component.literal("检测出错：" + e.getMessage()), false);
            }
        });
    }
}
