// Stand-in for Minecraft 1.21.1: single chest; right-click opens its 27-slot menu.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.ChestBlockEntity;

public class ChestBlock extends BaseEntityBlock {
    public ChestBlock() {
        super(ChestBlockEntity::new);
    }
}
