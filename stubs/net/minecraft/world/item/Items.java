// Stand-in for Minecraft's Items: only AIR, what an empty stack holds.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
}
