// Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry, in registry order.
package net.neoforged.neoforge.registries;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Set<ResourceLocation> names = new HashSet<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) { this.registryKey = registryKey; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey != this.registryKey) return;
        if (!names.add(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + registryKey.location());
        // The value is built but kept nowhere here, unlike NeoForge, which adds it to the
        // registry.
        valueSupplier.get();
    }
}
