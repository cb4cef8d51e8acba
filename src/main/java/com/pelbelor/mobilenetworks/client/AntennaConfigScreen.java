/*
 * Shows the configuration panel for one antenna, built from the server's OpenAntennaPayload, and
 * sends every change back to the server as a payload instead of editing anything locally. rebuild
 * clears and recreates all widgets from the current payload. It runs from init, from update when
 * the server pushes a fresh payload (matches lets the caller check the position first), and after
 * each scroll step. The tier, power and network rows therefore change only once a new payload
 * arrives. render draws the panel, then the widgets, then the labels, and every position comes
 * from the same panel geometry helpers.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class AntennaConfigScreen extends NoBlurScreen {
    /**
     * Replaced wholesale by update; every widget label and every action's target position is read
     * from it.
     */
    private ModNetwork.OpenAntennaPayload payload;
    private EditBox nameBox;
    /**
     * Offset from the end of the own-network list: 0 shows the last three entries, and each step
     * up moves the three-row window one entry toward the start.
     */
    private int ownScroll;

    public AntennaConfigScreen(ModNetwork.OpenAntennaPayload payload) {
        super(Component.translatable("screen.mobilenetworks.antenna"));
        this.payload = payload;
    }

    /**
     * Lets the caller decide whether an incoming payload belongs to this open screen or to a
     * different antenna.
     */
    public boolean matches(BlockPos pos) {
        return payload.pos().equals(pos);
    }

    public void update(ModNetwork.OpenAntennaPayload payload) {
        this.payload = payload;
        rebuild();
    }

    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Widgets capture the payload and the network records at build time, so this has to run again
     * whenever the payload or the scroll offset changes; clearWidgets first keeps old buttons from
     * piling up.
     */
    private void rebuild() {
        clearWidgets();
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + w - 34, y + 12, 22, 20).build());

        // The tier and power buttons each take half of the width minus 44; for a 360-wide panel
        // that is 158, placing them at x+18 and x+182 with a 6-pixel gap between them.
        addRenderableWidget(Button.builder(Component.literal("Señal: " + payload.maxTier().label()),
                button -> cycleTier()).bounds(x + 18, y + 54, (w - 44) / 2, 22).build());
        addRenderableWidget(Button.builder(Component.literal(payload.powered() ? "ON" : "OFF"), button -> togglePower())
                .bounds(x + 24 + (w - 44) / 2, y + 54, (w - 44) / 2, 22).build());

        // A new box is created on each rebuild, so any text typed but not yet sent is discarded
        // when the server pushes an update.
        nameBox = new EditBox(font, x + 18, y + 92, w - 72, 20, Component.literal("Nombre de red"));
        nameBox.setMaxLength(MobileNetworkData.MAX_NAME);
        nameBox.setHint(Component.literal("Nombre"));
        addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.literal("+"), button -> addNetwork())
                .bounds(x + w - 52, y + 92, 34, 20).build());

        int ownY = y + 136;
        // Scroll arrows appear only when more than three own networks exist, matching the three
        // rows shown below.
        if (payload.ownNetworks().size() > 3) {
            addRenderableWidget(Button.builder(Component.literal("^"), button -> scrollOwn(1))
                    .bounds(x + w - 24, y + 126, 14, 16).build());
            addRenderableWidget(Button.builder(Component.literal("v"), button -> scrollOwn(-1))
                    .bounds(x + w - 24, y + 174, 14, 16).build());
        }
        // With 5 networks and ownScroll 0, start is 2 and rows 2 to 4 are shown; with ownScroll 2,
        // start is 0 and rows 0 to 2 are shown.
        int start = Math.max(0, payload.ownNetworks().size() - 3 - ownScroll);
        int end = Math.min(payload.ownNetworks().size(), start + 3);
        for (int i = start; i < end; i++) {
            MobileNetworkData.ConfigNetwork network =
                    payload.ownNetworks().get(i);
            addRenderableWidget(Button.builder(Component.literal(network.tier()),
                            button -> cycleNetworkTier(network))
                    .bounds(x + w - 116, ownY - 2, 46, 18).build());
            addRenderableWidget(Button.builder(Component.literal("Cfg"), button -> openUsers(network.id()))
                    .bounds(x + w - 64, ownY - 2, 36, 18).build());
            ownY += 20;
        }

        // Detected networks are not scrollable; rows stop before the panel's bottom margin. With
        // height 300 the limit is y+266, so rows fit at y+222 and y+246 only; with height 360 five
        // rows fit.
        int rowY = y + 222;
        for (MobileNetworkData.ConfigNetwork network :
                payload.detectedNetworks()) {
            if (rowY > y + panelHeight() - 34) {
                break;
            }
            addRenderableWidget(Button.builder(
                            Component.literal("Unir " + network.name() + "  " + network.tier()),
                            button -> linkNetwork(network.id()))
                    .bounds(x + 18, rowY, w - 36, 20).build());
            rowY += 24;
        }
    }

    /**
     * Sends action code 0 with the trimmed name, and clears the box only when something was sent,
     * so a blank entry is ignored.
     */
    private void addNetwork() {
        String name = nameBox == null ? "" : nameBox.getValue().trim();
        if (!name.isBlank()) {
            ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 0, name));
            nameBox.setValue("");
        }
    }

    /**
     * Action code 1 carries the chosen network id.
     */
    private void linkNetwork(String id) {
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 1, id));
    }

    private void openUsers(String id) {
        ModNetwork.sendToServer(new ModNetwork.NetworkUsersRequestPayload(payload.pos(), id));
    }

    /**
     * Action code 2 carries the name of the tier that follows the current antenna tier; the label
     * updates only when the server's next payload arrives.
     */
    private void cycleTier() {
        SignalTier next = SignalTier.nextConfigurable(payload.maxTier());
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 2, next.name()));
    }

    /**
     * Reads the network's tier from its stored string and asks the server for the next
     * configurable one, addressed by network id.
     */
    private void cycleNetworkTier(MobileNetworkData.ConfigNetwork network) {
        SignalTier next = SignalTier.nextConfigurable(SignalTier.byName(network.tier()));
        ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(
                payload.pos(), network.id(), 2, next.name(), false));
    }

    /**
     * Action code 3 carries the opposite of the current power state as the string "true" or
     * "false".
     */
    private void togglePower() {
        ModNetwork.sendToServer(
                new ModNetwork.AntennaActionPayload(payload.pos(), 3, Boolean.toString(!payload.powered())));
    }

    /**
     * Clamps to between 0 and size minus 3; with 5 networks, pressing "^" three times still leaves
     * ownScroll at 2.
     */
    private void scrollOwn(int delta) {
        int maxScroll = Math.max(0, payload.ownNetworks().size() - 3);
        ownScroll =
                Math.max(0, Math.min(maxScroll, ownScroll + delta));
        rebuild();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Panel first, widgets over it, text last so labels stay on top.
        renderPanel(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderText(guiGraphics);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF18202A);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222B36);
    }

    private void renderText(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, "Antena de " + payload.kind().label(), x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, payload.pos().getX() + ", "
                + payload.pos().getY() + ", "
                + payload.pos().getZ(), x + w / 2, y + 34, 0xFFB7C1D0);
        guiGraphics.drawString(font, "Crear red", x + 18, y + 82, 0xFF8DFFC7, false);
        guiGraphics.drawString(font, "Redes emitidas", x + 18, y + 122, 0xFF8DFFC7, false);
        int ownY = y + 136;
        if (payload.ownNetworks().isEmpty()) {
            guiGraphics.drawString(font, "Ninguna", x + 22, ownY, 0xFFB7C1D0, false);
        } else {
            // Uses the same window arithmetic as rebuild so each name lines up with its tier and
            // Cfg buttons.
            int start = Math.max(0, payload.ownNetworks().size() - 3 - ownScroll);
            int end = Math.min(payload.ownNetworks().size(), start + 3);
            for (int i = start; i < end; i++) {
                MobileNetworkData.ConfigNetwork network =
                        payload.ownNetworks().get(i);
                guiGraphics.drawString(font, "- " + clip(network.name(), 18), x + 22, ownY, 0xFFE4EAF2, false);
                ownY += 20;
            }
            // The thumb moves over an 18-pixel range inside a 26-pixel rail with an 8-pixel thumb;
            // ownScroll 0 puts it at the bottom, as the newest entries are shown, and the maximum
            // puts it at the top.
            if (payload.ownNetworks().size() > 3) {
                int railX = x + w - 16;
                guiGraphics.fill(railX, y + 144, railX + 3, y + 170, 0xFF3D4655);
                // Floored at 1 so the division below never divides by zero.
                int maxScroll = Math.max(1, payload.ownNetworks().size() - 3);
                int thumbY =
                        y + 144 + (int) ((maxScroll - Math.min(ownScroll, maxScroll)) / (double) maxScroll * 18);
                guiGraphics.fill(railX - 2, thumbY, railX + 5, thumbY + 8, 0xFF8DFFC7);
            }
        }
        guiGraphics.drawString(font, "Seleccionar existente", x + 18, y + 202, 0xFF8DFFC7, false);
        if (!payload.powered()) {
            guiGraphics.drawCenteredString(font, "Antena apagada", x + w / 2, y + 238, 0xFFB7C1D0);
        } else if (payload.detectedNetworks().isEmpty()) {
            guiGraphics.drawCenteredString(font, "No llegan redes de otras antenas", x + w / 2, y + 238, 0xFFB7C1D0);
        }
    }

    /**
     * Longer text keeps max-1 characters plus a dot, so the result is exactly max long: a
     * 19-character name becomes 17 characters and ".".
     */
    private String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    /**
     * Screen width less a 24-pixel margin, clamped to 280..360; a 200-wide screen still gets 280,
     * which makes panelX negative.
     */
    private int panelWidth() {
        return Math.min(360, Math.max(280, width - 24));
    }

    private int panelHeight() {
        return Math.min(360, Math.max(300, height - 24));
    }

    /**
     * Centres the panel; panelY does the same vertically using the 300..360 height clamp.
     */
    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    /**
     * Keeps the game running while the antenna is being configured.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
