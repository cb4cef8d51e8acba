// Stand-in for Blaze3D's GlStateManager: thin wrappers over the GL stand-in.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GlStateManager {
    /**
     * These wrappers skip the render-thread assertions that the game's GlStateManager makes.
     */
    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }
    public static int glGenFramebuffers() { return GL30.glGenFramebuffers(); }
    public static void _glDeleteFramebuffers(int framebuffer) { GL30.glDeleteFramebuffers(framebuffer); }
    public static void _enableScissorTest() { GL11.glEnable(GL11.GL_SCISSOR_TEST); }
    public static void _disableScissorTest() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }
    public static void _scissorBox(int x, int y, int width, int height) { GL11.glScissor(x, y, width, height); }
    public static void _viewport(int x, int y, int width, int height) { GL11.glViewport(x, y, width, height); }
}
