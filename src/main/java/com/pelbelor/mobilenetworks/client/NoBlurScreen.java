package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen without the game's blurred, darkened background. Subclasses paint their own dim layer
 * and panel before calling super.render, so the default background would be drawn over them.
 */
public abstract class NoBlurScreen extends Screen {
    protected NoBlurScreen(Component title) {
        super(title);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}
}
