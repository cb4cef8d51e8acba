// Stand-in for Minecraft's StringSplitter: greedy word wrapping by pixel width, breaking inside words only when one does not fit.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) { this.widthProvider = widthProvider; }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        if (text.isEmpty()) return lines;
        for (String paragraph : text.split("\n", -1)) {
            int start = 0;
            while (true) {
                float width = 0;
                int end = start, space = -1;
                while (end < paragraph.length()) {
                    int codePoint = paragraph.codePointAt(end);
                    if (codePoint == ' ') space = end;
                    width += widthProvider.getWidth(codePoint, style);
                    if (width > maxWidth) break;
                    end += Character.charCount(codePoint);
                }
                if (end >= paragraph.length()) {
                    lines.add(FormattedText.of(paragraph.substring(start), style));
                    break;
                }
                // The space a line breaks at belongs to neither line; a word wider than the line is
                // cut, keeping at least one character so the loop always advances.
                int cut = space > start ? space : Math.max(end, paragraph.offsetByCodePoints(start, 1));
                lines.add(FormattedText.of(paragraph.substring(start, cut), style));
                start = space > start ? space + 1 : cut;
            }
        }
        return lines;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
