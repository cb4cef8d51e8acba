// Stand-in for NeoForge's RegisterPayloadHandlersEvent (mod bus).
package net.neoforged.neoforge.network.event;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.StandInHost.PayloadType;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, PayloadType> table;

    public RegisterPayloadHandlersEvent(Map<ResourceLocation, PayloadType> table) { this.table = table; }

    /**
     * Ignores the version, which NeoForge's registrar keeps for channel negotiation.
     */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(table); }
}
