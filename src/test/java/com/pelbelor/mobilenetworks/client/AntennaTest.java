/*
 * Tests the antenna block through its screens and through its coverage rules. Each test boots a
 * host with Alex and two antennas, A and B, forty blocks apart, and opens A's screen. Helpers find
 * widgets by label prefix, click one pixel inside them and type into the first text field. Results
 * are checked on the server's MobileNetworkData and on the last antenna payload the client
 * received. The coverage test uses a detached MobileNetworkData with no screens.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.SignalTier;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

class AntennaTest {
    static final BlockPos A = new BlockPos(0, 64, 0);
    /**
     * B is 40 blocks from A, inside the 64-block reach the coverage test shows, so networks
     * emitted at A are detected at B.
     */
    static final BlockPos B = new BlockPos(40, 64, 0);
    StandInHost host;
    ServerPlayer alex;
    MobileNetworkData data;

    @BeforeEach
    void openAntenna() {
        host = StandInHost.boot();
        alex = host.join("Alex");
        host.place(A, MobileNetworks.ANTENNA.get());
        host.place(B, MobileNetworks.ANTENNA.get());
        data = MobileNetworkData.get(host.server());
        // Every test starts with A's config screen open.
        host.useBlock(alex, A);
    }

    /**
     * Picks the first widget that is not a text field and whose label starts with the given text,
     * so "4G" matches a tier button and "+" the first plus. It throws AssertionError when nothing
     * matches, which lets tests use it as an assertion.
     */
    static AbstractWidget widget(String label) {
        return Minecraft.getInstance().screen.children().stream()
                .filter(w -> w instanceof AbstractWidget a && !(a instanceof EditBox) && a.getMessage().getString().startsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("No button " + label));
    }

    static void press(StandInHost host, String label) {
        AbstractWidget widget = widget(label);
        // Clicks one pixel inside the widget's top-left corner.
        host.click(widget.getX() + 1, widget.getY() + 1);
    }

    static void typeInto(StandInHost host, String text) {
        EditBox box = (EditBox) Minecraft.getInstance().screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        // The click focuses the field, and setValue then clears it so the typed text replaces the
        // old value.
        host.click(box.getX() + 1, box.getY() + 1);
        box.setValue("");
        host.type(text);
    }

    MobileNetworkData.Network create(String name) {
        typeInto(host, name);
        // The network is looked up by name after the press; the first match wins.
        press(host, "+");
        return data.networks.values().stream().filter(n -> n.name.equals(name)).findFirst().orElseThrow();
    }

    @Test
    void createsANetworkEmittedHereWithItsCreatorAllowed() {
        AntennaConfigScreen screen = (AntennaConfigScreen) Minecraft.getInstance().screen;
        MobileNetworkData.Network network = create("Red");
        assertTrue(network.allowed.contains(alex.getUUID()));
        // Creating a network keeps the same screen, refreshed from the new payload.
        assertSame(screen, Minecraft.getInstance().screen);
        // New networks start at 4G.
        assertEquals(List.of(new MobileNetworkData.ConfigNetwork(network.id, "Red", "4G")), ClientNetworkHandlers.lastAntennaPayload.ownNetworks());
    }

    @Test
    void linksANetworkDetectedFromAnotherAntenna() {
        MobileNetworkData.Network network = create("Red");
        host.useBlock(alex, B);
        // Links the network from A, detected at B, to B; it is then listed as B's own and no
        // longer as detected.
        press(host, "Unir Red");
        assertEquals(List.of(network.id), data.antenna(B).networks);
        assertTrue(ClientNetworkHandlers.lastAntennaPayload.detectedNetworks().isEmpty());
        assertEquals("Red", ClientNetworkHandlers.lastAntennaPayload.ownNetworks().get(0).name());
    }

    @Test
    void maxTierAndPowerButtonsChangeTheAntenna() {
        // Each press advances its setting: the cap goes from 4G to 5G and the power from on to
        // off. The widget calls below fail if the new labels are missing.
        press(host, "Señal: 4G");
        press(host, "ON");
        assertEquals(SignalTier.G5, data.antenna(A).maxTier);
        assertFalse(data.antenna(A).powered);
        widget("Señal: 5G");
        widget("OFF");
    }

    @Test
    void usersScreenAllowsForbidsRenamesRetiersAndUnlinks() {
        ServerPlayer blake = host.join("Blake");
        MobileNetworkData.Network network = create("Red");
        // The tier button steps up from 4G to 5G.
        press(host, "4G");
        assertEquals(SignalTier.G5, network.tier);
        press(host, "Cfg");
        assertInstanceOf(NetworkUsersScreen.class, Minecraft.getInstance().screen);
        // The first "+" allows Blake and the first "-" forbids Alex.
        press(host, "+");
        assertTrue(network.allowed.contains(blake.getUUID()));
        press(host, "-");
        assertFalse(network.allowed.contains(alex.getUUID()));
        typeInto(host, "Nueva");
        press(host, "OK");
        // From 5G the tier wraps around to 2G.
        press(host, "Int: 5G");
        assertEquals("Nueva", network.name);
        assertEquals(SignalTier.G2, network.tier);
        // "<" shows the antenna as the users screen left it.
        press(host, "<");
        assertInstanceOf(AntennaConfigScreen.class, Minecraft.getInstance().screen);
        assertEquals(List.of(new MobileNetworkData.ConfigNetwork(network.id, "Nueva", "2G")), ClientNetworkHandlers.lastAntennaPayload.ownNetworks());
        press(host, "Cfg");
        // Unlinking removes Red from A, but the users screen stays open and still shows the tier.
        press(host, "Desvincular");
        assertTrue(data.antenna(A).networks.isEmpty());
        widget("Int: 2G");
        press(host, "<");
        assertTrue(ClientNetworkHandlers.lastAntennaPayload.ownNetworks().isEmpty());
    }

    @Test
    void coverageFollowsRangePowerCapsAndTheBestAntenna() {
        MobileNetworkData d = new MobileNetworkData();
        MobileNetworkData.Network network = d.createNetwork(A, "Red", UUID.randomUUID());
        // The range's edge still reaches, at the weakest tier; one block past it nothing does.
        assertEquals(SignalTier.G2, d.coverage(new BlockPos(64, 64, 0)).get(network.id));
        assertTrue(d.coverage(new BlockPos(65, 64, 0)).isEmpty());
        // Coverage takes the weaker of the network's tier and the antenna's cap, whichever of the
        // two is lower.
        network.tier = SignalTier.G5;
        d.antenna(A).maxTier = SignalTier.G3;
        assertEquals(SignalTier.G3, d.coverage(A).get(network.id));
        d.antenna(A).maxTier = SignalTier.G5;
        network.tier = SignalTier.G3;
        assertEquals(SignalTier.G3, d.coverage(A).get(network.id));
        network.tier = SignalTier.G5;
        BlockPos near = new BlockPos(60, 64, 0);
        d.antenna(near).networks.add(network.id);
        // At x 50 the nearer antenna is 10 blocks away against A's 50, and its stronger 4G signal
        // is the one reported.
        assertEquals(SignalTier.G4, d.coverage(new BlockPos(50, 64, 0)).get(network.id));
        // An unpowered antenna emits and detects nothing.
        d.antenna(near).powered = false;
        assertEquals(SignalTier.G2, d.coverage(new BlockPos(50, 64, 0)).get(network.id));
        assertTrue(d.detected(near).isEmpty());
        d.antenna(A).powered = false;
        // With both antennas off, the network has no coverage there.
        assertNull(d.coverage(new BlockPos(50, 64, 0)).get(network.id));
        // The scan lists the strongest network first, whatever the antennas' order.
        MobileNetworkData two = new MobileNetworkData();
        two.createNetwork(new BlockPos(50, 64, 0), "Norte", UUID.randomUUID());
        two.createNetwork(new BlockPos(10, 64, 0), "Sur", UUID.randomUUID());
        // Sur's antenna is 10 blocks from A and Norte's is 50, so Sur comes first.
        assertEquals(List.of("Sur", "Norte"), two.scan(UUID.randomUUID(), A).stream().map(MobileNetworkData.ScanResult::displayName).toList());
    }
}
