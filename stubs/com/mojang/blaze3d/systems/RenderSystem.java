// Stand-in for Blaze3D's RenderSystem: the scissor and viewport calls, straight to GlStateManager.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

public class RenderSystem {
    public static void enableScissor(int x, int y, int width, int height) {
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(x, y, width, height);
    }

    public static void disableScissor() { GlStateManager._disableScissorTest(); }
    public static void viewport(int x, int y, int width, int height) { GlStateManager._viewport(x, y, width, height); }
}
