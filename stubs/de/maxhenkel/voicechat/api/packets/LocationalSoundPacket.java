// Stand-in for Simple Voice Chat's LocationalSoundPacket: audio from a fixed world position.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class LocationalSoundPacket extends SoundPacket {
    public LocationalSoundPacket(UUID channelId, UUID sender) { super(channelId, sender); }
}
