// Stand-in for Minecraft's SoundManager: nothing is heard; it records what was started and stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>(), playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (!playing.contains(sound)) playing.add(sound);
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    /** Stand-in accessor for tests: every sound started, in order. */
    public List<SoundInstance> played() { return List.copyOf(played); }

    /** Stand-in accessor for tests: the sounds started and not stopped. */
    public List<SoundInstance> playing() { return List.copyOf(playing); }
}
