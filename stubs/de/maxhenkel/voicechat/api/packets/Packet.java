// Stand-in for Simple Voice Chat's Packet: any packet passing through the voice server.
package de.maxhenkel.voicechat.api.packets;

public interface Packet {}
