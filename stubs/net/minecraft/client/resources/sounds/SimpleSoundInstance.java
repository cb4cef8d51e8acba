// Stand-in for Minecraft's SimpleSoundInstance: a fixed sound, here only the UI kind.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent sound) { super(sound, SoundSource.MASTER, SoundInstance.createUnseededRandom()); }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return new SimpleSoundInstance(sound); }
}
