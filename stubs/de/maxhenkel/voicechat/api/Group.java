// Stand-in for Simple Voice Chat's Group: a voice group players can create and join.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public record Group(UUID id, String name) {}
