// Stand-in for Minecraft's RandomSource: nothing draws from it, so it holds no generator.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return new RandomSource() {}; }
}
