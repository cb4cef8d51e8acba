// Stand-in for Simple Voice Chat's ClientSoundEvent: the client is about to send captured microphone audio.
package de.maxhenkel.voicechat.api.events;

public class ClientSoundEvent extends Event {
    private short[] rawAudio;
    private final boolean whispering;

    public ClientSoundEvent(short[] rawAudio, boolean whispering) {
        this.rawAudio = rawAudio;
        this.whispering = whispering;
    }

    public short[] getRawAudio() { return rawAudio; }
    public void setRawAudio(short[] rawAudio) { this.rawAudio = rawAudio; }
    public boolean isWhispering() { return whispering; }
}
