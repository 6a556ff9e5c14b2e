// Stand-in for NeoForge 21.1: mod-bus event to register key mappings (added to the game's list).
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> sink;

    public RegisterKeyMappingsEvent(List<KeyMapping> sink) {
        this.sink = sink;
    }

    public void register(KeyMapping key) {
        sink.add(key);
    }
}
