// Stand-in for FML (NeoForge 21.1): marker of events that are posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
