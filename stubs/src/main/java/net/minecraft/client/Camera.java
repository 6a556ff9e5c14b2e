// Stand-in for Minecraft 1.21.1: the frame's camera; world geometry is drawn relative to its position.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return this.position;
    }
}
