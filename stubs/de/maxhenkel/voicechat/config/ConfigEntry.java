// Stand-in for Simple Voice Chat's client config entry: a value with get/set; save() persists the whole config.
package de.maxhenkel.voicechat.config;

public final class ConfigEntry<T> {
    private final ClientConfig config;
    private final String name;
    private volatile T value;

    ConfigEntry(ClientConfig config, String name, T defaultValue) {
        this.config = config;
        this.name = name;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public T get() { return value; }
    public ConfigEntry<T> save() { config.save(); return this; }

    /** In memory only, until a save. */
    public ConfigEntry<T> set(T value) {
        if (value == null) throw new IllegalArgumentException(name + " cannot be null");
        this.value = value;
        return this;
    }
}
