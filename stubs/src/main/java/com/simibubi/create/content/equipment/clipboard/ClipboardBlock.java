// Stand-in for Create 6: the clipboard block (placed clipboards have no behaviour here).
package com.simibubi.create.content.equipment.clipboard;

import net.minecraft.world.level.block.Block;

public class ClipboardBlock extends Block {
}
