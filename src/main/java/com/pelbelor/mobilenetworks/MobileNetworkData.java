/*
 * Holds the mod's whole network state for one game server, reached through get(): networks by id,
 * antennas and server blocks by position, and one Phone per player. Coverage is worked out on each
 * call from powered antennas and enabled networks, and scanning, selecting, status, message
 * charging and the antenna panel all build on it. Antennas create and adopt networks, while a
 * server block claims networks and controls their settings, administrators and allowed players.
 * Antenna, server block and phone entries are created on first lookup, and dayTime refills every
 * plan when the in-game day changes.
 */
package com.pelbelor.mobilenetworks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * Everything the server knows about networks, antennas, server blocks and phones, in memory. The
 * records are what travels to the screens; the rest is plain Java so it can be driven without a
 * running game.
 */
public final class MobileNetworkData {
    public record ScanResult(String id, String displayName, SignalTier tier, boolean allowed) {}

    public record ConfigNetwork(String id, String name, String tier) {}

    public record ServerNetwork(String id, String name, String appName, SignalTier tier, boolean enabled) {}

    public record UserPermission(UUID id, String name, boolean allowed) {}

    public record RegisteredPlayer(UUID id, String name, boolean administrator, String phoneNumber) {}

    public record PlayerNetworkPermission(String networkId, String networkName, boolean allowed) {}

    public record MessagePlan(boolean unlimited, int limit, int remaining) {}

    public record CallPlan(boolean unlimited, int limitSeconds, long remainingMillis) {}

    /**
     * What a phone shows: hasSignal when the connected network reaches the player, and the tier is
     * EMERGENCY_ONLY when that network does not allow them.
     */
    public record Status(Network network, boolean hasSignal, SignalTier tier, String text) {
        /**
         * Service needs both a signal from the connected network and a tier other than
         * EMERGENCY_ONLY, which status() gives to players the network does not allow.
         */
        public boolean service() {
            return hasSignal && tier != SignalTier.EMERGENCY_ONLY;
        }
    }

    public enum AntennaKind {
        /**
         * The only kind; its range of 64 blocks is the radius coverage() uses and the base for its
         * tier loss.
         */
        CELL("telefonía", 64);

        private final String label;
        private final int range;

        AntennaKind(String label, int range) {
            this.label = label;
            this.range = range;
        }

        public String label() {
            return label;
        }

        public int range() {
            return range;
        }
    }

    public static final class Network {
        public final String id;
        public String name;
        public String appName;
        /**
         * Upper tier the network can reach; coverage uses the lower of this and the antenna's
         * maxTier.
         */
        public SignalTier tier = SignalTier.DEFAULT;
        public boolean enabled = true;
        /**
         * The server block that controls it, or null.
         */
        public BlockPos server;
        /**
         * Players allowed on the network; createNetwork adds the creator, and users, scan and
         * status read it.
         */
        public final Set<UUID> allowed = new HashSet<>();

        Network(String id, String name) {
            this.id = id;
            this.name = name;
            this.appName = name;
        }
    }

    public static final class Antenna {
        public final AntennaKind kind = AntennaKind.CELL;
        public SignalTier maxTier = SignalTier.DEFAULT;
        /**
         * Unpowered antennas add nothing to coverage and detect nothing.
         */
        public boolean powered = true;
        /**
         * Ids of the networks this antenna emits, in the order added; createNetwork and
         * antennaAction append, networkAction and delete remove.
         */
        public final List<String> networks = new ArrayList<>();
    }

    public static final class Server {
        /**
         * Null until the first setup login; while null, every ordinary login fails.
         */
        public String password;
        public final Set<UUID> administrators = new LinkedHashSet<>();
        /**
         * Players who opened this server's panel, by password or as administrators.
         */
        public final Set<UUID> opened = new HashSet<>();
    }

    public static final class Phone {
        public String connected = "";
        public String number = "";
        /**
         * A negative limit means unlimited, and -1 is the default, so a new phone has no message
         * or call limit.
         */
        public int messageLimit = -1;
        public int messagesLeft;
        public int callLimitSeconds = -1;
        public long callLeftMillis;
        /**
         * Every network the player ever connected to, which registers them on its server.
         */
        public final Set<String> joined = new HashSet<>();
        /**
         * Package-private and set only through seen(); players() sorts by it.
         */
        String name = "";
    }

