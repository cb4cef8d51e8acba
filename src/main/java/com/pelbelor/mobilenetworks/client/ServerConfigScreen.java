/*
 * Shows a server block's configuration as three tabbed lists: networks it controls, networks it
 * can link, and registered players. rebuild creates the header and tab buttons plus row buttons
 * for the visible slice of the active tab, and renderText draws labels for the same slice, so both
 * must keep the same row start, spacing and index range. Buttons send action or request payloads
 * to the server, except a linked network's Cfg button, which opens ServerNetworkScreen directly. A
 * new payload arrives through update, which keeps the tab and clamps the scroll offset before
 * rebuilding.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ServerConfigScreen extends NoBlurScreen {
    /**
     * Each tab carries its heading and the message shown when its list is empty.
     */
    private enum Tab {
        LINKED("Redes vinculadas", "No hay redes vinculadas"),
        ADD("Redes disponibles", "No hay redes disponibles"),
        PLAYERS("Jugadores y numero", "No hay jugadores registrados");

        private final String title;
        private final String emptyText;

        Tab(String title, String emptyText) {
            this.title = title;
            this.emptyText = emptyText;
        }
    }

    private ModNetwork.OpenServerPayload payload;
    /**
     * Starts on the linked-networks tab each time the screen is created.
     */
    private Tab tab = Tab.LINKED;
    /**
     * Number of trailing rows hidden below the window, kept between 0 and totalRows - visibleRows.
     */
    private int scroll;

    public ServerConfigScreen(ModNetwork.OpenServerPayload payload) {
        super(Component.translatable("screen.mobilenetworks.server"));
        this.payload = payload;
    }

    public boolean matches(BlockPos pos) { return payload.pos().equals(pos); }
    public void update(ModNetwork.OpenServerPayload payload) {
        this.payload = payload;
        // Clamps the offset so a shorter list does not push the window past its start; scroll 5
        // with 8 rows and 6 visible becomes 2.
        scroll = Math.min(scroll, Math.max(0, totalRows() - visibleRows()));
        rebuild();
    }

    @Override
    protected void init() { rebuild(); }

    private void rebuild() {
        clearWidgets();
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        // The three tabs share the width minus 48 pixels of margins and gaps; the third takes what
        // remains so integer division loses no pixels, so w 331 gives 94, 94 and 95.
        int tabWidth = (w - 48) / 3;
        addRenderableWidget(Button.builder(Component.literal("X"), b -> onClose()).bounds(x + w - 34, y + 12, 22, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Vinculadas"), b -> switchTab(Tab.LINKED)).bounds(x + 18, y + 48, tabWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("A\u00f1adir"), b -> switchTab(Tab.ADD)).bounds(x + 24 + tabWidth, y + 48, tabWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Jugadores"), b -> switchTab(Tab.PLAYERS)).bounds(x + 30 + tabWidth * 2, y + 48, w - 48 - tabWidth * 2, 20).build());
        // Arrows appear only when the list overflows; "^" raises scroll to show earlier rows, "v"
        // lowers it toward the end.
        if (totalRows() > visibleRows()) {
            addRenderableWidget(Button.builder(Component.literal("^"), b -> scroll(1)).bounds(x + w - 34, y + 76, 22, 18).build());
            addRenderableWidget(Button.builder(Component.literal("v"), b -> scroll(-1)).bounds(x + w - 34, y + panelHeight() - 42, 22, 18).build());
        }
        int rowY = y + 96;
        if (tab == Tab.LINKED) {
            // Each tab builds buttons for indices from firstIndex up to end, at most visibleRows
            // rows, starting at y+96 and 24 pixels apart.
            int end = Math.min(payload.controlledNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.controlledNetworks().get(i);
                // Opens the network screen locally from the payload's data instead of asking the
                // server.
                addRenderableWidget(Button.builder(Component.literal("Cfg"), b -> minecraft.setScreen(new ServerNetworkScreen(payload.pos(), network))).bounds(x + w - 104, rowY - 2, 38, 18).build());
                addRenderableWidget(Button.builder(Component.literal("-"), b -> unlinkNetwork(network)).bounds(x + w - 60, rowY - 2, 28, 18).build());
                rowY += 24;
            }
        } else if (tab == Tab.ADD) {
            int end = Math.min(payload.availableNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.availableNetworks().get(i);
                addRenderableWidget(Button.builder(Component.literal("+"), b -> linkNetwork(network)).bounds(x + w - 60, rowY - 2, 28, 18).build());
                rowY += 24;
            }
        } else {
            int end = Math.min(payload.players().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.RegisteredPlayer player = payload.players().get(i);
                // Only requests the player's details from the server; no screen opens here.
                addRenderableWidget(Button.builder(Component.literal("Cfg"), b -> openPlayer(player)).bounds(x + w - 62, rowY - 2, 38, 18).build());
                rowY += 24;
            }
        }
    }

    /**
     * Switching tabs resets scroll to 0, showing the last rows of the new list.
     */
    private void switchTab(Tab next) { tab = next; scroll = 0; rebuild(); }
    /**
     * Link and unlink send action codes 5 and 6 with an empty string argument.
     */
    private void linkNetwork(MobileNetworkData.ServerNetwork network) { ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(payload.pos(), network.id(), 5, "")); }
    private void unlinkNetwork(MobileNetworkData.ServerNetwork network) { ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(payload.pos(), network.id(), 6, "")); }
    private void openPlayer(MobileNetworkData.RegisteredPlayer player) { ModNetwork.sendToServer(new ModNetwork.ServerPlayerRequestPayload(payload.pos(), player.id())); }

    /**
     * Clamps scroll to 0..max before rebuilding, so presses beyond either end change nothing.
     */
    private void scroll(int delta) { int max = Math.max(0, totalRows() - visibleRows()); scroll = Math.max(0, Math.min(max, scroll + delta)); rebuild(); }
    private int totalRows() { return tab == Tab.LINKED ? payload.controlledNetworks().size() : tab == Tab.ADD ? payload.availableNetworks().size() : payload.players().size(); }
    // Scroll offset counts from the end of the list, so 0 shows the last rows.
    private int firstIndex() { return Math.max(0, totalRows() - visibleRows() - scroll); }
    /**
     * Panel height is 280 to 350, giving 6 to 9 rows; 350 minus 130 is 220, divided by 24 is 9.
     * With 10 rows and 9 visible, scroll 0 starts at index 1 and scroll 1 at index 0.
     */
    private int visibleRows() { return Math.max(4, (panelHeight() - 130) / 24); }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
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
        guiGraphics.fill(x, y, x + w, y + h, 0xFF151A22);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222A34);
    }

    private void renderText(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, "Servidor", x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, payload.pos().getX() + ", " + payload.pos().getY() + ", " + payload.pos().getZ(), x + w / 2, y + 34, 0xFFB7C1D0);
        guiGraphics.drawString(font, tab.title, x + 18, y + 78, 0xFF8DFFC7, false);
        // An empty list shows the tab's message and no rows.
        if (totalRows() == 0) {
            guiGraphics.drawCenteredString(font, tab.emptyText, x + w / 2, y + 122, 0xFFB7C1D0);
            return;
        }
        int rowY = y + 96;
        if (tab == Tab.LINKED) {
            int end = Math.min(payload.controlledNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.controlledNetworks().get(i);
                String state = network.enabled() ? "ON" : "OFF";
                // Disabled networks are drawn in a second colour with OFF after the tier label.
                guiGraphics.drawString(font, clip(network.name(), 19) + " " + network.tier().label() + " " + state, x + 24, rowY, network.enabled() ? 0xFFE4EAF2 : 0xFF8B94A3, false);
                rowY += 24;
            }
        } else if (tab == Tab.ADD) {
            int end = Math.min(payload.availableNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.availableNetworks().get(i);
                guiGraphics.drawString(font, clip(network.name(), 26), x + 24, rowY, 0xFFE4EAF2, false);
                rowY += 24;
            }
        } else {
            int end = Math.min(payload.players().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.RegisteredPlayer player = payload.players().get(i);
                String role = player.administrator() ? " [Admin]" : "";
                // The admin tag is appended before clipping, so a long name can cut the tag short.
                guiGraphics.drawString(font, clip(player.name() + role, 28), x + 24, rowY, player.administrator() ? 0xFF8DFFC7 : 0xFFE4EAF2, false);
                rowY += 24;
            }
        }
    }

    private String clip(String text, int max) { return text.length() <= max ? text : text.substring(0, max - 1) + "."; }
    /**
     * The panel is the screen minus 12 pixels per side, clamped to 330-390 wide and 280-350 high,
     * then centered.
     */
    private int panelWidth() { return Math.min(390, Math.max(330, width - 24)); }
    private int panelHeight() { return Math.min(350, Math.max(280, height - 24)); }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
