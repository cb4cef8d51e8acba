// Stand-in for NeoForge's IPayloadContext: only the members the mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the ServerPlayer that sent it, or the client's LocalPlayer. */
    Player player();
}
