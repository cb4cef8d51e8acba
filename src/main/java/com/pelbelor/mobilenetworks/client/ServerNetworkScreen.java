/*
 * Shows a client-side panel for editing one network of the server block at `pos`. The panel edits
 * its name, app name, signal tier and on/off state, and can open the delete screen. Each change
 * goes to the server as a `ServerNetworkActionPayload` carrying the block position, the network
 * id, an action code (0 name, 2 tier, 3 app name, 4 enabled) and a string value. The `network`
 * record itself is never refreshed, so only the tier label changes while the screen is open.
 * Leaving returns to a `ServerConfigScreen` built from the last server payload when it belongs to
 * the same block, otherwise the screen closes.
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

public class ServerNetworkScreen extends NoBlurScreen {
    private final BlockPos pos;
    private final MobileNetworkData.ServerNetwork network;
    /**
     * Copied from `network.tier()` and then advanced locally, so the tier button can show the new
     * value without waiting for a server reply.
     */
    private SignalTier tier;
    private Button tierButton;
    private EditBox nameBox;
    private EditBox appBox;

    public ServerNetworkScreen(BlockPos pos, MobileNetworkData.ServerNetwork network) {
        super(Component.literal("Config red"));
        this.pos = pos;
        this.network = network;
        this.tier = network.tier();
    }

    @Override
    protected void init() { rebuild(); }

    private void rebuild() {
        int x = panelX(), y = panelY(), w = panelWidth();
        // Widgets are cleared first so that a repeated `init` (for example after a resize) does
        // not stack duplicate buttons and boxes.
        clearWidgets();
        addRenderableWidget(Button.builder(Component.literal("<"), b -> back()).bounds(x + 14, y + 12, 28, 20).build());
        addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose()).bounds(x + w - 34, y + 12, 22, 20).build());
        nameBox = new EditBox(font, x + 22, y + 70, w - 44, 20, Component.literal("Nombre"));
        nameBox.setMaxLength(MobileNetworkData.MAX_NAME);
        nameBox.setValue(network.name());
        addRenderableWidget(nameBox);
        appBox = new EditBox(font, x + 22, y + 112, w - 44, 20, Component.literal("Nombre de app"));
        appBox.setMaxLength(MobileNetworkData.MAX_NAME);
        appBox.setValue(network.appName());
        addRenderableWidget(appBox);
        // The tier and on/off buttons split one row, each `(w - 50) / 2` wide. With w = 290 each
        // is 120 wide: the left one spans x+22 to x+142, the right one x+148 to x+268, leaving a 6
        // px gap and a 22 px right margin.
        tierButton = addRenderableWidget(Button.builder(Component.literal("Int: " + tier.label()), b -> cycleTier()).bounds(x + 22, y + 146, (w - 50) / 2, 20).build());
        // The label comes from `network.enabled()` at build time, and `network` is final, so it
        // stays the same until a new screen is opened with fresh data.
        addRenderableWidget(Button.builder(Component.literal(network.enabled() ? "Apagar red" : "Encender red"), b -> toggleNetwork()).bounds(x + 28 + (w - 50) / 2, y + 146, (w - 50) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Hecho"), b -> save()).bounds(x + 22, y + panelHeight() - 42, w - 44, 22).build());
        // This screen is passed to the delete screen so it has a screen to go back to.
        addRenderableWidget(Button.builder(Component.literal("Eliminar red"), b -> minecraft.setScreen(new DeleteNetworkScreen(pos, network, this))).bounds(x + 22, y + 176, w - 44, 20).build());
    }

    private void save() {
        // Two packets are sent, name (action 0) then app name (action 3), even when neither box
        // was edited.
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(pos, network.id(), 0, nameBox.getValue()));
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(pos, network.id(), 3, appBox.getValue()));
        back();
    }

    private void cycleTier() {
        SignalTier next = SignalTier.nextConfigurable(tier);
        tier = next;
        tierButton.setMessage(Component.literal("Int: " + tier.label()));
        // The enum constant's `name()` is sent as the value, while the button shows `label()`.
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(pos, network.id(), 2, next.name()));
    }

    private void toggleNetwork() {
        // The new state is sent as the string "true" or "false", the negation of the value the
        // screen was opened with. The screen then leaves at once, since its button label would
        // otherwise be stale.
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(pos, network.id(), 4, Boolean.toString(!network.enabled())));
        back();
    }

    private void back() {
        // The stored payload is reused only when its position equals this block's, so going back
        // never shows another block's config.
        if (ClientNetworkHandlers.lastServerPayload != null && ClientNetworkHandlers.lastServerPayload.pos().equals(pos)) minecraft.setScreen(new ServerConfigScreen(ClientNetworkHandlers.lastServerPayload));
        else onClose();
    }

    @Override public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel is filled before `super.render` so the widgets are drawn on top of it.
        renderPanel(guiGraphics); super.render(guiGraphics, mouseX, mouseY, partialTick);
        int x = panelX(), y = panelY(), w = panelWidth();
        guiGraphics.drawCenteredString(font, "Config red", x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, clip(network.name(), 28), x + w / 2, y + 38, 0xFF8DFFC7);
        guiGraphics.drawString(font, "Nombre", x + 22, y + 58, 0xFFB7C1D0, false);
        guiGraphics.drawString(font, "Nombre de app", x + 22, y + 100, 0xFFB7C1D0, false);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX(), y = panelY(), w = panelWidth(), h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF151A22);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222A34);
    }

    /**
     * Keeps at most `max` characters. For a 30-character name with max 28, it returns the first 27
     * characters plus "." (28 characters in total). Shorter text is returned unchanged.
     */
    private String clip(String text, int max) { return text.length() <= max ? text : text.substring(0, max - 1) + "."; }
    /**
     * Width is clamped to 290..340. A 300 px wide window gives max(290, 276) = 290, and a 400 px
     * window gives min(340, 376) = 340.
     */
    private int panelWidth() { return Math.min(340, Math.max(290, width - 24)); }
    private int panelHeight() { return 260; }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }
    @Override public boolean isPauseScreen() { return false; }
}
