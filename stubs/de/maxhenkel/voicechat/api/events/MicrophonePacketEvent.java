// Stand-in for Simple Voice Chat's MicrophonePacketEvent: microphone audio arriving from a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public class MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
    public MicrophonePacketEvent(VoicechatServerApi api, MicrophonePacket packet, VoicechatConnection sender) {
        super(api, packet, sender);
    }
}
