// Stand-in for Create 6: clipboard item model overrides; only the clipboard state enum is needed.
package com.simibubi.create.content.equipment.clipboard;

public class ClipboardOverrides {
    public enum ClipboardType {
        EMPTY, WRITTEN, EDITING
    }
}
