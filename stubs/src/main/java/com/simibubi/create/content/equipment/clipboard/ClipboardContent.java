// Stand-in for Create 6: value of the clipboard data component (pages of entries and view state).
package com.simibubi.create.content.equipment.clipboard;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public record ClipboardContent(ClipboardOverrides.ClipboardType type, List<List<ClipboardEntry>> pages,
        boolean readOnly, int previouslyOpenedPage, Optional<CompoundTag> copiedValues) {
    public static final ClipboardContent EMPTY =
            new ClipboardContent(ClipboardOverrides.ClipboardType.EMPTY, List.of(), false, 0, Optional.empty());
}
