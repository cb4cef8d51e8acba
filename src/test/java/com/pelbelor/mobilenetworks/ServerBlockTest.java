/*
 * Drives the server block end to end. Each test boots a new StandInHost with Alex, a server block
 * at SRV and an antenna at ANT. It then acts through the real screens by clicking layout
 * coordinates and typing, and checks the server's MobileNetworkData. Networks are created by the
 * antenna payload, so they start with no server; tests link them either directly on the data or
 * from the panel. setUpPanel makes Alex the administrator, openBea builds on it to reach a player
 * screen, and fill needs its click to land on a text field. The last test uses a detached
 * MobileNetworkData with no host.
 */
package com.pelbelor.mobilenetworks;

import static org.junit.jupiter.api.Assertions.*;

import com.pelbelor.mobilenetworks.client.*;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.*;
import standin.StandInHost;

/**
 * The server block driven through its screens in the stand-in host (GUI 427x240). Click
 * coordinates come from each screen's layout at that size:
 * ServerPasswordScreen panel 280 wide at x 73 (setup: y 25, fields y 97/137, Crear y 173; login: y 45, field y 117, Entrar y 153);
 * ServerConfigScreen panel 390x280 at (18,-20): tabs y 28 at x 36/156/276, row i buttons y 74+24i;
 * ServerNetworkScreen panel 340x260 at (43,-10); DeleteNetworkScreen box at (58,28);
 * ServerPlayerScreen panel 380x320 at (23,-40); PlayerPhoneScreen box at (48,-10).
 */
class ServerBlockTest {
    /**
     * ANT is where network() creates every network, through antenna action 0.
     */
    static final BlockPos SRV = new BlockPos(0, 64, 2), ANT = new BlockPos(0, 64, 5);
    StandInHost host;
    ServerPlayer alex;

    /**
     * A new host is booted before each test and stopped after it.
     */
    @BeforeEach void boot() {
        host = StandInHost.boot();
        alex = host.join("Alex");
        host.place(SRV, MobileNetworks.SERVER.get());
        host.place(ANT, MobileNetworks.ANTENNA.get());
    }

    @AfterEach void stop() { host.stop(); }

    /**
     * Looked up again on each call from the host's server, so it sees the effects of payloads
     * already flushed.
     */
    MobileNetworkData data() { return MobileNetworkData.get(host.server()); }
    /**
     * The client's currently open screen, or null when none is open.
     */
    static Screen screen() { return Minecraft.getInstance().screen; }

    /** What the open screen's widgets show: button labels and text field values. */
    static List<String> shown() {
        // Edit boxes report their text and every other child its label, in the screen's child
        // order; tests index into this list with subList and get.
        return screen().children().stream().map(c -> c instanceof EditBox e ? e.getValue() : ((AbstractWidget) c).getMessage().getString()).toList();
    }

