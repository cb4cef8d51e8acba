// Stand-in for NeoForge's PayloadRegistrar: records each payload type in the host's table.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.StandInHost.PayloadType;

/**
 * Unlike NeoForge's registrar, this one carries no network version and never refuses a
 * registration made after the payload registration event.
 */
public class PayloadRegistrar {
    private final Map<ResourceLocation, PayloadType> table;

    public PayloadRegistrar(Map<ResourceLocation, PayloadType> table) { this.table = table; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new PayloadType(type, codec, handler, true, false));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new PayloadType(type, codec, handler, false, true));
    }

    private PayloadRegistrar add(PayloadType entry) {
        if (table.putIfAbsent(entry.type().id(), entry) != null) throw new IllegalStateException("Payload " + entry.type().id() + " is already registered");
        return this;
    }
}
