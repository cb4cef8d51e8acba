// Stand-in for Minecraft's ResourceKey: interned, as in the game.
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new HashMap<>();
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = new ArrayList<>();
    private final ResourceLocation registry, location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + location, k -> new ResourceKey<>(registry, location));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) { return intern(registryKey.location, location); }

    public static synchronized <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        ResourceKey<Registry<T>> key = intern(ResourceLocation.withDefaultNamespace("root"), location);
        if (!REGISTRIES.contains(key)) REGISTRIES.add(key);
        return key;
    }

    /** Stand-in only: the registry keys created so far, in creation order (the host posts RegisterEvent for each). */
    public static synchronized List<ResourceKey<? extends Registry<?>>> registryKeys() { return List.copyOf(REGISTRIES); }

    public ResourceLocation location() { return location; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
