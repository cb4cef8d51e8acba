// Stand-in for Minecraft's Utf8String: VarInt byte length + UTF-8, with the game's length checks.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/**
 * Length errors throw IllegalStateException here, where the game throws netty's DecoderException
 * on read and EncoderException on write.
 */
public final class Utf8String {
    public static String read(ByteBuf buf, int maxLength) {
        int bytes = VarInt.read(buf);
        if (bytes < 0 || bytes > maxLength * 3) throw new IllegalStateException("Encoded string length " + bytes + " is not within 0.." + maxLength * 3);
        String s = buf.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        if (s.length() > maxLength || bytes.length > maxLength * 3) throw new IllegalStateException("String too big (" + s.length() + " characters, " + bytes.length + " bytes; max " + maxLength + ")");
        VarInt.write(buf, bytes.length).writeBytes(bytes);
    }
}
