// Stand-in for Simple Voice Chat's StaticSoundPacket: non-positional audio, played at full volume.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class StaticSoundPacket extends SoundPacket {
    public StaticSoundPacket(UUID channelId, UUID sender) { super(channelId, sender); }

    /** Starts from a microphone packet's sender; channelId is required. */
    public static final class Builder {
        private UUID channelId, sender;

        Builder(UUID sender) { this.sender = sender; }

        public Builder channelId(UUID channelId) { this.channelId = channelId; return this; }
        public Builder sender(UUID sender) { this.sender = sender; return this; }

        public StaticSoundPacket build() {
            if (channelId == null) throw new IllegalStateException("channelId not set");
            return new StaticSoundPacket(channelId, sender);
        }
    }
}
