// Stand-in for Minecraft's FormattedText: only the members the mod and the host call.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text, Style style) { return () -> text; }
}
