// Stand-in for Minecraft's Screenshot: reads a render target's colour pixels back into a NativeImage.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        BufferedImage pixels = GL11.FRAMEBUFFERS.get(target.frameBufferId);
        if (pixels == null) return image;
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) {
                int argb = pixels.getRGB(x, y);
                // Alpha is dropped like the game's read-back, and red and blue trade places.
                image.setPixelRGBA(x, y, 0xFF000000 | (argb & 0xFF) << 16 | argb & 0xFF00 | argb >> 16 & 0xFF);
            }
        }
        return image;
    }
}
