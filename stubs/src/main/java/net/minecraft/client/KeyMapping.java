// Stand-in for Minecraft 1.21.1: a named key binding counting presses until they are consumed.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private int clickCount;

    /**
     * The category argument is ignored here, while Minecraft's KeyMapping keeps it.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.defaultKey = keyCode;
    }

    public String getName() { return name; }

    public int getDefaultKey() { return defaultKey; }

    /** One press of the key. */
    public void click() { clickCount++; }

    /** True once per pending press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
