// Stand-in for Minecraft 1.21.1: hands out a vertex buffer per render type; BufferSource is the frame's shared source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private final VertexConsumer buffer = new VertexConsumer() {
        };

        /**
         * This stub returns one shared buffer for every render type, unlike Minecraft.
         */
        public VertexConsumer getBuffer(RenderType renderType) {
            return this.buffer;
        }

        /** Draws what was buffered for the type; line boxes are recorded as they are drawn, so nothing is pending. */
        public void endBatch(RenderType renderType) {
        }
    }
}
