// Stand-in for Simple Voice Chat's MicrophonePacket: Opus audio a player's client sent to the server.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class MicrophonePacket implements Packet {
    private final UUID sender;
    private byte[] opus;

    public MicrophonePacket(UUID sender, byte[] opus) {
        this.sender = sender;
        this.opus = opus;
    }

    public byte[] getOpusEncodedData() { return opus; }
    public void setOpusEncodedData(byte[] opus) { this.opus = opus; }
    public StaticSoundPacket.Builder staticSoundPacketBuilder() { return new StaticSoundPacket.Builder(sender, opus); }
}
