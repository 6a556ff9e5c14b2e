// Stand-in for Create 6: Create's item data components used here (clipboard content).
package com.simibubi.create;

import com.simibubi.create.content.equipment.clipboard.ClipboardContent;

import net.minecraft.core.component.DataComponentType;

public final class AllDataComponents {
    public static final DataComponentType<ClipboardContent> CLIPBOARD_CONTENT =
            DataComponentType.<ClipboardContent>builder().build();

    private AllDataComponents() {
    }
}
