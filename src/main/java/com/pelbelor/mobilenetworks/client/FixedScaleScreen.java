package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen laid out as if the GUI scale were 2, whatever the user's setting, so the phone keeps
 * the same size in pixels. width and height are the window's pixels / 2; rendering scales the
 * pose by 2 / guiScale, and mouse coordinates are converted before the layout or widgets see them.
 * Subclasses draw their own dim layer, so no blurred background is drawn (the Gram camera shows
 * the world through it).
 */
public abstract class FixedScaleScreen extends Screen {
    protected FixedScaleScreen(Component title) {
        super(title);
    }

    @Override
    protected final void init() {
        width = minecraft.getWindow().getWidth() / 2;
        height = minecraft.getWindow().getHeight() / 2;
        initFixed();
    }

    protected abstract void initFixed();

    protected abstract void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** GUI units per fixed unit. At GUI scale 3, a fixed unit is 2/3 of a GUI unit. */
    private double factor() {
        return 2.0 / minecraft.getWindow().getGuiScale();
    }

    private double fixed(double gui) {
        return gui / factor();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float factor = (float) factor();
        g.pose().pushPose();
        g.pose().scale(factor, factor, 1.0F);
        renderFixed(g, (int) Math.floor(fixed(mouseX)), (int) Math.floor(fixed(mouseY)), partialTick);
        g.pose().popPose();
    }

    /** Draws the widgets; mouseX and mouseY are already fixed coordinates. */
    protected void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Clips to a rectangle given in fixed coordinates. The scissor ignores the pose and takes GUI
     * units, so the edges are converted and rounded inwards: clipped content never shows outside.
     */
    protected void beginClip(GuiGraphics g, int x0, int y0, int x1, int y1) {
        double factor = factor();
        g.enableScissor((int) Math.ceil(x0 * factor), (int) Math.ceil(y0 * factor),
                (int) Math.floor(x1 * factor), (int) Math.floor(y1 * factor));
    }

    protected void endClip(GuiGraphics g) {
        g.disableScissor();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(fixed(mouseX), fixed(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(fixed(mouseX), fixed(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(fixed(mouseX), fixed(mouseY), button, fixed(dragX), fixed(dragY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(fixed(mouseX), fixed(mouseY), scrollX, scrollY);
    }
}
