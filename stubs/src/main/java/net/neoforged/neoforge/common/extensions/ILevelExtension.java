// Stand-in for NeoForge 21.1: Level extension answering block capability queries.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;

public interface ILevelExtension {
    /** The capability of the block at pos, or null (also null when the block entity cannot be reached). */
    default <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        Level level = (Level) this;
        return capability.getCapability(level, pos, level.getBlockState(pos), level.getBlockEntity(pos), context);
    }
}
