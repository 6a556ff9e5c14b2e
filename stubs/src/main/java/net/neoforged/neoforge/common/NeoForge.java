// Stand-in for NeoForge 21.1: the game event bus (rejects mod-bus events, as NeoForge's does).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type + " is a mod-bus event and cannot be used on the game bus");
        }
    }).build();

    private NeoForge() {
    }
}
