// Stand-in for Minecraft 1.21.1 (Blaze3D): a buffer that geometry is drawn into (line boxes are recorded by LevelRenderer).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
