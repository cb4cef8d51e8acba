/*
 * Checks phone start-up and shared pieces: using the phone item opens a PhoneScreen whose rendered
 * frame contains two tile colours, SignalTier's cycling and name parsing, FixedScaleScreen's
 * mapping of clicks and clipping at GUI scale 3, and that a scan result payload survives its
 * stream codec with no bytes left over.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

class StartTest {
    /**
     * Scans every pixel, ignoring alpha, and returns at the first whose RGB equals rgb; an empty
     * image gives false.
     */
    static boolean shows(BufferedImage image, int rgb) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
            }
        }
        return false;
    }

    @Test
    void usingThePhoneOpensItsHomePage() {
        StandInHost host = StandInHost.boot();
        ServerPlayer player = host.join("Alex");
        player.getInventory().add(new ItemStack(MobileNetworks.MOBILE_PHONE.get()));
        host.useItem(player, InteractionHand.MAIN_HAND);
        assertInstanceOf(PhoneScreen.class, Minecraft.getInstance().screen);
        BufferedImage frame = host.render();
        // The Mensajes and Gram tiles of the home page.
        assertTrue(shows(frame, 0x3E9F30));
        assertTrue(shows(frame, 0xD34983));
    }

    @Test
    void tiersCycleThroughTheConfigurableOnesAndParseNamesAndLabels() {
        // The cycle runs G2 to G5 and wraps: after G5 comes G2, and EMERGENCY_ONLY, outside the
        // cycle, also goes to G2.
        assertEquals(SignalTier.G3, SignalTier.nextConfigurable(SignalTier.G2));
        assertEquals(SignalTier.G2, SignalTier.nextConfigurable(SignalTier.G5));
        assertEquals(SignalTier.G2, SignalTier.nextConfigurable(SignalTier.EMERGENCY_ONLY));
        assertEquals(SignalTier.G5, SignalTier.byName("G5"));
        // byName takes both the constant name (G5) and the label (3G); an unknown text such as 6G
        // gives DEFAULT.
        assertEquals(SignalTier.G3, SignalTier.byName("3G"));
        assertEquals(SignalTier.EMERGENCY_ONLY, SignalTier.byName("EMERGENCY_ONLY"));
        assertEquals(SignalTier.DEFAULT, SignalTier.byName("6G"));
    }

    /**
     * At GUI scale 3 a fixed unit is two thirds of a GUI unit: clicks are converted into the
     * layout, and clips never show outside their rectangle.
     */
    @Test
    void fixedScaleConvertsClicksAndClipsAtAnotherGuiScale() {
        StandInHost.boot();
        Minecraft minecraft = Minecraft.getInstance();
        // Set before the screen opens, so its width below is the GUI-scaled window width, rounded
        // up.
        minecraft.getWindow().setGuiScale(3);
        int[] pressed = {0};
        FixedScaleScreen screen = new FixedScaleScreen(Component.literal("")) {
            @Override protected void initFixed() {
                addRenderableWidget(Button.builder(Component.literal("B"), b -> pressed[0]++).bounds(300, 150, 30, 30).build());
            }

            @Override protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                beginClip(g, 30, 30, 60, 60);
                g.fill(0, 0, 400, 200, 0xFFFF0000);
                endClip(g);
            }
        };
        minecraft.setScreen(screen);
        assertEquals(427, screen.width);
        // GUI point (205, 105) times 3/2 is fixed (307.5, 157.5), inside the button at 300..330 by
        // 150..180.
        StandInHost.current().click(205, 105);
        assertEquals(1, pressed[0]);
        // GUI (300, 150) maps to fixed (450, 225), outside the button, so the count stays at 1.
        StandInHost.current().click(300, 150);
        assertEquals(1, pressed[0]);
        BufferedImage frame = StandInHost.current().render();
        // The fill covers the whole layout, so red outside the clip would show at the two points
        // sampled off it.
        assertEquals(0xFF0000, frame.getRGB(90, 90) & 0xFFFFFF);
        assertTrue((frame.getRGB(50, 50) & 0xFFFFFF) != 0xFF0000);
        assertTrue((frame.getRGB(130, 130) & 0xFFFFFF) != 0xFF0000);
    }

    @Test
    void aScanSurvivesItsCodec() {
        var payload = new ModNetwork.ScanNetworksResultPayload(
                List.of(new MobileNetworkData.ScanResult("1", "Red", SignalTier.G3, false)),
                "1", "Red", "App", "Solo emergencias", SignalTier.EMERGENCY_ONLY, 0, true);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ModNetwork.ScanNetworksResultPayload.STREAM_CODEC.encode(buf, payload);
        assertEquals(payload, ModNetwork.ScanNetworksResultPayload.STREAM_CODEC.decode(buf));
        // No bytes left means decode reads exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }
}
