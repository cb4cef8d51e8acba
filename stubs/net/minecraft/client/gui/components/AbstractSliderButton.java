// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set by clicking, dragging or the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    private boolean canChangeValue;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    /**
     * This stub narrates nothing, while the game's slider narrates its message and, when focused,
     * how to use it.
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput output) {}

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF3A3A3A);
        int handle = x + (int) (value * (width - 8));
        g.fill(handle, y, handle + 8, y + height, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        Font font = Minecraft.getInstance().font;
        g.drawCenteredString(font, getMessage(), x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        // Any focus turns arrow-key control on here, while the game turns it on only when focus
        // came from the mouse or Tab.
        canChangeValue = focused;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter or Space toggles whether the arrows move the handle; each arrow press moves it one pixel.
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            canChangeValue = !canChangeValue;
            return true;
        }
        if (canChangeValue && (keyCode == 263 || keyCode == 262)) {
            setValue(value + (keyCode == 263 ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    @Override public void onClick(double mouseX, double mouseY) { setValueFromMouse(mouseX); }
    @Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { setValueFromMouse(mouseX); }
    // The slider clicks when it is let go, not when it is pressed.
    @Override public void playDownSound(SoundManager handler) {}
    @Override public void onRelease(double mouseX, double mouseY) { super.playDownSound(Minecraft.getInstance().getSoundManager()); }

    private void setValueFromMouse(double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

    private void setValue(double next) {
        double previous = value;
        value = Math.clamp(next, 0.0, 1.0);
        if (previous != value) applyValue();
        updateMessage();
    }
}
