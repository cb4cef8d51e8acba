// Stand-in for Simple Voice Chat's MicrophonePacket: Opus audio a player's client sent to the server.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class MicrophonePacket implements Packet {
    private final UUID sender;

    public MicrophonePacket(UUID sender) { this.sender = sender; }

    public StaticSoundPacket.Builder staticSoundPacketBuilder() { return new StaticSoundPacket.Builder(sender); }
}
