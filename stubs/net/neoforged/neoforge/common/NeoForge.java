// Stand-in for NeoForge's NeoForge class: the game event bus, replaced by the host on every boot.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    public static IEventBus EVENT_BUS = newGameBus();

    /** As NeoForge's game bus, it refuses mod-bus events. */
    public static IEventBus newGameBus() {
        return BusBuilder.builder().classChecker(type -> {
            if (IModBusEvent.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("IModBusEvent events are not allowed on the common NeoForge bus! Use a mod bus instead.");
            }
        }).build();
    }
}
