/*
 * Connects client call packets, server events and the shared CallEngine. Client actions reach
 * action() with the sender's UUID and the current monotonic time, and ENGINE.dial, answer and the
 * rest carry them out. Server ticks and logouts feed the same engine, and the engine calls back
 * through Port to read players and plan data, push call state and notifications, charge time and
 * publish voice routes. The server reference is set when the server starts and cleared when it
 * stops, and Port reads it without a null check. Engine callbacks therefore only work between
 * those two events.
 */
package com.pelbelor.mobilenetworks;

import com.pelbelor.mobilenetworks.calls.CallEngine;
import com.pelbelor.mobilenetworks.calls.PhoneVoicePlugin;
import com.pelbelor.mobilenetworks.client.ClientNetworkHandlers;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server side of calls: owns the one CallEngine and is its port onto players, plans and voice.
 */
@EventBusSubscriber(modid = MobileNetworks.MODID)
public final class PhoneCalls {
    /**
     * Written only by starting and stopping; every Port method dereferences it directly.
     */
    private static MinecraftServer server;
    /**
     * A single static engine serves all players and outlives server restarts within the same JVM,
     * which is why stopping clears it.
     */
    private static final CallEngine ENGINE = new CallEngine(new Port());

    private PhoneCalls() {}

    /**
     * Monotonic milliseconds, so route leases survive changes of the wall clock.
     */
    public static long now() {
        // The result only has meaning as a difference between two calls, since the origin of
        // nanoTime is arbitrary; for example, 2,500,000 ns truncates to 2 ms.
        return System.nanoTime() / 1_000_000L;
    }

    public record Contact(UUID id, String name, String number) {}

