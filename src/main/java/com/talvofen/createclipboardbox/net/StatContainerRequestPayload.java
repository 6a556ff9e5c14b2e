/*
 * Two-field request holding a block position and a clipboard slot index, encoded for NeoForge's
 * custom payload system and handled by NetworkHandler.
 */
package com.talvofen.createclipboardbox.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** 客户端 → 服务端：请求统计指定位置的容器内容。 */
public record StatContainerRequestPayload(BlockPos pos, int clipboardSlot) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StatContainerRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("createclipboardbox", "stat_container_request"));
    /**
     * This codec is typed on RegistryFriendlyByteBuf, unlike CraftRequestPayload's. The slot is
     * written as a variable-length int after the position, and decoding must read them in that
     * same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StatContainerRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StatContainerRequestPayload::pos,
                    ByteBufCodecs.VAR_INT, StatContainerRequestPayload::clipboardSlot,
                    StatContainerRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
