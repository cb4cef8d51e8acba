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

    private static final class Connection implements VoicechatConnection {
        final UUID uuid;
        volatile boolean connected = true;

        Connection(UUID uuid) { this.uuid = uuid; }
        public ServerPlayer getPlayer() { return () -> uuid; }
        public boolean isConnected() { return connected; }
    }

    private static volatile List<Handler> handlers = List.of();
    private static final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private static final Map<UUID, List<SoundPacket>> delivered = new ConcurrentHashMap<>();
    private static final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private static volatile boolean running;

    private static final VoicechatServerApi API = new VoicechatServerApi() {
        public VoicechatConnection getConnectionOf(UUID playerUuid) {
            return playerUuid == null ? null : connections.get(playerUuid);
        }

        public void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet) {
            if (!(receiver instanceof Connection to) || packet == null) throw new IllegalArgumentException("bad receiver or packet");
            if (!to.connected) return;
            Connection from = packet.getSender() == null ? null : connections.get(packet.getSender());
            deliver(to, new StaticSoundPacketEvent(API, packet, from));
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
        }
        running = true;
    }

    /** Posts VoicechatServerStoppedEvent if started, then drops handlers, connections and deliveries. */
    public static synchronized void stop() {
        if (running) post(new VoicechatServerStoppedEvent(API));
        clear();
    }

    private static void clear() {
        running = false;
        handlers = List.of();
        connections.clear();
        delivered.clear();
        errors.clear();
    }

    /** Exceptions thrown by handlers; dispatch logs them and goes on. */
    public static List<Throwable> errors() { return List.copyOf(errors); }

    /** The player's voice client connects; one connection object per UUID. */
    public static void connect(net.minecraft.server.level.ServerPlayer player) {
        connections.computeIfAbsent(player.getUUID(), Connection::new).connected = true;
    }

    /** The voice client disconnects: the connection stays (getConnectionOf finds it) with isConnected() false. */
    public static void disconnect(net.minecraft.server.level.ServerPlayer player) {
        Connection connection = connections.get(player.getUUID());
        if (connection != null) connection.connected = false;
    }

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
     * Microphone audio from a connected player (the audio itself is not kept). Unless the MicrophonePacketEvent is
     * cancelled, each other connected player gets it as proximity (entity) audio.
     */
    public static void microphone(net.minecraft.server.level.ServerPlayer sender, byte[] opus) {
        Connection from = connections.get(sender.getUUID());
        if (from == null || !from.connected) return;
        MicrophonePacket packet = new MicrophonePacket(from.uuid);
        if (!post(new MicrophonePacketEvent(API, packet, from))) return;
        for (Connection to : connections.values()) {
            if (to != from && to.connected) deliver(to, new EntitySoundPacketEvent(API, new EntitySoundPacket(from.uuid), from));
        }
    }

    /** Static packets delivered to the player, oldest first. */
    public static List<StaticSoundPacket> received(UUID player) {
        List<StaticSoundPacket> out = new ArrayList<>();
        for (SoundPacket packet : heard(player)) if (packet instanceof StaticSoundPacket s) out.add(s);
        return out;
    }

    /** Every sound packet (static or entity) delivered to the player, oldest first. */
    public static List<SoundPacket> heard(UUID player) { return List.copyOf(delivered.getOrDefault(player, List.of())); }
    public static void clearReceived() { delivered.clear(); }

    // ---- client ----

    /** Starts a client voice session: ClientManager.getClient() becomes non-null. */
    public static void clientConnect() { ClientManager.setClient(new ClientVoicechat()); }

    /** Default client config, no session. */
    public static void resetClient() {
        VoicechatClient.CLIENT_CONFIG = new ClientConfig();
        ClientManager.setClient(null);
    }

    /**
     * Captured audio; returns what is sent, or null. Nothing goes out without a session, when disabled, under PTT
     * (push-to-talk is never pressed) or when muted; otherwise ClientSoundEvent decides.
     */
    public static short[] clientMicrophone(short[] audio) {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (ClientManager.getClient() == null || config == null || config.disabled.get()) return null;
        if (config.microphoneActivationType.get() != MicrophoneActivationType.VOICE || config.muted.get()) return null;
        return post(new ClientSoundEvent()) ? audio : null;
    }

    /** Received audio for a sound id: what is played (null = silence; also without a session or when disabled). */
    public static short[] clientReceiveStatic(UUID id, short[] audio) { return receive(new ClientReceiveSoundEvent.StaticSound(id, audio)); }
    public static short[] clientReceiveEntity(UUID id, short[] audio) { return receive(new ClientReceiveSoundEvent.EntitySound(id, audio)); }

    private static short[] receive(ClientReceiveSoundEvent event) {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (ClientManager.getClient() == null || config == null || config.disabled.get()) return null;
        post(event);
        return event.getRawAudio();
    }
}
