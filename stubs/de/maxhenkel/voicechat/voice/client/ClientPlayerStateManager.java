// Stand-in for Simple Voice Chat's ClientPlayerStateManager: sends the own voice state to the server.
package de.maxhenkel.voicechat.voice.client;

public class ClientPlayerStateManager {
    /** There is no voice server to tell, so this does nothing. */
    public void syncOwnState() {}
}
