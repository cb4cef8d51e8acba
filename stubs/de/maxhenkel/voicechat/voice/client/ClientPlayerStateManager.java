// Stand-in for Simple Voice Chat's ClientPlayerStateManager: sends the own voice state to the server.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.VoicechatClient;
import java.util.ArrayList;
import java.util.List;

public class ClientPlayerStateManager {
    private final List<Boolean> synced = new ArrayList<>();

    /** Sends (records) the config's current "disabled" flag. */
    public synchronized void syncOwnState() {
        synced.add(VoicechatClient.CLIENT_CONFIG != null && VoicechatClient.CLIENT_CONFIG.disabled.get());
    }

    public synchronized int syncCount() { return synced.size(); }
    public synchronized List<Boolean> syncedDisabled() { return List.copyOf(synced); }
}
