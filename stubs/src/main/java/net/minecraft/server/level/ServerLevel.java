// Stand-in for Minecraft 1.21.1: the server's level; its block entities are only reachable from its own thread.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server) {
        super(false, null);
    }
}
