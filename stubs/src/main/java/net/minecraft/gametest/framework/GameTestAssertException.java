// Stand-in for Minecraft 1.21.1: a failed GameTest assertion.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
