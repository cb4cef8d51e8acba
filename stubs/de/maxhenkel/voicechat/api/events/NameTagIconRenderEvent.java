// Stand-in for Simple Voice Chat's NameTagIconRenderEvent: a voice icon is about to be drawn on a name tag.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public class NameTagIconRenderEvent extends Event {
    private final UUID player;

    public NameTagIconRenderEvent(UUID player) { this.player = player; }
    public UUID getPlayer() { return player; }
}
