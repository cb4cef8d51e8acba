package com.pelbelor.mobilenetworks;

import static org.junit.jupiter.api.Assertions.*;

import com.pelbelor.mobilenetworks.PhoneCalls.*;
import com.pelbelor.mobilenetworks.calls.CallEngine.State;
import com.pelbelor.mobilenetworks.calls.CallEngine.View;
import de.maxhenkel.voicechat.VoiceHost;
import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Calls through PhoneCalls as the mod joins it: Alex is the client's player, Bob and Carl other clients; all have service and a phone. */
class CallsTest {
    private static final BlockPos ANTENNA = new BlockPos(0, 64, 8);
    private StandInHost host;
    private ServerPlayer alex, bob, carl;
    private MobileNetworkData data;

    @BeforeEach
    void boot() {
        VoiceHost.resetClient();
        host = StandInHost.boot();
        alex = host.join("Alex");
        bob = host.join("Bob");
        carl = host.join("Carl");
        data = MobileNetworkData.get(host.server());
        host.place(ANTENNA, MobileNetworks.ANTENNA.get());
        // This is sent from the client, so the antenna action comes from Alex.
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(ANTENNA, 0, "Red"));
        host.flush();
        // The flush above lets the server create the network before its name is read back.
        String network = data.antenna(ANTENNA).networks.getFirst();
        int n = 1;
        for (ServerPlayer p : List.of(alex, bob, carl)) {
            // The network is enabled for each player from the client, but each player selects it
            // with its own payload.
            ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(ANTENNA, network, p.getUUID(), true));
            host.sendToServerAs(p, new ModNetwork.SelectNetworkPayload(network));
            p.getInventory().add(new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
            // "60000000" + n gives 600000001 to 600000003, in the order Alex, Bob, Carl.
            data.setNumber(p.getUUID(), "60000000" + n++);
        }
        host.flush();
        Minecraft.getInstance().setScreen(null);
        // This clears setup payloads so that last sees only what the test itself caused.
        host.inbox(bob).clear();
        host.inbox(carl).clear();
    }

    @AfterEach
    void stop() {
        // A voice error recorded anywhere in the test fails it here, before the host stops.
        assertEquals(List.of(), VoiceHost.errors());
        host.stop();
    }

    @Test
    void contactsAreTheOtherOnlinePlayersWithNumbersAndRemainingTime() {
        data.setCallLimit(bob.getUUID(), 90);
        host.sendToServerAs(bob, new ContactsRequestPayload());
        host.flush();
        // A limit of 90 comes back as 90_000, and -1 later passes through unchanged. Carl drops
        // out of the list once he leaves.
        assertEquals(new ContactsPayload(List.of(new Contact(alex.getUUID(), "Alex", "600000001"),
                new Contact(carl.getUUID(), "Carl", "600000003")), "600000002", 90_000), last(bob, ContactsPayload.class));

        host.leave(carl);
        data.setCallLimit(bob.getUUID(), -1);
        host.sendToServerAs(bob, new ContactsRequestPayload());
        host.flush();
        assertEquals(new ContactsPayload(List.of(new Contact(alex.getUUID(), "Alex", "600000001")), "600000002", -1),
                last(bob, ContactsPayload.class));
    }

    @Test
    void callDialledFromTelefonoIsAnsweredChargedAndHungUp() throws InterruptedException {
        data.setCallLimit(alex.getUUID(), 60);
        data.setCallLimit(bob.getUUID(), 120);
        UUID call = ringBobFromTelefono();
        assertEquals(List.of("mobilenetworks:calls.phone_outgoing_call"), sounds());
        act(bob, "answer", call, false);
        assertEquals(State.ACTIVE, view(bob).state());
        assertEquals(List.of(), sounds());
        // Real time must pass and a tick must run before the call is charged; both sides lose the
        // same amount.
        Thread.sleep(250);
        host.tick();
        long used = 60_000 - data.callRemaining(alex.getUUID());
        assertTrue(used >= 250 && used < 60_000, "charged " + used);
        assertEquals(120_000 - used, data.callRemaining(bob.getUUID()));

        host.click(CONTROL_X, LOWER_CONTROL_Y); // hang up
        assertEquals(State.ENDED, view(bob).state());
        assertEquals(List.of("mobilenetworks:calls.end_call"), sounds());
        assertEquals(List.of(), hearers(alex));
        // Another 50 ms and two ticks after the call ends leave Alex's balance unchanged.
        Thread.sleep(50);
        host.ticks(2);
        assertEquals(60_000 - used, data.callRemaining(alex.getUUID()));
    }

    /** The call's own sounds still playing on the client. */
    private static List<String> sounds() {
        return Minecraft.getInstance().getSoundManager().playing().stream().map(sound -> sound.getLocation().toString())
                .filter(name -> name.startsWith("mobilenetworks:")).toList();
    }

    @Test
    void voiceSettingsAreHeldWhilePlayingAndRestoredOnLogout() {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        // A single tick forces the voice settings: icons hidden, voice activation and disabled.
        // After Alex leaves, the saved activation type is PTT, not the forced VOICE.
        host.tick();
        assertTrue(config.hideIcons.get());
        assertEquals(MicrophoneActivationType.VOICE, config.microphoneActivationType.get());
        assertTrue(config.disabled.get());
        host.leave(alex);
        assertFalse(config.hideIcons.get());
        assertEquals(MicrophoneActivationType.PTT, config.persisted().get("microphone_activation_type"));
    }

    @Test
    void rejectedCallGoesToVoicemail() {
        UUID call = dial(bob, carl);
        act(carl, "reject", call, false);
        assertEquals(State.VOICEMAIL, view(bob).state());
        assertEquals(State.CLOSED, view(carl).state());
        assertEquals(List.of(), hearers(bob));
    }

    @Test
    void unansweredCallLeavesAMissedCallNotification() {
        UUID call = dial(bob, carl);
        // Bob hanging up before Carl answers leaves Carl a missed call naming Bob and his number.
        act(bob, "hangup", call, false);
        assertEquals(State.ENDED, view(bob).state());
        assertEquals(State.CLOSED, view(carl).state());
        assertEquals(new CallNotificationPayload("Llamada perdida", "Bob (600000002)", true), last(carl, CallNotificationPayload.class));

        // The caller logs out while it rings.
        host.inbox(carl).clear();
        // This is sent from the client, so Alex is the caller here.
        ModNetwork.sendToServer(new CallActionPayload("dial", carl.getUUID(), false));
        host.flush();
        assertEquals(State.INCOMING, view(carl).state());
        host.leave(alex);
        assertEquals(new CallNotificationPayload("Llamada perdida", "Alex (600000001)", true), last(carl, CallNotificationPayload.class));
    }

    @Test
    void muteCutsTheMutedSideOnly() {
        UUID call = ringBobFromTelefono();
        act(bob, "answer", call, false);
        // The upper control mutes Alex, so nobody hears Alex while Bob still reaches Alex until
        // Bob mutes too.
        host.click(CONTROL_X, UPPER_CONTROL_Y); // mute
        assertEquals(List.of(), hearers(alex));
        assertEquals(List.of(alex), hearers(bob));
        act(bob, "mute", call, true);
        assertTrue(view(bob).muted());
        assertEquals(List.of(), hearers(bob));
        host.click(CONTROL_X, UPPER_CONTROL_Y); // unmute
        assertEquals(List.of(bob), hearers(alex));
    }

    @Test
    void audioReachesOnlyThePeerAndOnlyWhileTheCallIsActive() {
        VoiceHost.clientConnect();
        short[] audio = {1, 2, 3};
        assertEquals(List.of(), hearers(bob)); // no proximity chat
        UUID call = ringBobFromTelefono();
        host.tick();
        assertEquals(List.of(), hearers(alex));
        assertEquals(List.of(), hearers(bob));
        // While the call rings, the client drops its own microphone audio by returning null.
        assertNull(VoiceHost.clientMicrophone(audio));

        act(bob, "answer", call, false);
        host.tick();
        assertEquals(List.of(bob), hearers(alex));
        StaticSoundPacket packet = VoiceHost.received(bob.getUUID()).getFirst();
        // The peer receives audio as a static packet whose channel id is the call id.
        assertEquals(call, packet.getChannelId());
        assertEquals(alex.getUUID(), packet.getSender());
        assertEquals(List.of(alex), hearers(bob));
        assertEquals(List.of(), hearers(carl));
        assertSame(audio, VoiceHost.clientMicrophone(audio));
        assertSame(audio, VoiceHost.clientReceiveStatic(call, audio));
        // On the client, audio passes only on the call's channel; another channel, or audio tied
        // to an entity, is dropped.
        assertNull(VoiceHost.clientReceiveStatic(UUID.randomUUID(), audio));
        assertNull(VoiceHost.clientReceiveEntity(bob.getUUID(), audio));

        act(bob, "hangup", call, false);
        host.tick();
        assertEquals(List.of(), hearers(alex));
        assertEquals(List.of(), hearers(bob));
        assertNull(VoiceHost.clientMicrophone(audio));
        assertNull(VoiceHost.clientReceiveStatic(call, audio));
    }

    // PhoneScreen's layout in the host's window (854x480 at GUI scale 2, laid out at scale 2).
    private static final int W = StandInHost.WIDTH / 2, H = StandInHost.HEIGHT / 2;
    /**
     * PANEL_W is the smallest of 292, W - 12 and (H - 12) * 2 / 3. For a 427 by 240 window that is
     * 152, which gives SX 149, SY 18, SW 128, PAGE_TOP 44 and BOTTOM 222.
     */
    private static final int PANEL_W = Math.min(292, Math.min(W - 12, (H - 12) * 2 / 3));
    private static final int SX = (W - PANEL_W) / 2 + 12, SY = (H - PANEL_W * 3 / 2) / 2 + 12, SW = PANEL_W - 24;
    private static final int PAGE_TOP = SY + 26, BOTTOM = SY + PANEL_W * 3 / 2 - 24;
    /**
     * With SW at 128, (SW - 54) / 3 is 24, so TILE rises to the floor of 30. CONTROL_X is then
     * 213, UPPER_CONTROL_Y 100 and LOWER_CONTROL_Y 148.
     */
    private static final int TILE = Math.min(54, Math.max(30, (SW - 54) / 3));
    private static final int CONTROL_X = SX + SW / 2, UPPER_CONTROL_Y = BOTTOM - 38 - 102 + 18, LOWER_CONTROL_Y = UPPER_CONTROL_Y + 48;

    /** Alex opens the phone, taps Telefono (second home tile) and the call button of the first contact, Bob. */
    private UUID ringBobFromTelefono() {
        host.useItem(alex, InteractionHand.MAIN_HAND);
        // Three tiles with 18-pixel gaps are centred across SW; this click hits the middle of the
        // second tile, at 213, 109 with the numbers above.
        host.click(SX + (SW - 3 * TILE - 36) / 2 + TILE + 18 + TILE / 2, PAGE_TOP + 50 + TILE / 2);
        // With the numbers above, this click lands at 250, 126.
        host.click(SX + SW - 27, PAGE_TOP + 68 + 14);
        View ringing = view(bob);
        assertEquals(State.INCOMING, ringing.state());
        assertEquals(alex.getUUID(), ringing.peer());
        return ringing.callId();
    }

    private UUID dial(ServerPlayer from, ServerPlayer to) {
        // The dial payload carries the callee's UUID, and the call id is read from the callee's
        // incoming view.
        act(from, "dial", to.getUUID(), false);
        assertEquals(State.INCOMING, view(to).state());
        return view(to).callId();
    }

    private void act(ServerPlayer player, String action, UUID id, boolean mute) {
        // The flush lets the server handle the action and send its replies before the test reads
        // them.
        host.sendToServerAs(player, new CallActionPayload(action, id, mute));
        host.flush();
    }

    /** The players who hear anything when the speaker talks into the microphone. */
    private List<ServerPlayer> hearers(ServerPlayer speaker) {
        // Earlier deliveries are cleared first so only this speech counts; the result keeps the
        // order Alex, Bob, Carl.
        VoiceHost.clearReceived();
        VoiceHost.microphone(speaker, new byte[] {1, 2, 3});
        return Stream.of(alex, bob, carl).filter(p -> !VoiceHost.heard(p.getUUID()).isEmpty()).toList();
    }

    private View view(ServerPlayer player) {
        return last(player, CallStatePayload.class).view();
    }

    private <T extends CustomPacketPayload> T last(ServerPlayer player, Class<T> type) {
        List<CustomPacketPayload> inbox = host.inbox(player);
        // The scan runs backwards so the newest payload of the type wins. fail throws, and its
        // generic return type lets it stand as the return value.
        for (int i = inbox.size() - 1; i >= 0; i--) if (type.isInstance(inbox.get(i))) return type.cast(inbox.get(i));
        return fail("no " + type.getSimpleName() + " for " + player.getScoreboardName());
    }
}
