// Stand-in for Minecraft 1.21.1: data attached to one block position (chest contents, vault storage).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The state argument is dropped; vanilla keeps it for getBlockState.
        this.type = type;
        this.worldPosition = pos.immutable();
    }

    public BlockEntityType<?> getType() { return type; }

    public void setLevel(Level level) { this.level = level; }

    /** Vanilla marks the chunk for saving here; the stand-in keeps everything in memory. */
    public void setChanged() {
    }
}
