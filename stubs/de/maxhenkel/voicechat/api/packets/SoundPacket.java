// Stand-in for Simple Voice Chat's SoundPacket: Opus audio sent to a client on an audio channel.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public abstract class SoundPacket implements Packet {
    private final UUID channelId, sender;
    private final byte[] opus;

    protected SoundPacket(UUID channelId, UUID sender, byte[] opus) {
        this.channelId = channelId;
        this.sender = sender;
        this.opus = opus;
    }

    public UUID getChannelId() { return channelId; }
    public UUID getSender() { return sender; }
    public byte[] getOpusEncodedData() { return opus; }
}
