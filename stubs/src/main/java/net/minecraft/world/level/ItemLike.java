// Stand-in for Minecraft 1.21.1: anything that names an item (an Item or a Block).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
