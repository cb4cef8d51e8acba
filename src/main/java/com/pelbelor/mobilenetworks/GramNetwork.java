/*
 * Registers Gram's seven payloads and answers the four that clients send. Requests and uploads go
 * to GramStore only when the sender's phone has service; otherwise they get an error reply. Photo
 * fetches get the JPEG bytes or an empty array, and probes return the current signal and sign the
 * player up for signal updates. A server-tick handler then re-sends the signal to each signed-up
 * player only when it changes, and logout and server stop clear that state. Each record's codec
 * writes and reads its fields in the same order, using list helpers that put each list's size
 * first.
 */
package com.pelbelor.mobilenetworks;

import com.pelbelor.mobilenetworks.client.ClientNetworkHandlers;
import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.gram.GramStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Gram's payloads and their server side. Requests and uploads carry a client-chosen id that the
 * reply echoes, so GramClient can hand each reply to the callback that asked for it.
 */
@EventBusSubscriber(modid = "mobilenetworks")
public final class GramNetwork {
    /**
     * Error text put in the reply whenever the sender has no service, instead of asking GramStore
     * to do anything.
     */
    static final String OFFLINE = "Sin internet. Necesitas una red con cobertura para usar Gram.";
    /**
     * Created on first use by store() and dropped when the server stops, so each server run starts
     * with a fresh store.
     */
    private static GramStore store;
    /** The last signal told to each player who has asked for it, so only changes are sent. */
    private static final Map<UUID, GramSignalPayload> told = new HashMap<>();

    private GramNetwork() {}

