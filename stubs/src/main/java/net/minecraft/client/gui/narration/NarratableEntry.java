// Stand-in for Minecraft 1.21.1: marks a widget the narrator can read (narration itself is not modelled).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
