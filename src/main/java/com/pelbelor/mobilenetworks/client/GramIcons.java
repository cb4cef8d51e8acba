/*
 * Draws the app's pixel glyphs and its launcher tile using only GuiGraphics.fill. Each Icon
 * constant parses its rows of '#' and '.' once, when the enum is initialised, into two lists of
 * horizontal runs. Outline runs come from the '#' pixels alone. Solid runs also take in the blank
 * pixels that a flood from the border cannot reach. draw centres a glyph and issues one fill per
 * run from the list asked for, while app builds the tile and camera from overlapping rectangles
 * and the frame helper.
 */
package com.pelbelor.mobilenetworks.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Gram's glyphs as 12-pixel bitmaps drawn with fill, one call per horizontal run, like the
 * phone's own icons. A filled glyph also paints every pixel the outline encloses.
 */
public final class GramIcons {
    /** BACK; NEXT is it mirrored. Kept out of the enum, whose constants cannot read its own statics. */
    private static final String[] ARROW = {"....##......", "...##.......", "..##........", ".##.........", "############", "############",
            ".##.........", "..##........", "...##.......", "....##......"};

    private GramIcons() {}

    /**
     * Mirrors each row left to right into a new array, so "....##......" becomes "......##....",
     * which turns the BACK arrow into NEXT.
     */
    private static String[] flip(String[] rows) {
        String[] out = new String[rows.length];
        for (int i = 0; i < rows.length; i++) out[i] = new StringBuilder(rows[i]).reverse().toString();
        return out;
    }

    /** The app's tile: a rounded pink square with a white camera outline. */
    public static void app(GuiGraphics g, int x, int y, int size) {
        // r is the cut corner, t the stroke width and m the margin to the camera body, each scaled
        // from size; r and t have a floor of 1. At size 28 that gives r 4, t 2 and m 5.
        int r = Math.max(1, size / 7), t = Math.max(1, size / 14), m = size / 5;
        // Two crossing rectangles are used: this one is inset by r left and right, the next by r
        // top and bottom. Together they leave an r by r notch at each corner, which reads as
        // rounding.
        g.fill(x + r, y, x + size - r, y + size, 0xFFD34983);
        g.fill(x, y + r, x + size, y + size - r, 0xFFD34983);
        // The warm lower band stands in for the tile's gradient.
        g.fill(x + r, y + size * 2 / 3, x + size - r, y + size, 0xFFE8705A);
        // The cross is repeated so the band keeps the notched bottom corners.
        g.fill(x, y + size * 2 / 3, x + size, y + size - r, 0xFFE8705A);
        frame(g, x + m, y + m, x + size - m, y + size - m, t);
        // lens is at least t + 1 so the lens square keeps an open centre. At size 28, c is 14,
        // lens 3 and dot 2, giving a lens from 11 to 17 that is hollow from 13 to 15. The flash
        // then covers x 18 to 20 and y 8 to 10.
        int c = size / 2, lens = Math.max(t + 1, size / 8), dot = Math.max(1, size / 14);
        frame(g, x + c - lens, y + c - lens, x + c + lens, y + c + lens, t);
        // The flash sits in the frame's top right corner, clear of the lens.
        g.fill(x + size - m - t - 1 - dot, y + m + t + 1, x + size - m - t - 1, y + m + t + 1 + dot, 0xFFFFFFFF);
    }

    /**
     * Draws a hollow rectangle of stroke t. The top and bottom strips span the full width and the
     * side strips the full height, so the corners are painted twice and x1, y1 are exclusive, as
     * in fill.
     */
    private static void frame(GuiGraphics g, int x0, int y0, int x1, int y1, int t) {
        g.fill(x0, y0, x1, y0 + t, 0xFFFFFFFF);
        g.fill(x0, y1 - t, x1, y1, 0xFFFFFFFF);
        g.fill(x0, y0, x0 + t, y1, 0xFFFFFFFF);
        g.fill(x1 - t, y0, x1, y1, 0xFFFFFFFF);
    }

    public static void draw(GuiGraphics g, Icon icon, int centreX, int centreY, int color, boolean filled) {
        // Integer halving puts a 12 by 10 glyph's top left 6 pixels left of and 5 above the given
        // centre.
        int x = centreX - icon.width / 2, y = centreY - icon.height / 2;
        // Each run {row, start, end} becomes one fill a single pixel tall, covering columns start
        // up to but not including end.
        for (int[] run : filled ? icon.solid : icon.outline) g.fill(x + run[1], y + run[0], x + run[2], y + run[0] + 1, color);
    }

