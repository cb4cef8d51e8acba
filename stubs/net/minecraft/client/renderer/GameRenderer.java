// Stand-in for Minecraft's GameRenderer: only the menu blur, a box blur over the bound framebuffer's pixels.
package net.minecraft.client.renderer;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GameRenderer {
    // The game's default menu blurriness.
    private static final int RADIUS = 5;

    public void processBlurEffect(float partialTick) {
        BufferedImage target = GL11.FRAMEBUFFERS.get(GL11.drawFramebuffer);
        if (target == null) return;
        int[] pixels = GL30.pixels(target);
        int w = target.getWidth(), h = target.getHeight();
        for (int y = 0; y < h; y++) blur(pixels, y * w, 1, w);
        for (int x = 0; x < w; x++) blur(pixels, x, w, h);
    }

    /** One pass of a running-sum box blur along a row or column, the edge pixels repeating outwards. */
    private static void blur(int[] pixels, int start, int step, int length) {
        int[] line = new int[length];
        for (int i = 0; i < length; i++) line[i] = pixels[start + i * step];
        int a = 0, r = 0, g = 0, b = 0, size = 2 * RADIUS + 1;
        for (int k = -RADIUS; k <= RADIUS; k++) {
            int p = line[Math.clamp(k, 0, length - 1)];
            a += p >>> 24; r += p >> 16 & 0xFF; g += p >> 8 & 0xFF; b += p & 0xFF;
        }
        for (int i = 0; i < length; i++) {
            pixels[start + i * step] = a / size << 24 | r / size << 16 | g / size << 8 | b / size;
            int in = line[Math.min(i + RADIUS + 1, length - 1)], out = line[Math.max(i - RADIUS, 0)];
            a += (in >>> 24) - (out >>> 24);
            r += (in >> 16 & 0xFF) - (out >> 16 & 0xFF);
            g += (in >> 8 & 0xFF) - (out >> 8 & 0xFF);
            b += (in & 0xFF) - (out & 0xFF);
        }
    }
}
