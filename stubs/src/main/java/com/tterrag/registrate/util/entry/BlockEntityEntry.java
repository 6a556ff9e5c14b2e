// Stand-in for Registrate: entry of a registered block entity type.
package com.tterrag.registrate.util.entry;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityEntry<T extends BlockEntity> extends RegistryEntry<BlockEntityType<?>, BlockEntityType<T>> {
    public BlockEntityEntry(BlockEntityType<T> type) {
        super(type);
    }
}
