// Stand-in for Minecraft 1.21.1: packet buffer; a view of another ByteBuf sharing its bytes and indices.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

/**
 * Netty's SwappedByteBuf forwards every ByteBuf method to the buffer it wraps (reversing multi-byte values);
 * wrapping the source twice forwards everything unchanged, so this class is a plain delegating view of source.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        super(new SwappedByteBuf(source));
        this.source = source;
    }

    @Override
    public ByteBuf unwrap() {
        return source;
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
