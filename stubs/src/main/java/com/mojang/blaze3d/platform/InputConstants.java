// Stand-in for Minecraft 1.21.1 (Blaze3D): input state; the GLFW modifier bits (Shift, Ctrl, Alt) held right now.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** GLFW_MOD_* bits currently held; set by the launcher. */
    public static int modifiers;

    private InputConstants() {
    }
}
