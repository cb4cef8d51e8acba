// Stand-in for NeoForge's PacketDistributor: hands payloads to the host, which queues their bytes.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        StandInHost.current().sendToServer(payload);
        for (CustomPacketPayload p : payloads) StandInHost.current().sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        StandInHost.current().sendToPlayer(player, payload);
        // Extra payloads go one by one; NeoForge bundles them into one packet.
        for (CustomPacketPayload p : payloads) StandInHost.current().sendToPlayer(player, p);
    }
}
