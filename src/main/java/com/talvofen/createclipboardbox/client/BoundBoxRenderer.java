/*
 * Draws a wireframe cube around each block position stored in BinderStore, coloured by its role,
 * in the after-solid-blocks stage of each frame. The pose is shifted by minus the camera position
 * between push and pop so world coordinates become camera-relative, and the lines buffer is
 * flushed at the end so the boxes are drawn in this frame.
 */
package com.talvofen.createclipboardbox.client;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.talvofen.createclipboardbox.autocraft.BinderStore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 绑定方块的立方体线框：INPUT 绿色、OUTPUT 橙色、WORKBENCH 黄色。 */
public final class BoundBoxRenderer {

    private BoundBoxRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // 只在不透明方块渲染完成后的阶段绘制
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS || BinderStore.size() == 0) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        pose.pushPose();
        // 世界坐标换算为相对相机的坐标
        pose.translate(-cam.x, -cam.y, -cam.z);
        for (Map.Entry<BlockPos, BinderStore.Role> e : BinderStore.getBindings().entrySet()) {
            // Colours are RGB fractions from 0 to 1; with no default branch, a new Role constant
            // needs a colour here before this compiles.
            float[] c = switch (e.getValue()) {
                case INPUT -> new float[] {0.2f, 1f, 0.2f};
                case OUTPUT -> new float[] {1f, 0.6f, 0.1f};
                case WORKBENCH -> new float[] {1f, 1f, 0.2f};
            };
            // AABB(BlockPos) covers the unit cube from the position to one more on each axis.
            LevelRenderer.renderLineBox(pose, lines, new AABB(e.getKey()), c[0], c[1], c[2], 1f);
        }
        pose.popPose();
        buffers.endBatch(RenderType.lines());
    }
}
