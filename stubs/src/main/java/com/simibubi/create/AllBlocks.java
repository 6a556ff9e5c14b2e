// Stand-in for Create 6: Create's blocks used here (clipboard, item vault) with their block items.
package com.simibubi.create;

import com.simibubi.create.content.equipment.clipboard.ClipboardBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class AllBlocks {
    public static final BlockEntry<ClipboardBlock> CLIPBOARD;
    public static final BlockEntry<ItemVaultBlock> ITEM_VAULT;

    static {
        ClipboardBlock clipboard = new ClipboardBlock();
        Blocks.register("create:clipboard", clipboard);
        // The clipboard's item here is a plain BlockItem, where Create uses its own clipboard
        // block item class.
        Items.registerItem("create:clipboard", new BlockItem(clipboard, new Item.Properties().stacksTo(1)));
        CLIPBOARD = new BlockEntry<>(clipboard);

        ItemVaultBlock vault = new ItemVaultBlock();
        Blocks.register("create:item_vault", vault);
        Items.registerBlock(vault);
        ITEM_VAULT = new BlockEntry<>(vault);
    }

    private AllBlocks() {
    }
}
