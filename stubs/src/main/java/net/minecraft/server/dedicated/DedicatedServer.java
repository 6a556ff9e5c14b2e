// Stand-in for Minecraft 1.21.1: a server the client joins over the network (in this process, for the launcher).
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
}
