/*
 * Defines the mod's client–server protocol and the server side of it. It holds the byte codecs for
 * the shared data records, the request payloads that clients send, and the screen payloads that
 * the server sends back. register() ties each client request to a handler here. Each handler reads
 * MobileNetworkData through data(), which also records the sender's name. It applies the change
 * and answers with a payload rebuilt from that same data. Handlers for server-block panels first
 * check canManage and send nothing when it fails. Payloads bound for the client go straight to
 * ClientNetworkHandlers.
 */
package com.pelbelor.mobilenetworks;

import com.pelbelor.mobilenetworks.client.ClientNetworkHandlers;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The mod's payloads and their server handlers. Handlers only read the payload, change the data
 * and send the reply the client expects.
 */
public final class ModNetwork {
    /**
     * Static holder with no instances; every member is used through the class name.
     */
    private ModNetwork() {}

    /**
     * Builds the registry id for a payload under the mod's namespace, so "scan_networks" becomes
     * MobileNetworks.MODID plus that path. Each payload below passes its own path, and the
     * registrar matches packets by this id.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(MobileNetworks.MODID, path));
    }

    // Tiers travel by constant name.
    static final StreamCodec<ByteBuf, SignalTier> TIER = ByteBufCodecs.STRING_UTF8.map(SignalTier::byName, SignalTier::name);
    /**
     * Fields are written in the order id, displayName, tier, allowed. Decoding hands them to the
     * record constructor in that same order, so a reordered record needs this argument list
     * reordered to match.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.ScanResult> SCAN_RESULT = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MobileNetworkData.ScanResult::id, ByteBufCodecs.STRING_UTF8, MobileNetworkData.ScanResult::displayName,
            TIER, MobileNetworkData.ScanResult::tier, ByteBufCodecs.BOOL, MobileNetworkData.ScanResult::allowed, MobileNetworkData.ScanResult::new);
    /**
     * Wraps the single-result codec in a list codec, which writes a count followed by each
     * element. An empty scan is therefore sent as a count of zero.
     */
    static final StreamCodec<ByteBuf, List<MobileNetworkData.ScanResult>> SCAN_RESULTS = SCAN_RESULT.apply(ByteBufCodecs.list());
    /**
     * The tier here goes over as a plain string with STRING_UTF8, not through TIER, so the
     * record's tier text arrives unchanged and is never checked against SignalTier.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.ConfigNetwork> CONFIG_NETWORK = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MobileNetworkData.ConfigNetwork::id, ByteBufCodecs.STRING_UTF8, MobileNetworkData.ConfigNetwork::name,
            ByteBufCodecs.STRING_UTF8, MobileNetworkData.ConfigNetwork::tier, MobileNetworkData.ConfigNetwork::new);
    /**
     * Five fields for one network as the server panel shows it. Here the tier does use TIER, so
     * the decoding side resolves it with SignalTier.byName.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.ServerNetwork> SERVER_NETWORK = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MobileNetworkData.ServerNetwork::id, ByteBufCodecs.STRING_UTF8, MobileNetworkData.ServerNetwork::name,
            ByteBufCodecs.STRING_UTF8, MobileNetworkData.ServerNetwork::appName, TIER, MobileNetworkData.ServerNetwork::tier,
            ByteBufCodecs.BOOL, MobileNetworkData.ServerNetwork::enabled, MobileNetworkData.ServerNetwork::new);
    /**
     * One player's permission row for a network, keyed by UUID and carrying the name to show.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.UserPermission> USER = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, MobileNetworkData.UserPermission::id, ByteBufCodecs.STRING_UTF8, MobileNetworkData.UserPermission::name,
            ByteBufCodecs.BOOL, MobileNetworkData.UserPermission::allowed, MobileNetworkData.UserPermission::new);
    /**
     * A player registered on a server block, with the admin flag and phone number shown on the
     * server panel.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.RegisteredPlayer> PLAYER = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, MobileNetworkData.RegisteredPlayer::id, ByteBufCodecs.STRING_UTF8, MobileNetworkData.RegisteredPlayer::name,
            ByteBufCodecs.BOOL, MobileNetworkData.RegisteredPlayer::administrator, ByteBufCodecs.STRING_UTF8, MobileNetworkData.RegisteredPlayer::phoneNumber,
            MobileNetworkData.RegisteredPlayer::new);
    /**
     * One network row in a player's permission list; networkName travels with the id so the client
     * needs no lookup.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.PlayerNetworkPermission> PERMISSION = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, MobileNetworkData.PlayerNetworkPermission::networkId, ByteBufCodecs.STRING_UTF8, MobileNetworkData.PlayerNetworkPermission::networkName,
            ByteBufCodecs.BOOL, MobileNetworkData.PlayerNetworkPermission::allowed, MobileNetworkData.PlayerNetworkPermission::new);
    /**
     * Message plan with limit and remaining as VarInts. A negative value still encodes, but takes
     * five bytes.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.MessagePlan> MESSAGE_PLAN = StreamCodec.composite(
            ByteBufCodecs.BOOL, MobileNetworkData.MessagePlan::unlimited, ByteBufCodecs.VAR_INT, MobileNetworkData.MessagePlan::limit,
            ByteBufCodecs.VAR_INT, MobileNetworkData.MessagePlan::remaining, MobileNetworkData.MessagePlan::new);
    /**
     * Call plan: the limit is a VarInt of seconds, while the remaining time is a long of
     * milliseconds sent as a VarLong.
     */
    static final StreamCodec<ByteBuf, MobileNetworkData.CallPlan> CALL_PLAN = StreamCodec.composite(
            ByteBufCodecs.BOOL, MobileNetworkData.CallPlan::unlimited, ByteBufCodecs.VAR_INT, MobileNetworkData.CallPlan::limitSeconds,
            ByteBufCodecs.VAR_LONG, MobileNetworkData.CallPlan::remainingMillis, MobileNetworkData.CallPlan::new);

