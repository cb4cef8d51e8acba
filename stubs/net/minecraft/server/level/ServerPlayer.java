// Stand-in for Minecraft's ServerPlayer: no connection; the messages it is sent are kept for the host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    /** Stand-in only: every client message this player was sent, oldest first. */
    public List<Component> receivedMessages() { return messages; }
}
