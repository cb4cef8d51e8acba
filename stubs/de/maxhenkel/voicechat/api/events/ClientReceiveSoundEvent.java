// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent: received audio about to play; null audio means silence.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public abstract class ClientReceiveSoundEvent extends Event {
    private final UUID id;
    private short[] rawAudio;

    protected ClientReceiveSoundEvent(UUID id, short[] rawAudio) {
        this.id = id;
        this.rawAudio = rawAudio;
    }

    /** The speaking entity for entity sounds, the channel id otherwise. */
    public UUID getId() { return id; }
    public short[] getRawAudio() { return rawAudio; }
    public void setRawAudio(short[] rawAudio) { this.rawAudio = rawAudio; }
    @Override public boolean isCancellable() { return false; }

    public static class EntitySound extends ClientReceiveSoundEvent {
        public EntitySound(UUID id, short[] rawAudio) { super(id, rawAudio); }
    }

    public static class LocationalSound extends ClientReceiveSoundEvent {
        public LocationalSound(UUID id, short[] rawAudio) { super(id, rawAudio); }
    }

    public static class StaticSound extends ClientReceiveSoundEvent {
        public StaticSound(UUID id, short[] rawAudio) { super(id, rawAudio); }
    }
}
