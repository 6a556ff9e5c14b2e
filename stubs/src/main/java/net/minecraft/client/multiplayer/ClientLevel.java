// Stand-in for Minecraft 1.21.1: the client's view of a level; here it shares the server level's storage.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(Level mirrored) {
        super(true, mirrored);
    }
}
