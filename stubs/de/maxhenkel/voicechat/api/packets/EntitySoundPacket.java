// Stand-in for Simple Voice Chat's EntitySoundPacket: proximity audio from a speaking entity.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public final class EntitySoundPacket extends SoundPacket {
    public EntitySoundPacket(UUID entity) { super(entity, entity); }
}
