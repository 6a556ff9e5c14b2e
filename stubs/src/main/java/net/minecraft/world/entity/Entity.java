// Stand-in for Minecraft 1.21.1: something with an id and a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected Level level;
    private final UUID uuid;
    private double x;
    private double y;
    private double z;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public abstract Component getName();

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    /**
     * Sets the position on any level, while Minecraft moves only on a server level, and moves
     * passengers too.
     */
    public void teleportTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