    public static void register(PayloadRegistrar registrar) {
        // Server-bound handlers run for the sending player, which is why ctx.player() can be cast
        // to ServerPlayer; the request's id is echoed unchanged in the reply so the client can
        // match it.
        registrar.playToServer(GramRequestPayload.TYPE, GramRequestPayload.STREAM_CODEC, (p, ctx) -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            UUID id = player.getUUID();
            // Service is checked again for each request from the player's current block position,
            // not taken from the last signal sent to them.
            reply(player, p.id(), online(player) ? store().handle(id, p.request()) : store().error(id, OFFLINE));
        });
        registrar.playToServer(GramUploadPayload.TYPE, GramUploadPayload.STREAM_CODEC, (p, ctx) -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            UUID id = player.getUUID();
            reply(player, p.id(), online(player) ? store().upload(id, p.jpeg()) : store().error(id, OFFLINE));
        });
        registrar.playToServer(GramFetchPayload.TYPE, GramFetchPayload.STREAM_CODEC, (p, ctx) -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // An empty photo tells the client to stop waiting: missing, private, or no service.
            byte[] jpeg = online(player) ? store().photo(player.getUUID(), p.id()) : null;
            // The photo codec writes the array as given, so a null result is turned into an empty
            // array here before sending.
            PacketDistributor.sendToPlayer(player, new GramPhotoPayload(p.id(), jpeg == null ? new byte[0] : jpeg));
        });
        registrar.playToServer(GramProbePayload.TYPE, GramProbePayload.STREAM_CODEC, (p, ctx) -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // Answering every probe, changed or not, gives a newly opened Gram screen its signal
            // at once; storing it in told also enrolls the player in tick()'s change checks.
            GramSignalPayload now = signal(player);
            told.put(player.getUUID(), now);
            PacketDistributor.sendToPlayer(player, now);
        });
        // Client-bound payloads are handed straight to ClientNetworkHandlers; these lambdas run
        // only on the receiving client.
        registrar.playToClient(GramReplyPayload.TYPE, GramReplyPayload.STREAM_CODEC, (p, ctx) -> ClientNetworkHandlers.gramReply(p));
        registrar.playToClient(GramPhotoPayload.TYPE, GramPhotoPayload.STREAM_CODEC, (p, ctx) -> ClientNetworkHandlers.gramPhoto(p));
        registrar.playToClient(GramSignalPayload.TYPE, GramSignalPayload.STREAM_CODEC, (p, ctx) -> ClientNetworkHandlers.gramSignal(p));
    }

    private static GramStore store() {
        // Lazy creation means no GramStore exists until the first Gram packet arrives after a
        // start or a stop.
        if (store == null) store = new GramStore();
        return store;
    }

    private static void reply(ServerPlayer player, int id, GramModel.Reply reply) {
        PacketDistributor.sendToPlayer(player, new GramReplyPayload(id, reply));
    }

    private static boolean online(ServerPlayer player) { return signal(player).online(); }

    /**
     * Online is true only when the connected network reaches the player and allows them, while the
     * tier is filled in either way for the status bar.
     */
    private static GramSignalPayload signal(ServerPlayer player) {
        MobileNetworkData data = MobileNetworkData.get(player.getServer());
        return new GramSignalPayload(data.hasService(player.getUUID(), player.blockPosition()), data.statusTier(player.getUUID(), player.blockPosition()));
    }

    /** Only players who have probed (opened Gram) since logging in are kept up to date. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs after every server tick for each player in told; record equality compares both
        // online and tier, so a packet goes out only when either changes. Entry.setValue updates
        // the map without a structural change during iteration.
        for (Map.Entry<UUID, GramSignalPayload> entry : told.entrySet()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // A UUID not on the player list is skipped but kept; only logout or server stop
            // removes entries.
            if (player == null) continue;
            GramSignalPayload now = signal(player);
            if (!now.equals(entry.getValue())) { entry.setValue(now); PacketDistributor.sendToPlayer(player, now); }
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) { told.remove(event.getEntity().getUUID()); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { store = null; told.clear(); }

    // C2S

    public record GramRequestPayload(int id, GramModel.Request request) implements CustomPacketPayload {
        public static final Type<GramRequestPayload> TYPE = ModNetwork.type("gram_request");
        /**
         * Write order is id, action, account, target, text, location, photos, offset, flag; the
         * reader must follow exactly this order, which Java's left-to-right evaluation of
         * constructor arguments keeps.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GramRequestPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
            GramModel.Request r = p.request;
            b.writeVarInt(p.id); b.writeUtf(r.action()); b.writeUtf(r.account()); b.writeUtf(r.target()); b.writeUtf(r.text()); b.writeUtf(r.location());
            list(b, r.photos(), FriendlyByteBuf::writeUtf); b.writeLong(r.offset()); b.writeBoolean(r.flag());
        }, b -> new GramRequestPayload(b.readVarInt(), new GramModel.Request(b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(), b.readUtf(), list(b, FriendlyByteBuf::readUtf), b.readLong(), b.readBoolean())));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record GramUploadPayload(int id, byte[] jpeg) implements CustomPacketPayload {
        public static final Type<GramUploadPayload> TYPE = ModNetwork.type("gram_upload");
        public static final StreamCodec<RegistryFriendlyByteBuf, GramUploadPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> { b.writeVarInt(p.id); b.writeByteArray(p.jpeg); }, b -> new GramUploadPayload(b.readVarInt(), b.readByteArray(GramImages.MAX_BYTES)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record GramFetchPayload(String id) implements CustomPacketPayload {
        public static final Type<GramFetchPayload> TYPE = ModNetwork.type("gram_fetch");
        public static final StreamCodec<RegistryFriendlyByteBuf, GramFetchPayload> STREAM_CODEC = StreamCodec.of((b, p) -> b.writeUtf(p.id), b -> new GramFetchPayload(b.readUtf()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record GramProbePayload() implements CustomPacketPayload {
        public static final Type<GramProbePayload> TYPE = ModNetwork.type("gram_probe");
        /**
         * The probe has no fields, so the unit codec writes nothing and always decodes to the same
         * instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GramProbePayload> STREAM_CODEC = StreamCodec.unit(new GramProbePayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // S2C

    public record GramReplyPayload(int id, GramModel.Reply reply) implements CustomPacketPayload {
        public static final Type<GramReplyPayload> TYPE = ModNetwork.type("gram_reply");
        /**
         * Written in order: id, error text, posts (each with its own list of photo ids), comments,
         * notices, paging cursor and more flag, accounts, active account, unread count and media
         * string; the reader below rebuilds them in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GramReplyPayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
            GramModel.Reply r = p.reply;
            b.writeVarInt(p.id); b.writeUtf(r.error());
            list(b, r.posts(), (o, post) -> {
                o.writeUtf(post.id()); o.writeUtf(post.name()); o.writeUtf(post.avatar()); o.writeUtf(post.caption()); o.writeUtf(post.location());
                list(o, post.photos(), FriendlyByteBuf::writeUtf);
                o.writeVarInt(post.likes()); o.writeVarInt(post.comments()); o.writeBoolean(post.liked()); o.writeBoolean(post.owned()); o.writeLong(post.created());
            });
            list(b, r.comments(), (o, c) -> { o.writeUtf(c.id()); o.writeUtf(c.name()); o.writeUtf(c.avatar()); o.writeUtf(c.text()); });
            list(b, r.notices(), (o, n) -> { o.writeUtf(n.id()); o.writeUtf(n.name()); o.writeUtf(n.avatar()); o.writeUtf(n.post()); o.writeLong(n.created()); });
            b.writeLong(r.cursor()); b.writeBoolean(r.more());
            list(b, r.accounts(), (o, a) -> { o.writeUtf(a.id()); o.writeUtf(a.name()); o.writeUtf(a.avatar()); });
            b.writeUtf(r.active()); b.writeVarInt(r.unread()); b.writeUtf(r.media());
        }, b -> new GramReplyPayload(b.readVarInt(), new GramModel.Reply(b.readUtf(),
                list(b, o -> new GramModel.Post(o.readUtf(), o.readUtf(), o.readUtf(), o.readUtf(), o.readUtf(), list(o, FriendlyByteBuf::readUtf), o.readVarInt(), o.readVarInt(), o.readBoolean(), o.readBoolean(), o.readLong())),
                list(b, o -> new GramModel.Comment(o.readUtf(), o.readUtf(), o.readUtf(), o.readUtf())),
                list(b, o -> new GramModel.Notice(o.readUtf(), o.readUtf(), o.readUtf(), o.readUtf(), o.readLong())),
                b.readLong(), b.readBoolean(),
                list(b, o -> new GramModel.Account(o.readUtf(), o.readUtf(), o.readUtf())),
                b.readUtf(), b.readVarInt(), b.readUtf())));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** An empty `jpeg` means the photo cannot be had. */
    public record GramPhotoPayload(String id, byte[] jpeg) implements CustomPacketPayload {
        public static final Type<GramPhotoPayload> TYPE = ModNetwork.type("gram_photo");
        public static final StreamCodec<RegistryFriendlyByteBuf, GramPhotoPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> { b.writeUtf(p.id); b.writeByteArray(p.jpeg); }, b -> new GramPhotoPayload(b.readUtf(), b.readByteArray(GramImages.MAX_BYTES)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Whether the player has service for Gram, and the tier the status bar shows either way. */
    public record GramSignalPayload(boolean online, SignalTier tier) implements CustomPacketPayload {
        public static final Type<GramSignalPayload> TYPE = ModNetwork.type("gram_signal");
        public static final StreamCodec<RegistryFriendlyByteBuf, GramSignalPayload> STREAM_CODEC = StreamCodec.of(
                (b, p) -> { b.writeBoolean(p.online); b.writeUtf(p.tier.name()); }, b -> new GramSignalPayload(b.readBoolean(), SignalTier.byName(b.readUtf())));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Writes the item count as a VarInt, then each item with the given writer; the reading
     * overload below expects exactly this layout, and an empty list is just the count 0.
     */
    private static <T> void list(FriendlyByteBuf b, List<T> items, BiConsumer<FriendlyByteBuf, T> write) {
        b.writeVarInt(items.size());
        for (T item : items) write.accept(b, item);
    }

    private static <T> List<T> list(FriendlyByteBuf b, Function<FriendlyByteBuf, T> read) {
        int size = b.readVarInt();
        // Initial capacity is capped at 64 so a large size read from the buffer does not reserve
        // memory up front; the list still grows to size as items are actually read.
        List<T> items = new ArrayList<>(Math.min(size, 64));
        for (int i = 0; i < size; i++) items.add(read.apply(b));
        return items;
    }
}
