/*
 * Shows one network's settings as a panel with a rename box, tier and unlink buttons (outside
 * server context) and a list of users, each with a toggle button. Every button only sends a
 * payload to the server; the view changes when update is handed a fresh payload, which rebuilds
 * every widget. rebuild places the widgets and renderText draws the labels beside them, both using
 * the same panel geometry and the same row loop so each label lines up with its button. The back
 * button reopens a previous config screen from payloads cached in ClientNetworkHandlers.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class NetworkUsersScreen extends NoBlurScreen {
    /**
     * Replaced wholesale by update; every widget and label reads from it, so it must not be null.
     */
    private ModNetwork.OpenUsersPayload payload;
    private EditBox nameBox;

    public NetworkUsersScreen(ModNetwork.OpenUsersPayload payload) {
        super(Component.translatable("screen.mobilenetworks.network_users"));
        this.payload = payload;
    }

    public boolean matches(String networkId) {
        return payload.networkId().equals(networkId);
    }

    /**
     * Swaps the payload and rebuilds, so a refreshed user list or name replaces all widgets; text
     * typed in the name box but not yet sent is lost.
     */
    public void update(ModNetwork.OpenUsersPayload payload) {
        this.payload = payload;
        rebuild();
    }

    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Clears and recreates every widget from the current payload; runs from init and update, so
     * positions follow the current screen size.
     */
    private void rebuild() {
        clearWidgets();
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        addRenderableWidget(Button.builder(Component.literal("<"), b -> backToConfig()).bounds(x + 14, y + 12, 28, 20).build());
        addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose()).bounds(x + w - 34, y + 12, 22, 20).build());

        nameBox = new EditBox(font, x + 18, y + 66, w - 88, 20, Component.literal("Nombre"));
        nameBox.setMaxLength(MobileNetworkData.MAX_NAME);
        nameBox.setValue(payload.networkName());
        addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.literal("OK"), b -> renameNetwork()).bounds(x + w - 62, y + 66, 44, 20).build());

        // The tier and unlink buttons are left out when the payload comes from a server context.
        if (!payload.serverContext()) {
            addRenderableWidget(Button.builder(Component.literal("Int: " + payload.tier().label()), b -> cycleTier()).bounds(x + 18, y + 96, (w - 44) / 2, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Desvincular"), b -> unlinkNetwork()).bounds(x + 24 + (w - 44) / 2, y + 96, (w - 44) / 2, 20).build());
        }

        int rowY = y + 148;
        for (MobileNetworkData.UserPermission user : payload.users()) {
            // Rows start at y+148, 24 pixels apart, and stop once past y + panelHeight - 36; with
            // a 300-high panel the limit is y+264, so rows at 148 to 244 fit and the sixth, at
            // 268, is dropped. renderText applies the same rule.
            if (rowY > y + panelHeight() - 36) break;
            // The button reads "-" for allowed users and "+" otherwise, and sends the opposite of
            // the current flag.
            addRenderableWidget(Button.builder(Component.literal(user.allowed() ? "-" : "+"), b -> toggle(user)).bounds(x + w - 50, rowY - 4, 28, 18).build());
            rowY += 24;
        }
    }

    private void renameNetwork() {
        // Blank or whitespace-only names are never sent; the rename goes out as action code 0 with
        // the trimmed text.
        String name = nameBox == null ? "" : nameBox.getValue().trim();
        if (!name.isBlank()) ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(payload.pos(), payload.networkId(), 0, name, true));
    }

    private void unlinkNetwork() {
        ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(payload.pos(), payload.networkId(), 1, "", true));
    }

    private void cycleTier() {
        SignalTier next = SignalTier.nextConfigurable(payload.tier());
        // Sends the enum constant name of the next configurable tier after the current one, with
        // action code 2.
        ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(payload.pos(), payload.networkId(), 2, next.name(), true));
    }

    private void toggle(MobileNetworkData.UserPermission user) {
        ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(payload.pos(), payload.networkId(), user.id(), !user.allowed()));
    }

    private void backToConfig() {
        // A server-context payload returns to the server screen only if the cached server payload
        // is for the same block position; otherwise a cached antenna payload at that position is
        // tried, and failing both the screen closes.
        if (payload.serverContext() && ClientNetworkHandlers.lastServerPayload != null && ClientNetworkHandlers.lastServerPayload.pos().equals(payload.pos())) {
            minecraft.setScreen(new ServerConfigScreen(ClientNetworkHandlers.lastServerPayload));
        } else if (ClientNetworkHandlers.lastAntennaPayload != null && ClientNetworkHandlers.lastAntennaPayload.pos().equals(payload.pos())) {
            minecraft.setScreen(new AntennaConfigScreen(ClientNetworkHandlers.lastAntennaPayload));
        } else onClose();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the panel is filled first, widgets drawn over it, then labels on top.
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
        guiGraphics.drawCenteredString(font, "Config red", x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, clip(payload.networkName(), 28), x + w / 2, y + 38, 0xFF8DFFC7);
        guiGraphics.drawString(font, "Nombre", x + 18, y + 56, 0xFFB7C1D0, false);
        guiGraphics.drawString(font, "Usuarios permitidos", x + 18, y + 128, 0xFF8DFFC7, false);

        // With no users the placeholder replaces the list; rebuild's loop is empty too, so no
        // toggle buttons exist.
        if (payload.users().isEmpty()) {
            guiGraphics.drawCenteredString(font, "No hay jugadores online", x + w / 2, y + 164, 0xFFB7C1D0);
            return;
        }
        int rowY = y + 148;
        for (MobileNetworkData.UserPermission user : payload.users()) {
            if (rowY > y + panelHeight() - 36) break;
            int color = user.allowed() ? 0xFF8DFFC7 : 0xFFE4EAF2;
            guiGraphics.drawString(font, clip(user.name(), 28), x + 24, rowY, color, false);
            rowY += 24;
        }
    }

    /**
     * Text of up to max characters is kept; longer text becomes max-1 characters plus a dot, so a
     * 30-character name with max 28 becomes 27 characters and ".". max must be at least 1.
     */
    private String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    /**
     * The panel is the screen size minus 12 pixels per side, clamped to 280-340 wide and 300-360
     * high, then centered; on a 300-wide screen the width is 280.
     */
    private int panelWidth() { return Math.min(340, Math.max(280, width - 24)); }
    private int panelHeight() { return Math.min(360, Math.max(300, height - 24)); }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
