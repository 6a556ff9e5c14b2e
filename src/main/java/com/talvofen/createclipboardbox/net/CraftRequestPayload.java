/*
 * Client-to-server craft request carrying the positions of the input and output blocks plus two
 * lists of item id strings: ids to treat as raw and preferred items. NetworkHandler decodes it and
 * passes all four lists unchanged to CraftExecutor.doCraftRemote.
 */
package com.talvofen.createclipboardbox.net;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CraftRequestPayload(List<BlockPos> inputs, List<BlockPos> outputs,
                                  List<String> forcedRawIds,
                                  List<String> preferredItems) implements CustomPacketPayload {
    /**
     * NetworkHandler registers its handler under this id, so both sides must use the same
     * namespace and path.
     */
    public static final CustomPacketPayload.Type<CraftRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("createclipboardbox", "craft_request"));
    /**
     * Each list is written with a length prefix, in field order. Decoding reads them back in the
     * same order into the canonical constructor, so reordering fields here changes the wire
     * format.
     */
    public static final StreamCodec<FriendlyByteBuf, CraftRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), CraftRequestPayload::inputs,
                    BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), CraftRequestPayload::outputs,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), CraftRequestPayload::forcedRawIds,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), CraftRequestPayload::preferredItems,
                    CraftRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
