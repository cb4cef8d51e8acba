/*
 * Feeds the Gram camera view. While a GramScreen has its camera active, each HUD render copies a
 * centered square of the main scene into a 512 by 512 offscreen target, at most about once every
 * 33 milliseconds. draw blits that target into a GUI box, capture reads it back and encodes it as
 * JPEG on GramClient's image worker, and close frees the target. The ready flag links these steps:
 * the first copy sets it, close clears it, and draw and capture fall back while it is false.
 */
package com.pelbelor.mobilenetworks.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.pelbelor.mobilenetworks.gram.GramImages;

import java.awt.image.BufferedImage;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
final class GramCamera {
    private static TextureTarget preview;
    private static long lastFrame;
    private static boolean ready;

    private GramCamera() {}

    @SubscribeEvent
    public static void scene(RenderGuiEvent.Pre event) {
        completedScene(event.getGuiGraphics());
    }

    static void completedScene(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof GramScreen screen) || !screen.cameraActive()) {
            return;
        }
        long now = System.nanoTime();
        // 33,000,000 nanoseconds is 33 ms, which caps copies at roughly 30 per second.
        if (now - lastFrame < 33_000_000L) {
            return;
        }
        lastFrame = now;
        // Submits batched GUI drawing before the raw GL calls below touch the framebuffers.
        graphics.flush();
        copy(mc.getMainRenderTarget(), screen.cameraZoom());
    }

    static void copy(RenderTarget scene, double zoom) {
        // The current bindings, viewport and scissor state are saved so the finally block can
        // restore them even if the blit fails.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            if (preview == null) {
                // Created lazily on the first copy and reused until close destroys it.
                preview = new TextureTarget(512, 512, false, Minecraft.ON_OSX);
            }
            // The square's side is the shorter scene edge divided by the zoom clamped to 1..4,
            // with a minimum of 1. For a 1920 by 1080 scene at zoom 2, the side is 540 and the
            // crop starts at 690, 270, which enlarges the center of the view.
            int side = Math.max(1, (int)(Math.min(scene.width, scene.height) / Math.clamp(zoom, 1, 4)));
            int x = (scene.width - side) / 2;
            int y = (scene.height - side) / 2;
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, preview.frameBufferId);
            // Scissor would clip the blit, so it is off during the copy and is re-enabled
            // afterwards only if it was on before.
            RenderSystem.disableScissor();
            // Linear filtering scales the cropped square of any size to the fixed 512 by 512
            // preview.
            GL30.glBlitFramebuffer(
                x, y, x + side, y + side,
                0, 0, preview.width, preview.height,
                GL11.GL_COLOR_BUFFER_BIT,
                GL11.GL_LINEAR
            );
            ready = true;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) {
                GlStateManager._enableScissorTest();
            }
        }
    }

    static void draw(GuiGraphics g, int x, int y, int size) {
        // Before the first copy, a dark square stands in for the preview.
        if (!ready) {
            g.fill(x, y, x + size, y + size, 0xFF191B20);
            return;
        }
        g.flush();
        Window window = Minecraft.getInstance().getWindow();
        double scale = window.getGuiScale();
        // The box corners pass through the current pose and are then multiplied by the GUI scale
        // to get window pixels. The y values are flipped because GL counts rows from the bottom.
        // With an identity pose, scale 2, window height 1000 and box 10, 20, 100, the destination
        // is 20, 760 to 220, 960.
        Vector3f top = g.pose().last().pose().transformPosition(new Vector3f(x, y, 0));
        Vector3f bottom = g.pose().last().pose().transformPosition(new Vector3f(x + size, y + size, 0));
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        try {
            // Draw into the already-active GUI framebuffer without changing its binding.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, preview.frameBufferId);
            GL30.glBlitFramebuffer(
                0, 0, preview.width, preview.height,
                (int)Math.round(top.x * scale),
                window.getHeight() - (int)Math.round(bottom.y * scale),
                (int)Math.round(bottom.x * scale),
                window.getHeight() - (int)Math.round(top.y * scale),
                GL11.GL_COLOR_BUFFER_BIT,
                GL11.GL_LINEAR
            );
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        }
    }

    static void capture(Consumer<byte[]> result, Consumer<String> error) {
        if (!ready) {
            error.accept("La camara aun no esta lista.");
            return;
        }
        // Pixels are read on the render thread, while conversion and encoding happen on the
        // worker.
        NativeImage pixels = Screenshot.takeScreenshot(preview);
        try {
            GramClient.IMAGE_WORKER.execute(() -> {
                // The native image is freed on the worker when the task ends, whether encoding
                // succeeds or throws.
                try (pixels) {
                    BufferedImage image = new BufferedImage(
                        512,
                        512,
                        BufferedImage.TYPE_INT_RGB
                    );
                    for (int y = 0; y < image.getHeight(); y++) {
                        for (int x = 0; x < image.getWidth(); x++) {
                            int rgba = pixels.getPixelRGBA(x, y);
                            // Swaps the lowest and third bytes and drops alpha to give the RGB
                            // layout that BufferedImage uses; for example, 0xFF336699 becomes
                            // 0x996633.
                            image.setRGB(x, y, ((rgba & 0xFF) << 16) | (rgba & 0xFF00) | ((rgba >>> 16) & 0xFF));
                        }
                    }
                    byte[] jpeg = GramImages.encode(image);
                    // Results and errors are handed back through the client thread, so the
                    // callbacks can touch the GUI.
                    Minecraft.getInstance().execute(() -> result.accept(jpeg));
                } catch (Exception e) {
                    Minecraft.getInstance().execute(() -> error.accept("No se ha podido tomar la foto."));
                }
            });
        } catch (RejectedExecutionException e) {
            // The worker refused the task, so nothing else will close the image and it is freed
            // here.
            pixels.close();
            error.accept("Espera a que termine la foto anterior.");
        }
    }

    static void close() {
        ready = false;
        // Zeroing lastFrame lets the next camera session copy on its very first frame.
        lastFrame = 0;
        if (preview != null) {
            preview.destroyBuffers();
            preview = null;
        }
        // Leaves the main render target bound for writing once the preview is gone.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
    }
}
