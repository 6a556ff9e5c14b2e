// Stand-in for NeoForge 21.1: supplies a capability for an object (e.g. a block entity) and a context.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
