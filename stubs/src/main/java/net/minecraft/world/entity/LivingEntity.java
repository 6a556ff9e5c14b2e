// Stand-in for Minecraft 1.21.1: an entity with hands and eyes.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /**
     * Fixed per subclass here, while Minecraft takes it from the entity's current pose, such as
     * crouching.
     */
    protected abstract double getEyeHeight();

    public double getEyeY() { return getY() + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
}
