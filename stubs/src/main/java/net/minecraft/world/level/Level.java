// Stand-in for Minecraft 1.21.1: a world's block states, block entities and entities; client and server share one store.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.extensions.ILevelExtension;

public abstract class Level implements ILevelExtension {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** Chunks within this many blocks of the origin (x and z) count as loaded. */
    public static final int LOADED_RADIUS = 1024;
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final boolean isClientSide;
    protected final Thread thread = Thread.currentThread();
    private final Map<BlockPos, BlockState> states;
    private final Map<BlockPos, BlockEntity> blockEntities;

    /** {@code mirrored}: the level whose storage this one shares (the client's view of the server's world), or null. */
    protected Level(boolean isClientSide, Level mirrored) {
        this.isClientSide = isClientSide;
        this.states = mirrored == null ? new HashMap<>() : mirrored.states;
        this.blockEntities = mirrored == null ? new HashMap<>() : mirrored.blockEntities;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.builtin();
    }

    public RecipeManager getRecipeManager() {
        return RecipeManager.loadBuiltIn();
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y
                && Math.abs(pos.getX()) <= LOADED_RADIUS && Math.abs(pos.getZ()) <= LOADED_RADIUS;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Places the state; a changed block drops its old block entity and gets a new one if it is an EntityBlock. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) {
                    be.setLevel(this);
                    blockEntities.put(pos, be);
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Null when the position has none, or when a server level is asked from a thread other than its own. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!isClientSide && Thread.currentThread() != thread) return null;
        return blockEntities.get(pos);
    }
}
