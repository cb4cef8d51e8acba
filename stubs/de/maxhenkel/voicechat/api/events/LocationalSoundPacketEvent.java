// Stand-in for Simple Voice Chat's LocationalSoundPacketEvent: positional audio about to reach a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public class LocationalSoundPacketEvent extends PacketEvent<LocationalSoundPacket> {
    public LocationalSoundPacketEvent(VoicechatServerApi api, LocationalSoundPacket packet, VoicechatConnection sender) {
        super(api, packet, sender);
    }
}
