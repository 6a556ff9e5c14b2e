// Stand-in for Minecraft 1.21.1: barrel; right-click opens its 27-slot menu.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.BarrelBlockEntity;

public class BarrelBlock extends BaseEntityBlock {
    public BarrelBlock() {
        super(BarrelBlockEntity::new);
    }
}
