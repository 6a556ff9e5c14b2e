// Stand-in for Minecraft 1.21.1: item that places a block; links the block to it for Block.asItem().
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    /** Stores {@code tag} (position keys dropped, "id" = the block entity type) as the stack's block-entity data. */
    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        CompoundTag data = tag.copy();
        data.remove("x");
        data.remove("y");
        data.remove("z");
        data.remove("id");
        if (data.isEmpty()) {
            stack.remove(DataComponents.BLOCK_ENTITY_DATA);
        } else {
            data.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(data));
        }
    }
}
