// Stand-in for Blaze3D's RenderTarget: a framebuffer whose colour pixels live in the GL stand-in.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width, height, viewWidth, viewHeight;
    public int frameBufferId = -1;

    /**
     * Ignores clearError and makes only an image, where the game's RenderTarget creates colour
     * and, if asked, depth textures.
     */
    public void createBuffers(int width, int height, boolean clearError) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        frameBufferId = GlStateManager.glGenFramebuffers();
        GL11.FRAMEBUFFERS.put(frameBufferId, new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public void destroyBuffers() {
        if (frameBufferId > -1) {
            GlStateManager._glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GlStateManager._viewport(0, 0, viewWidth, viewHeight);
    }
}
