// Stand-in for Simple Voice Chat's SoundPacket: Opus audio sent to a client on an audio channel (the audio itself is not kept).
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public abstract class SoundPacket implements Packet {
    private final UUID channelId, sender;

    protected SoundPacket(UUID channelId, UUID sender) {
        this.channelId = channelId;
        this.sender = sender;
    }

    public UUID getChannelId() { return channelId; }
    public UUID getSender() { return sender; }
}
