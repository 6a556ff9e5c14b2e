// Stand-in for Minecraft 1.21.1: a named render type (only the line type is used).
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType lines() {
        return LINES;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
