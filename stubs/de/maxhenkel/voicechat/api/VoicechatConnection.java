// Stand-in for Simple Voice Chat's VoicechatConnection: one player's voice connection on the server.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
    boolean isConnected();
}
