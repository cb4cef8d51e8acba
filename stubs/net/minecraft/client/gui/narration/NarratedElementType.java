// Stand-in for Minecraft's NarratedElementType: what a piece of narration describes.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE }
