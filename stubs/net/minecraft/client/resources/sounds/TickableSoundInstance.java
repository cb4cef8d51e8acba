// Stand-in for Minecraft's TickableSoundInstance: a sound updated every tick until it stops itself.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    void tick();
}
