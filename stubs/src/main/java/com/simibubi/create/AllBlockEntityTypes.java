// Stand-in for Create 6: Create's block entity types used here (item vault) and their item capability.
package com.simibubi.create;

import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Registers on class load, unlike Create, which uses Registrate and NeoForge's capability event.
 */
public final class AllBlockEntityTypes {
    public static final BlockEntityEntry<ItemVaultBlockEntity> ITEM_VAULT;

    static {
        BlockEntityType<ItemVaultBlockEntity> vault = BlockEntityType.<ItemVaultBlockEntity>register("create:item_vault",
                (pos, state) -> new ItemVaultBlockEntity(AllBlockEntityTypes.ITEM_VAULT.get(), pos, state),
                AllBlocks.ITEM_VAULT.get());
        ITEM_VAULT = new BlockEntityEntry<>(vault);
        Capabilities.ItemHandler.BLOCK.registerBlockEntity(vault, (be, side) -> be.getInventoryOfBlock());
    }

    private AllBlockEntityTypes() {
    }
}
