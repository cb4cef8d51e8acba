// Stand-in for Simple Voice Chat's VoiceChatSettingsScreen: the voice settings menu; closing returns to its parent.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VoiceChatSettingsScreen extends Screen {
    private final Screen parent;

    public VoiceChatSettingsScreen(Screen parent) {
        super(Component.translatable("gui.voicechat.voice_chat_settings.title"));
        this.parent = parent;
    }

    @Override public void onClose() { this.minecraft.setScreen(parent); }
}
