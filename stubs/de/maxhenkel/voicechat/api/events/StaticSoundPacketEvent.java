// Stand-in for Simple Voice Chat's StaticSoundPacketEvent: non-positional audio about to reach a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public class StaticSoundPacketEvent extends PacketEvent<StaticSoundPacket> {
    public StaticSoundPacketEvent(VoicechatServerApi api, StaticSoundPacket packet, VoicechatConnection sender) {
        super(api, packet, sender);
    }
}