    String network(String name) {
        // Action 0 on the antenna creates a network with the given name, and flush delivers the
        // payload before the lookup. The first network with that name wins, and a missing one
        // throws.
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(ANT, 0, name));
        host.flush();
        return data().networks.values().stream().filter(n -> n.name.equals(name)).findFirst().orElseThrow().id;
    }

    void fill(double x, double y, String text) {
        host.click(x, y);
        // The click must have focused a text field, otherwise this cast fails.
        EditBox box = (EditBox) screen().getFocused();
        host.key(269);
        while (!box.getValue().isEmpty()) host.key(259);
        host.type(text);
    }

    /**
     * The newest chat message sent to the player; this throws if none was sent.
     */
    String lastMessage(ServerPlayer player) { return host.messages(player).getLast().getString(); }

    /** First use: create the password "pw" on the setup screen; the panel opens. */
    void setUpPanel() {
        host.useBlock(alex, SRV);
        // The setup fields sit at y 97 and 137, so clicks at 107 and 147 land inside them; Crear
        // at y 173 is hit at 184.
        fill(200, 107, "pw");
        fill(200, 147, "pw");
        host.click(200, 184);
    }

    /**
     * Counts exact label matches only, so a label that merely contains the text is not counted.
     */
    long buttons(String label) { return shown().stream().filter(label::equals).count(); }

    @Test void firstUseCreatesThePasswordAndTheCreatorAdministers() {
        host.useBlock(alex, SRV);
        // Entries that do not match keep the setup screen open, send the player a message and
        // store no password.
        fill(200, 107, "abc");
        fill(200, 147, "abd");
        host.click(200, 184);
        assertInstanceOf(ServerPasswordScreen.class, screen());
        assertEquals("Las contraseñas no coinciden", lastMessage(alex));
        assertNull(data().server(SRV).password);
        // Only the confirmation is refilled; the first field still holds abc.
        fill(200, 147, "abc");
        host.click(200, 184);
        assertInstanceOf(ServerConfigScreen.class, screen());
        assertEquals("abc", data().server(SRV).password);
        // The creator becomes the only administrator.
        assertEquals(List.of(alex.getUUID()), List.copyOf(data().server(SRV).administrators));
        host.key(256);
        host.useBlock(alex, SRV);
        assertInstanceOf(ServerConfigScreen.class, screen(), "administrators skip the password");
    }

    @Test void othersLogInWithThePasswordAndOnlyThenManage() {
        ServerPlayer bea = host.join("Bea");
        String red = network("Red");
        // Bea sets the password directly, so Alex, whose client sends the payloads below, has not
        // yet opened the panel.
        data().login(SRV, bea.getUUID(), true, "pw", "pw");
        // Action 5 links a network to a server, as the later tests use it.
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(SRV, red, 5, ""));
        host.flush();
        assertNull(data().networks.get(red).server, "actions from a player who never opened the panel are ignored");
        host.useBlock(alex, SRV);
        assertInstanceOf(ServerPasswordScreen.class, screen());
        // The login field sits at y 117 and Entrar at y 153, hence the clicks at 127 and 164.
        fill(200, 127, "nope");
        host.click(200, 164);
        assertInstanceOf(ServerPasswordScreen.class, screen());
        assertEquals("Contraseña incorrecta", lastMessage(alex));
        assertFalse(data().canManage(SRV, alex.getUUID()));
        fill(200, 127, "pw");
        host.click(200, 164);
        assertInstanceOf(ServerConfigScreen.class, screen());
        assertTrue(data().canManage(SRV, alex.getUUID()));
        // Logging in grants management without adding Alex to the administrators.
        assertFalse(data().server(SRV).administrators.contains(alex.getUUID()));
    }

    @Test void linkAndUnlinkFromThePanel() {
        String red = network("Red"), blue = network("Azul");
        // Azul is linked to a different server, so it must stay out of this panel's lists.
        data().serverNetworkAction(new BlockPos(9, 64, 9), blue, 5, "");
        setUpPanel();
        // The tabs start at x 36, 156 and 276 on y 28, so x 213 hits the second tab, which offers
        // networks to add.
        host.click(213, 38);
        assertEquals(1, buttons("+"), "only the network no server controls is available");
        // Row 0 buttons sit at y 74, so y 83 hits the first row.
        host.click(362, 83);
        assertEquals(SRV, data().networks.get(red).server);
        assertEquals(0, buttons("+"));
        // x 93 hits the first tab, where the linked network now shows a single "-".
        host.click(93, 38);
        assertEquals(1, buttons("-"));
        host.click(362, 83);
        assertNull(data().networks.get(red).server);
        assertEquals(0, buttons("-"));
        // Actions 5 and 6 aimed at Azul come from this panel, whose server does not control Azul.
        for (int action : new int[] {5, 6}) ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(SRV, blue, action, ""));
        host.flush();
        assertEquals(new BlockPos(9, 64, 9), data().networks.get(blue).server, "another server's network is neither linked nor unlinked");
    }

    @Test void networkSettingsFromItsScreen() {
        String red = network("Red");
        // Red is linked directly, so it fills row 0 of the panel.
        data().serverNetworkAction(SRV, red, 5, "");
        setUpPanel();
        host.click(323, 83);
        assertInstanceOf(ServerNetworkScreen.class, screen());
        // This click moves Red's tier from the 4G it starts with to 5G.
        host.click(137, 146);
        assertEquals(SignalTier.G5, data().networks.get(red).tier);
        fill(350, 70, "Movil");
        fill(350, 112, "MovilApp");
        host.click(200, 219);
        assertEquals("Movil", data().networks.get(red).name);
        assertEquals("MovilApp", data().networks.get(red).appName);
        host.click(323, 83);
        // Children 2 to 5 are the name field, the app name field, the tier button and the power
        // button.
        assertEquals(List.of("Movil", "MovilApp", "Int: 5G", "Apagar red"), shown().subList(2, 6));
        // Switching the network off returns to the config screen, and reopening it shows the
        // opposite label.
        host.click(288, 146);
        assertInstanceOf(ServerConfigScreen.class, screen());
        assertFalse(data().networks.get(red).enabled);
        host.click(323, 83);
        assertTrue(shown().contains("Encender red"));
    }

    @Test void deleteTakesTheWordAndRemovesTheNetworkEverywhere() {
        ServerPlayer bea = host.join("Bea");
        BlockPos other = new BlockPos(0, 64, 20);
        String red = network("Red");
        // Action 1 joins Red to a second antenna, so deleting must clear it from both antennas.
        data().antennaAction(other, 1, red, alex.getUUID());
        // Bea connects to Red, so her phone's connection must be cleared as well.
        host.sendToServerAs(bea, new ModNetwork.SelectNetworkPayload(red));
        data().serverNetworkAction(SRV, red, 5, "");
        setUpPanel();
        // A payload carrying another word leaves the network in place.
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(SRV, red, 7, "borrar"));
        host.flush();
        assertTrue(data().networks.containsKey(red), "no word, no delete");
        host.click(323, 83);
        // This is the network screen's delete button; the word then goes into DeleteNetworkScreen.
        host.click(200, 176);
        assertInstanceOf(DeleteNetworkScreen.class, screen());
        // The word is compared with its case: "Delete" is refused and "delete" below is accepted.
        host.type("Delete");
        host.click(285, 181);
        assertTrue(data().networks.containsKey(red));
        // "Delete" has six characters, so six presses of 259 empty the field.
        for (int i = 0; i < 6; i++) host.key(259);
        host.type("delete");
        host.click(285, 181);
        assertFalse(data().networks.containsKey(red));
        assertFalse(data().antenna(ANT).networks.contains(red) || data().antenna(other).networks.contains(red));
        assertEquals("", data().phone(bea.getUUID()).connected);
        assertInstanceOf(ServerConfigScreen.class, screen());
        // Once Red is gone, no row is left with a Cfg button.
        assertEquals(0, buttons("Cfg"));
    }

    /** Panel with Alex (administrator) and Bea (who connected to Red); opens Bea's player screen. */
    UUID openBea() {
        ServerPlayer bea = host.join("Bea");
        String red = network("Red");
        data().serverNetworkAction(SRV, red, 5, "");
        host.sendToServerAs(bea, new ModNetwork.SelectNetworkPayload(red));
        setUpPanel();
        // x 333 hits the third tab, the player list. y 107 falls in row 1 (74 + 24 = 98), which is
        // Bea, because administrators are listed before connected players.
        host.click(333, 38);
        host.click(365, 107);
        assertInstanceOf(ServerPlayerScreen.class, screen());
        return bea.getUUID();
    }

    @Test void playerNetworkAccessAndRole() {
        UUID bea = openBea();
        // Red is the only network in this test's data, so the first key is its id.
        String red = data().networks.keySet().iterator().next();
        Screen open = screen();
        // The access toggle keeps the same screen instance and only updates its labels.
        host.click(349, 48);
        assertSame(open, screen());
        assertTrue(data().networks.get(red).allowed.contains(bea));
        assertTrue(shown().contains("Prohibir"));
        // The role button makes Bea an administrator of this server.
        host.click(200, 164);
        assertTrue(data().server(SRV).administrators.contains(bea));
        assertTrue(shown().contains("Rol: Administrador"));
    }

    @Test void playerMessagePlan() {
        UUID bea = openBea();
        // The message limit field at y 218 takes 5, and the button at x 357 applies it.
        fill(100, 218, "5");
        host.click(357, 218);
        // A limited plan whose two counts are both 5.
        assertEquals(new MobileNetworkData.MessagePlan(false, 5, 5), data().messagePlan(bea));
        assertEquals("5", ((EditBox) screen().children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow()).getValue());
        // The button at x 292 switches the plan to unlimited.
        host.click(292, 218);
        assertTrue(data().messagePlan(bea).unlimited());
    }

    @Test void playerNumberAndCallPlan() {
        UUID bea = openBea();
        // Opens Bea's phone screen.
        host.click(200, 138);
        assertInstanceOf(PlayerPhoneScreen.class, screen());
        fill(150, 76, "12345");
        host.click(315, 76);
        assertEquals("12345", data().phone(bea).number);
        // The call limit is typed in minutes: 3 becomes 180 seconds, that is 180,000 ms left.
        fill(120, 132, "3");
        host.click(226, 132);
        assertEquals(new MobileNetworkData.CallPlan(false, 180, 180_000), data().callPlan(bea));
        // Child 0 is the number field and child 2 is the limit field.
        assertEquals(List.of("12345", "3"), List.of(shown().get(0), shown().get(2)));
        // Making calls unlimited empties the limit field.
        host.click(317, 132);
        assertTrue(data().callPlan(bea).unlimited());
        assertEquals("", shown().get(2));
        // These payloads skip the screen. A number with a letter, a ten-digit number and a
        // non-numeric limit are all refused, and the earlier values stay.
        for (String bad : new String[] {"12a", "1234567890"}) ModNetwork.sendToServer(new PhoneCalls.PlayerPhoneConfigPayload(SRV, bea, "number", bad));
        ModNetwork.sendToServer(new PhoneCalls.PlayerPhoneConfigPayload(SRV, bea, "limit", "x"));
        host.flush();
        assertEquals("12345", data().phone(bea).number);
        assertTrue(data().callPlan(bea).unlimited());
        host.click(200, 221);
        assertInstanceOf(ServerPlayerScreen.class, screen());
    }

    @Test void plansRefillAtEachNewDay() {
        UUID bea = UUID.randomUUID();
        // Bea gets 5 messages with 1 left, and 60 s of calls with 50,000 ms already used, which
        // leaves 10,000 ms.
        data().setMessageLimit(bea, 5);
        data().setCallLimit(bea, 60);
        data().phone(bea).messagesLeft = 1;
        data().chargeCall(bea, 50_000);
        // Two ticks before the 24,000-tick day boundary. The first tick only reaches 23,999 and
        // changes nothing; the second crosses into a new day and refills both plans.
        host.server().overworld().setDayTime(23_998);
        host.tick();
        assertEquals(1, data().messagePlan(bea).remaining());
        host.tick();
        assertEquals(5, data().messagePlan(bea).remaining());
        assertEquals(60_000, data().callPlan(bea).remainingMillis());
    }

    @Test void registeredAreAdministratorsAndPlayersOfItsNetworks() {
        // A detached data store, checked with no host or screens.
        MobileNetworkData data = new MobileNetworkData();
        UUID admin = UUID.randomUUID(), user = UUID.randomUUID(), stranger = UUID.randomUUID();
        String red = data.createNetwork(ANT, "Red", admin).id, blue = data.createNetwork(ANT, "Azul", admin).id;
        assertNull(data.login(SRV, admin, true, "pw", "pw"));
        // login returns null on success and a message when the password is blank.
        assertNotNull(data.login(SRV, user, true, " ", " "), "blank password");
        data.serverNetworkAction(SRV, red, 5, "");
        data.select(user, SRV, red);
        data.select(stranger, SRV, blue);
        // Registered players are the administrators plus the players connected to networks this
        // server controls; the stranger chose Azul, which it does not control.
        assertEquals(List.of(admin, user), data.players(SRV).stream().map(MobileNetworkData.RegisteredPlayer::id).toList());
        assertEquals(List.of(red), data.controlled(SRV).stream().map(MobileNetworkData.ServerNetwork::id).toList());
        // Azul has no server, so it is what remains available.
        assertEquals(List.of(blue), data.available().stream().map(MobileNetworkData.ServerNetwork::id).toList());
    }
}
