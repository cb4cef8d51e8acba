// Stand-in for the game's loader, integrated server and connection: one JVM, one thread, one client, one server.
package standin;

import com.mojang.authlib.GameProfile;
import de.maxhenkel.voicechat.VoiceHost;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInHost {
    public static final String MOD_ID = "mobilenetworks", MOD_PACKAGE = "com.pelbelor.mobilenetworks";
    public static final int WIDTH = 854, HEIGHT = 480;
    public static final double GUI_SCALE = 2;
    private static List<Class<?>> modClasses;
    private static StandInHost current;

    /** A registered payload type: its codec, its handler and the directions it may travel. */
    public record PayloadType(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                              IPayloadHandler<?> handler, boolean toClient, boolean toServer) {}

    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
    private final MinecraftServer server = new MinecraftServer();
    private final Map<ResourceLocation, PayloadType> payloads = new LinkedHashMap<>();
    private final Deque<Runnable> pending = new ArrayDeque<>();
    private final Map<ServerPlayer, List<CustomPacketPayload>> inboxes = new HashMap<>();
    private final Map<BlockPos, Block> placed = new LinkedHashMap<>();
    private ServerPlayer local;
    private LocalPlayer localPlayer;
    private ClientLevel clientLevel;
    private boolean stopped;

    /** Stops the current host, if any, and boots a fresh one with a new game bus. */
    public static StandInHost boot() {
        if (current != null) current.stop();
        FMLEnvironment.dist = Dist.CLIENT;
        NeoForge.EVENT_BUS = NeoForge.newGameBus();
        current = new StandInHost();
        current.start();
        return current;
    }

    public static StandInHost current() {
        if (current == null) throw new IllegalStateException("No StandInHost has been booted");
        return current;
    }

    private void start() {
        Minecraft.start(WIDTH, HEIGHT, GUI_SCALE);
        ModContainer container = new ModContainer();
        boolean found = false;
        for (Class<?> type : scan(Mod.class)) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod.value().equals(MOD_ID) && Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) {
                construct(type, container);
                found = true;
            }
        }
        if (!found) throw new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class under " + MOD_PACKAGE);
        for (Class<?> type : scan(EventBusSubscriber.class)) {
            EventBusSubscriber s = type.getAnnotation(EventBusSubscriber.class);
            if ((s.modid().isEmpty() || s.modid().equals(MOD_ID)) && Arrays.asList(s.value()).contains(FMLEnvironment.dist)) {
                (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        Objects.requireNonNull(Registries.SOUND_EVENT); // the game's registries come before any other
        for (ResourceKey<? extends net.minecraft.core.Registry<?>> key : ResourceKey.registryKeys()) modBus.post(new RegisterEvent(key));
        modBus.post(new RegisterPayloadHandlersEvent(payloads));
        VoiceHost.start(StandInHost.scan(ForgeVoicechatPlugin.class));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        flush();
    }

    /** As FML does: the constructor's parameters may be IEventBus, ModContainer and Dist, in any order. */
    private void construct(Class<?> type, ModContainer container) {
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            Object[] args = Arrays.stream(ctor.getParameterTypes()).map(p -> p == IEventBus.class ? modBus
                    : p == ModContainer.class ? container : p == Dist.class ? FMLEnvironment.dist : null).toArray();
            if (Arrays.asList(args).contains(null)) continue;
            try {
                ctor.setAccessible(true);
                ctor.newInstance(args);
                return;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Failed to construct " + type.getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct " + type.getName(), e);
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor taking only IEventBus, ModContainer or Dist");
    }

    /** The classes under com.pelbelor.mobilenetworks (class directories and jars) that carry the annotation, by name. */
    public static List<Class<?>> scan(Class<? extends Annotation> annotation) {
        return modClasses().stream().filter(type -> type.isAnnotationPresent(annotation)).toList();
    }

    private static synchronized List<Class<?>> modClasses() {
        if (modClasses != null) return modClasses;
        ClassLoader loader = StandInHost.class.getClassLoader();
        String root = MOD_PACKAGE.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(root))) {
                if (url.getProtocol().equals("file")) {
                    Path dir = Path.of(url.toURI()), base = dir.getRoot().resolve(dir.subpath(0, dir.getNameCount() - root.split("/").length));
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.forEach(f -> names.add(base.relativize(f).toString().replace('\\', '/')));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().forEach(e -> names.add(e.getName()));
                    }
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            for (String name : names) {
                String binary = name.replace('/', '.');
                if (binary.startsWith(MOD_PACKAGE + ".") && binary.endsWith(".class") && !binary.endsWith("-info.class")) {
                    // Each class file under the package is loaded, without being initialized, so
                    // that its annotations can be read by reflection; jar entries and directory
                    // files are merged into one sorted name set first.
                    classes.add(Class.forName(binary.substring(0, binary.length() - 6), false, loader));
                }
            }
            return modClasses = List.copyOf(classes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs a player in (offline UUID from the name) at 0, 64, 0 in the overworld; the first one is the client's. */
    public ServerPlayer join(String name) {
        checkRunning();
        // The UUID always comes from the name, as in offline mode; no profile is looked up or
        // authenticated.
        GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        if (server.getPlayerList().getPlayer(profile.getId()) != null) throw new IllegalStateException(name + " is already online");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(0, 64, 0);
        server.getPlayerList().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (local == null) {
            local = player;
            clientLevel = new ClientLevel();
            placed.forEach((pos, block) -> clientLevel.setBlockAndUpdate(pos, block.defaultBlockState()));
            localPlayer = new LocalPlayer(clientLevel, profile);
            localPlayer.setInventory(player.getInventory());
            syncClient();
            Minecraft.getInstance().setPlayer(localPlayer);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        }
        VoiceHost.connect(player);
        flush();
        return player;
    }

    /** Logs a player out; for the client's player the client logs out too and its screen closes. */
    public void leave(ServerPlayer player) {
        if (!server.getPlayerList().getPlayers().contains(player)) throw new IllegalStateException(player.getScoreboardName() + " is not online");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        VoiceHost.disconnect(player);
        server.getPlayerList().remove(player);
        if (player == local) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
            Minecraft.getInstance().setScreen(null);
            Minecraft.getInstance().setPlayer(null);
            local = null;
            localPlayer = null;
            clientLevel = null;
        }
        flush();
    }

    public MinecraftServer server() { return server; }

    /** What the server sent a player other than the client's, decoded, oldest first (tests may clear it). */
    public List<CustomPacketPayload> inbox(ServerPlayer player) { return inboxes.computeIfAbsent(player, p -> new ArrayList<>()); }

    /** The client messages the server sent a player. */
    public List<Component> messages(ServerPlayer player) { return player.receivedMessages(); }

    public void sendToServer(CustomPacketPayload payload) {
        if (local == null) throw new IllegalStateException("No client connection: join a player first");
        sendToServerAs(local, payload);
    }

    /** As sendToServer, from the connection of any online player (another client, not run here); flush() delivers it. */
    public void sendToServerAs(ServerPlayer sender, CustomPacketPayload payload) {
        PayloadType type = lookup(payload, PacketFlow.SERVERBOUND);
        byte[] bytes = encode(type, payload);
        // Unlike a real connection, the payload is encoded now but handled only when flush runs,
        // on this thread; if the sender has left by then, the payload is dropped without error.
        pending.add(() -> {
            if (server.getPlayerList().getPlayers().contains(sender)) deliver(type, bytes, sender);
        });
    }

    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadType type = lookup(payload, PacketFlow.CLIENTBOUND);
        byte[] bytes = encode(type, payload);
        pending.add(() -> {
            if (!server.getPlayerList().getPlayers().contains(player)) return;
            // Only the first player joined has a client here, so payloads for any other player are
            // decoded into its inbox instead of reaching a handler.
            if (player == local) deliver(type, bytes, localPlayer);
            else inbox(player).add(decode(type, bytes));
        });
    }

    private PayloadType lookup(CustomPacketPayload payload, PacketFlow flow) {
        checkRunning();
        PayloadType type = payloads.get(payload.type().id());
        if (type == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered");
        if (flow == PacketFlow.CLIENTBOUND ? !type.toClient() : !type.toServer()) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " may not be sent to the " + (flow == PacketFlow.CLIENTBOUND ? "client" : "server"));
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(PayloadType type, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) type.codec()).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private static CustomPacketPayload decode(PayloadType type, byte[] bytes) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeBytes(bytes);
        CustomPacketPayload payload = (CustomPacketPayload) type.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + type.type().id() + " has " + buf.readableBytes() + " bytes its codec did not read");
        return payload;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(PayloadType type, byte[] bytes, Player receiver) {
        ((IPayloadHandler<CustomPacketPayload>) type.handler()).handle(decode(type, bytes), () -> receiver);
    }

    /** Delivers every queued payload, in order, and runs the client's tasks, until nothing is pending. */
    public void flush() {
        syncClient();
        for (int n = 0; ; n++) {
            if (n > 100_000) throw new IllegalStateException("flush() did not settle after 100000 deliveries");
            Minecraft.getInstance().runTasks();
            Runnable next = pending.poll();
            if (next == null) return;
            next.run();
        }
    }

    /** The client sees the server's time and its player's position. */
    private void syncClient() {
        if (clientLevel == null) return;
        clientLevel.setDayTime(server.overworld().getDayTime());
        clientLevel.setGameTime(server.overworld().getGameTime());
        localPlayer.setPos(local.position());
    }

    /** One game tick: the server's (events, time), then the client's (events around the screen's tick), then flush(). */
    public void tick() {
        checkRunning();
        // Server and client tick in turn on one thread here, whereas the game's integrated server
        // runs on a thread of its own.
        server.tickServer();
        syncClient();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        flush();
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Uses the held item as the game does: on the client first (for the client's player), then on the server. */
    public InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        checkRunning();
        // The client-side use result is discarded, and any stack it returns is not put back in the
        // client's hand; only the server's result is returned.
        if (player == local && !localPlayer.getItemInHand(hand).isEmpty()) localPlayer.getItemInHand(hand).getItem().use(clientLevel, localPlayer, hand);
        InteractionResult result = InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isEmpty()) {
            InteractionResultHolder<ItemStack> holder = stack.getItem().use(player.level(), player, hand);
            if (holder.getObject() != stack) player.setItemInHand(hand, holder.getObject());
            result = holder.getResult();
        }
        flush();
        return result;
    }

    /** Puts a block at pos in the overworld and in the client's level. */
    public void place(BlockPos pos, Block block) {
        placed.put(pos, block);
        // Both levels are changed directly; no block update travels from server to client.
        server.overworld().setBlockAndUpdate(pos, block.defaultBlockState());
        if (clientLevel != null) clientLevel.setBlockAndUpdate(pos, block.defaultBlockState());
    }

    /** Right-clicks the block at pos (useWithoutItem): on the client first (for the client's player), then on the server. */
    public InteractionResult useBlock(ServerPlayer player, BlockPos pos) {
        checkRunning();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (player == local) clientLevel.getBlockState(pos).useWithoutItem(clientLevel, localPlayer, hit);
        InteractionResult result = player.level().getBlockState(pos).useWithoutItem(player.level(), player, hit);
        flush();
        return result;
    }

    /** Input on the open screen, in GUI coordinates; each ends with flush(). */
    public void click(double x, double y) {
        // Every click is button 0 with no modifiers.
        screen().mouseClicked(x, y, 0);
        // A click that closes the screen leaves nothing to release on.
        if (Minecraft.getInstance().screen != null) screen().mouseReleased(x, y, 0);
        flush();
    }

    public void type(String text) {
        for (char c : text.toCharArray()) screen().charTyped(c, 0);
        flush();
    }

    public void key(int keyCode) {
        screen().keyPressed(keyCode, 0, 0);
        flush();
    }

    private static Screen screen() {
        return Objects.requireNonNull(Minecraft.getInstance().screen, "No screen is open");
    }

    public BufferedImage render() { return Minecraft.getInstance().renderFrame(); }

    public void screenshot(Path png) {
        try {
            Path dir = png.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            ImageIO.write(render(), "png", png.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server as the game does: Stopping event, players logged out, voice stopped, Stopped event. */
    public void stop() {
        if (stopped) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) leave(player);
        stopped = true;
        VoiceHost.stop();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    private void checkRunning() {
        if (stopped) throw new IllegalStateException("The host has stopped");
    }
}
