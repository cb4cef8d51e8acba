// Stand-in for Simple Voice Chat's ClientVoicechat: the client's voice session and its audio channels.
package de.maxhenkel.voicechat.voice.client;

import java.util.UUID;

public class ClientVoicechat {
    /** Nothing plays in the stand-in, so there is nothing to close. */
    public void closeAudioChannel(UUID id) {}
}
