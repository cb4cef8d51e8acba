// Stand-in for Simple Voice Chat's client entry class: owns the client config.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.config.ClientConfig;

public class VoicechatClient {
    /** Null means the client side is not loaded; VoiceHost.resetClient() restores defaults. */
    public static volatile ClientConfig CLIENT_CONFIG = new ClientConfig();
}
