// Stand-in for NeoForge 21.1: a capability looked up on blocks (registered block-entity providers, vanilla containers).
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new IdentityHashMap<>();

    private BlockCapability() {
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // The name and classes are ignored and each call makes a new capability, whereas NeoForge
        // returns one shared instance per name.
        return new BlockCapability<>();
    }

    /** Stand-in for RegisterCapabilitiesEvent#registerBlockEntity. */
    @SuppressWarnings("unchecked")
    public <BE extends BlockEntity> void registerBlockEntity(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.computeIfAbsent(type, k -> new ArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** Providers of the block entity's type first; then, for item handlers, any Container block entity is wrapped. */
    @SuppressWarnings("unchecked")
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = level.getBlockEntity(pos);
        }
        if (blockEntity == null) {
            return null;
        }
        for (ICapabilityProvider<BlockEntity, C, T> p : providers.getOrDefault(blockEntity.getType(), List.of())) {
            T found = p.getCapability(blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        // Any Container block entity is wrapped as a whole, whereas NeoForge registers vanilla
        // handlers per type and joins both halves of a double chest.
        if (this == Capabilities.ItemHandler.BLOCK && blockEntity instanceof Container container) {
            return (T) new InvWrapper(container);
        }
        return null;
    }
}
