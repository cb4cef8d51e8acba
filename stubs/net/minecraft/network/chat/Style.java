// Stand-in for Minecraft's Style: nothing is styled, so there is only the empty style.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {}
}
