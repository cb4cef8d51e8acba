// Stand-in for Simple Voice Chat's EntitySoundPacketEvent: proximity audio about to reach a player.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public class EntitySoundPacketEvent extends PacketEvent<EntitySoundPacket> {
    public EntitySoundPacketEvent(VoicechatServerApi api, EntitySoundPacket packet, VoicechatConnection sender) {
        super(api, packet, sender);
    }
}
