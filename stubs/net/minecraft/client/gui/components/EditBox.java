// Stand-in for Minecraft's EditBox: a one-line text field with the game's filter, length, cursor and selection rules.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true, textShadow = true;
    private int displayPos, cursorPos, highlightPos;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { textColor = color; }
    /**
     * The colour is ignored here, while the game keeps it and uses it for text when the field is
     * not editable.
     */
    public void setTextColorUneditable(int color) {}
    public void setTextShadow(boolean textShadow) { this.textShadow = textShadow; }
    public String getValue() { return value; }
    public int getInnerWidth() { return bordered ? width - 8 : width; }
    /**
     * This stub has no editable flag, so a visible, focused field always takes input, while the
     * game also requires the field to be editable.
     */
    public boolean canConsumeInput() { return visible && isFocused(); }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        // Like the game, the responder gets the text as given, even when it was cut to the maximum length.
        onValueChange(text);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        // Section signs and control characters are never typed into a field.
        String typed = text.codePoints().filter(c -> c != '§' && c >= ' ' && c != 127)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        if (typed.length() > room) {
            if (Character.isHighSurrogate(typed.charAt(room - 1))) room--;
            typed = typed.substring(0, room);
        }
        String next = new StringBuilder(value).replace(start, end, typed).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + typed.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void deleteText(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (filter.test(next)) {
            value = next;
            moveCursorTo(start, false);
        }
    }

    /**
     * This stub moves by UTF-16 units, so the cursor can stop inside a surrogate pair, while the
     * game moves by code points.
     */
    public void moveCursor(int delta, boolean select) { moveCursorTo(cursorPos + delta, select); }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
        scrollTo(highlightPos);
    }

    /** Keeps the given position inside the visible part of the text. */
    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        int shown = displayPos + font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth()).length();
        if (position == displayPos) displayPos -= font.plainSubstrByWidth(value, getInnerWidth(), true).length();
        if (position > shown) displayPos += position - shown;
        else if (position <= displayPos) displayPos = position;
        displayPos = Math.clamp(displayPos, 0, value.length());
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        // Only these keys are handled here, while the game's field also selects all, copies, cuts
        // and pastes, and moves or deletes by word with Ctrl.
        switch (keyCode) {
            case 259 -> deleteText(-1);
            case 261 -> deleteText(1);
            case 262 -> moveCursor(1, shift);
            case 263 -> moveCursor(-1, shift);
            case 268 -> moveCursorToStart(shift);
            case 269 -> moveCursorToEnd(shift);
            // Enter and every other key are left to the screen.
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint == '§' || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        // A click here always drops the selection, while in the game Shift-click extends it.
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, false);
    }

    // A text field makes no click sound.
    @Override public void playDownSound(SoundManager handler) {}

    /**
     * This stub narrates nothing, while the game's field narrates its text.
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput output) {}

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        // Flat fills stand in for the game's text field sprites.
        if (bordered) {
            g.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        // Fields are always editable here, so the uneditable colour is never needed.
        int color = textColor;
        int cursor = cursorPos - displayPos;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        boolean cursorShown = cursor >= 0 && cursor <= shown.length();
        int left = bordered ? x + 4 : x, top = bordered ? y + (height - 8) / 2 : y, end = left;
        if (!shown.isEmpty()) {
            end = g.drawString(font, formatter.apply(cursorShown ? shown.substring(0, cursor) : shown, displayPos), left, top, color, textShadow);
        }
        boolean insideText = cursorPos < value.length() || value.length() >= maxLength;
        int caret = end;
        if (!cursorShown) caret = cursor > 0 ? left + width : left;
        else if (insideText) caret = --end;
        if (!shown.isEmpty() && cursorShown && cursor < shown.length()) {
            g.drawString(font, formatter.apply(shown.substring(cursor), cursorPos), end, top, color, textShadow);
        }
        if (hint != null && shown.isEmpty() && !isFocused()) g.drawString(font, hint, end, top, color, textShadow);
        // The caret is drawn steadily instead of blinking, so frames do not depend on the clock.
        if (isFocused() && cursorShown) {
            if (insideText) g.fill(caret, top - 1, caret + 1, top + 10, 0xFFD0D0D0);
            else g.drawString(font, "_", caret, top, color, textShadow);
        }
        int highlight = Math.clamp(highlightPos - displayPos, 0, shown.length());
        if (highlight != cursor && cursorShown) {
            int other = left + font.width(shown.substring(0, highlight));
            g.fill(Math.min(caret, other - 1), top - 1, Math.max(caret, other - 1), top + 10, 0x800000FF);
        }
    }
}
