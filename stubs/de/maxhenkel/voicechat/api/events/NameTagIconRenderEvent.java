// Stand-in for Simple Voice Chat's NameTagIconRenderEvent: a voice icon is about to be drawn on a name tag.
package de.maxhenkel.voicechat.api.events;

public class NameTagIconRenderEvent extends Event {}