    static final StreamCodec<ByteBuf, Contact> CONTACT = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, Contact::id, ByteBufCodecs.STRING_UTF8, Contact::name, ByteBufCodecs.STRING_UTF8, Contact::number, Contact::new);
    /**
     * Written by hand, so the read side must list the fields in exactly the order they are
     * written. The state travels as its enum ordinal, so both sides must agree on the constant
     * order of CallEngine.State.
     */
    static final StreamCodec<FriendlyByteBuf, CallEngine.View> VIEW = StreamCodec.of(
            (buf, v) -> buf.writeUUID(v.callId()).writeUUID(v.peer()).writeUtf(v.name()).writeUtf(v.number()).writeEnum(v.state())
                    .writeVarLong(v.elapsedMillis()).writeBoolean(v.muted()),
            buf -> new CallEngine.View(buf.readUUID(), buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readEnum(CallEngine.State.class),
                    buf.readVarLong(), buf.readBoolean()));

    public record CallStatePayload(CallEngine.View view) implements CustomPacketPayload {
        public static final Type<CallStatePayload> TYPE = ModNetwork.type("call_state");
        /**
         * Reuses VIEW unchanged; the payload is only a wrapper that gives the view a packet type.
         */
        public static final StreamCodec<FriendlyByteBuf, CallStatePayload> STREAM_CODEC = VIEW.map(CallStatePayload::new, CallStatePayload::view);
        @Override public Type<CallStatePayload> type() { return TYPE; }
    }

    /**
     * remainingMillis is -1 when the call plan is unlimited.
     */
    public record ContactsPayload(List<Contact> contacts, String ownNumber, long remainingMillis) implements CustomPacketPayload {
        public static final Type<ContactsPayload> TYPE = ModNetwork.type("contacts");
        public static final StreamCodec<ByteBuf, ContactsPayload> STREAM_CODEC = StreamCodec.composite(
                CONTACT.apply(ByteBufCodecs.list()), ContactsPayload::contacts, ByteBufCodecs.STRING_UTF8, ContactsPayload::ownNumber,
                ByteBufCodecs.VAR_LONG, ContactsPayload::remainingMillis, ContactsPayload::new);
        @Override public Type<ContactsPayload> type() { return TYPE; }
    }

    public record CallNotificationPayload(String title, String text, boolean sound) implements CustomPacketPayload {
        public static final Type<CallNotificationPayload> TYPE = ModNetwork.type("call_notification");
        public static final StreamCodec<ByteBuf, CallNotificationPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CallNotificationPayload::title, ByteBufCodecs.STRING_UTF8, CallNotificationPayload::text,
                ByteBufCodecs.BOOL, CallNotificationPayload::sound, CallNotificationPayload::new);
        @Override public Type<CallNotificationPayload> type() { return TYPE; }
    }

    /**
     * "dial" carries the callee's id; "answer", "reject", "hangup" and "mute" the call's id.
     */
    public record CallActionPayload(String action, UUID id, boolean mute) implements CustomPacketPayload {
        public static final Type<CallActionPayload> TYPE = ModNetwork.type("call_action");
        public static final StreamCodec<ByteBuf, CallActionPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CallActionPayload::action, UUIDUtil.STREAM_CODEC, CallActionPayload::id,
                ByteBufCodecs.BOOL, CallActionPayload::mute, CallActionPayload::new);
        @Override public Type<CallActionPayload> type() { return TYPE; }
    }

    public record ContactsRequestPayload() implements CustomPacketPayload {
        public static final Type<ContactsRequestPayload> TYPE = ModNetwork.type("contacts_request");
        /**
         * A unit codec reads and writes no bytes, and decoding always yields this one shared
         * instance.
         */
        public static final StreamCodec<ByteBuf, ContactsRequestPayload> STREAM_CODEC = StreamCodec.unit(new ContactsRequestPayload());
        @Override public Type<ContactsRequestPayload> type() { return TYPE; }
    }

    /**
     * "number" sets the phone number; "limit" the call plan in seconds, "-1" unlimited.
     */
    public record PlayerPhoneConfigPayload(BlockPos pos, UUID player, String action, String value) implements CustomPacketPayload {
        public static final Type<PlayerPhoneConfigPayload> TYPE = ModNetwork.type("player_phone_config");
        public static final StreamCodec<ByteBuf, PlayerPhoneConfigPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, PlayerPhoneConfigPayload::pos, UUIDUtil.STREAM_CODEC, PlayerPhoneConfigPayload::player,
                ByteBufCodecs.STRING_UTF8, PlayerPhoneConfigPayload::action, ByteBufCodecs.STRING_UTF8, PlayerPhoneConfigPayload::value,
                PlayerPhoneConfigPayload::new);
        @Override public Type<PlayerPhoneConfigPayload> type() { return TYPE; }
    }

    static void register(PayloadRegistrar registrar) {
        // Every server-bound handler resolves the sending player from the context, so a client can
        // only act as itself.
        registrar.playToServer(CallActionPayload.TYPE, CallActionPayload.STREAM_CODEC, (p, c) -> action(ModNetwork.player(c), p));
        registrar.playToServer(ContactsRequestPayload.TYPE, ContactsRequestPayload.STREAM_CODEC, (p, c) -> contacts(ModNetwork.player(c)));
        registrar.playToServer(PlayerPhoneConfigPayload.TYPE, PlayerPhoneConfigPayload.STREAM_CODEC,
                (p, c) -> ModNetwork.playerAction(c, p.pos(), p.player(), data -> {
                    // The number string is stored as sent, and action strings other than "number"
                    // and "limit" do nothing.
                    if (p.action().equals("number")) data.setNumber(p.player(), p.value());
                    // A limit the client could not have sent (not -1 nor up to 9 digits) changes nothing.
                    else if (p.action().equals("limit") && p.value().matches("-1|[0-9]{1,9}")) data.setCallLimit(p.player(), Integer.parseInt(p.value()));
                }));
        registrar.playToClient(CallStatePayload.TYPE, CallStatePayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.callState(p));
        registrar.playToClient(ContactsPayload.TYPE, ContactsPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.callContacts(p));
        registrar.playToClient(CallNotificationPayload.TYPE, CallNotificationPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.callNotification(p));
    }

    /**
     * The same timestamp is used for the whole action. The meaning of payload.id() depends on the
     * action string, and unknown strings are ignored.
     */
    private static void action(ServerPlayer player, CallActionPayload payload) {
        UUID self = player.getUUID();
        long now = now();
        switch (payload.action()) {
            case "dial" -> ENGINE.dial(self, payload.id(), now);
            case "answer" -> ENGINE.answer(self, payload.id(), now);
            case "reject" -> ENGINE.reject(self, payload.id(), now);
            case "hangup" -> ENGINE.hangup(self, payload.id(), now);
            case "mute" -> ENGINE.mute(self, payload.id(), payload.mute(), now);
            default -> {}
        }
    }

    /**
     * Builds a contact for every online player except the requester, whether or not that player
     * holds a phone, and sends it back with the requester's own number and remaining plan time.
     */
    private static void contacts(ServerPlayer player) {
        MobileNetworkData data = ModNetwork.data(player);
        List<Contact> contacts = new ArrayList<>();
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            // Uses an identity comparison, which works because the player list holds the same
            // ServerPlayer objects that handlers receive.
            if (other != player) contacts.add(new Contact(other.getUUID(), other.getGameProfile().getName(), data.phone(other.getUUID()).number));
        }
        // callRemaining is passed through as is, so it must already use -1 for unlimited, as
        // ContactsPayload documents.
        ModNetwork.send(player, new ContactsPayload(contacts, data.phone(player.getUUID()).number, data.callRemaining(player.getUUID())));
    }

    /**
     * Main inventory and offhand, as the client checks.
     */
    static boolean hasPhone(ServerPlayer player) {
        // Armor slots are not searched, and the first matching stack ends the scan.
        for (List<ItemStack> stacks : List.of(player.getInventory().items, player.getInventory().offhand)) {
            for (ItemStack stack : stacks) {
                if (stack.is(MobileNetworks.MOBILE_PHONE.get())) return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void starting(ServerStartingEvent event) {
        server = event.getServer();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs after each server tick and gives the engine the current time, so timed behaviour
        // advances even when no packet arrives.
        ENGINE.tick(now());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Lets the engine end or drop any call involving the leaving player before that player
        // disappears from the player list.
        ENGINE.disconnect(event.getEntity().getUUID(), now());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // The engine is cleared while server is still set, so any Port callback made during
        // clearing can still resolve players.
        ENGINE.clear();
        server = null;
    }

    /**
     * The engine's only path to the world; it keeps no state of its own and reads everything from
     * server on each call.
     */
    private static final class Port implements CallEngine.Port {
        @Override
        public CallEngine.Person person(UUID id) {
            MobileNetworkData data = MobileNetworkData.get(server);
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // An offline player is described from saved data only, with all three availability
            // flags false; the name comes from that data rather than a game profile.
            if (player == null) return new CallEngine.Person(data.name(id), data.phone(id).number, false, false, false, data.callRemaining(id));
            // Service is checked at the player's current block position, so moving can change the
            // answer between two calls.
            return new CallEngine.Person(player.getGameProfile().getName(), data.phone(id).number, true, hasPhone(player),
                    data.hasService(id, player.blockPosition()), data.callRemaining(id));
        }

        @Override
        public void emit(UUID id, CallEngine.View view) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Views addressed to players who are not online are dropped without notice.
            if (player != null) ModNetwork.send(player, new CallStatePayload(view));
        }

        @Override
        public void missed(UUID callee, String caller) {
            ServerPlayer player = server.getPlayerList().getPlayer(callee);
            // The notification title is fixed, the caller string becomes the body, and a sound is
            // always requested.
            if (player != null) ModNetwork.send(player, new CallNotificationPayload("Llamada perdida", caller, true));
        }

        @Override
        public void charge(UUID id, long millis) {
            // The cost is recorded against the player's saved plan data, whether or not that
            // player is online.
            MobileNetworkData.get(server).chargeCall(id, millis);
        }

        @Override
        public void routes(Map<UUID, CallEngine.Route> routes) {
            // Hands the whole route map to the voice plugin each time the engine publishes it.
            PhoneVoicePlugin.updateRoutes(routes);
        }
    }
}