    /**
     * Every row must be exactly as long as the first, since that length sizes the grids that
     * inside and runs index. The row count may vary, from 6 for DOWN to 12 for REFRESH and CLOSE.
     */
    public enum Icon {
        BACK(ARROW),
        DOWN("##........##", ".##......##.", "..##....##..", "...##..##...", "....####....", ".....##....."),
        REFRESH("....####.#..", "..##....###.", ".#......###.", ".#......####", "#...........", "#...........",
                "#..........#", "#..........#", ".#........#.", ".#........#.", "..##....##..", "....####...."),
        CLOSE("##........##", "###......###", ".###....###.", "..###..###..", "...######...", "....####....",
                "....####....", "...######...", "..###..###..", ".###....###.", "###......###", "##........##"),
        PLUS(".....##.....", ".....##.....", ".....##.....", ".....##.....", "############", "############",
                ".....##.....", ".....##.....", ".....##.....", ".....##....."),
        IMAGE("############", "#..........#", "#.......##.#", "#.......##.#", "#...#......#", "#..###.....#",
                "#.#####.#..#", "#########..#", "############"),
        HEART(".###....###.", "#...#..#...#", "#....##....#", "#..........#", "#..........#", ".#........#.",
                "..#......#..", "...#....#...", "....#..#....", ".....##....."),
        COMMENT(".##########.", "#..........#", "#..........#", "#..........#", "#..........#", "#..........#",
                ".###..#####.", "...#.#......", "...##.......", "...#........"),
        TRASH("....####....", "############", ".#........#.", ".#.#.##.#.#.", ".#.#.##.#.#.", ".#.#.##.#.#.",
                ".#.#.##.#.#.", ".#.#.##.#.#.", ".#........#.", "..########.."),
        NEXT(flip(ARROW)),
        CAMERA("...####.....", "############", "#..........#", "#...####...#", "#..#....#..#", "#..#....#..#",
                "#..#....#..#", "#...####...#", "#..........#", "############"),
        HOME(".....##.....", "....####....", "...##..##...", "..##....##..", ".##......##.", "##........##",
                ".#........#.", ".#...##...#.", ".#...##...#.", ".##########."),
        BELL(".....##.....", "....####....", "...#....#...", "..#......#..", "..#......#..", "..#......#..",
                "..#......#..", ".#........#.", "############", "............", ".....##....."),
        PERSON("....####....", "...#....#...", "...#....#...", "...#....#...", "....####....", "............",
                "..########..", ".#........#.", "#..........#", "############"),
        CHECK("..........##", ".........##.", "........##..", ".......##...", "##....##....", ".##..##.....",
                "..####......", "...##.......");

        private final int width, height;
        private final List<int[]> outline, solid;

        Icon(String... rows) {
            width = rows[0].length(); height = rows.length;
            outline = runs(rows, new boolean[height][width]);
            solid = runs(rows, inside(rows));
        }

        /** The blank pixels a flood from the border cannot reach: what the outline encloses. */
        private static boolean[][] inside(String[] rows) {
            int h = rows.length, w = rows[0].length();
            boolean[][] outside = new boolean[h][w], enclosed = new boolean[h][w];
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            // Seeds the flood with every blank border pixel; pixels are marked when queued, so
            // none is queued twice.
            for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) if ((r == 0 || c == 0 || r == h - 1 || c == w - 1) && rows[r].charAt(c) == '.') { outside[r][c] = true; queue.add(new int[] {r, c}); }
            while (!queue.isEmpty()) {
                int[] p = queue.poll();
                // Only the four side neighbours are visited, so the flood cannot slip between '#'
                // pixels that touch only at corners; HEART's diagonal sides therefore still close
                // its inside.
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int r = p[0] + d[0], c = p[1] + d[1];
                    if (r >= 0 && c >= 0 && r < h && c < w && !outside[r][c] && rows[r].charAt(c) == '.') { outside[r][c] = true; queue.add(new int[] {r, c}); }
                }
            }
            // For COMMENT, the enclosed pixels are the bubble's inside plus the gap cells of its
            // tail, which touch only '#' pixels and that inside.
            for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) enclosed[r][c] = rows[r].charAt(c) == '.' && !outside[r][c];
            return enclosed;
        }

        /** Each run is {row, first column, column after the last}. */
        private static List<int[]> runs(String[] rows, boolean[][] extra) {
            List<int[]> runs = new ArrayList<>();
            for (int r = 0; r < rows.length; r++) {
                int start = -1;
                // The scan runs one column past the end so that a run reaching the right edge is
                // still closed. "############" yields the single run {r, 0, 12}, and
                // ".#.#.##.#.#." yields five runs.
                for (int c = 0; c <= rows[r].length(); c++) {
                    boolean on = c < rows[r].length() && (rows[r].charAt(c) == '#' || extra[r][c]);
                    if (on && start < 0) start = c;
                    else if (!on && start >= 0) { runs.add(new int[] {r, start, c}); start = -1; }
                }
            }
            return runs;
        }
    }
}
