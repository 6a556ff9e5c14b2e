// Stand-in for Minecraft 1.21.1: game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    /**
     * Takes no numeric id, unlike Minecraft.
     */
    GameType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }
}
