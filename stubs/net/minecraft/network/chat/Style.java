// Stand-in for Minecraft's Style: a colour and the bold flag only.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null);
    private final TextColor color;
    private final Boolean bold;

    private Style(TextColor color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isEmpty() { return equals(EMPTY); }
    public Style withColor(TextColor c) { return new Style(c, bold); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean b) { return new Style(color, b); }

    /** This style over the parent: unset fields come from the parent. */
    public Style applyTo(Style parent) { return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold); }

    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold); }
    @Override public int hashCode() { return Objects.hash(color, bold); }
}
