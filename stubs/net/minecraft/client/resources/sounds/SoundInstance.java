// Stand-in for Minecraft's SoundInstance: what a sound is and how it plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    boolean isLooping();

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE }
}