    public static final int MAX_NAME = 24;
    /**
     * One data object per game server, created lazily by get(); weak keys let an entry be dropped
     * once its server is no longer referenced.
     */
    private static final Map<MinecraftServer, MobileNetworkData> BY_SERVER = new WeakHashMap<>();
    public final Map<String, Network> networks = new LinkedHashMap<>();
    public final Map<BlockPos, Antenna> antennas = new LinkedHashMap<>();
    public final Map<BlockPos, Server> servers = new HashMap<>();
    public final Map<UUID, Phone> phones = new LinkedHashMap<>();
    /**
     * Network ids are this counter as a decimal string, so the first network is "1" and the next
     * "2", and no id is handed out twice by one data object.
     */
    private int nextId = 1;
    /**
     * The in-game day number last seen by dayTime(); it starts at 0, so no refill happens until
     * the day number first changes.
     */
    private long day = 0;

    public static MobileNetworkData get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new MobileNetworkData());
    }

    // Antennas and server blocks enter the data the first time they are used.
    public Antenna antenna(BlockPos pos) {
        // A lookup stores an empty, powered Antenna if none exists, so even reading calls such as
        // detected() and emitted() add entries.
        return antennas.computeIfAbsent(pos, p -> new Antenna());
    }

    public Server server(BlockPos pos) {
        return servers.computeIfAbsent(pos, p -> new Server());
    }

    public Phone phone(UUID player) {
        return phones.computeIfAbsent(player, p -> new Phone());
    }

    /**
     * Remembers a player's name, so registered players still show while offline.
     */
    public void seen(UUID player, String name) {
        phone(player).name = name;
    }

    public String name(UUID player) {
        return phone(player).name;
    }

    /**
     * Trims, then cuts to MAX_NAME characters: "  Torre Norte  " becomes "Torre Norte", and a
     * 30-character name keeps its first 24. A blank name comes back empty, which callers treat as
     * invalid.
     */
    private static String clean(String name) {
        String trimmed = name.trim();
        return trimmed.length() > MAX_NAME ? trimmed.substring(0, MAX_NAME) : trimmed;
    }

    // ---- Coverage

    /**
     * The best tier of each network that reaches pos from powered antennas, strongest first.
     */
    public Map<String, SignalTier> coverage(BlockPos pos) {
        Map<String, SignalTier> best = new LinkedHashMap<>();
        antennas.forEach((at, antenna) -> {
            if (!antenna.powered) return;
            // Straight-line distance between the two block positions; an antenna more than 64
            // blocks away contributes nothing.
            double distance = Math.sqrt(at.distSqr(pos));
            int range = antenna.kind.range();
            if (distance > range) return;
            // One tier is lost for each quarter of the range, but a network in range never drops
            // below the weakest tier.
            int drop = (int) (distance * 4 / (range + 1));
            for (String id : antenna.networks) {
                Network network = networks.get(id);
                if (network == null || !network.enabled) continue;
                // The cap is whichever of the network's tier and the antenna's maxTier has the
                // lower ordinal.
                SignalTier cap = network.tier.ordinal() < antenna.maxTier.ordinal() ? network.tier : antenna.maxTier;
                // A cap at ordinal 4 with a drop of 2 gives ordinal 2; a cap at ordinal 2 with a
                // drop of 3 is raised to ordinal 1.
                SignalTier tier = SignalTier.values()[Math.max(1, cap.ordinal() - drop)];
                // When several antennas carry the same network, the higher ordinal wins.
                best.merge(id, tier, (a, b) -> a.ordinal() >= b.ordinal() ? a : b);
            }
        });
        Map<String, SignalTier> sorted = new LinkedHashMap<>();
        // Enum values compare by ordinal, so the highest ordinal comes first; the stream sort is
        // stable, so ties keep the antenna iteration order.
        best.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
        return sorted;
    }

    /**
     * Networks that reach an antenna from the others and that it does not emit yet.
     */
    public List<ConfigNetwork> detected(BlockPos pos) {
        Antenna antenna = antenna(pos);
        List<ConfigNetwork> found = new ArrayList<>();
        if (!antenna.powered) return found;
        // Coverage at the antenna's own position includes what it already emits, which the
        // contains check removes; networks.get is non-null because coverage only keeps ids found
        // in networks.
        coverage(pos).forEach((id, tier) -> {
            if (!antenna.networks.contains(id)) found.add(new ConfigNetwork(id, networks.get(id).name, tier.label()));
        });
        return found;
    }

    public List<ConfigNetwork> emitted(BlockPos pos) {
        List<ConfigNetwork> own = new ArrayList<>();
        for (String id : antenna(pos).networks) {
            Network network = networks.get(id);
            own.add(new ConfigNetwork(id, network.name, network.tier.label()));
        }
        return own;
    }

    // ---- Antennas and networks

    public Network createNetwork(BlockPos antennaPos, String name, UUID creator) {
        // A name that cleans to empty creates nothing and returns null; otherwise the new network
        // starts with its creator as the only allowed player and is emitted by the given antenna.
        String clean = clean(name);
        if (clean.isEmpty()) return null;
        Network network = new Network(Integer.toString(nextId++), clean);
        network.allowed.add(creator);
        networks.put(network.id, network);
        antenna(antennaPos).networks.add(network.id);
        return network;
    }

    public void antennaAction(BlockPos pos, int action, String value, UUID player) {
        Antenna antenna = antenna(pos);
        // Action codes: 0 creates a network named value, 1 adopts the network whose id is value, 2
        // sets maxTier from a tier name, 3 sets power from "true" or "false"; other codes do
        // nothing.
        switch (action) {
            case 0 -> createNetwork(pos, value, player);
            case 1 -> {
                // Adopting works only for networks detected here, and detected() leaves out ones
                // already emitted, so an id cannot be added twice.
                if (detected(pos).stream().anyMatch(n -> n.id().equals(value))) antenna.networks.add(value);
            }
            case 2 -> antenna.maxTier = SignalTier.byName(value);
            // Boolean.parseBoolean gives true only for "true" in any case, and false for every
            // other value.
            case 3 -> antenna.powered = Boolean.parseBoolean(value);
            default -> {}
        }
    }

    public void networkAction(BlockPos pos, String id, int action, String value) {
        Network network = networks.get(id);
        if (network == null) return;
        // Codes: 0 renames when the cleaned value is not empty, 1 stops this antenna emitting the
        // network without deleting it, 2 sets the network's tier.
        switch (action) {
            case 0 -> {
                if (!clean(value).isEmpty()) network.name = clean(value);
            }
            case 1 -> antenna(pos).networks.remove(id);
            case 2 -> network.tier = SignalTier.byName(value);
            default -> {}
        }
    }

    public void allow(String id, UUID player, boolean allowed) {
        Network network = networks.get(id);
        if (network == null) return;
        if (allowed) network.allowed.add(player);
        else network.allowed.remove(player);
    }

    /**
     * Online players, in the order given, with whether each is allowed on the network.
     */
    public List<UserPermission> users(String id, Map<UUID, String> online) {
        Network network = networks.get(id);
        List<UserPermission> users = new ArrayList<>();
        // An unknown network id yields every online player marked not allowed, rather than an
        // empty list.
        online.forEach((uuid, name) -> users.add(new UserPermission(uuid, name, network != null && network.allowed.contains(uuid))));
        return users;
    }

    // ---- Server blocks

    /**
     * Returns null when the panel may open, or why not.
     */
    public String login(BlockPos pos, UUID player, boolean setup, String password, String confirm) {
        Server server = server(pos);
        // Setup succeeds only once per server block, needs a non-blank password typed twice the
        // same way, and makes the player an administrator.
        if (setup) {
            if (server.password != null) return "El servidor ya tiene contraseña";
            if (password.isBlank()) return "La contraseña no puede estar vacía";
            if (!password.equals(confirm)) return "Las contraseñas no coinciden";
            server.password = password;
            server.administrators.add(player);
        } else if (server.password == null || !server.password.equals(password)) {
            return "Contraseña incorrecta";
        }
        // Nothing in this class removes a player from opened, so one successful login keeps their
        // access to canManage.
        server.opened.add(player);
        return null;
    }

    /**
     * Panel actions are only taken from players who opened this server's panel.
     */
    public boolean canManage(BlockPos pos, UUID player) {
        // Uses get rather than server(pos), so checking an unknown position creates no entry and
        // returns false.
        Server server = servers.get(pos);
        return server != null && server.opened.contains(player);
    }

    public List<ServerNetwork> controlled(BlockPos pos) {
        // A network belongs to the server block whose position is stored in its server field;
        // available() lists those with none.
        return networks.values().stream().filter(n -> pos.equals(n.server)).map(MobileNetworkData::serverNetwork).toList();
    }

    public List<ServerNetwork> available() {
        return networks.values().stream().filter(n -> n.server == null).map(MobileNetworkData::serverNetwork).toList();
    }

    private static ServerNetwork serverNetwork(Network n) {
        return new ServerNetwork(n.id, n.name, n.appName, n.tier, n.enabled);
    }

    public void serverNetworkAction(BlockPos pos, String id, int action, String value) {
        Network network = networks.get(id);
        if (network == null) return;
        // Action 5 claims a network only while no server block controls it, so a block cannot take
        // one that another block already controls.
        if (action == 5) {
            if (network.server == null) network.server = pos;
            return;
        }
        // The other actions only touch networks this server controls.
        if (!pos.equals(network.server)) return;
        // Codes: 0 renames, 2 sets the tier, 3 sets the app name, 4 enables or disables, 6
        // releases control, 7 deletes only when value is exactly "delete"; other codes do nothing.
        switch (action) {
            case 0 -> {
                if (!clean(value).isEmpty()) network.name = clean(value);
            }
            case 2 -> network.tier = SignalTier.byName(value);
            case 3 -> {
                if (!clean(value).isEmpty()) network.appName = clean(value);
            }
            case 4 -> network.enabled = Boolean.parseBoolean(value);
            case 6 -> network.server = null;
            case 7 -> {
                if (value.equals("delete")) delete(id);
            }
            default -> {}
        }
    }

    private void delete(String id) {
        networks.remove(id);
        // Deleting also removes the id from every antenna and disconnects phones on it; ids left
        // in Phone.joined are ignored by players(), which checks networks.containsKey.
        antennas.values().forEach(antenna -> antenna.networks.remove(id));
        phones.values().forEach(phone -> {
            if (phone.connected.equals(id)) phone.connected = "";
        });
    }

    /**
     * Administrators first, then every player who has connected to one of its networks.
     */
    public List<RegisteredPlayer> players(BlockPos pos) {
        Server server = server(pos);
        // Starting from the administrators in insertion order keeps them first; a player who is
        // both an administrator and registered keeps the administrator's place, because the set
        // ignores the second add.
        Set<UUID> ids = new LinkedHashSet<>(server.administrators);
        phones.entrySet().stream()
                .filter(e -> e.getValue().joined.stream().anyMatch(id -> networks.containsKey(id) && pos.equals(networks.get(id).server)))
                .sorted(Comparator.comparing(e -> e.getValue().name))
                .forEach(e -> ids.add(e.getKey()));
        // registered() goes through phone() and server(), so listing can create a Phone for an
        // administrator who had none.
        return ids.stream().map(id -> registered(pos, id)).toList();
    }

    public RegisteredPlayer registered(BlockPos pos, UUID player) {
        Phone phone = phone(player);
        return new RegisteredPlayer(player, phone.name, server(pos).administrators.contains(player), phone.number);
    }

    public List<PlayerNetworkPermission> permissions(BlockPos pos, UUID player) {
        return networks.values().stream().filter(n -> pos.equals(n.server))
                .map(n -> new PlayerNetworkPermission(n.id, n.name, n.allowed.contains(player))).toList();
    }

    public void allowOnServer(BlockPos pos, UUID player, String id, boolean allowed) {
        Network network = networks.get(id);
        // Only networks controlled by this server block can have their allowed players changed
        // from it.
        if (network != null && pos.equals(network.server)) allow(id, player, allowed);
    }

    public void setAdministrator(BlockPos pos, UUID player, boolean administrator) {
        if (administrator) server(pos).administrators.add(player);
        else server(pos).administrators.remove(player);
    }

    // ---- Plans, which belong to the player whichever server sets them

    public MessagePlan messagePlan(UUID player) {
        Phone phone = phone(player);
        // An unlimited plan reports limit 0, since the stored limit is negative.
        return new MessagePlan(phone.messageLimit < 0, Math.max(0, phone.messageLimit), phone.messagesLeft);
    }

    public CallPlan callPlan(UUID player) {
        Phone phone = phone(player);
        return new CallPlan(phone.callLimitSeconds < 0, Math.max(0, phone.callLimitSeconds), phone.callLeftMillis);
    }

    /**
     * -1 is unlimited. Setting a limit refills what remains to it.
     */
    public void setMessageLimit(UUID player, int limit) {
        Phone phone = phone(player);
        // Example: -5 becomes limit -1 (unlimited) with 0 left; 20 gives limit 20 and 20 left.
        phone.messageLimit = Math.max(-1, limit);
        phone.messagesLeft = Math.max(0, limit);
    }

    public void setCallLimit(UUID player, int seconds) {
        Phone phone = phone(player);
        phone.callLimitSeconds = Math.max(-1, seconds);
        // 90 seconds stores 90000 ms; multiplying by 1000L makes the product a long, so large
        // limits do not overflow int.
        phone.callLeftMillis = Math.max(0, seconds) * 1000L;
    }

    /**
     * Digits only, at most 9; empty clears the number.
     */
    public void setNumber(UUID player, String number) {
        // The regex must match the whole string, so "12a" or a tenth digit leaves the number
        // unchanged, with no error reported.
        if (number.matches("[0-9]{0,9}")) phone(player).number = number;
    }

    /**
     * -1 when the call plan is unlimited.
     */
    public long callRemaining(UUID player) {
        Phone phone = phone(player);
        return phone.callLimitSeconds < 0 ? -1L : phone.callLeftMillis;
    }

    public void chargeCall(UUID player, long millis) {
        Phone phone = phone(player);
        // Unlimited plans are not charged, and the remaining time stops at zero.
        if (phone.callLimitSeconds >= 0) phone.callLeftMillis = Math.max(0L, phone.callLeftMillis - millis);
    }

    /**
     * Both plans refill to their limits together at the start of each in-game day.
     */
    public void dayTime(long dayTime) {
        // A day is 24000 ticks: dayTime 30000 gives day 1, and the refill runs once, when that
        // first differs from the stored day.
        long today = dayTime / 24000L;
        if (today == day) return;
        day = today;
        for (Phone phone : phones.values()) {
            // Same rules as the setters, so unlimited plans are left with 0 remaining.
            phone.messagesLeft = Math.max(0, phone.messageLimit);
            phone.callLeftMillis = Math.max(0, phone.callLimitSeconds) * 1000L;
        }
    }

    // ---- Phones

    public List<ScanResult> scan(UUID player, BlockPos pos) {
        List<ScanResult> results = new ArrayList<>();
        coverage(pos).forEach((id, tier) -> {
            Network network = networks.get(id);
            // allowed tells the screen whether connecting would give full service or only
            // EMERGENCY_ONLY status.
            results.add(new ScanResult(id, network.name, tier, network.allowed.contains(player)));
        });
        return results;
    }

    /**
     * Connects to a network that reaches the player; "" disconnects.
     */
    public void select(UUID player, BlockPos pos, String id) {
        Phone phone = phone(player);
        if (id.isEmpty()) {
            phone.connected = "";
        } else if (coverage(pos).containsKey(id)) {
            phone.connected = id;
            phone.joined.add(id);
        }
    }

    public Status status(UUID player, BlockPos pos) {
        // An empty connected id matches no network, giving the no-network status.
        Network network = networks.get(phone(player).connected);
        if (network == null) return new Status(null, false, SignalTier.DEFAULT, "Sin red seleccionada");
        SignalTier tier = coverage(pos).get(network.id);
        if (tier == null) return new Status(network, false, SignalTier.DEFAULT, "Sin servicio");
        // A player who is not allowed still has signal but gets EMERGENCY_ONLY, which service()
        // counts as no service.
        if (!network.allowed.contains(player)) return new Status(network, true, SignalTier.EMERGENCY_ONLY, SignalTier.EMERGENCY_ONLY.label());
        return new Status(network, true, tier, "Conectado a " + network.name);
    }

    public boolean hasService(UUID player, BlockPos pos) {
        return status(player, pos).service();
    }

    public SignalTier statusTier(UUID player, BlockPos pos) {
        return status(player, pos).tier();
    }

    /**
     * Takes one message from the plan. Returns null when it may be sent, or why not.
     */
    public String useMessage(UUID player, BlockPos pos) {
        // Service is checked before the plan, so a player without service loses no message;
        // unlimited plans are never decremented.
        if (!hasService(player, pos)) return "Sin servicio: mensaje no enviado";
        Phone phone = phone(player);
        if (phone.messageLimit >= 0) {
            if (phone.messagesLeft <= 0) return "No te quedan mensajes";
            phone.messagesLeft--;
        }
        return null;
    }
}
