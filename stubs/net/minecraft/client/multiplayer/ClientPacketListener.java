// Stand-in for Minecraft's ClientPacketListener: the connection to a server; it only exists while in a world.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
