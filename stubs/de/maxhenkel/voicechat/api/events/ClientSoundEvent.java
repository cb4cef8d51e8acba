// Stand-in for Simple Voice Chat's ClientSoundEvent: the client is about to send captured microphone audio.
package de.maxhenkel.voicechat.api.events;

public class ClientSoundEvent extends Event {}
