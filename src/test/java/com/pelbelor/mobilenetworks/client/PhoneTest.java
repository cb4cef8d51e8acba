/*
 * Exercises the phone client and MobileNetworkData on a booted host where, before each test, two
 * players join, each holds a mobile phone, and an antenna stands at A. Helpers create a network
 * through an antenna payload and look up its id by name, select a network for a player, and open
 * phone apps by tapping screen children by index. Results are read from ClientNetworkHandlers'
 * static fields after each flush or tick, from players' inboxes, or from the server's data.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

class PhoneTest {
    static final BlockPos A = new BlockPos(0, 64, 0);
    StandInHost host;
    ServerPlayer alex;
    ServerPlayer blake;
    MobileNetworkData data;

    @BeforeEach
    void twoPlayersNearAnAntenna() {
        host = StandInHost.boot();
        alex = host.join("Alex");
        blake = host.join("Blake");
        alex.getInventory().add(new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        blake.getInventory().add(new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        host.place(A, MobileNetworks.ANTENNA.get());
        // Read after the antenna is placed; tests change limits and permissions on it directly
        // instead of through payloads.
        data = MobileNetworkData.get(host.server());
    }

    /**
     * Creates a network as creator through the antenna payload, then finds its id by name;
     * orElseThrow fails the test if none was made, and with a duplicate name the first match the
     * stream meets wins.
     */
    String network(ServerPlayer creator, String name) {
        host.sendToServerAs(creator, new ModNetwork.AntennaActionPayload(A, 0, name));
        host.flush();
        return data.networks.values().stream().filter(n -> n.name.equals(name)).findFirst().orElseThrow().id;
    }

    void connect(ServerPlayer player, String id) {
        host.sendToServerAs(player, new ModNetwork.SelectNetworkPayload(id));
        host.flush();
    }

    /** Taps the phone's nth touch target: three dock buttons come first, then the page's own. */
    void tap(int index) {
        // The cast assumes the child at index is a widget; clicking two units inside its top-left
        // corner lands within its bounds.
        AbstractWidget widget = (AbstractWidget) Minecraft.getInstance().screen.children().get(index);
        host.click(widget.getX() + 2, widget.getY() + 2);
    }

    /**
     * Always uses Alex's phone, which opens the home page, then taps tile tile past the three dock
     * buttons, so tile 2 is child 5.
     */
    void openApp(int tile) {
        host.useItem(alex, InteractionHand.MAIN_HAND);
        tap(3 + tile);
    }

    @Test
    void scansConnectsAndDisconnectsFromTheNetworkPage() {
        String id = network(alex, "Red");
        openApp(2);
        // Opening the network page scans at once: one result, Red at 4G, with its last flag true.
        assertEquals(List.of(new MobileNetworkData.ScanResult(id, "Red", SignalTier.G4, true)), ClientNetworkHandlers.scanResults);
        tap(6);
        // 4G counts down 20 ticks before it asks to connect.
        host.ticks(19);
        // After 19 ticks nothing is selected yet; the 20th tick sends the request and its answer
        // fills the name, signal and tier.
        assertEquals("", ClientNetworkHandlers.selectedNetworkId);
        host.ticks(1);
        assertEquals("Red", ClientNetworkHandlers.selectedNetworkName);
        assertTrue(ClientNetworkHandlers.hasSignal);
        assertEquals(SignalTier.G4, ClientNetworkHandlers.statusTier);
        tap(5);
        assertEquals("", ClientNetworkHandlers.selectedNetworkId);
        assertFalse(ClientNetworkHandlers.hasSignal);
    }

    @Test
    void messagesReachEveryoneOnTheNetworkAndUseThePlan() {
        String id = network(alex, "Red");
        // Blake is added to the allowed players; without that Blake would get emergency-only
        // service, as clearing allowed shows below.
        host.sendToServer(new ModNetwork.ToggleNetworkUserPayload(A, id, blake.getUUID(), true));
        connect(alex, id);
        connect(blake, id);
        // A limit of two messages, so one sent message leaves the plan at 2 with 1 used.
        data.setMessageLimit(alex.getUUID(), 2);
        openApp(0);
        EditBox box = (EditBox) Minecraft.getInstance().screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        host.click(box.getX() + 2, box.getY() + 2);
        host.type("Hola");
        tap(Minecraft.getInstance().screen.children().indexOf(box) + 1);
        assertTrue(host.inbox(blake).contains(new ModNetwork.MessageClientPayload("Alex", "Red", "Hola", true)));
        host.sendToServerAs(blake, new ModNetwork.SendMessagePayload("Hola, Alex"));
        host.flush();
        assertEquals(List.of(new ClientNetworkHandlers.ClientMessage("Alex", "Red", "Hola"), new ClientNetworkHandlers.ClientMessage("Blake", "Red", "Hola, Alex")),
                ClientNetworkHandlers.messages);
        // Read on the open page, so nothing is left unread.
        assertFalse(ClientNetworkHandlers.unreadMessages);
        assertEquals(new MobileNetworkData.MessagePlan(false, 2, 1), data.messagePlan(alex.getUUID()));
        // The network app shows that plan under the network's app name.
        tap(0);
        openApp(5);
        assertEquals(new ModNetwork.PhoneAppInfoPayload("Red", "Alex", 1, 2, true, false), ClientNetworkHandlers.phoneAppInfo);
    }

    @Test
    void sosFromEmergencyOnlyWarnsTheOthersOnTheNetwork() {
        // Blake creates the network, so Alex is not among its allowed players and gets
        // emergency-only service on it.
        String id = network(blake, "Ajena");
        connect(alex, id);
        connect(blake, id);
        openApp(0);
        assertEquals(SignalTier.EMERGENCY_ONLY, ClientNetworkHandlers.statusTier);
        // The SOS button replaces the message box.
        ClientNetworkHandlers.messageStatus = "";
        tap(6);
        assertEquals(new ModNetwork.MessageClientPayload("Sistema", "Ajena", "SOS de Alex en 0, 64, 0", true), host.inbox(blake).getLast());
        // The emergency page shows no status, so none is left to show later on the messages page.
        assertEquals("", ClientNetworkHandlers.messageStatus);
        // With no service the server refuses a plain message and reports it in messageStatus.
        host.sendToServer(new ModNetwork.SendMessagePayload("Hola"));
        host.flush();
        assertEquals("Sin servicio: mensaje no enviado", ClientNetworkHandlers.messageStatus);
        assertEquals(1, host.inbox(blake).stream().filter(ModNetwork.MessageClientPayload.class::isInstance).count());
        // Another player's SOS lands in the notifications, unread, with the notification sound.
        data.allow(id, blake.getUUID(), false);
        host.sendToServerAs(blake, new ModNetwork.SendSosPayload());
        host.flush();
        assertEquals(List.of(new ClientNetworkHandlers.ClientNotification("Ajena", "SOS de Blake en 0, 64, 0")), ClientNetworkHandlers.notifications);
        assertTrue(ClientNetworkHandlers.unreadNotifications);
        assertEquals("mobilenetworks:notification", Minecraft.getInstance().getSoundManager().played().getLast().getLocation().toString());
    }

    @Test
    void serviceNeedsAnEnabledNetworkInRangeThatAllowsThePlayer() {
        MobileNetworkData d = new MobileNetworkData();
        UUID player = UUID.randomUUID();
        MobileNetworkData.Network network = d.createNetwork(A, "Red", player);
        d.select(player, A, network.id);
        // useMessage returns null when the message may be sent and an error text otherwise; the
        // default plan (true, 0, 0) is unchanged by this use.
        assertNull(d.useMessage(player, A));
        assertEquals(new MobileNetworkData.MessagePlan(true, 0, 0), d.messagePlan(player));
        d.setMessageLimit(player, 0);
        assertEquals("No te quedan mensajes", d.useMessage(player, A));
        // 100 blocks away along x is out of range: no service, and the status text says so.
        BlockPos far = new BlockPos(100, 64, 0);
        assertFalse(d.hasService(player, far));
        assertEquals("Sin servicio", d.status(player, far).text());
        network.allowed.clear();
        assertEquals(SignalTier.EMERGENCY_ONLY, d.statusTier(player, A));
        assertFalse(d.hasService(player, A));
        network.enabled = false;
        assertTrue(d.scan(player, A).isEmpty());
        assertFalse(d.status(player, A).hasSignal());
        // A network out of reach cannot be selected.
        d.select(player, A, "");
        d.select(player, far, network.id);
        assertEquals("", d.phone(player).connected);
    }
}
