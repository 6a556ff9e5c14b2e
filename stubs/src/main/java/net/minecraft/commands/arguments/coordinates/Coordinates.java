// Stand-in for Minecraft 1.21.1: three parsed command coordinates, each absolute or relative (~) to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Only absolute and ~ forms exist here; the game also supports local ^ coordinates.
 */
public record Coordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(relativeX ? base.x + x : x, relativeY ? base.y + y : y, relativeZ ? base.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 pos = getPosition(source);
        return BlockPos.containing(pos.x, pos.y, pos.z);
    }
}
