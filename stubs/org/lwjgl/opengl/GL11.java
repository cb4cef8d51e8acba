// Stand-in for LWJGL's GL11: there is no GPU, so the GL state and every framebuffer's colour pixels live in static fields.
package org.lwjgl.opengl;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_COLOR_BUFFER_BIT = 0x4000, GL_LINEAR = 0x2601,
            GL_VIEWPORT = 0x0BA2, GL_SCISSOR_BOX = 0x0C10, GL_SCISSOR_TEST = 0x0C11;

    // Stand-in state, not LWJGL API. Framebuffer id -> colour pixels (ARGB, top row first; GL
    // coordinates count rows from the bottom). Id 0 is the window.
    public static final Map<Integer, BufferedImage> FRAMEBUFFERS = new HashMap<>();
    public static int readFramebuffer, drawFramebuffer;
    public static boolean scissorTest;
    public static final int[] VIEWPORT = new int[4], SCISSOR = new int[4];

    public static int glGetInteger(int pname) {
        return switch (pname) {
            case GL30.GL_READ_FRAMEBUFFER_BINDING -> readFramebuffer;
            case GL30.GL_DRAW_FRAMEBUFFER_BINDING -> drawFramebuffer;
            case GL_SCISSOR_TEST -> scissorTest ? 1 : 0;
            default -> 0;
        };
    }

    public static void glGetIntegerv(int pname, int[] params) {
        int[] value = pname == GL_VIEWPORT ? VIEWPORT : pname == GL_SCISSOR_BOX ? SCISSOR : new int[4];
        System.arraycopy(value, 0, params, 0, Math.min(4, params.length));
    }

    public static boolean glIsEnabled(int cap) { return cap == GL_SCISSOR_TEST && scissorTest; }
    public static void glEnable(int cap) { if (cap == GL_SCISSOR_TEST) scissorTest = true; }
    public static void glDisable(int cap) { if (cap == GL_SCISSOR_TEST) scissorTest = false; }
    public static void glScissor(int x, int y, int width, int height) { set(SCISSOR, x, y, width, height); }
    public static void glViewport(int x, int y, int width, int height) { set(VIEWPORT, x, y, width, height); }

    private static void set(int[] box, int x, int y, int width, int height) {
        box[0] = x; box[1] = y; box[2] = width; box[3] = height;
    }
}
