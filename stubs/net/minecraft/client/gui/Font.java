// Stand-in for Minecraft's Font: a fixed 6-pixel advance and 9-pixel lines with 5x7 bitmap glyphs, so layouts never depend on the machine's fonts.
package net.minecraft.client.gui;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    static final int ADVANCE = 6;
    // Rows of 5 bits, top row in the highest bits, base 36; lower case letters use the capitals.
    private static final String GLYPH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:!?-+/()%'_=*<>#@^";
    private static final long[] GLYPHS = Arrays.stream(("76dsppq 25rf3wu 7626cyn fbo44z2 131183m fjw0eni 33a2mum fb2xjwo 76ceo8e 76cf0i4 "
            + "76cqm29 f2h64ou 76btkxa e3ic5ss fjnugin fjnugi8 76byipb 8nmknjl 6ywdqq6 3hg6vrg 8o8aez5 85aef4v 8t8nepd 8nrdgz5 "
            + "76cgs32 f2h63v4 76cgv9p f2h672p 7nj2num fcs3z44 8nmatke 8nmatdw 8nmdpyi 8nho7qp 8nho2o4 fb2xk4f b0 9l4 6v8800 "
            + "21bllok 7626cqs lrsw 2b0igw iwkbv4 11vmdfm 40bf9fs cqep65v 2190t1c v jde68 bwvoo0 11vrzpe 40bek5k 53o4fuy 76gakgf "
            + "24vi03k").split(" ")).mapToLong(s -> Long.parseLong(s, 36)).toArray();
    // Any other visible character is drawn as a hollow box.
    private static final long BOX = 0b11111_10001_10001_10001_10001_10001_11111L;

    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> ADVANCE);

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) { return plainSubstrByWidth(text, maxWidth, false); }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int keep = Math.clamp(maxWidth / ADVANCE, 0, text.codePointCount(0, text.length()));
        return tail ? text.substring(text.offsetByCodePoints(text.length(), -keep)) : text.substring(0, text.offsetByCodePoints(0, keep));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return splitter.splitLines(text, maxWidth, Style.EMPTY).stream()
                .map(line -> FormattedCharSequence.forward(line.getString(), Style.EMPTY)).toList();
    }

    public StringSplitter getSplitter() { return splitter; }

    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** The glyph's 35 bits, or 0 for blank characters. Accents are dropped: "ñ" draws as "N". */
    static long glyph(int codePoint) {
        if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) return 0;
        String base = Normalizer.normalize(Character.toString(codePoint), Normalizer.Form.NFD);
        int index = GLYPH_CHARS.indexOf(Character.toUpperCase(base.codePointAt(0)));
        return index < 0 ? BOX : GLYPHS[index];
    }
}