    // ---- Client to server

    public record ScanNetworksRequestPayload() implements CustomPacketPayload {
        public static final Type<ScanNetworksRequestPayload> TYPE = ModNetwork.type("scan_networks");
        /**
         * A unit codec writes no bytes and decodes to the same shared instance, so this request is
         * only a signal.
         */
        public static final StreamCodec<ByteBuf, ScanNetworksRequestPayload> STREAM_CODEC = StreamCodec.unit(new ScanNetworksRequestPayload());
        @Override public Type<ScanNetworksRequestPayload> type() { return TYPE; }
    }

    /**
     * Carries only the chosen network id; the handler takes the position from the server-side
     * player, not from the client.
     */
    public record SelectNetworkPayload(String networkId) implements CustomPacketPayload {
        public static final Type<SelectNetworkPayload> TYPE = ModNetwork.type("select_network");
        public static final StreamCodec<ByteBuf, SelectNetworkPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, SelectNetworkPayload::networkId, SelectNetworkPayload::new);
        @Override public Type<SelectNetworkPayload> type() { return TYPE; }
    }

    /**
     * Only the text is sent. The sender's name and the network are resolved on the server from the
     * player's current status.
     */
    public record SendMessagePayload(String text) implements CustomPacketPayload {
        public static final Type<SendMessagePayload> TYPE = ModNetwork.type("send_message");
        public static final StreamCodec<ByteBuf, SendMessagePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, SendMessagePayload::text, SendMessagePayload::new);
        @Override public Type<SendMessagePayload> type() { return TYPE; }
    }

    /**
     * No content; the server builds the alert from the sender's own name and block position.
     */
    public record SendSosPayload() implements CustomPacketPayload {
        public static final Type<SendSosPayload> TYPE = ModNetwork.type("send_sos");
        public static final StreamCodec<ByteBuf, SendSosPayload> STREAM_CODEC = StreamCodec.unit(new SendSosPayload());
        @Override public Type<SendSosPayload> type() { return TYPE; }
    }

    /**
     * Asks for the phone app summary; the answer is a PhoneAppInfoPayload.
     */
    public record PhoneAppRequestPayload() implements CustomPacketPayload {
        public static final Type<PhoneAppRequestPayload> TYPE = ModNetwork.type("phone_app_request");
        public static final StreamCodec<ByteBuf, PhoneAppRequestPayload> STREAM_CODEC = StreamCodec.unit(new PhoneAppRequestPayload());
        @Override public Type<PhoneAppRequestPayload> type() { return TYPE; }
    }

    /**
     * Actions: 0 create a network by name, 1 link a detected network by id, 2 max tier, 3 power.
     */
    public record AntennaActionPayload(BlockPos pos, int action, String value) implements CustomPacketPayload {
        /**
         * The action code and the value are handed unchanged to MobileNetworkData.antennaAction
         * together with the sender's UUID.
         */
        public static final Type<AntennaActionPayload> TYPE = ModNetwork.type("antenna_action");
        /**
         * The action is a VarInt and the value is always a string, so a numeric setting for an
         * action must be formatted as text by the sender.
         */
        public static final StreamCodec<ByteBuf, AntennaActionPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, AntennaActionPayload::pos, ByteBufCodecs.VAR_INT, AntennaActionPayload::action,
                ByteBufCodecs.STRING_UTF8, AntennaActionPayload::value, AntennaActionPayload::new);
        @Override public Type<AntennaActionPayload> type() { return TYPE; }
    }

    /**
     * The position is echoed back in OpenUsersPayload, and whether it names a server block decides
     * that payload's serverContext flag.
     */
    public record NetworkUsersRequestPayload(BlockPos pos, String networkId) implements CustomPacketPayload {
        public static final Type<NetworkUsersRequestPayload> TYPE = ModNetwork.type("network_users_request");
        public static final StreamCodec<ByteBuf, NetworkUsersRequestPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, NetworkUsersRequestPayload::pos, ByteBufCodecs.STRING_UTF8, NetworkUsersRequestPayload::networkId,
                NetworkUsersRequestPayload::new);
        @Override public Type<NetworkUsersRequestPayload> type() { return TYPE; }
    }

    /**
     * Actions: 0 rename, 1 unlink from this antenna, 2 tier. fromUsers says which screen sent it,
     * and so which one the reply refreshes.
     */
    public record NetworkConfigActionPayload(BlockPos pos, String networkId, int action, String value, boolean fromUsers) implements CustomPacketPayload {
        public static final Type<NetworkConfigActionPayload> TYPE = ModNetwork.type("network_config_action");
        /**
         * Five fields; the handler reads pos, networkId, action and value, and fromUsers only
         * picks which screens it resends.
         */
        public static final StreamCodec<ByteBuf, NetworkConfigActionPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, NetworkConfigActionPayload::pos, ByteBufCodecs.STRING_UTF8, NetworkConfigActionPayload::networkId,
                ByteBufCodecs.VAR_INT, NetworkConfigActionPayload::action, ByteBufCodecs.STRING_UTF8, NetworkConfigActionPayload::value,
                ByteBufCodecs.BOOL, NetworkConfigActionPayload::fromUsers, NetworkConfigActionPayload::new);
        @Override public Type<NetworkConfigActionPayload> type() { return TYPE; }
    }

    /**
     * The handler passes only the network, the user and the flag to allow(); the position is used
     * only to address the users screen it resends.
     */
    public record ToggleNetworkUserPayload(BlockPos pos, String networkId, UUID user, boolean allowed) implements CustomPacketPayload {
        public static final Type<ToggleNetworkUserPayload> TYPE = ModNetwork.type("toggle_network_user");
        public static final StreamCodec<ByteBuf, ToggleNetworkUserPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ToggleNetworkUserPayload::pos, ByteBufCodecs.STRING_UTF8, ToggleNetworkUserPayload::networkId,
                UUIDUtil.STREAM_CODEC, ToggleNetworkUserPayload::user, ByteBufCodecs.BOOL, ToggleNetworkUserPayload::allowed,
                ToggleNetworkUserPayload::new);
        @Override public Type<ToggleNetworkUserPayload> type() { return TYPE; }
    }

    /**
     * setup is true when creating the first password, where confirm is the repeat entry. login()
     * receives both fields either way.
     */
    public record ServerPasswordPayload(BlockPos pos, boolean setup, String password, String confirm) implements CustomPacketPayload {
        public static final Type<ServerPasswordPayload> TYPE = ModNetwork.type("server_password");
        public static final StreamCodec<ByteBuf, ServerPasswordPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerPasswordPayload::pos, ByteBufCodecs.BOOL, ServerPasswordPayload::setup,
                ByteBufCodecs.STRING_UTF8, ServerPasswordPayload::password, ByteBufCodecs.STRING_UTF8, ServerPasswordPayload::confirm,
                ServerPasswordPayload::new);
        @Override public Type<ServerPasswordPayload> type() { return TYPE; }
    }

    /**
     * Actions: 0 name, 2 tier, 3 app name, 4 enabled, 5 link, 6 unlink, 7 delete with "delete".
     */
    public record ServerNetworkActionPayload(BlockPos pos, String networkId, int action, String value) implements CustomPacketPayload {
        /**
         * Handled only when canManage passes for this position. Action 2 gets a
         * ServerNetworkTierPayload reply; the other actions reopen the full panel.
         */
        public static final Type<ServerNetworkActionPayload> TYPE = ModNetwork.type("server_network_action");
        public static final StreamCodec<ByteBuf, ServerNetworkActionPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerNetworkActionPayload::pos, ByteBufCodecs.STRING_UTF8, ServerNetworkActionPayload::networkId,
                ByteBufCodecs.VAR_INT, ServerNetworkActionPayload::action, ByteBufCodecs.STRING_UTF8, ServerNetworkActionPayload::value,
                ServerNetworkActionPayload::new);
        @Override public Type<ServerNetworkActionPayload> type() { return TYPE; }
    }

    /**
     * Changes nothing. It is registered with an empty change, so it only fetches the player's
     * screen.
     */
    public record ServerPlayerRequestPayload(BlockPos pos, UUID player) implements CustomPacketPayload {
        public static final Type<ServerPlayerRequestPayload> TYPE = ModNetwork.type("server_player_request");
        public static final StreamCodec<ByteBuf, ServerPlayerRequestPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerPlayerRequestPayload::pos, UUIDUtil.STREAM_CODEC, ServerPlayerRequestPayload::player,
                ServerPlayerRequestPayload::new);
        @Override public Type<ServerPlayerRequestPayload> type() { return TYPE; }
    }

    /**
     * Grants or revokes one network for the player through allowOnServer; the reply is the
     * refreshed player screen.
     */
    public record ServerPlayerNetworkPayload(BlockPos pos, UUID player, String networkId, boolean allowed) implements CustomPacketPayload {
        public static final Type<ServerPlayerNetworkPayload> TYPE = ModNetwork.type("server_player_network");
        public static final StreamCodec<ByteBuf, ServerPlayerNetworkPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerPlayerNetworkPayload::pos, UUIDUtil.STREAM_CODEC, ServerPlayerNetworkPayload::player,
                ByteBufCodecs.STRING_UTF8, ServerPlayerNetworkPayload::networkId, ByteBufCodecs.BOOL, ServerPlayerNetworkPayload::allowed,
                ServerPlayerNetworkPayload::new);
        @Override public Type<ServerPlayerNetworkPayload> type() { return TYPE; }
    }

    /**
     * A limit of -1 is unlimited.
     */
    public record ServerPlayerPlanPayload(BlockPos pos, UUID player, int limit) implements CustomPacketPayload {
        public static final Type<ServerPlayerPlanPayload> TYPE = ModNetwork.type("server_player_plan");
        /**
         * The limit uses a fixed four-byte INT codec, so -1 travels as a plain signed value and
         * goes unchanged to setMessageLimit.
         */
        public static final StreamCodec<ByteBuf, ServerPlayerPlanPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerPlayerPlanPayload::pos, UUIDUtil.STREAM_CODEC, ServerPlayerPlanPayload::player,
                ByteBufCodecs.INT, ServerPlayerPlanPayload::limit, ServerPlayerPlanPayload::new);
        @Override public Type<ServerPlayerPlanPayload> type() { return TYPE; }
    }

    /**
     * Sets or clears the player's administrator flag on the server block at pos.
     */
    public record ServerPlayerRolePayload(BlockPos pos, UUID player, boolean administrator) implements CustomPacketPayload {
        public static final Type<ServerPlayerRolePayload> TYPE = ModNetwork.type("server_player_role");
        public static final StreamCodec<ByteBuf, ServerPlayerRolePayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerPlayerRolePayload::pos, UUIDUtil.STREAM_CODEC, ServerPlayerRolePayload::player,
                ByteBufCodecs.BOOL, ServerPlayerRolePayload::administrator, ServerPlayerRolePayload::new);
        @Override public Type<ServerPlayerRolePayload> type() { return TYPE; }
    }

    // ---- Server to client

    public record OpenPhonePayload() implements CustomPacketPayload {
        public static final Type<OpenPhonePayload> TYPE = ModNetwork.type("open_phone");
        /**
         * Like the other empty payloads, it decodes to one shared instance and only tells the
         * client to open the phone screen.
         */
        public static final StreamCodec<ByteBuf, OpenPhonePayload> STREAM_CODEC = StreamCodec.unit(new OpenPhonePayload());
        @Override public Type<OpenPhonePayload> type() { return TYPE; }
    }

    /**
     * The scan list plus the selected network and the signal state the phone screen shows. Empty
     * strings stand for "no network".
     */
    public record ScanNetworksResultPayload(List<MobileNetworkData.ScanResult> results, String selectedNetworkId, String selectedNetworkName,
                                            String selectedAppName, String status, SignalTier statusTier, int statusBars,
                                            boolean hasSignal) implements CustomPacketPayload {
        public static final Type<ScanNetworksResultPayload> TYPE = ModNetwork.type("scan_networks_result");
        /**
         * Written by hand on a FriendlyByteBuf. The decoder must read the fields in the exact
         * order the encoder writes them. Java evaluates constructor arguments left to right, which
         * keeps the reads in sequence.
         */
        public static final StreamCodec<FriendlyByteBuf, ScanNetworksResultPayload> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The shared list codec runs first, so the scan entries come before the
                    // selected-network strings in the byte stream.
                    SCAN_RESULTS.encode(buf, p.results());
                    // writeEnum writes the tier's ordinal, unlike TIER, which writes its name.
                    // Both sides must declare SignalTier's constants in the same order for
                    // readEnum to match.
                    buf.writeUtf(p.selectedNetworkId()).writeUtf(p.selectedNetworkName()).writeUtf(p.selectedAppName()).writeUtf(p.status())
                            .writeEnum(p.statusTier()).writeVarInt(p.statusBars()).writeBoolean(p.hasSignal());
                },
                buf -> new ScanNetworksResultPayload(SCAN_RESULTS.decode(buf), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                        buf.readEnum(SignalTier.class), buf.readVarInt(), buf.readBoolean()));
        @Override public Type<ScanNetworksResultPayload> type() { return TYPE; }
    }

    /**
     * notification is true for every recipient except the sender's own echo.
     */
    public record MessageClientPayload(String sender, String networkName, String text, boolean notification) implements CustomPacketPayload {
        public static final Type<MessageClientPayload> TYPE = ModNetwork.type("message_client");
        public static final StreamCodec<ByteBuf, MessageClientPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, MessageClientPayload::sender, ByteBufCodecs.STRING_UTF8, MessageClientPayload::networkName,
                ByteBufCodecs.STRING_UTF8, MessageClientPayload::text, ByteBufCodecs.BOOL, MessageClientPayload::notification,
                MessageClientPayload::new);
        @Override public Type<MessageClientPayload> type() { return TYPE; }
    }

    /**
     * A single line of feedback for the sender, such as the error text from useMessage or the SOS
     * refusal.
     */
    public record MessageStatusPayload(String text) implements CustomPacketPayload {
        public static final Type<MessageStatusPayload> TYPE = ModNetwork.type("message_status");
        public static final StreamCodec<ByteBuf, MessageStatusPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, MessageStatusPayload::text, MessageStatusPayload::new);
        @Override public Type<MessageStatusPayload> type() { return TYPE; }
    }

    /**
     * When the phone has no service, the handler sends empty text, zero counts and both flags
     * false.
     */
    public record PhoneAppInfoPayload(String appName, String playerName, int remaining, int limit, boolean connected, boolean unlimited) implements CustomPacketPayload {
        public static final Type<PhoneAppInfoPayload> TYPE = ModNetwork.type("phone_app_info");
        public static final StreamCodec<ByteBuf, PhoneAppInfoPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PhoneAppInfoPayload::appName, ByteBufCodecs.STRING_UTF8, PhoneAppInfoPayload::playerName,
                ByteBufCodecs.VAR_INT, PhoneAppInfoPayload::remaining, ByteBufCodecs.VAR_INT, PhoneAppInfoPayload::limit,
                ByteBufCodecs.BOOL, PhoneAppInfoPayload::connected, ByteBufCodecs.BOOL, PhoneAppInfoPayload::unlimited,
                PhoneAppInfoPayload::new);
        @Override public Type<PhoneAppInfoPayload> type() { return TYPE; }
    }

    public record OpenAntennaPayload(BlockPos pos, MobileNetworkData.AntennaKind kind, SignalTier maxTier, boolean powered,
                                     List<MobileNetworkData.ConfigNetwork> ownNetworks,
                                     List<MobileNetworkData.ConfigNetwork> detectedNetworks) implements CustomPacketPayload {
        /**
         * The antenna screen: its kind, settings, the networks it emits and the networks it
         * detects.
         */
        public static final Type<OpenAntennaPayload> TYPE = ModNetwork.type("open_antenna");
        /**
         * The antenna kind is sent by name and decoded with valueOf, which throws
         * IllegalArgumentException for a name the receiving enum lacks.
         */
        public static final StreamCodec<ByteBuf, OpenAntennaPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenAntennaPayload::pos,
                ByteBufCodecs.STRING_UTF8.map(MobileNetworkData.AntennaKind::valueOf, MobileNetworkData.AntennaKind::name), OpenAntennaPayload::kind,
                TIER, OpenAntennaPayload::maxTier, ByteBufCodecs.BOOL, OpenAntennaPayload::powered,
                CONFIG_NETWORK.apply(ByteBufCodecs.list()), OpenAntennaPayload::ownNetworks,
                CONFIG_NETWORK.apply(ByteBufCodecs.list()), OpenAntennaPayload::detectedNetworks,
                OpenAntennaPayload::new);
        @Override public Type<OpenAntennaPayload> type() { return TYPE; }
    }

    /**
     * serverContext tells the client whether the position is a server block rather than an
     * antenna.
     */
    public record OpenUsersPayload(BlockPos pos, String networkId, String networkName, SignalTier tier, boolean serverContext,
                                   List<MobileNetworkData.UserPermission> users) implements CustomPacketPayload {
        public static final Type<OpenUsersPayload> TYPE = ModNetwork.type("open_users");
        public static final StreamCodec<ByteBuf, OpenUsersPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenUsersPayload::pos, ByteBufCodecs.STRING_UTF8, OpenUsersPayload::networkId,
                ByteBufCodecs.STRING_UTF8, OpenUsersPayload::networkName, TIER, OpenUsersPayload::tier,
                ByteBufCodecs.BOOL, OpenUsersPayload::serverContext, USER.apply(ByteBufCodecs.list()), OpenUsersPayload::users,
                OpenUsersPayload::new);
        @Override public Type<OpenUsersPayload> type() { return TYPE; }
    }

    /**
     * setup true opens the "create password" form; false opens the login form.
     */
    public record OpenServerPasswordPayload(BlockPos pos, boolean setup) implements CustomPacketPayload {
        public static final Type<OpenServerPasswordPayload> TYPE = ModNetwork.type("open_server_password");
        public static final StreamCodec<ByteBuf, OpenServerPasswordPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenServerPasswordPayload::pos, ByteBufCodecs.BOOL, OpenServerPasswordPayload::setup,
                OpenServerPasswordPayload::new);
        @Override public Type<OpenServerPasswordPayload> type() { return TYPE; }
    }

    /**
     * Controlled and available networks use the same codec; players are the ones registered on
     * this server block.
     */
    public record OpenServerPayload(BlockPos pos, List<MobileNetworkData.ServerNetwork> controlledNetworks,
                                    List<MobileNetworkData.ServerNetwork> availableNetworks,
                                    List<MobileNetworkData.RegisteredPlayer> players) implements CustomPacketPayload {
        public static final Type<OpenServerPayload> TYPE = ModNetwork.type("open_server");
        public static final StreamCodec<ByteBuf, OpenServerPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenServerPayload::pos,
                SERVER_NETWORK.apply(ByteBufCodecs.list()), OpenServerPayload::controlledNetworks,
                SERVER_NETWORK.apply(ByteBufCodecs.list()), OpenServerPayload::availableNetworks,
                PLAYER.apply(ByteBufCodecs.list()), OpenServerPayload::players, OpenServerPayload::new);
        @Override public Type<OpenServerPayload> type() { return TYPE; }
    }

    /**
     * A small reply for a tier change, so the client can update one row without the full panel
     * being resent.
     */
    public record ServerNetworkTierPayload(BlockPos pos, String networkId, SignalTier tier) implements CustomPacketPayload {
        public static final Type<ServerNetworkTierPayload> TYPE = ModNetwork.type("server_network_tier");
        public static final StreamCodec<ByteBuf, ServerNetworkTierPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ServerNetworkTierPayload::pos, ByteBufCodecs.STRING_UTF8, ServerNetworkTierPayload::networkId,
                TIER, ServerNetworkTierPayload::tier, ServerNetworkTierPayload::new);
        @Override public Type<ServerNetworkTierPayload> type() { return TYPE; }
    }

    /**
     * Bundles the player's row, per-network permissions and both plans, read separately from
     * MobileNetworkData.
     */
    public record OpenServerPlayerPayload(BlockPos pos, MobileNetworkData.RegisteredPlayer player,
                                          List<MobileNetworkData.PlayerNetworkPermission> networks, MobileNetworkData.MessagePlan plan,
                                          MobileNetworkData.CallPlan callPlan) implements CustomPacketPayload {
        public static final Type<OpenServerPlayerPayload> TYPE = ModNetwork.type("open_server_player");
        public static final StreamCodec<ByteBuf, OpenServerPlayerPayload> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenServerPlayerPayload::pos, PLAYER, OpenServerPlayerPayload::player,
                PERMISSION.apply(ByteBufCodecs.list()), OpenServerPlayerPayload::networks, MESSAGE_PLAN, OpenServerPlayerPayload::plan,
                CALL_PLAN, OpenServerPlayerPayload::callPlan, OpenServerPlayerPayload::new);
        @Override public Type<OpenServerPlayerPayload> type() { return TYPE; }
    }

    // ---- Registration

    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads, including those from PhoneCalls and GramNetwork, share this registrar and
        // its version string "1".
        PayloadRegistrar registrar = event.registrar("1");
        // Empty requests use lambdas that drop the payload and pass only the sending player to the
        // handler.
        registrar.playToServer(ScanNetworksRequestPayload.TYPE, ScanNetworksRequestPayload.STREAM_CODEC, (p, c) -> sendScan(player(c)));
        registrar.playToServer(SelectNetworkPayload.TYPE, SelectNetworkPayload.STREAM_CODEC, ModNetwork::select);
        registrar.playToServer(SendMessagePayload.TYPE, SendMessagePayload.STREAM_CODEC, ModNetwork::message);
        registrar.playToServer(SendSosPayload.TYPE, SendSosPayload.STREAM_CODEC, (p, c) -> sos(player(c)));
        registrar.playToServer(PhoneAppRequestPayload.TYPE, PhoneAppRequestPayload.STREAM_CODEC, (p, c) -> phoneApp(player(c)));
        registrar.playToServer(AntennaActionPayload.TYPE, AntennaActionPayload.STREAM_CODEC, ModNetwork::antennaAction);
        // Reopens the users screen for a network without changing anything.
        registrar.playToServer(NetworkUsersRequestPayload.TYPE, NetworkUsersRequestPayload.STREAM_CODEC, (p, c) -> openUsers(player(c), p.pos(), p.networkId()));
        registrar.playToServer(NetworkConfigActionPayload.TYPE, NetworkConfigActionPayload.STREAM_CODEC, ModNetwork::networkConfig);
        registrar.playToServer(ToggleNetworkUserPayload.TYPE, ToggleNetworkUserPayload.STREAM_CODEC, ModNetwork::toggleUser);
        registrar.playToServer(ServerPasswordPayload.TYPE, ServerPasswordPayload.STREAM_CODEC, ModNetwork::password);
        registrar.playToServer(ServerNetworkActionPayload.TYPE, ServerNetworkActionPayload.STREAM_CODEC, ModNetwork::serverNetwork);
        // The empty change means playerAction only runs its permission check and then resends the
        // player screen.
        registrar.playToServer(ServerPlayerRequestPayload.TYPE, ServerPlayerRequestPayload.STREAM_CODEC,
                (p, c) -> playerAction(c, p.pos(), p.player(), data -> {}));
        // Each player-panel edit runs inside playerAction, so the change happens only after
        // canManage passes and before the screen is rebuilt.
        registrar.playToServer(ServerPlayerNetworkPayload.TYPE, ServerPlayerNetworkPayload.STREAM_CODEC,
                (p, c) -> playerAction(c, p.pos(), p.player(), data -> data.allowOnServer(p.pos(), p.player(), p.networkId(), p.allowed())));
        registrar.playToServer(ServerPlayerPlanPayload.TYPE, ServerPlayerPlanPayload.STREAM_CODEC,
                (p, c) -> playerAction(c, p.pos(), p.player(), data -> data.setMessageLimit(p.player(), p.limit())));
        registrar.playToServer(ServerPlayerRolePayload.TYPE, ServerPlayerRolePayload.STREAM_CODEC,
                (p, c) -> playerAction(c, p.pos(), p.player(), data -> data.setAdministrator(p.pos(), p.player(), p.administrator())));

        // Every client-bound payload is passed straight to its ClientNetworkHandlers method; the
        // context is not used.
        registrar.playToClient(OpenPhonePayload.TYPE, OpenPhonePayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.openPhone(p));
        registrar.playToClient(ScanNetworksResultPayload.TYPE, ScanNetworksResultPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.scanResults(p));
        registrar.playToClient(MessageClientPayload.TYPE, MessageClientPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.receiveMessage(p));
        registrar.playToClient(MessageStatusPayload.TYPE, MessageStatusPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.messageStatus(p));
        registrar.playToClient(PhoneAppInfoPayload.TYPE, PhoneAppInfoPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.phoneAppInfo(p));
        registrar.playToClient(OpenAntennaPayload.TYPE, OpenAntennaPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.openAntenna(p));
        registrar.playToClient(OpenUsersPayload.TYPE, OpenUsersPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.openUsers(p));
        registrar.playToClient(OpenServerPasswordPayload.TYPE, OpenServerPasswordPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.openServerPassword(p));
        registrar.playToClient(OpenServerPayload.TYPE, OpenServerPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.openServer(p));
        registrar.playToClient(ServerNetworkTierPayload.TYPE, ServerNetworkTierPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.serverNetworkTier(p));
        registrar.playToClient(OpenServerPlayerPayload.TYPE, OpenServerPlayerPayload.STREAM_CODEC, (p, c) -> ClientNetworkHandlers.openServerPlayer(p));
        // Lets the calls and Gram features add their own payloads to this same registrar.
        PhoneCalls.register(registrar);
        GramNetwork.register(registrar);
    }

    /**
     * Called from client code; NeoForge sends the payload over the client's connection.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /**
     * Sends to one player only; every reply in this class goes to a single player this way.
     */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Handlers registered with playToServer receive a server-side player, so the cast is made here
     * once for all of them.
     */
    static ServerPlayer player(IPayloadContext context) {
        return (ServerPlayer) context.player();
    }

    /**
     * The data of the player's server, remembering the player's name on the way.
     */
    static MobileNetworkData data(ServerPlayer player) {
        MobileNetworkData data = MobileNetworkData.get(player.server);
        data.seen(player.getUUID(), player.getGameProfile().getName());
        return data;
    }

    /**
     * Builds a map of UUID to name for everyone on the server. LinkedHashMap keeps the player-list
     * order, and the map goes to users() to mark who is online.
     */
    private static Map<UUID, String> online(ServerPlayer player) {
        Map<UUID, String> online = new LinkedHashMap<>();
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) online.put(other.getUUID(), other.getGameProfile().getName());
        return online;
    }

    // ---- Phone

    static void openPhone(ServerPlayer player) {
        // The open payload is sent before the scan result on the same connection, so the result
        // arrives after the phone screen has been asked to open.
        send(player, new OpenPhonePayload());
        sendScan(player);
    }

    /**
     * Builds the phone state from status() at the player's block. For example, with no network the
     * three name fields are "", and without signal the bar count is 0 even though the tier is
     * still sent.
     */
    static void sendScan(ServerPlayer player) {
        MobileNetworkData data = data(player);
        MobileNetworkData.Status status = data.status(player.getUUID(), player.blockPosition());
        MobileNetworkData.Network network = status.network();
        send(player, new ScanNetworksResultPayload(
                data.scan(player.getUUID(), player.blockPosition()),
                network == null ? "" : network.id,
                network == null ? "" : network.name,
                network == null ? "" : network.appName,
                status.text(),
                status.tier(),
                status.hasSignal() ? status.tier().phoneBarCount() : 0,
                status.hasSignal()));
    }

    /**
     * Selection uses the player's current block position; the reply is a full rescan, so the
     * client sees whatever select() stored.
     */
    private static void select(SelectNetworkPayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        data(player).select(player.getUUID(), player.blockPosition(), payload.networkId());
        sendScan(player);
    }

    /**
     * useMessage returns an error string or null. When there is an error, only the sender gets a
     * status line and nothing is broadcast.
     */
    private static void message(SendMessagePayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        MobileNetworkData data = data(player);
        String error = data.useMessage(player.getUUID(), player.blockPosition());
        if (error != null) {
            send(player, new MessageStatusPayload(error));
            return;
        }
        // On success the network is read again from status() and used without a null check, so
        // this relies on useMessage passing only when a network is present.
        MobileNetworkData.Network network = data.status(player.getUUID(), player.blockPosition()).network();
        // Recipients are every online player whose phone is connected to that network id, the
        // sender included.
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            // The sender gets the echo without the notification flag.
            if (data.phone(other.getUUID()).connected.equals(network.id)) {
                send(other, new MessageClientPayload(player.getGameProfile().getName(), network.name, payload.text(), other != player));
            }
        }
    }

    /**
     * Runs only when there is signal and the tier is EMERGENCY_ONLY. Any other state gets the
     * refusal line and no broadcast.
     */
    private static void sos(ServerPlayer player) {
        MobileNetworkData data = data(player);
        MobileNetworkData.Status status = data.status(player.getUUID(), player.blockPosition());
        if (!status.hasSignal() || status.tier() != SignalTier.EMERGENCY_ONLY) {
            send(player, new MessageStatusPayload("El SOS solo funciona en modo emergencia"));
            return;
        }
        BlockPos pos = player.blockPosition();
        // A player at 10, 64, -5 produces "SOS de <name> en 10, 64, -5" from the integer block
        // coordinates.
        String text = "SOS de " + player.getGameProfile().getName() + " en " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        // Unlike chat messages, the sender is left out, and each recipient gets the alert with the
        // notification flag set.
        for (ServerPlayer other : player.server.getPlayerList().getPlayers()) {
            if (other != player && data.phone(other.getUUID()).connected.equals(status.network().id)) {
                send(other, new MessageClientPayload("Sistema", status.network().name, text, true));
            }
        }
    }

    /**
     * service() decides the reply: with service it sends the network's app name and the plan's
     * remaining, limit and unlimited values; without it, placeholders.
     */
    private static void phoneApp(ServerPlayer player) {
        MobileNetworkData data = data(player);
        MobileNetworkData.Status status = data.status(player.getUUID(), player.blockPosition());
        MobileNetworkData.MessagePlan plan = data.messagePlan(player.getUUID());
        String name = player.getGameProfile().getName();
        send(player, status.service()
                ? new PhoneAppInfoPayload(status.network().appName, name, plan.remaining(), plan.limit(), true, plan.unlimited())
                : new PhoneAppInfoPayload("", name, 0, 0, false, false));
    }

    // ---- Antennas

    static void openAntenna(ServerPlayer player, BlockPos pos) {
        MobileNetworkData data = data(player);
        MobileNetworkData.Antenna antenna = data.antenna(pos);
        send(player, new OpenAntennaPayload(pos, antenna.kind, antenna.maxTier, antenna.powered, data.emitted(pos), data.detected(pos)));
    }

    /**
     * Whatever the action did, the antenna screen is resent from the updated data, so the client
     * always sees the stored result.
     */
    private static void antennaAction(AntennaActionPayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        data(player).antennaAction(payload.pos(), payload.action(), payload.value(), player.getUUID());
        openAntenna(player, payload.pos());
    }

    /**
     * An unknown network id returns without any reply, leaving the client screen as it was.
     */
    static void openUsers(ServerPlayer player, BlockPos pos, String networkId) {
        MobileNetworkData data = data(player);
        MobileNetworkData.Network network = data.networks.get(networkId);
        if (network == null) return;
        send(player, new OpenUsersPayload(pos, network.id, network.name, network.tier, data.servers.containsKey(pos),
                data.users(networkId, online(player))));
    }

    /**
     * Applies the rename, unlink or tier change to the network before either screen is rebuilt.
     */
    private static void networkConfig(NetworkConfigActionPayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        data(player).networkAction(payload.pos(), payload.networkId(), payload.action(), payload.value());
        // The antenna payload goes first so the screen "<" rebuilds from is fresh; the users
        // screen then opens over it.
        openAntenna(player, payload.pos());
        if (payload.fromUsers()) openUsers(player, payload.pos(), payload.networkId());
    }

    /**
     * Stores the permission and resends the users screen so the toggle shows its saved state.
     */
    private static void toggleUser(ToggleNetworkUserPayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        data(player).allow(payload.networkId(), payload.user(), payload.allowed());
        openUsers(player, payload.pos(), payload.networkId());
    }

    // ---- Server blocks

    static void useServer(ServerPlayer player, BlockPos pos) {
        MobileNetworkData.Server server = data(player).server(pos);
        if (server.password == null) {
            send(player, new OpenServerPasswordPayload(pos, true));
        } else if (server.administrators.contains(player.getUUID())) {
            // Administrators skip the password.
            server.opened.add(player.getUUID());
            openServer(player, pos);
        } else {
            // A server with a password, opened by a non-administrator, always asks for the
            // password first.
            send(player, new OpenServerPasswordPayload(pos, false));
        }
    }

    /**
     * login() returns null on success, which opens the panel; otherwise its error text is shown to
     * the player as a chat message, not on the action bar.
     */
    private static void password(ServerPasswordPayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        String error = data(player).login(payload.pos(), player.getUUID(), payload.setup(), payload.password(), payload.confirm());
        if (error == null) openServer(player, payload.pos());
        else player.displayClientMessage(Component.literal(error), false);
    }

    /**
     * Rebuilds the whole server panel from the data: networks this block controls, all available
     * networks, and its registered players.
     */
    static void openServer(ServerPlayer player, BlockPos pos) {
        MobileNetworkData data = data(player);
        send(player, new OpenServerPayload(pos, data.controlled(pos), data.available(), data.players(pos)));
    }

    /**
     * Asks the data whether the sending player may manage the server block at pos; both handlers
     * for server panels gate on this.
     */
    private static boolean canManage(IPayloadContext context, BlockPos pos) {
        return data(player(context)).canManage(pos, player(context).getUUID());
    }

    /**
     * A request that fails canManage gets no reply. The action runs first, and the network is
     * looked up afterwards, so a delete (action 7) finds nothing and falls through to reopening
     * the full panel.
     */
    private static void serverNetwork(ServerNetworkActionPayload payload, IPayloadContext context) {
        ServerPlayer player = player(context);
        if (!canManage(context, payload.pos())) return;
        MobileNetworkData data = data(player);
        data.serverNetworkAction(payload.pos(), payload.networkId(), payload.action(), payload.value());
        MobileNetworkData.Network network = data.networks.get(payload.networkId());
        // Only a tier change on a network that still exists gets the short tier reply; every other
        // case resends the full panel.
        if (payload.action() == 2 && network != null) send(player, new ServerNetworkTierPayload(payload.pos(), network.id, network.tier));
        else openServer(player, payload.pos());
    }

    /**
     * Changes a registered player from a server's panel and answers with the player's screen.
     */
    static void playerAction(IPayloadContext context, BlockPos pos, UUID target, Consumer<MobileNetworkData> change) {
        // A rejected request changes nothing and sends nothing. The change runs before
        // openServerPlayer, so the screen shows the updated values.
        if (!canManage(context, pos)) return;
        change.accept(data(player(context)));
        openServerPlayer(player(context), pos, target);
    }

    /**
     * The target's row, permissions and both plans are read from the data at the time of sending,
     * after any change has been applied.
     */
    static void openServerPlayer(ServerPlayer player, BlockPos pos, UUID target) {
        MobileNetworkData data = data(player);
        send(player, new OpenServerPlayerPayload(pos, data.registered(pos, target), data.permissions(pos, target),
                data.messagePlan(target), data.callPlan(target)));
    }
}
