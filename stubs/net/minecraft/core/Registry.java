// Stand-in for Minecraft's Registry: a type marker for registry keys here.
package net.minecraft.core;

public interface Registry<T> {
}
