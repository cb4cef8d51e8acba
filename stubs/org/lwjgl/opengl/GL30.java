// Stand-in for LWJGL's GL30: framebuffer objects over GL11's pixel arrays; a blit copies and scales pixels.
package org.lwjgl.opengl;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class GL30 extends GL11 {
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6, GL_READ_FRAMEBUFFER = 0x8CA8,
            GL_DRAW_FRAMEBUFFER = 0x8CA9, GL_READ_FRAMEBUFFER_BINDING = 0x8CAA, GL_FRAMEBUFFER = 0x8D40;
    private static int nextFramebuffer = 1;

    public static int glGenFramebuffers() { return nextFramebuffer++; }

    public static void glDeleteFramebuffers(int framebuffer) {
        FRAMEBUFFERS.remove(framebuffer);
        // GL falls back to the window for a deleted framebuffer that is still bound.
        if (readFramebuffer == framebuffer) readFramebuffer = 0;
        if (drawFramebuffer == framebuffer) drawFramebuffer = 0;
    }

    public static void glBindFramebuffer(int target, int framebuffer) {
        if (target != GL_DRAW_FRAMEBUFFER) readFramebuffer = framebuffer;
        if (target != GL_READ_FRAMEBUFFER) drawFramebuffer = framebuffer;
    }

    /** Nearest-pixel copy; reversed bounds mirror, and the scissor box clips the destination. */
    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                         int dstX1, int dstY1, int mask, int filter) {
        BufferedImage src = FRAMEBUFFERS.get(readFramebuffer), dst = FRAMEBUFFERS.get(drawFramebuffer);
        if (src == null || dst == null || (mask & GL_COLOR_BUFFER_BIT) == 0 || dstX0 == dstX1 || dstY0 == dstY1) return;
        int[] from = pixels(src), to = pixels(dst);
        int sw = src.getWidth(), sh = src.getHeight(), dw = dst.getWidth(), dh = dst.getHeight();
        int left = Math.max(0, Math.min(dstX0, dstX1)), right = Math.min(dw, Math.max(dstX0, dstX1));
        int bottom = Math.max(0, Math.min(dstY0, dstY1)), top = Math.min(dh, Math.max(dstY0, dstY1));
        if (scissorTest) {
            left = Math.max(left, SCISSOR[0]); right = Math.min(right, SCISSOR[0] + SCISSOR[2]);
            bottom = Math.max(bottom, SCISSOR[1]); top = Math.min(top, SCISSOR[1] + SCISSOR[3]);
        }
        double sx = (double) (srcX1 - srcX0) / (dstX1 - dstX0), sy = (double) (srcY1 - srcY0) / (dstY1 - dstY0);
        for (int y = bottom; y < top; y++) {
            int v = (int) Math.floor(srcY0 + (y + 0.5 - dstY0) * sy);
            if (v < 0 || v >= sh) continue;
            for (int x = left; x < right; x++) {
                int u = (int) Math.floor(srcX0 + (x + 0.5 - dstX0) * sx);
                if (u >= 0 && u < sw) to[(dh - 1 - y) * dw + x] = from[(sh - 1 - v) * sw + u];
            }
        }
    }

    /** Stand-in helper, not LWJGL API: the backing array of a framebuffer image. */
    public static int[] pixels(BufferedImage image) {
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }
}
