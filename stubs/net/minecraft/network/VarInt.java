// Stand-in for Minecraft's VarInt: 7 bits a byte, low bits first.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    public static int read(ByteBuf buf) { return (int) VarLong.read(buf, 5); }

    public static ByteBuf write(ByteBuf buf, int value) { return VarLong.write(buf, value & 0xFFFFFFFFL); }
}
