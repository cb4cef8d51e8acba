// Stand-in for Simple Voice Chat's VoicechatPlugin: a plugin's entry point (id, initialize, registerEvents).
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();
    default void initialize(VoicechatApi api) {}
    default void registerEvents(EventRegistration registration) {}
}
