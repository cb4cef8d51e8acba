// Stand-in for Simple Voice Chat's plugin loader, voice server and client audio path; the test harness drives it.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.*;
import de.maxhenkel.voicechat.api.events.*;
import de.maxhenkel.voicechat.api.packets.*;
import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.voice.client.*;
import java.lang.reflect.Constructor;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class VoiceHost {
    private record Handler(Class<? extends Event> type, Consumer<Event> action, int priority) {}

    private record PlayerRef(Object player, UUID uuid) implements ServerPlayer {
        public UUID getUuid() { return uuid; }
        public Object getPlayer() { return player; }
    }

    private static final class Connection implements VoicechatConnection {
        final UUID uuid;
        volatile PlayerRef player;
        volatile boolean connected = true;
        volatile Group group;

        Connection(UUID uuid) { this.uuid = uuid; }
        public ServerPlayer getPlayer() { return player; }
        public boolean isConnected() { return connected; }
        public Group getGroup() { return group; }
    }

    private static volatile List<Handler> handlers = List.of();
    private static final List<VoicechatPlugin> plugins = new CopyOnWriteArrayList<>();
    private static final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private static final Map<UUID, List<SoundPacket>> delivered = new ConcurrentHashMap<>();
    private static final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private static volatile boolean running, pushToTalk;

    private static final VoicechatServerApi API = new VoicechatServerApi() {
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            return playerUuid == null ? null : connections.get(playerUuid);
        }

        public void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet) {
            if (!(receiver instanceof Connection to) || packet == null) throw new IllegalArgumentException("bad receiver or packet");
            if (!to.connected) return;
            Connection from = packet.getSender() == null ? null : connections.get(packet.getSender());
            deliver(to, new StaticSoundPacketEvent(API, packet, from, to));
        }
    };

    private static final EventRegistration REGISTRATION = new EventRegistration() {
        @SuppressWarnings("unchecked")
        public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent, int priority) {
            if (type == null || onEvent == null) throw new IllegalArgumentException("null event class or handler");
            synchronized (VoiceHost.class) {
                List<Handler> next = new ArrayList<>(handlers);
                next.add(new Handler(type, (Consumer<Event>) onEvent, priority));
                next.sort(Comparator.comparingInt(Handler::priority).reversed()); // stable: ties keep registration order
                handlers = List.copyOf(next);
            }
        }
    };

    private VoiceHost() {}

    /** Drops any previous state, then per plugin class: instantiate, initialize(api), registerEvents(registration). */
    public static synchronized void start(List<Class<?>> pluginClasses) {
        clear();
        for (Class<?> type : pluginClasses) {
            if (!type.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type.getName() + " is not an @ForgeVoicechatPlugin VoicechatPlugin");
            }
            VoicechatPlugin plugin;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                plugin = (VoicechatPlugin) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot instantiate " + type.getName(), e);
            }
            plugin.initialize(API);
            plugin.registerEvents(REGISTRATION);
            plugins.add(plugin);
        }
        running = true;
    }

    /** Posts VoicechatServerStoppedEvent if started, then drops plugins, handlers, connections and deliveries. */
    public static synchronized void stop() {
        if (running) post(new VoicechatServerStoppedEvent(API));
        clear();
    }

    private static void clear() {
        running = false;
        handlers = List.of();
        plugins.clear();
        connections.clear();
        delivered.clear();
        errors.clear();
    }

    public static boolean isRunning() { return running; }
    public static List<VoicechatPlugin> plugins() { return List.copyOf(plugins); }
    public static VoicechatServerApi api() { return API; }
    /** Exceptions thrown by handlers; dispatch logs them and goes on. */
    public static List<Throwable> errors() { return List.copyOf(errors); }

    /** The player's voice client connects; one connection object per UUID. */
    public static void connect(net.minecraft.server.level.ServerPlayer player) {
        Connection connection = connections.computeIfAbsent(player.getUUID(), Connection::new);
        connection.player = new PlayerRef(player, player.getUUID());
        connection.connected = true;
    }

    /** The voice client disconnects: the connection stays (getConnectionOf finds it) with isConnected() false. */
    public static void disconnect(net.minecraft.server.level.ServerPlayer player) {
        Connection connection = connections.get(player.getUUID());
        if (connection != null) connection.connected = false;
    }

    /** The player leaves the server: getConnectionOf returns null. */
    public static void logout(net.minecraft.server.level.ServerPlayer player) { connections.remove(player.getUUID()); }

    /** Matching handlers, highest priority first; a cancel stops the rest. True if not cancelled. */
    public static boolean post(Event event) {
        for (Handler handler : handlers) {
            if (event.isCancelled()) break;
            if (!handler.type().isInstance(event)) continue;
            try {
                handler.action().accept(event);
            } catch (RuntimeException e) {
                errors.add(e);
                System.err.println("[voicechat stand-in] " + handler.type().getSimpleName() + " handler failed: " + e);
            }
        }
        return !event.isCancelled();
    }

    private static void deliver(Connection to, PacketEvent<? extends SoundPacket> event) {
        if (post(event)) delivered.computeIfAbsent(to.uuid, id -> new CopyOnWriteArrayList<>()).add(event.getPacket());
    }

    /**
     * Microphone audio from a connected player. Unless the MicrophonePacketEvent is cancelled, each other connected
     * player gets it: group mates as static audio on the group's channel, the rest as proximity (entity) audio.
     */
    public static void microphone(net.minecraft.server.level.ServerPlayer sender, byte[] opus) {
        Connection from = connections.get(sender.getUUID());
        if (from == null || !from.connected) return;
        MicrophonePacket packet = new MicrophonePacket(from.uuid, opus);
        if (!post(new MicrophonePacketEvent(API, packet, from, null))) return;
        Group group = from.group;
        for (Connection to : connections.values()) {
            if (to == from || !to.connected) continue;
            if (group != null && group.equals(to.group)) {
                deliver(to, new StaticSoundPacketEvent(API, packet.staticSoundPacketBuilder().channelId(group.id()).build(), from, to));
            } else {
                deliver(to, new EntitySoundPacketEvent(API, new EntitySoundPacket(from.uuid, packet.getOpusEncodedData()), from, to));
            }
        }
    }

    /** Positional audio on the sender's channel (e.g. from a plugin), to every other connected player. */
    public static void locational(net.minecraft.server.level.ServerPlayer sender, byte[] opus) {
        UUID id = sender.getUUID();
        for (Connection to : connections.values()) {
            if (to.uuid.equals(id) || !to.connected) continue;
            deliver(to, new LocationalSoundPacketEvent(API, new LocationalSoundPacket(id, id, opus), connections.get(id), to));
        }
    }

    /** Static packets delivered to the player, oldest first. */
    public static List<StaticSoundPacket> received(UUID player) {
        List<StaticSoundPacket> out = new ArrayList<>();
        for (SoundPacket packet : heard(player)) if (packet instanceof StaticSoundPacket s) out.add(s);
        return out;
    }

    /** Every sound packet (static, entity, locational) delivered to the player, oldest first. */
    public static List<SoundPacket> heard(UUID player) { return List.copyOf(delivered.getOrDefault(player, List.of())); }
    public static void clearReceived() { delivered.clear(); }

    /** A new group with the player in it, or null if there is no connection or CreateGroupEvent is cancelled. */
    public static Group createGroup(net.minecraft.server.level.ServerPlayer player, String name) {
        Connection connection = connections.get(player.getUUID());
        Group group = new Group(UUID.randomUUID(), name);
        if (connection == null || !post(new CreateGroupEvent(API, connection, group))) return null;
        connection.group = group;
        return group;
    }

    /** Moves the player into the group unless JoinGroupEvent is cancelled. */
    public static boolean joinGroup(net.minecraft.server.level.ServerPlayer player, Group group) {
        Connection connection = connections.get(player.getUUID());
        if (connection == null || !post(new JoinGroupEvent(API, connection, group))) return false;
        connection.group = group;
        return true;
    }

    // ---- client ----

    /** Starts a client voice session: ClientManager.getClient() becomes non-null. */
    public static void clientConnect() { ClientManager.setClient(new ClientVoicechat()); }
    public static void clientDisconnect() { ClientManager.setClient(null); }
    public static void pushToTalk(boolean pressed) { pushToTalk = pressed; }

    /** Default client config, no session, fresh player state manager, push-to-talk released. */
    public static void resetClient() {
        VoicechatClient.CLIENT_CONFIG = new ClientConfig();
        ClientManager.reset();
        pushToTalk = false;
    }

    /**
     * Captured audio; returns what is sent, or null. Nothing goes out without a session, when disabled, when muted
     * under VOICE activation or with push-to-talk released under PTT; otherwise ClientSoundEvent decides.
     */
    public static short[] clientMicrophone(short[] audio) {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (ClientManager.getClient() == null || config == null || config.disabled.get()) return null;
        boolean voice = config.microphoneActivationType.get() == MicrophoneActivationType.VOICE;
        if (voice ? config.muted.get() : !pushToTalk) return null;
        ClientSoundEvent event = new ClientSoundEvent(audio, false);
        return post(event) ? event.getRawAudio() : null;
    }

    /** As above for 16-bit little-endian PCM; audio the handlers left alone comes back as the same array. */
    public static byte[] clientMicrophone(byte[] audio) {
        if (audio == null) return null;
        short[] samples = new short[audio.length / 2];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) ((audio[2 * i] & 0xFF) | (audio[2 * i + 1] << 8));
        short[] out = clientMicrophone(samples);
        if (out == null || out == samples) return out == null ? null : audio;
        byte[] bytes = new byte[out.length * 2];
        for (int i = 0; i < out.length; i++) {
            bytes[2 * i] = (byte) out[i];
            bytes[2 * i + 1] = (byte) (out[i] >> 8);
        }
        return bytes;
    }

    /** Received audio for a sound id: what is played (null = silence; also without a session or when disabled). */
    public static short[] clientReceiveStatic(UUID id, short[] audio) { return receive(new ClientReceiveSoundEvent.StaticSound(id, audio)); }
    public static short[] clientReceiveEntity(UUID id, short[] audio) { return receive(new ClientReceiveSoundEvent.EntitySound(id, audio)); }
    public static short[] clientReceiveLocational(UUID id, short[] audio) { return receive(new ClientReceiveSoundEvent.LocationalSound(id, audio)); }

    private static short[] receive(ClientReceiveSoundEvent event) {
        ClientVoicechat client = ClientManager.getClient();
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (client == null || config == null || config.disabled.get()) return null;
        post(event);
        if (event.getRawAudio() != null) client.openAudioChannel(event.getId());
        return event.getRawAudio();
    }

    /** Whether the voice icon is drawn on the player's name tag: config first, then NameTagIconRenderEvent. */
    public static boolean clientNameTagIcon(UUID player) {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (config == null || config.hideIcons.get() || !config.showNametagIcons.get()) return false;
        return post(new NameTagIconRenderEvent(player));
    }
}
