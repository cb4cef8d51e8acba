// Stand-in for Minecraft's VarLong: 7 bits a byte, low bits first.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    public static long read(ByteBuf buf) { return read(buf, 10); }

    static long read(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int i = 0; ; i++) {
            // Overlong input throws IllegalStateException here, where the game throws a plain
            // RuntimeException.
            if (i >= maxBytes) throw new IllegalStateException("VarInt/VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        for (; (value & ~0x7FL) != 0; value >>>= 7) buf.writeByte((int) (value & 0x7F) | 0x80);
        return buf.writeByte((int) value);
    }
}
