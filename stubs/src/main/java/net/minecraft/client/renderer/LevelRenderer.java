// Stand-in for Minecraft 1.21.1: one world frame posts NeoForge's render stages and records the line boxes drawn in it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LevelRenderer {
    /** A line box as drawn, in world coordinates, with its colour. */
    public record LineBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "box (%.2f, %.2f, %.2f) -> (%.2f, %.2f, %.2f) rgba(%.2f, %.2f, %.2f, %.2f)",
                    minX, minY, minZ, maxX, maxY, maxZ, red, green, blue, alpha);
        }
    }

    private static final List<LineBox> FRAME = new ArrayList<>();
    private static Vec3 cameraPos = new Vec3(0, 0, 0);

    /**
     * Renders one world frame: posts RenderLevelStageEvent for each stage on the game bus (camera at the player's
     * eyes) and returns the line boxes drawn during it. No level, no frame.
     */
    public static List<LineBox> renderFrame() {
        FRAME.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }
        cameraPos = mc.player == null ? new Vec3(0, 0, 0) : new Vec3(mc.player.getX(), mc.player.getY() + 1.62, mc.player.getZ());
        Camera camera = new Camera(cameraPos);
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
        }
        return List.copyOf(FRAME);
    }

    /** Draws the edges of a box; its corners go through the pose and are camera-relative, as the game draws them. */
    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
            float red, float green, float blue, float alpha) {
        double x0 = poseStack.mapX(box.minX) + cameraPos.x;
        double y0 = poseStack.mapY(box.minY) + cameraPos.y;
        double z0 = poseStack.mapZ(box.minZ) + cameraPos.z;
        double x1 = poseStack.mapX(box.maxX) + cameraPos.x;
        double y1 = poseStack.mapY(box.maxY) + cameraPos.y;
        double z1 = poseStack.mapZ(box.maxZ) + cameraPos.z;
        FRAME.add(new LineBox(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1), Math.max(x0, x1), Math.max(y0, y1),
                Math.max(z0, z1), red, green, blue, alpha));
    }
}
