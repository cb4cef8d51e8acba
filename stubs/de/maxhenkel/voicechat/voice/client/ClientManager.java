// Stand-in for Simple Voice Chat's ClientManager: holds the client's voice session and player state manager.
package de.maxhenkel.voicechat.voice.client;

public class ClientManager {
    private static volatile ClientVoicechat client;
    private static final ClientPlayerStateManager playerStateManager = new ClientPlayerStateManager();

    /** Null while not connected to a voice server. */
    public static ClientVoicechat getClient() { return client; }
    public static ClientPlayerStateManager getPlayerStateManager() { return playerStateManager; }
    /** For VoiceHost: a session, or null. */
    public static void setClient(ClientVoicechat next) { client = next; }
}
