// Stand-in for Minecraft's GuiGraphics: draws at once into an ARGB image, through the pose and then the GUI scale, clipped by the GL scissor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Each drawing call ends in quad: corners go through the top pose and then the GUI scale, pixels
 * are clipped to the image and to the scissor that enableScissor sets through RenderSystem, and
 * colours are blended straight into the target's pixel array.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final int[] pixels;
    private final int pixelWidth, pixelHeight;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissorStack = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, BufferedImage target) {
        this.minecraft = minecraft;
        this.pixels = GL30.pixels(target);
        this.pixelWidth = target.getWidth();
        this.pixelHeight = target.getHeight();
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    // Nothing is batched: every call has already reached the pixels.
    public void flush() {}
    /**
     * The game flushes its batched draws before and after the drawer; here the drawer just runs.
     */
    public void drawManaged(Runnable drawer) { drawer.run(); }

    public void fill(int minX, int minY, int maxX, int maxY, int color) { rect(minX, minY, maxX, maxY, color); }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] area = {minX, minY, maxX, maxY}, outer = scissorStack.peekLast();
        if (outer != null) {
            area = new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]), Math.min(maxX, outer[2]), Math.min(maxY, outer[3])};
        }
        scissorStack.addLast(area);
        applyScissor(area);
    }

    public void disableScissor() {
        if (scissorStack.pollLast() == null) throw new IllegalStateException("Scissor stack underflow");
        int[] outer = scissorStack.peekLast();
        if (outer == null) RenderSystem.disableScissor();
        else applyScissor(outer);
    }

    private void applyScissor(int[] area) {
        // GUI units to window pixels, with GL's rows counted from the bottom.
        Window window = minecraft.getWindow();
        double scale = window.getGuiScale();
        RenderSystem.enableScissor((int) (area[0] * scale), (int) (window.getHeight() - area[3] * scale),
                Math.max(0, (int) ((area[2] - area[0]) * scale)), Math.max(0, (int) ((area[3] - area[1]) * scale)));
    }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, dropShadow);
    }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    /**
     * The font argument is ignored: every string is drawn with the fixed bitmap glyphs, unlike the
     * game, which draws with the Font it is given.
     */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        // Like the game, a colour with (almost) no alpha is drawn opaque.
        int base = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (dropShadow) glyphs(text, x + 1, y + 1, base, true);
        return glyphs(text, x, y, base, false) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        int width = font.width(text), height = 8;
        // The game's default placement: right of and above the mouse, flipped or pushed back inside the screen.
        int x = mouseX + 12, y = mouseY - 12;
        if (x + width > guiWidth()) x = Math.max(x - 24 - width, 4);
        if (y + height + 3 > guiHeight()) y = guiHeight() - height - 3;
        fill(x - 3, y - 4, x + width + 3, y - 3, 0xF0100010);
        fill(x - 3, y + height + 3, x + width + 3, y + height + 4, 0xF0100010);
        fill(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        renderOutline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
        drawString(font, text, x, y, 0xFFFFFFFF);
    }

    private int glyphs(FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int[] pen = {x};
        text.accept((position, style, codePoint) -> {
            int c = shadow ? (color & 0xFCFCFC) >> 2 | color & 0xFF000000 : color;
            long bits = Font.glyph(codePoint);
            // One rectangle per horizontal run of set bits.
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    int start = col;
                    while (col < 5 && (bits >> (34 - row * 5 - col) & 1) != 0) col++;
                    if (col > start) rect(pen[0] + start, y + row, pen[0] + col, y + row + 1, c);
                }
            }
            pen[0] += Font.ADVANCE;
            return true;
        });
        return pen[0];
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        // Only the GUI's own dynamic textures exist here; any other texture draws nothing.
        if (!(minecraft.getTextureManager().getTexture(atlasLocation) instanceof DynamicTexture texture) || texture.getPixels() == null) return;
        NativeImage image = texture.getPixels();
        quad(x, y, x + width, y + height, 0, (fx, fy) -> {
            // Nearest texel of the (u, v) region, the texture's width and height mapped onto the image.
            int u = Math.clamp((int) Math.floor((uOffset + fx * width) / textureWidth * image.getWidth()), 0, image.getWidth() - 1);
            int v = Math.clamp((int) Math.floor((vOffset + fy * height) / textureHeight * image.getHeight()), 0, image.getHeight() - 1);
            int abgr = image.getPixelRGBA(u, v);
            return abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
        });
    }

    private void rect(float x0, float y0, float x1, float y1, int color) {
        if (color >>> 24 != 0) quad(x0, y0, x1, y1, color, null);
    }

    /** Fills the transformed rectangle with a colour, or with what the sampler gives at each pixel's place (0..1) in it. */
    private void quad(float x0, float y0, float x1, float y1, int color, Sampler sampler) {
        float scale = (float) minecraft.getWindow().getGuiScale();
        Vector3f a = pose.last().pose().transformPosition(new Vector3f(x0, y0, 0)).mul(scale);
        Vector3f b = pose.last().pose().transformPosition(new Vector3f(x1, y1, 0)).mul(scale);
        // A pixel is covered when its centre is inside the rectangle, as on the GPU.
        int left = Math.max(edge(Math.min(a.x, b.x)), 0), right = Math.min(edge(Math.max(a.x, b.x)), pixelWidth);
        int top = Math.max(edge(Math.min(a.y, b.y)), 0), bottom = Math.min(edge(Math.max(a.y, b.y)), pixelHeight);
        if (GL11.scissorTest) {
            int[] box = GL11.SCISSOR;
            left = Math.max(left, box[0]); right = Math.min(right, box[0] + box[2]);
            top = Math.max(top, pixelHeight - box[1] - box[3]); bottom = Math.min(bottom, pixelHeight - box[1]);
        }
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = sampler == null ? color : sampler.at((x + 0.5F - a.x) / (b.x - a.x), (y + 0.5F - a.y) / (b.y - a.y));
                int alpha = c >>> 24, i = y * pixelWidth + x;
                if (alpha != 0) pixels[i] = alpha == 255 ? c : blend(pixels[i], c, alpha);
            }
        }
    }

    private interface Sampler {
        int at(float fx, float fy);
    }

    private static int edge(float position) { return (int) Math.ceil(position - 0.5F); }

    private static int blend(int under, int over, int alpha) {
        int rest = 255 - alpha, out = alpha + (under >>> 24) * rest / 255 << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            out |= ((over >> shift & 0xFF) * alpha + (under >> shift & 0xFF) * rest) / 255 << shift;
        }
        return out;
    }
}
