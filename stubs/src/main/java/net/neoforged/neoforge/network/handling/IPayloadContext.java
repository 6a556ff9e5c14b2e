// Stand-in for NeoForge 21.1: what a payload handler knows about the packet's sender.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player who sent the payload (a ServerPlayer on the server). */
    Player player();
}
