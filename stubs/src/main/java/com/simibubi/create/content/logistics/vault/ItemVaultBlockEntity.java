// Stand-in for Create 6: item vault block entity; its item handler has vaultCapacity slots.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.infrastructure.config.AllConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ItemVaultBlockEntity extends BlockEntity {
    /**
     * Its items are never written to save data, unlike Create's vault, which stores them.
     */
    private final ItemStackHandler inventory =
            new ItemStackHandler(AllConfigs.server().logistics.vaultCapacity.get());

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStackHandler getInventoryOfBlock() {
        return inventory;
    }
}
