/*
 * Configures one player on a server block: whether they may use each network, their role, their
 * message plan, and a link to the phone-number screen. The network list scrolls a few rows at a
 * time. Buttons only send payloads and do not change local state. When the server answers with a
 * new `OpenServerPlayerPayload`, `matches` identifies which open screen it belongs to and `update`
 * swaps the payload in and rebuilds the widgets. Layout is computed from the panel size, and
 * `rebuild` and `render` must walk the same rows so that labels line up with their buttons.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ServerPlayerScreen extends NoBlurScreen {
    /**
     * Not final because `update` replaces it with each newer server snapshot.
     */
    private ModNetwork.OpenServerPlayerPayload payload;
    private EditBox limitBox;
    /**
     * Counts rows up from the end of the list: 0 shows the last rows, and larger values reveal
     * earlier ones.
     */
    private int scroll;

    public ServerPlayerScreen(ModNetwork.OpenServerPlayerPayload payload) {
        super(Component.literal("Config jugador"));
        this.payload = payload;
    }

    /**
     * Compares by the player's UUID, so a screen open for another player ignores the update.
     */
    boolean matches(UUID id) { return payload.player().id().equals(id); }
    /** The scroll is kept; the limit box is rebuilt from the new payload. */
    void update(ModNetwork.OpenServerPlayerPayload payload) {
        this.payload = payload;
        rebuild();
    }

    @Override
    protected void init() { rebuild(); }

    private void rebuild() {
        clearWidgets();
        int x = panelX(), y = panelY(), w = panelWidth();
        addRenderableWidget(Button.builder(Component.literal("<"), b -> back()).bounds(x + 14, y + 12, 28, 20).build());
        addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose()).bounds(x + w - 34, y + 12, 22, 20).build());
        // Arrow buttons appear only when the list has more entries than `visibleRows()` can show.
        if (payload.networks().size() > visibleRows()) {
            // "^" adds 1 to `scroll`, which lowers `firstIndex()` and so shows earlier networks.
            addRenderableWidget(Button.builder(Component.literal("^"), b -> scroll(1)).bounds(x + w - 34, y + 60, 22, 18).build());
            addRenderableWidget(Button.builder(Component.literal("v"), b -> scroll(-1)).bounds(x + w - 34, y + 174, 22, 18).build());
        }
        int rowY = y + 82;
        int end = Math.min(payload.networks().size(), firstIndex() + visibleRows());
        for (int i = firstIndex(); i < end; i++) {
            MobileNetworkData.PlayerNetworkPermission permission = payload.networks().get(i);
            // Each lambda captures its row's permission, so the sent payload carries that
            // network's id and the opposite of its shown state. The label names the action a click
            // performs, not the current state.
            addRenderableWidget(Button.builder(Component.literal(permission.allowed() ? "Prohibir" : "Permitir"), b -> toggle(permission)).bounds(x + w - 86, rowY - 3, 64, 18).build());
            rowY += 24;
        }
        // Positions are measured up from the panel's bottom. With a panel height of 320 this gives
        // the role button at y+194, the phone button at y+168 and the limit row at y+248.
        int roleY = y + panelHeight() - 126;
        addRenderableWidget(Button.builder(Component.literal("Numero y llamadas"), b -> minecraft.setScreen(new PlayerPhoneScreen(payload))).bounds(x + 22, roleY - 26, w - 44, 20).build());
        int limitY = y + panelHeight() - 72;
        addRenderableWidget(Button.builder(Component.literal("Rol: " + (payload.player().administrator() ? "Administrador" : "Usuario")), b -> toggleRole()).bounds(x + 22, roleY, w - 44, 20).build());
        limitBox = new EditBox(font, x + 22, limitY, w - 174, 20, Component.literal("Mensajes"));
        limitBox.setMaxLength(6);
        // An unlimited plan is shown as an empty box with the "Mensajes" hint.
        limitBox.setValue(payload.plan().unlimited() ? "" : Integer.toString(payload.plan().limit()));
        limitBox.setHint(Component.literal("Mensajes"));
        addRenderableWidget(limitBox);
        addRenderableWidget(Button.builder(Component.literal("Ilimitado"), b -> setUnlimited()).bounds(x + w - 146, limitY, 70, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Hecho"), b -> saveLimit()).bounds(x + w - 70, limitY, 48, 20).build());
    }

    private void toggle(MobileNetworkData.PlayerNetworkPermission permission) {
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerNetworkPayload(payload.pos(), payload.player().id(), permission.networkId(), !permission.allowed()));
    }

    private void setUnlimited() {
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerPlanPayload(payload.pos(), payload.player().id(), -1));
    }

    private void toggleRole() {
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerRolePayload(payload.pos(), payload.player().id(), !payload.player().administrator()));
    }

    private void saveLimit() {
        // A blank box sends a limit of 0. Text that fails to parse (possible through paste, which
        // `charTyped` does not filter) sends nothing at all.
        int limit = 0;
        if (limitBox != null && !limitBox.getValue().isBlank()) {
            try { limit = Integer.parseInt(limitBox.getValue()); } catch (NumberFormatException ignored) { return; }
        }
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerPlanPayload(payload.pos(), payload.player().id(), limit));
    }

    private void scroll(int delta) {
        // `max` is the largest useful scroll. With 6 networks and 4 visible rows it is 2, and the
        // clamp keeps `scroll` within 0..2.
        int max = Math.max(0, payload.networks().size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll + delta));
        rebuild();
    }

    /**
     * With 6 networks and 4 rows, scroll 0 starts at index 2 (rows 2..5) and scroll 2 starts at
     * index 0 (rows 0..3).
     */
    private int firstIndex() { return Math.max(0, payload.networks().size() - visibleRows() - scroll); }
    /**
     * `panelHeight()` is 320..350, so this yields (320 - 238) / 24 = 3 rows below height 334 and 4
     * rows from 334 up. The outer clamp keeps the count between 1 and 4.
     */
    private int visibleRows() { return Math.max(1, Math.min(4, (panelHeight() - 238) / 24)); }

    private void back() {
        if (ClientNetworkHandlers.lastServerPayload != null && ClientNetworkHandlers.lastServerPayload.pos().equals(payload.pos())) minecraft.setScreen(new ServerConfigScreen(ClientNetworkHandlers.lastServerPayload));
        else onClose();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // While the limit box has focus, non-digit characters are swallowed by returning true.
        // Editing keys such as Backspace arrive through `keyPressed` and are not affected.
        if (limitBox != null && limitBox.isFocused() && !Character.isDigit(codePoint)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(guiGraphics); super.render(guiGraphics, mouseX, mouseY, partialTick);
        int x = panelX(), y = panelY(), w = panelWidth();
        guiGraphics.drawCenteredString(font, "Config jugador", x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, payload.player().name(), x + w / 2, y + 38, 0xFF8DFFC7);
        guiGraphics.drawString(font, "Redes", x + 22, y + 62, 0xFF8DFFC7, false);
        int rowY = y + 82;
        int end = Math.min(payload.networks().size(), firstIndex() + visibleRows());
        // Uses the same range as `rebuild`, so each name lines up beside its Permitir/Prohibir
        // button.
        for (int i = firstIndex(); i < end; i++) {
            MobileNetworkData.PlayerNetworkPermission permission = payload.networks().get(i);
            guiGraphics.drawString(font, clip(permission.networkName(), 26), x + 26, rowY, permission.allowed() ? 0xFF8DFFC7 : 0xFFE4EAF2, false);
            rowY += 24;
        }
        guiGraphics.drawString(font, "Rol de acceso", x + 22, y + panelHeight() - 146, 0xFF8DFFC7, false);
        guiGraphics.drawString(font, "Plan de mensajes", x + 22, y + panelHeight() - 94, 0xFF8DFFC7, false);
        // A limited plan shows remaining and total, for example "Actual: 12 de 50".
        String planText = payload.plan().unlimited() ? "Actual: ilimitado" : "Actual: " + payload.plan().remaining() + " de " + payload.plan().limit();
        guiGraphics.drawString(font, planText, x + 22, y + panelHeight() - 46, 0xFFB7C1D0, false);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX(), y = panelY(), w = panelWidth(), h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF151A22);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222A34);
    }

    private String clip(String text, int max) { return text.length() <= max ? text : text.substring(0, max - 1) + "."; }
    private int panelWidth() { return Math.min(380, Math.max(320, width - 24)); }
    /**
     * Unlike the width, the height follows the window, clamped to 320..350, and that also decides
     * how many network rows fit.
     */
    private int panelHeight() { return Math.min(350, Math.max(320, height - 24)); }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }
    @Override public boolean isPauseScreen() { return false; }
}
