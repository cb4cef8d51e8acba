// Stand-in for Simple Voice Chat's ClientConfig: the client's voice settings, in memory plus the last saved snapshot.
package de.maxhenkel.voicechat.config;

import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;
import java.util.*;

public final class ClientConfig {
    private final List<ConfigEntry<?>> entries = new ArrayList<>();
    private volatile Map<String, Object> persisted = Map.of();

    public final ConfigEntry<Boolean> hideIcons = entry("hide_icons", false);
    public final ConfigEntry<Boolean> showHudIcons = entry("show_hud_icons", true);
    public final ConfigEntry<Boolean> showGroupHud = entry("show_group_hud", true);
    public final ConfigEntry<Boolean> showNametagIcons = entry("show_nametag_icons", true);
    public final ConfigEntry<MicrophoneActivationType> microphoneActivationType =
            entry("microphone_activation_type", MicrophoneActivationType.PTT);
    public final ConfigEntry<Boolean> muted = entry("muted", false);
    public final ConfigEntry<Boolean> disabled = entry("disabled", false);
    public final ConfigEntry<Boolean> onboardingFinished = entry("onboarding_finished", false);

    private <T> ConfigEntry<T> entry(String name, T defaultValue) {
        ConfigEntry<T> entry = new ConfigEntry<>(this, name, defaultValue);
        entries.add(entry);
        save();
        return entry;
    }

    /** Writes every entry's current value. */
    public synchronized void save() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (ConfigEntry<?> entry : entries) values.put(entry.getName(), entry.get());
        persisted = Collections.unmodifiableMap(values);
    }

    /** Stand-in accessor for tests: entry name to value as of the last save. */
    public Map<String, Object> persisted() { return persisted; }
}
