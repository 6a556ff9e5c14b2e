// Stand-in for Minecraft 1.21.1: a block's state (these stand-in blocks have exactly one state each).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner) {
        super(owner);
    }
}
