// Stand-in for Minecraft's client main class: one window with its screen, player, level, sounds, textures, task queue and frame rendering.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean runningTasks;
    private ClientPacketListener connection;

    private Minecraft(int width, int height, double guiScale) {
        window = new Window(width, height, guiScale);
        mainRenderTarget = new TextureTarget(width, height, true, ON_OSX);
    }

    public static Minecraft getInstance() { return instance; }

    /**
     * Stand-in only: starts a fresh client (window in pixels, GUI scale), on the calling thread,
     * which becomes the game thread. The GL state is reset with it.
     */
    public static Minecraft start(int width, int height, double guiScale) {
        GL11.FRAMEBUFFERS.clear();
        GL11.readFramebuffer = GL11.drawFramebuffer = 0;
        GL11.scissorTest = false;
        instance = new Minecraft(width, height, guiScale);
        return instance;
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public ClientPacketListener getConnection() { return connection; }
    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    public void setScreen(Screen next) {
        Screen previous = screen;
        if (previous != null && next != previous) previous.removed();
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** As in the game: runs at once on the game thread, unless queued tasks are running; otherwise queued. */
    public void execute(Runnable task) {
        if (isSameThread() && !runningTasks) task.run();
        else tasks.add(task);
    }

    /** Stand-in only: runs every queued task, including those queued meanwhile. */
    public void runTasks() {
        runningTasks = true;
        try {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        } finally {
            runningTasks = false;
        }
    }

    /** Stand-in only: joins the player's level (with a server connection), or leaves the world with null. */
    public void setPlayer(LocalPlayer player) {
        this.player = player;
        this.level = player == null ? null : player.clientLevel;
        this.connection = player == null ? null : new ClientPacketListener();
    }

    /** Stand-in only: renders a frame with the mouse outside the window. */
    public BufferedImage renderFrame() { return renderFrame(-1, -1); }

    /**
     * Stand-in only: renders a frame like the game, mouse in GUI coordinates. The world is black;
     * in a world the HUD layer (RenderGuiEvent.Pre, then Post) is drawn first, then the open
     * screen. The frame is drawn into the window (framebuffer 0) and then copied into the main
     * render target, which so holds the last frame while the next one is drawn.
     */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        BufferedImage frame = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Arrays.fill(GL30.pixels(frame), 0xFF000000);
        GL11.FRAMEBUFFERS.put(0, frame);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        RenderSystem.viewport(0, 0, window.getWidth(), window.getHeight());
        RenderSystem.disableScissor();
        GuiGraphics graphics = new GuiGraphics(this, frame);
        if (level != null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        if (screen != null) screen.render(graphics, mouseX, mouseY, 0.0F);
        graphics.flush();
        int[] main = GL30.pixels(GL11.FRAMEBUFFERS.get(mainRenderTarget.frameBufferId));
        System.arraycopy(GL30.pixels(frame), 0, main, 0, main.length);
        return frame;
    }
}
