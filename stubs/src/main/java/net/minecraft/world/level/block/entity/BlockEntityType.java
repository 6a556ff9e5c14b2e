// Stand-in for Minecraft 1.21.1: a registered kind of block entity with its factory and valid blocks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, Blocks.CHEST);
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", BarrelBlockEntity::new, Blocks.BARREL);

    private final BlockEntitySupplier<T> factory;

    private BlockEntityType(BlockEntitySupplier<T> factory) {
        this.factory = factory;
    }

    /** Registers into BuiltInRegistries.BLOCK_ENTITY_TYPE; a bare id gets the minecraft namespace. */
    public static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<T> factory,
            Block... validBlocks) {
        // The validBlocks argument is ignored and stored nowhere, whereas Minecraft's type keeps
        // them and checks them in isValid.
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.parse(id),
                new BlockEntityType<>(factory));
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
