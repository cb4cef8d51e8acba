// Stand-in for Blaze3D's Window: a fixed pixel size and a GUI scale, with the game's scaled-size rounding.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width, height;
    private double guiScale;
    private int guiScaledWidth, guiScaledHeight;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        setGuiScale(guiScale);
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        // A partly covered GUI unit at the edge still counts, so the sizes round up.
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public double getGuiScale() { return guiScale; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
}
