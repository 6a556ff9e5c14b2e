/*
 * Registers two client-to-server payload handlers. A craft request goes to
 * CraftExecutor.doCraftRemote, and a container stat request goes to
 * ContainerStatService.readAndStat. Each handler acts only when the sender is a ServerPlayer.
 */
package com.talvofen.createclipboardbox.net;

import com.talvofen.createclipboardbox.autocraft.ContainerStatService;
import com.talvofen.createclipboardbox.autocraft.CraftExecutor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {

    private NetworkHandler() {}

    @SubscribeEvent
    public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // "4" is the version string for these payloads. optional() registers them as optional, so
        // a peer without this channel can still connect.
        PayloadRegistrar r = event.registrar("4").optional();
        r.playToServer(CraftRequestPayload.TYPE, CraftRequestPayload.STREAM_CODEC, (payload, context) -> {
            Player p = context.player();
            // A sender that is not a ServerPlayer is ignored without any reply.
            if (p instanceof ServerPlayer sp) {
                CraftExecutor.doCraftRemote(sp, payload.inputs(), payload.outputs(),
                        payload.forcedRawIds(), payload.preferredItems());
            }
        });
        r.playToServer(StatContainerRequestPayload.TYPE, StatContainerRequestPayload.STREAM_CODEC, (payload, context) -> {
            Player p = context.player();
            if (p instanceof ServerPlayer sp) {
                // The position and clipboard slot from the packet are passed through without any
                // checks in this handler.
                ContainerStatService.readAndStat(sp, payload.pos(), payload.clipboardSlot());
            }
        });
    }
}
