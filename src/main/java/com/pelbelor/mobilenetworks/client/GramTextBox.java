package com.pelbelor.mobilenetworks.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A wrapping text area for captions and comments. The caret always sits at the end: text is
 * typed or erased there, and the box scrolls to keep the last lines in view.
 */
public final class GramTextBox extends AbstractWidget {
    private final Font font;
    private final int maxLength;
    private final Consumer<String> responder;
    private String value;

    public GramTextBox(Font font, int x, int y, int width, int height, int maxLength, String value, Consumer<String> responder) {
        super(x, y, width, height, Component.empty());
        this.font = font; this.maxLength = maxLength; this.value = value; this.responder = responder;
    }

    @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFFF3F4F7);
        g.renderOutline(getX(), getY(), width, height, isFocused() ? 0xFF187FC4 : 0xFFE4E6EB);
        List<FormattedCharSequence> lines = font.split(Component.literal(value), width - 8);
        int rows = Math.max(1, (height - 6) / 10), first = Math.max(0, lines.size() - rows), y = getY() + 4;
        for (int i = first; i < lines.size(); i++, y += 10) g.drawString(font, lines.get(i), getX() + 4, y, 0xFF181B22, false);
        if (isFocused() && System.currentTimeMillis() / 500 % 2 == 0) {
            int caretX = getX() + 4 + (lines.isEmpty() ? 0 : font.width(lines.getLast()));
            int caretY = getY() + 4 + Math.max(0, lines.size() - first - 1) * 10;
            g.fill(caretX, caretY - 1, caretX + 1, caretY + 9, 0xFF181B22);
        }
    }

    @Override public boolean charTyped(char character, int modifiers) {
        // Control characters and the formatting sign are refused, as in the game's own fields.
        if (!isFocused() || !active || character < ' ' || character == 127 || character == '\u00a7') return false;
        if (value.length() < maxLength) change(value + character);
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // 259 is Backspace; every other key is left to the screen (Tab, Escape).
        if (!isFocused() || !active || key != 259) return false;
        if (!value.isEmpty()) change(value.substring(0, value.length() - 1));
        return true;
    }

    private void change(String next) { value = next; responder.accept(value); }

    // A text area clicks silently, like the game's edit boxes.
    @Override public void playDownSound(SoundManager sounds) {}

    @Override protected void updateWidgetNarration(NarrationElementOutput output) { output.add(NarratedElementType.TITLE, Component.literal(value)); }
}
