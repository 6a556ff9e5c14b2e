// Stand-in for Registrate: entry of a registered block (with its block item).
package com.tterrag.registrate.util.entry;

import net.minecraft.world.level.block.Block;

public class BlockEntry<T extends Block> extends ItemProviderEntry<Block, T> {
    public BlockEntry(T block) {
        super(block);
    }
}
