/*
 * Forwards every client pre-tick to CraftMacro.tick, with no player, screen or mode check made
 * here first.
 */
package com.talvofen.createclipboardbox.client;

import com.talvofen.createclipboardbox.autocraft.macro.CraftMacro;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** 客户端 tick 入口，每 tick 驱动 CraftMacro。 */
public final class ClientTickEvents {

    private ClientTickEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        CraftMacro.tick();
    }
}
