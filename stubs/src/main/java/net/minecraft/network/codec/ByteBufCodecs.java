// Stand-in for Minecraft 1.21.1: basic network codecs over netty ByteBuf (VarInt, UTF-8 string, lists).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    /** 7 bits per byte, low bits first, high bit set while more bytes follow; at most 5 bytes. */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    /** VarInt byte length, then the UTF-8 bytes; at most 32767 characters. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buffer, value) -> {
        if (value.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }, buffer -> {
        int length = readVarInt(buffer);
        int maxBytes = MAX_STRING_LENGTH * 3;
        // Minecraft throws netty's DecoderException (EncoderException when writing). After
        // decoding, it also rejects a string of more than 32767 characters. Here only the byte
        // length is checked, against three times that.
        if (length < 0 || length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is not valid: " + length);
        }
        if (length > buffer.readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buffer.readableBytes());
        }
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    });

    /** VarInt element count, then each element. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return element -> StreamCodec.of((buffer, values) -> {
            writeVarInt(buffer, values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int count = readVarInt(buffer);
            if (count < 0) throw new IllegalStateException("Negative list size " + count);
            List<V> values = new ArrayList<>(Math.min(count, 65536));
            for (int i = 0; i < count; i++) values.add(element.decode(buffer));
            return values;
        });
    }

    private static void writeVarInt(ByteBuf buffer, Integer value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buffer.writeByte(rest & 0x7F | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte(rest);
    }

    private static Integer readVarInt(ByteBuf buffer) {
        int result = 0;
        for (int i = 0; i < 5; i++) {
            byte b = buffer.readByte();
            result |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
