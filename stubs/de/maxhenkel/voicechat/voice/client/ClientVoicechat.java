// Stand-in for Simple Voice Chat's ClientVoicechat: the client's voice session and its audio channels.
package de.maxhenkel.voicechat.voice.client;

import java.util.*;

public class ClientVoicechat {
    private final Set<UUID> open = new LinkedHashSet<>();
    private final List<UUID> closed = new ArrayList<>();

    /** Opened when audio for the id plays. */
    public synchronized void openAudioChannel(UUID id) { open.add(id); }
    /** Every call is recorded, open or not. */
    public synchronized void closeAudioChannel(UUID id) { open.remove(id); closed.add(id); }
    public synchronized Set<UUID> openAudioChannels() { return Set.copyOf(open); }
    public synchronized List<UUID> closedAudioChannels() { return List.copyOf(closed); }
}
