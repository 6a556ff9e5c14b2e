// Stand-in for Minecraft 1.21.1: outcome of using a block or item.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
