// Stand-in for Simple Voice Chat's VoicechatServerApi: connection lookup and sending static sound packets.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** The connection of an online player (possibly not connected to voice), or null. */
    VoicechatConnection getConnectionOf(UUID playerUuid);
    void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet);
}
