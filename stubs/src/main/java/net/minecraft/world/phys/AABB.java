// Stand-in for Minecraft 1.21.1: axis-aligned box (block bounds, reach checks, outlines).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    /** Squared distance from the point to the nearest point of the box (0 inside). */
    public double distanceToSqr(Vec3 p) {
        double dx = Math.max(Math.max(minX - p.x, p.x - maxX), 0);
        double dy = Math.max(Math.max(minY - p.y, p.y - maxY), 0);
        double dz = Math.max(Math.max(minZ - p.z, p.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
