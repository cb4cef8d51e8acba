// Stand-in for Blaze3D's TextureTarget: a RenderTarget created at a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) { createBuffers(width, height, clearError); }
}
