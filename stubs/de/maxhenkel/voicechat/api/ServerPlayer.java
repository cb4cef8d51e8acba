// Stand-in for Simple Voice Chat's API ServerPlayer: a wrapper around the game's server player.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
