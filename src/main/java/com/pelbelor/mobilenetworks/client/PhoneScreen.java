/*
 * A phone-style overlay screen that draws a fixed-proportion handset and switches between pages:
 * home tiles, network list, messages, notifications, contacts, an active call and a network-plan
 * view. Every layout derives from panelWidth(), so the panel and its inner screen rectangle scale
 * together. rebuild() lays out invisible tap buttons for the current page, and the render methods
 * paint the visuals at the same coordinates, so the two must stay in step. tick() drives periodic
 * server requests and a local countdown that delays network selection by signal tier. Data comes
 * from ClientNetworkHandlers and CallClient, and the screen is rebuilt when those notify
 * callChanged() or contactsChanged().
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.calls.CallEngine;

import de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class PhoneScreen extends FixedScaleScreen {
    /**
     * Pixel heights of the top status bar and bottom dock; page content lives between them, and
     * many offsets below are relative to these two bands.
     */
    private static final int STATUS_HEIGHT = 26;
    private static final int DOCK_HEIGHT = 38;

    private static final int FRAME_DARK = 0xFF11100F;
    private static final int FRAME_MID = 0xFF2C2926;
    private static final int SCREEN_DARK = 0xFF151719;
    private static final int SCREEN_DEEP = 0xFF0C0F10;
    private static final int ACCENT_GREEN = 0xFF78B739;
    private static final int TEXT_LIGHT = 0xFFF2F0E9;
    private static final int TEXT_MUTED = 0xFFABA59A;
    /**
     * Current page; it decides which buttons rebuild() registers and which render method
     * renderPage() calls.
     */
    private Page page;
    /**
     * Only non-null while the messages page is shown and not in emergency-only mode; rebuild()
     * nulls it first and reads its text as a draft to restore.
     */
    private EditBox messageBox;
    /**
     * Network chosen in the list whose connection is still counting down in tick(); null when no
     * connection is pending.
     */
    private MobileNetworkData.ScanResult pendingNetwork;
    /**
     * connectTotalTicks keeps the starting count so the per-tick drop chance is spread over the
     * whole wait, while connectTicksRemaining counts down.
     */
    private int connectTicksRemaining;
    private int connectTotalTicks;
    /**
     * Local status text such as connection progress or failure; when non-blank it replaces the
     * home status line and shrinks the network list area.
     */
    private String localStatus = "";
    /**
     * Tick counter used to pace server requests; it is only reset by the home/networks scan, so it
     * keeps growing while other pages are open.
     */
    private int scanTicker;
    /**
     * Pixel scroll offsets for each list; 0 means the newest entries sit at the bottom of the
     * visible area.
     */
    private int messageScroll;
    private int notificationScroll;
    private int contactScroll;

    /**
     * Upper scroll limits recomputed on every render of the messages and notifications lists; the
     * scroll methods clamp against the last rendered value, so before the first render they stay 0
     * and scrolling does nothing.
     */
    private int maxMessageScroll;
    private int maxNotificationScroll;


    /**
     * Opens straight onto the call page when a call is already visible, otherwise on home.
     */
    public PhoneScreen() {
        super(Component.translatable("screen.mobilenetworks.phone"));
        this.page = Page.HOME;
        if (CallClient.visible()) this.page = Page.CALL;
    }

    /**
     * Skipped on the messages page because rebuild() recreates the EditBox, which would drop its
     * focus while the player is typing.
     */
    public void refresh() {
        if (this.page == Page.MESSAGES) return;
        rebuild();
    }

    @Override
    protected void initFixed() {
        rebuild();
    }

    /**
     * Pacing at 20 ticks per second: the contacts list is requested every 20 ticks on the calls
     * page, and a network scan every 100 ticks on home or the network list. Because scanTicker is
     * not reset elsewhere, returning to home after a long stay on another page scans on the next
     * tick.
     */
    @Override
    public void tick() {
        super.tick();
        this.scanTicker++;
        if (this.page == Page.CALLS && this.scanTicker % 20 == 0)
            ModNetwork.sendToServer(new PhoneCalls.ContactsRequestPayload());
        if ((this.page == Page.HOME || this.page == Page.NETWORKS) && this.scanTicker >= 100) {
            this.scanTicker = 0;
            ModNetwork.sendToServer(new ModNetwork.ScanNetworksRequestPayload());
        }
        if (this.pendingNetwork == null) return;

        // Weak signal tiers may randomly drop a pending connection before it completes
        double chancePerTick = this.pendingNetwork.tier().interruptionChance() / Math.max(10.0, this.connectTotalTicks);
        // Drops are not rolled during the last four ticks of the countdown, so a connection that
        // got that far always completes.
        if (this.connectTicksRemaining > 4 && Math.random() < chancePerTick) {
            this.localStatus = "Conexión interrumpida por mala señal";
            this.pendingNetwork = null;
            rebuild();
            return;
        }

        // Countdown ends by asking the server to select the network, then clears the pending state
        // and rebuilds so the network rows regain the status text's space.
        this.connectTicksRemaining--;
        if (this.connectTicksRemaining <= 0) {
            ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(this.pendingNetwork.id()));
            this.pendingNetwork = null;
            this.localStatus = "";
            rebuild();
        }
    }

    /**
     * Recreates all widgets for the current page. The draft is read before the EditBox is
     * discarded so typed text survives a rebuild. Buttons from addTapButton are registered with
     * addWidget only, so they take clicks but are not drawn; their look comes from the render
     * methods.
     */
    private void rebuild() {
        String draft = this.messageBox == null ? "" : this.messageBox.getValue();
        this.messageBox = null;
        clearWidgets();

        int sx = screenX();
        int sy = screenY();
        int sw = screenWidth();
        int pageTop = sy + STATUS_HEIGHT;
        int dockY = screenBottom() - DOCK_HEIGHT;

        // Dock is split into thirds; with screenWidth 268 the widths are 89, 89 and 268 - 178 =
        // 90, so the last third absorbs the rounding remainder. The left button closes the screen
        // from home and otherwise goes home.
        addTapButton(sx, dockY, sw / 3, DOCK_HEIGHT, b -> {
            if (this.page == Page.HOME) onClose();
            else {
                page = Page.HOME;
                rebuild();
            }
        });
        // Middle dock button only acts away from home, so tapping it on home does not rebuild.
        addTapButton(sx + sw / 3, dockY, sw / 3, DOCK_HEIGHT, b -> {
            if (this.page != Page.HOME) {
                page = Page.HOME;
                rebuild();
            }
        });
        // Right dock button always returns home and rebuilds, even when already there.
        addTapButton(sx + sw * 2 / 3, dockY, sw - sw * 2 / 3, DOCK_HEIGHT, b -> {
            this.page = Page.HOME;
            rebuild();
        });

        // Tap area for the back arrow drawn by drawAppHeader at sx + 17 on every non-home page.
        if (this.page != Page.HOME)
            addTapButton(sx + 4, pageTop + 3, 28, 24, b -> {
                this.page = Page.HOME;
                rebuild();
            });

        // Tiles come from homeApps() and homeTile(), the same calls renderHome() uses, so tap
        // areas line up with drawn tiles; the extra 18 px of height covers the label under each
        // tile.
        if (this.page == Page.HOME) {
            List<HomeApp> apps = homeApps();
            int tileSize = homeTileSize();
            for (int i = 0; i < apps.size(); i++) {
                HomeApp app = apps.get(i);
                HomeTile tile = homeTile(i, apps.size(), tileSize);
                addTapButton(tile.x(), tile.y(), tileSize, tileSize + 18, b -> openHomeApp(app));
            }
            return;
        }

        // Buttons for the network page: a scan button, a disconnect button that sends an empty
        // network id and cancels any pending connection, and one row per scan result.
        if (this.page == Page.NETWORKS) {
            addTapButton(sx + 12, pageTop + 34, sw - 24, 22, b -> ModNetwork.sendToServer(new ModNetwork.ScanNetworksRequestPayload()));

            addTapButton(sx + 12, dockY - 28, sw - 24, 20, b -> {
                this.pendingNetwork = null;
                this.localStatus = "";
                ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(""));
            });

            // Row placement must match renderNetworks(): first row at pageTop + 66, 24 px high on
            // a 27 px step, stopping before networkRowsBottom().
            int rowY = pageTop + 66;
            for (MobileNetworkData.ScanResult result : ClientNetworkHandlers.scanResults) {
                if (rowY + 24 > networkRowsBottom()) break;
                addTapButton(sx + 8, rowY, sw - 16, 24, b -> startConnection(result));
                rowY += 27;
            }
            return;
        }

        // Scroll buttons for the message list share the 28 px square spots painted by
        // drawMessageScrollButton; the upper one raises the scroll, revealing older messages.
        if (this.page == Page.MESSAGES) {
            int messagesTop = pageTop + 33;
            int scrollX = sx + sw - 38;

            addTapButton(scrollX, messagesTop + 8, 28, 28, b -> scrollMessages(1));
            addTapButton(scrollX, dockY - 82, 28, 28, b -> scrollMessages(-1));

            // In emergency-only mode the input area is replaced by a single SOS button and no
            // EditBox exists.
            if (isEmergencyOnly()) {
                addTapButton(sx + 10, dockY - 32, sw - 20, 24, b -> sendSos());
            } else {
                // Input sits right of the gear square (which ends at sx + 32) and left of the send
                // button; 160 characters is the most that can be typed.
                this.messageBox = new EditBox(this.font, sx + 35, dockY - 31, sw - 78, 20, Component.literal("Mensaje"));
                this.messageBox.setMaxLength(160);
                this.messageBox.setValue(draft);
                this.messageBox.setBordered(false);
                this.messageBox.setTextColor(TEXT_LIGHT);
                this.messageBox.setTextColorUneditable(TEXT_MUTED);
                this.messageBox.setHint(Component.literal("Escribe un mensaje..."));
                addRenderableWidget(this.messageBox);
                addTapButton(sx + sw - 36, dockY - 32, 26, 22, b -> sendMessage());

            }
            return;
        }

        // Marking notifications read here means any rebuild while this page is open clears the
        // unread badge.
        if (this.page == Page.NOTIFICATIONS) {
            ClientNetworkHandlers.markNotificationsRead();
            int notificationsTop = pageTop + 33;
            int scrollX = sx + sw - 38;
            addTapButton(scrollX, notificationsTop + 8, 28, 28, b -> scrollNotifications(1));
            addTapButton(scrollX, dockY - 48, 28, 28, b -> scrollNotifications(-1));
            return;
        }

        if (this.page == Page.NETWORK_APP) {
            addTapButton(sx + 12, dockY - 30, sw - 24, 22, b -> ModNetwork.sendToServer(new ModNetwork.PhoneAppRequestPayload()));
        }
        // Contact call buttons are laid out only for the rows renderContacts() draws, using the
        // same 34 px step from pageTop + 68.
        if (this.page == Page.CALLS) {
            addTapButton(sx + sw - 30, pageTop + 4, 24, 24, b -> this.minecraft.setScreen(new VoiceChatSettingsScreen(this)));

            // Clamp again because the contact list may have shrunk since the last scroll, which
            // would otherwise leave the first row index past the end.
            this.contactScroll = Math.max(0, Math.min(this.contactScroll, Math.max(0, CallClient.contacts.size() - contactRows())));
            int row = 0;
            for (int i = this.contactScroll; i < Math.min(CallClient.contacts.size(), this.contactScroll + contactRows()); i++) {
                PhoneCalls.Contact contact = CallClient.contacts.get(i);
                addTapButton(sx + sw - 42, pageTop + 68 + row * 34, 30, 28, b -> CallClient.dial(contact.id()));
                row++;
            }
            addTapButton(sx + 10, dockY - 28, 40, 22, b -> scrollContacts(-1));
            addTapButton(sx + sw - 50, dockY - 28, 40, 22, b -> scrollContacts(1));
        }
        // With an incoming call the two controls are answer and reject; otherwise the lower one
        // hangs up and the upper one mutes only while the call is active.
        if (this.page == Page.CALL && CallClient.visible()) {
            int center = sx + sw / 2;
            int controlsY = callControlsY();
            if (CallClient.incoming()) {
                addTapButton(center - 22, controlsY, 44, 36, b -> CallClient.action("answer"));
                addTapButton(center - 22, controlsY + 48, 44, 36, b -> CallClient.action("reject"));
            } else {
                if (CallClient.active())
                    addTapButton(center - 22, controlsY, 44, 36, b -> CallClient.action("mute"));
                addTapButton(center - 22, controlsY + 48, 44, 36, b -> CallClient.action("hangup"));
            }
        }
    }

    /**
     * Called when call state changes: a visible call forces the call page, and a call ending while
     * on that page falls back to contacts with a fresh contacts request.
     */
    public void callChanged() {
        if (CallClient.visible()) this.page = Page.CALL;
        else if (this.page == Page.CALL) {
            this.page = Page.CALLS;
            ModNetwork.sendToServer(new PhoneCalls.ContactsRequestPayload());
        }
        rebuild();
    }

    public void contactsChanged() {
        if (this.page == Page.CALLS) rebuild();
    }

    /**
     * Rows of 34 px that fit between the header block and the dock, never fewer than one. Example:
     * panel width 292 gives screenHeight 414, so (414 - 26 - 38 - 102) / 34 = 248 / 34 = 7 rows.
     */
    private int contactRows() {
        return Math.max(1, (screenHeight() - STATUS_HEIGHT - DOCK_HEIGHT - 102) / 34);
    }

    private void scrollContacts(int amount) {
        // Clamps to the range 0 to contacts.size() - contactRows(), so the last page stays full;
        // with 5 contacts and 7 rows the only value is 0.
        this.contactScroll = Math.max(0, Math.min(Math.max(0, CallClient.contacts.size() - contactRows()), this.contactScroll + amount));
        rebuild();
    }

    /**
     * Top of the upper call control, 102 px above the dock; the lower control sits 48 px below it,
     * leaving 12 px between the two 36 px buttons.
     */
    private int callControlsY() {
        return screenBottom() - DOCK_HEIGHT - 102;
    }

    /**
     * Empty-label button used purely as a hit area; the consumer receives the pressed button.
     */
    private void addTapButton(int x, int y, int buttonWidth, int buttonHeight, Consumer<Button> action) {
        addWidget(Button.builder(Component.literal(""), action::accept).bounds(x, y, buttonWidth, buttonHeight).build());
    }

    /**
     * Gram replaces this screen entirely instead of switching page. Opening messages or
     * notifications resets scroll to the newest entries and clears their unread state; other pages
     * request fresh data from the server.
     */
    private void openHomeApp(HomeApp app) {
        if (app.page() == Page.GRAM) {
            this.minecraft.setScreen(new GramScreen());
            return;
        }
        this.page = app.page();
        if (this.page == Page.MESSAGES) {
            this.messageScroll = 0;
            ClientNetworkHandlers.markMessagesRead();
        } else if (this.page == Page.NOTIFICATIONS) {
            this.notificationScroll = 0;
            ClientNetworkHandlers.markNotificationsRead();
        } else if (this.page == Page.NETWORKS) {
            ModNetwork.sendToServer(new ModNetwork.ScanNetworksRequestPayload());
        } else if (this.page == Page.NETWORK_APP) {
            ModNetwork.sendToServer(new ModNetwork.PhoneAppRequestPayload());
        } else if (this.page == Page.CALLS) {
            // Contacts are requested even when an ongoing call redirects to the call page, so the
            // list is ready when the call ends.
            if (CallClient.visible()) this.page = Page.CALL;
            ModNetwork.sendToServer(new PhoneCalls.ContactsRequestPayload());
        }

        rebuild();
    }

    /**
     * Networks not allowed for the player always wait at least 45 ticks; a wait of 5 ticks or less
     * connects at once with no countdown or chance of interruption.
     */
    private void startConnection(MobileNetworkData.ScanResult result) {
        int ticks = result.allowed() ? result.tier().connectionTicks() : Math.max(45, result.tier().connectionTicks());

        if (ticks <= 5) {
            this.pendingNetwork = null;
            this.localStatus = "";
            ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(result.id()));
            return;
        }

        this.pendingNetwork = result;
        this.connectTicksRemaining = ticks;
        this.connectTotalTicks = ticks;
        // Setting localStatus changes networkRowsBottom(), so rebuild() is needed for the row
        // buttons to match the rows drawn.
        this.localStatus = "Conectando a " + result.displayName() + " por " + result.tier().label() + "...";
        rebuild();
    }

    /**
     * Trimmed text is sent only if non-blank; afterwards the box is cleared and the list jumps
     * back to the newest message.
     */
    private void sendMessage() {
        if (this.messageBox == null) return;
        String text = this.messageBox.getValue().trim();
        if (text.isBlank()) return;
        ModNetwork.sendToServer(new ModNetwork.SendMessagePayload(text));
        this.messageBox.setValue("");
        this.messageScroll = 0;
    }

    private void sendSos() {
        ModNetwork.sendToServer(new ModNetwork.SendSosPayload());
        this.messageScroll = 0;
    }

    /**
     * One step is 24 px; positive deltas show older entries. Example: at scroll 40 with max 50,
     * one step up gives min(50, 64) = 50.
     */
    private void scrollMessages(int delta) {
        this.messageScroll = Math.max(0, Math.min(this.maxMessageScroll, this.messageScroll + delta * 24));
    }

    private void scrollNotifications(int delta) {
        this.notificationScroll = Math.max(0, Math.min(this.maxNotificationScroll, this.notificationScroll + delta * 24));
    }

    public boolean isMessagesPage() {
        return this.page == Page.MESSAGES;
    }

    public boolean isNotificationsPage() {
        return this.page == Page.NOTIFICATIONS;
    }

    /**
     * 257 is GLFW's Enter key; it sends only when the message box has focus, and other keys fall
     * through to the default handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 && this.page == Page.MESSAGES && this.messageBox != null && this.messageBox.isFocused()) {
            sendMessage();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Painting order is shell, page content, dock icons, then widgets, so the EditBox draws above
     * the message input background.
     */
    @Override
    protected void renderFixed(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPhoneShell(guiGraphics);
        renderPage(guiGraphics);
        drawBottomNavigation(guiGraphics);
        renderWidgets(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltip covers the upper call control's rectangle, whose label depends on whether the
        // call is incoming and on mute state.
        if (this.page == Page.CALL && CallClient.visible()) {
            int cx = screenX() + screenWidth() / 2;
            if (mouseX >= cx - 22 && mouseX <= cx + 22 && mouseY >= callControlsY() && mouseY <= callControlsY() + 36)
                guiGraphics.renderTooltip(this.font, Component.literal(CallClient.incoming() ? "Responder" : CallClient.muted() ? "Activar microfono" : "Silenciar mi microfono"), mouseX, mouseY);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Nested fills draw the frame inward in 4, 4 and 3 px bands out to the 12 px inset where the
     * screen area starts, then the status bar, dock, dock dividers at the thirds, and the speaker
     * slot at the top.
     */
    private void renderPhoneShell(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        int sx = screenX();
        int sy = screenY();
        int sw = screenWidth();
        int sh = screenHeight();

        // Dims the whole game view behind the phone with translucent black.
        guiGraphics.fill(0, 0, this.width, this.height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF090909);
        guiGraphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, FRAME_DARK);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, FRAME_MID);
        guiGraphics.fill(x + 11, y + 11, x + w - 11, y + h - 11, 0xFF050606);

        guiGraphics.fill(sx, sy, sx + sw, sy + sh, SCREEN_DEEP);
        guiGraphics.fill(sx, sy, sx + sw, sy + STATUS_HEIGHT, 0xEE171817);
        guiGraphics.fill(sx, screenBottom() - DOCK_HEIGHT, sx + sw, screenBottom(), 0xFFC0B497);
        guiGraphics.fill(sx, screenBottom() - DOCK_HEIGHT, sx + sw, screenBottom() - DOCK_HEIGHT + 2, 0xFF655E4F);
        guiGraphics.fill(sx + sw / 3, screenBottom() - DOCK_HEIGHT + 3, sx + sw / 3 + 1, screenBottom() - 3, 0xFF837966);
        guiGraphics.fill(sx + sw * 2 / 3, screenBottom() - DOCK_HEIGHT + 3, sx + sw * 2 / 3 + 1, screenBottom() - 3, 0xFF837966);
        guiGraphics.fill(x + w / 2 - 24, y + 7, x + w / 2 + 24, y + 10, 0xFF34302C);

        drawStatusBar(guiGraphics);
    }

    /**
     * Any page not matched falls to the network-plan view, which covers NETWORK_APP; GRAM never
     * reaches here since it opens another screen.
     */
    private void renderPage(GuiGraphics guiGraphics) {
        if (this.page == Page.HOME) renderHome(guiGraphics);
        else if (this.page == Page.NETWORKS) renderNetworks(guiGraphics);
        else if (this.page == Page.MESSAGES) renderMessages(guiGraphics);
        else if (this.page == Page.NOTIFICATIONS) renderNotifications(guiGraphics);
        else if (this.page == Page.CALLS) renderContacts(guiGraphics);
        else if (this.page == Page.CALL) renderCall(guiGraphics);
        else renderNetworkApp(guiGraphics);
    }

    private void renderHome(GuiGraphics guiGraphics) {
        int sx = screenX();
        int contentY = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int contentBottom = screenBottom() - DOCK_HEIGHT;

        renderTerrain(guiGraphics, sx, contentY, sw, contentBottom - contentY);

        List<HomeApp> apps = homeApps();
        int tileSize = homeTileSize();
        for (int i = 0; i < apps.size(); i++) {
            HomeApp app = apps.get(i);
            HomeTile tile = homeTile(i, apps.size(), tileSize);
            drawAppTile(guiGraphics, tile.x(), tile.y(), tileSize, app.icon(), app.label(), app.color());
        }

        // Local status such as connection progress takes precedence over the signal summary.
        String status = this.localStatus.isBlank() ? homeStatus() : this.localStatus;
        drawWrappedCentered(guiGraphics, status, sx + sw / 2, contentY + 8, sw - 16, statusColor());
    }

    /**
     * Five fixed apps plus an extra tile whenever the selected network has an app name, whose
     * label is clipped to 12 characters.
     */
    private List<HomeApp> homeApps() {
        List<HomeApp> apps = new ArrayList<>();
        apps.add(new HomeApp(Page.MESSAGES, AppIcon.MESSAGES, "Mensajes", 0xFF3E9F30));
        apps.add(new HomeApp(Page.CALLS, AppIcon.CALLS, "Telefono", 0xFF299B60));
        apps.add(new HomeApp(Page.NETWORKS, AppIcon.NETWORKS, "Red móvil", 0xFF2B3033));
        apps.add(new HomeApp(Page.NOTIFICATIONS, AppIcon.NOTIFICATIONS, "Notificaciones", 0xFFC7433E));
        apps.add(new HomeApp(Page.GRAM, AppIcon.GRAM, "Gram", 0xFFD34983));
        if (!ClientNetworkHandlers.selectedAppName.isBlank())
            apps.add(new HomeApp(Page.NETWORK_APP, AppIcon.NETWORKS, clip(ClientNetworkHandlers.selectedAppName, 12), 0xFF315E88));
        return apps;
    }

    /**
     * Three tiles per row with 54 px taken by gaps, clamped to 30..54 px. Example: screenWidth 268
     * gives 214 / 3 = 71, capped to 54.
     */
    private int homeTileSize() {
        return Math.min(54, Math.max(30, (screenWidth() - 54) / 3));
    }

    /**
     * Rows of three are centred one by one, so a short last row is centred on its own. Example
     * with 5 apps, size 54, screenWidth 268: index 4 is row 1 column 1; the row holds 2 apps,
     * width 2 * 54 + 18 = 126, so x = screenX + 71 + 72 and y = screenY + 26 + 50 + 90.
     */
    private HomeTile homeTile(int index, int total, int tileSize) {
        int row = index / 3;
        int firstInRow = row * 3;
        int appsInRow = Math.min(3, total - firstInRow);
        int column = index - firstInRow;
        int gap = 18;
        int rowWidth = appsInRow * tileSize + Math.max(0, appsInRow - 1) * gap;
        int x = screenX() + (screenWidth() - rowWidth) / 2 + column * (tileSize + gap);
        int y = screenY() + STATUS_HEIGHT + 50 + row * (tileSize + 36);
        return new HomeTile(x, y);
    }

    private void renderNetworks(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;

        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        drawAppHeader(guiGraphics, "Red móvil");
        drawDarkButton(guiGraphics, sx + 12, pageTop + 34, sw - 24, 22, "Buscar redes");

        int rowY = pageTop + 66;
        if (ClientNetworkHandlers.scanResults.isEmpty())
            guiGraphics.drawCenteredString(this.font, "No hay redes detectadas", sx + sw / 2, rowY + 18, TEXT_MUTED);
        for (MobileNetworkData.ScanResult result : ClientNetworkHandlers.scanResults) {
            if (rowY + 24 > networkRowsBottom()) break;
            // Selected network is highlighted by matching its id against the client's stored
            // selection; disallowed networks get amber names.
            boolean selected = result.id().equals(ClientNetworkHandlers.selectedNetworkId);
            int background = selected ? 0xFF304D24 : 0xFF222525;
            guiGraphics.fill(sx + 8, rowY, sx + sw - 8, rowY + 24, background);
            guiGraphics.fill(sx + 8, rowY, sx + 10, rowY + 24, selected ? ACCENT_GREEN : 0xFF555858);
            guiGraphics.drawString(this.font, clip(result.displayName(), 18), sx + 15, rowY + 8, result.allowed() ? TEXT_LIGHT : 0xFFE3B76C, false);

            String tier = result.tier().label();
            // Right-aligns the tier label 13 px from the edge and leaves 21 px before it: 18 px of
            // signal bars plus a 3 px gap.
            int indicatorX = sx + sw - 13 - this.font.width(tier) - 21;
            drawSignalBars(guiGraphics, indicatorX, rowY + 17, result.tier().phoneBarCount(), 0xFFEDE9DC, 0xFF636566);
            guiGraphics.drawString(this.font, tier, indicatorX + 21, rowY + 8, TEXT_LIGHT, false);
            rowY += 27;

        }

        drawDarkButton(guiGraphics, sx + 12, dockY - 28, sw - 24, 20, "Desconectar");
        if (!this.localStatus.isBlank()) {
            // Status lines are stacked upward from 34 px above the dock, one 10 px line each, in
            // the space networkRowsBottom() reserved.
            List<String> statusLines = wrapPixels(this.localStatus, sw - 20);
            drawWrappedCentered(guiGraphics, this.localStatus, sx + sw / 2, dockY - 34 - statusLines.size() * 10, sw - 20, 0xFFE3B76C);
        }
    }

    /**
     * Bottom limit for network rows, 38 px above the dock for the disconnect button, raised 10 px
     * per wrapped status line so rows never overlap the status.
     */
    private int networkRowsBottom() {
        int statusHeight = this.localStatus.isBlank() ? 0 : wrapPixels(this.localStatus, screenWidth() - 20).size() * 10;
        return screenBottom() - DOCK_HEIGHT - 38 - statusHeight;
    }

    private void renderMessages(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;

        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        drawAppHeader(guiGraphics, "Mensajes");

        int messagesTop = pageTop + 33;
        // Server message status pushes the input area up by 10 px per wrapped line.
        int statusHeight = ClientNetworkHandlers.messageStatus.isBlank() ? 0 : wrapPixels(ClientNetworkHandlers.messageStatus, sw - 20).size() * 10;
        int inputTop = dockY - 42 - statusHeight;

        if (isEmergencyOnly()) {
            guiGraphics.drawCenteredString(this.font, "Solo llamadas de emergencia", sx + sw / 2, messagesTop + 24, 0xFFE3B76C);
            drawDarkButton(guiGraphics, sx + 10, dockY - 32, sw - 20, 24, "SOS");
            return;
        }

        renderMessageList(guiGraphics, sx, messagesTop, sw, inputTop);

        int scrollX = sx + sw - 38;
        drawMessageScrollButton(guiGraphics, scrollX, messagesTop + 8, true, this.messageScroll < this.maxMessageScroll);
        drawMessageScrollButton(guiGraphics, scrollX, dockY - 82, false, this.messageScroll > 0);

        if (!ClientNetworkHandlers.messageStatus.isBlank())
            drawWrappedCentered(guiGraphics, ClientNetworkHandlers.messageStatus, sx + sw / 2, dockY - 37 - statusHeight, sw - 20, 0xFFE3B76C);
        guiGraphics.fill(sx + 8, dockY - 33, sx + sw - 8, dockY - 7, 0xFF242826);
        guiGraphics.fill(sx + 10, dockY - 31, sx + 32, dockY - 9, 0xFF42433F);
        drawGear(guiGraphics, sx + 21, dockY - 20, 0xFFDFD9CA);
        guiGraphics.fill(sx + sw - 36, dockY - 32, sx + sw - 10, dockY - 10, 0xFF50534D);
        drawSendIcon(guiGraphics, sx + sw - 23, dockY - 21, 0xFFE6E1D4);
    }

    private void renderNotifications(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        int notificationsTop = pageTop + 33;
        int notificationsBottom = dockY - 8;

        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        drawAppHeader(guiGraphics, "Notificaciones");

        if (ClientNetworkHandlers.notifications.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, "No hay notificaciones", sx + sw / 2, notificationsTop + 28, TEXT_MUTED);
            return;
        }

        // Cards are measured first so the total height sets the scroll limit; each card is 15 px
        // plus 10 px per text line with a 5 px gap after it.
        int availableHeight = Math.max(0, notificationsBottom - notificationsTop - 6);
        List<NotificationLayout> layouts = new ArrayList<>();
        int usedHeight = 0;
        for (ClientNetworkHandlers.ClientNotification notification : ClientNetworkHandlers.notifications) {
            List<String> lines = wrapPixels(notification.text(), sw - 72);
            int cardHeight = 15 + lines.size() * 10;
            layouts.add(new NotificationLayout(notification, lines, cardHeight));
            usedHeight += cardHeight + 5;
        }

        this.maxNotificationScroll = Math.max(0, usedHeight - availableHeight);
        this.notificationScroll = Math.min(this.notificationScroll, this.maxNotificationScroll);
        // Same bottom anchoring as the message list: with scroll 0 the last card ends 9 px above
        // the clip bottom, and raising the scroll pushes cards down to reveal earlier ones.
        int rowY = notificationsBottom - 4 - usedHeight + this.notificationScroll;

        // Clip stops at sx + sw - 44 so cards never draw under the scroll button column.
        beginClip(guiGraphics, sx + 6, notificationsTop, sx + sw - 44, notificationsBottom);
        for (NotificationLayout layout : layouts) {
            guiGraphics.fill(sx + 8, rowY, sx + sw - 48, rowY + layout.height(), 0xFF292D2B);
            guiGraphics.fill(sx + 8, rowY, sx + 10, rowY + layout.height(), 0xFFCE4A45);
            guiGraphics.drawString(this.font, clipToWidth(layout.notification().title(), sw - 72), sx + 16, rowY + 3, 0xFFF0D6D1, false);
            int textY = rowY + 13;
            for (String line : layout.lines()) {
                guiGraphics.drawString(this.font, line, sx + 16, textY, TEXT_LIGHT, false);
                textY += 10;
            }
            rowY += layout.height() + 5;
        }
        endClip(guiGraphics);

        int scrollX = sx + sw - 38;
        drawMessageScrollButton(guiGraphics, scrollX, notificationsTop + 8, true, this.notificationScroll < this.maxNotificationScroll);
        drawMessageScrollButton(guiGraphics, scrollX, dockY - 48, false, this.notificationScroll > 0);
    }

    private void renderNetworkApp(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;

        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        ModNetwork.PhoneAppInfoPayload info = ClientNetworkHandlers.phoneAppInfo;
        // Header falls back from the server-sent app name to the locally stored one, and to the
        // generic network title when both are blank.
        String appName = info.appName().isBlank() ? ClientNetworkHandlers.selectedAppName : info.appName();
        drawAppHeader(guiGraphics, appName.isBlank() ? "Red móvil" : clip(appName, 20));

        // Three states: not connected, unlimited messages (wrapped at 26 characters per line), or
        // remaining out of limit.
        if (!info.connected())
            guiGraphics.drawCenteredString(this.font, "Sin plan disponible", sx + sw / 2, pageTop + 82, TEXT_MUTED);
        else if (info.unlimited()) {
            int lineY = pageTop + 68;
            for (String line : wrap("Enhorabuena, " + info.playerName() + ", tienes mensajes ilimitados donde sea que llegue cobertura.", 26)) {
                guiGraphics.drawCenteredString(this.font, line, sx + sw / 2, lineY, TEXT_LIGHT);
                lineY += 12;
            }
        } else {
            guiGraphics.drawCenteredString(this.font, info.playerName() + ", te quedan", sx + sw / 2, pageTop + 74, TEXT_LIGHT);
            guiGraphics.drawCenteredString(this.font, info.remaining() + " de " + info.limit() + " mensajes", sx + sw / 2, pageTop + 94, TEXT_LIGHT);
        }

        drawDarkButton(guiGraphics, sx + 12, dockY - 30, sw - 24, 22, "Actualizar");
    }

    private void renderMessageList(GuiGraphics guiGraphics, int sx, int startY, int sw, int inputTop) {
        // Own messages are detected by comparing the sender with the local player's profile name;
        // with no player the name is empty.
        String localPlayer = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getGameProfile().getName();
        int availableHeight = Math.max(0, inputTop - startY - 6);

        List<MessageLayout> layouts = new ArrayList<>();
        int usedHeight = 0;
        for (ClientNetworkHandlers.ClientMessage message : ClientNetworkHandlers.messages) {
            boolean own = message.sender().equals(localPlayer);
            List<String> lines = wrapPixels(message.text(), sw - 76);
            // Bubble width starts at 42 px or the sender width plus 12, grows to the widest text
            // line plus 12 px padding, and is capped at sw - 64.
            int bubbleWidth = Math.max(42, this.font.width(messageSender(message.sender(), sw - 76)) + 12);
            for (String line : lines) bubbleWidth = Math.max(bubbleWidth, this.font.width(line) + 12);
            bubbleWidth = Math.min(sw - 64, bubbleWidth);
            // 13 px covers the sender line and padding; each wrapped line adds 10 px.
            int bubbleHeight = 13 + lines.size() * 10;
            layouts.add(new MessageLayout(message, own, lines, bubbleWidth, bubbleHeight));
            usedHeight += bubbleHeight + 5;
        }

        // Messages are anchored to the bottom of the list; scrolling moves them down
        this.maxMessageScroll = Math.max(0, usedHeight - availableHeight);
        this.messageScroll = Math.min(this.messageScroll, this.maxMessageScroll);
        // Example: with used height 300, available 200 and scroll 0, lines start at inputTop -
        // 304, so older bubbles lie above the clip; scroll can reach 100, which lowers them into
        // view.
        int lineY = inputTop - 4 - usedHeight + this.messageScroll;

        beginClip(guiGraphics, sx + 6, startY, sx + sw - 44, inputTop);
        for (MessageLayout layout : layouts) {
            ClientNetworkHandlers.ClientMessage message = layout.message();
            // Own bubbles are right-aligned 48 px from the edge to clear the scroll buttons;
            // others start at the left margin.
            int bubbleX = layout.own() ? sx + sw - layout.width() - 48 : sx + 8;
            int bubbleColor = layout.own() ? 0xFF56882C : 0xFFC7C0B1;
            int textColor = layout.own() ? 0xFFF3F7E8 : 0xFF1B1B19;
            guiGraphics.fill(bubbleX, lineY, bubbleX + layout.width(), lineY + layout.height(), bubbleColor);
            String sender = messageSender(message.sender(), sw - 76);
            guiGraphics.drawString(this.font, sender, bubbleX + 6, lineY + 3, layout.own() ? 0xFFB7ED7C : 0xFF4D6A30, false);
            int textY = lineY + 13;
            for (String line : layout.lines()) {
                guiGraphics.drawString(this.font, line, bubbleX + 6, textY, textColor, false);
                textY += 10;
            }
            lineY += layout.height() + 5;
        }
        endClip(guiGraphics);
    }

    /**
     * Names of 15 characters or fewer are kept whole even if wide; longer ones are cut to the
     * pixel width with an ellipsis.
     */
    private String messageSender(String name, int maxWidth) {
        return name.length() <= 15 ? name : clipToWidth(name, maxWidth);
    }

    /**
     * Wraps by rendered pixel width, with at least 20 px so narrow screens still progress; empty
     * text yields one empty line, so callers always get at least one line.
     */
    private List<String> wrapPixels(String text, int pixels) {
        List<String> lines = this.font.getSplitter().splitLines(text, Math.max(20, pixels), Style.EMPTY).stream()
                .map(FormattedText::getString)
                .toList();
        return lines.isEmpty() ? List.of("") : lines;
    }

    private void drawWrappedCentered(GuiGraphics g, String text, int cx, int y, int maxWidth, int color) {
        for (String line : wrapPixels(text, maxWidth)) {
            g.drawCenteredString(this.font, line, cx, y, color);
            y += 10;
        }
    }

    private void renderContacts(GuiGraphics g) {
        int sx = screenX();
        int top = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(g, sx, top, sw, dockY - top);
        drawAppHeader(g, "Telefono");

        drawGear(g, sx + sw - 18, top + 15, TEXT_LIGHT);
        g.drawString(this.font, "Mi numero: " + CallClient.ownNumber, sx + 12, top + 35, TEXT_LIGHT, false);
        // A negative remainingMillis stands for unlimited calls; any other value is shown
        // formatted by CallClient.
        String remaining = CallClient.remainingMillis < 0 ? "Llamadas ilimitadas" : "Disponible: " + CallClient.format(CallClient.remainingMillis);
        g.drawString(this.font, remaining, sx + 12, top + 48, TEXT_MUTED, false);

        int rowY = top + 68;
        // Draws the window from contactScroll, at most contactRows() entries, on the same 34 px
        // step as the call buttons in rebuild().
        for (int i = this.contactScroll; i < Math.min(CallClient.contacts.size(), this.contactScroll + contactRows()); i++) {
            PhoneCalls.Contact contact = CallClient.contacts.get(i);
            g.fill(sx + 8, rowY + 30, sx + sw - 8, rowY + 31, 0xFF363A39);
            g.drawString(this.font, clipToWidth(contact.name(), sw - 62), sx + 12, rowY + 3, TEXT_LIGHT, false);
            g.drawString(this.font, contact.number(), sx + 12, rowY + 16, TEXT_MUTED, false);
            g.fill(sx + sw - 42, rowY, sx + sw - 12, rowY + 28, 0xFF299B60);
            CallClient.drawHandset(g, sx + sw - 27, rowY + 14, 0xFFFFFFFF, false);
            rowY += 34;
        }
        if (CallClient.contacts.isEmpty())
            drawWrappedCentered(g, "No hay otros jugadores conectados", sx + sw / 2, top + 90, sw - 24, TEXT_MUTED);
        drawChevron(g, sx + 30, dockY - 22, true, TEXT_LIGHT);
        drawChevron(g, sx + sw - 30, dockY - 22, false, TEXT_LIGHT);
    }

    private void renderCall(GuiGraphics g) {
        int sx = screenX();
        int top = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(g, sx, top, sw, dockY - top);
        drawAppHeader(g, "Llamada");
        // Background and header still draw when no call is visible, so the page never shows stale
        // content.
        if (!CallClient.visible()) return;
        int center = sx + sw / 2;
        CallEngine.View call = CallClient.current();
        int textY = top + 46;
        g.drawCenteredString(this.font, CallClient.timer(), center, textY, TEXT_LIGHT);
        drawWrappedCentered(g, call.name(), center, textY + 22, sw - 20, TEXT_LIGHT);
        g.drawCenteredString(this.font, call.number(), center, textY + 42, TEXT_MUTED);
        int controls = callControlsY();
        boolean incoming = CallClient.incoming();
        boolean muted = CallClient.muted();
        // Upper control colour: green for incoming, light when muted, dark otherwise; the mic icon
        // greys out when the call is not active.
        g.fill(center - 22, controls, center + 22, controls + 36, incoming ? 0xFF299B60 : muted ? 0xFFE5E9E7 : 0xFF383C3D);
        if (incoming) CallClient.drawHandset(g, center, controls + 18, 0xFFFFFFFF, false);
        else
            CallClient.drawMic(g, center, controls + 17, muted, CallClient.active() ? (muted ? 0xFF202424 : 0xFFFFFFFF) : 0xFF777B7B);
        g.fill(center - 22, controls + 48, center + 22, controls + 84, 0xFFC53F44);
        CallClient.drawHandset(g, center, controls + 65, 0xFFFFFFFF, true);
    }

    /**
     * Wheel up shows older messages or notifications but moves the contact list toward its start,
     * hence the reversed sign for contacts; other pages defer to the default handling.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (this.page == Page.MESSAGES) scrollMessages(dy > 0 ? 1 : -1);
        else if (this.page == Page.NOTIFICATIONS) scrollNotifications(dy > 0 ? 1 : -1);
        else if (this.page == Page.CALLS) scrollContacts(dy > 0 ? -1 : 1);
        else return super.mouseScrolled(x, y, dx, dy);
        return true;
    }

    /**
     * Deterministic 8 px tile pattern from column and row, so it does not flicker between frames;
     * the top two rows use greens and the rest browns. Loops run one past h / tile and clamp each
     * fill, so partial edge tiles are covered without overflowing.
     */
    private void renderTerrain(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        int tile = 8;
        for (int row = 0; row <= h / tile; row++) {
            for (int col = 0; col <= w / tile; col++) {
                int pattern = Math.floorMod(col * 13 + row * 7 + col * row, 5);
                int color;
                if (row < 2) color = switch (pattern) {
                    case 0 -> 0xFF416D1D;
                    case 1 -> 0xFF527F28;
                    default -> 0xFF345919;
                };
                else color = switch (pattern) {
                    case 0 -> 0xFF4B301D;
                    case 1 -> 0xFF5B3A22;
                    case 2 -> 0xFF3F291A;
                    case 3 -> 0xFF694524;
                    default -> 0xFF51341E;
                };
                int left = x + col * tile;
                int top = y + row * tile;
                guiGraphics.fill(left, top, Math.min(left + tile, x + w), Math.min(top + tile, y + h), color);
            }
        }
    }

    /**
     * Same clamped tiling as the terrain with 7 px tiles and four dark shades over a base fill.
     */
    private void renderAppBackground(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        guiGraphics.fill(x, y, x + w, y + h, SCREEN_DARK);
        int tile = 7;
        for (int row = 0; row <= h / tile; row++) {
            for (int col = 0; col <= w / tile; col++) {
                int shade = Math.floorMod(col * 5 + row * 11, 4);
                int color = switch (shade) {
                    case 0 -> 0xFF151817;
                    case 1 -> 0xFF191C1B;
                    case 2 -> 0xFF121514;
                    default -> 0xFF1C201F;
                };
                int left = x + col * tile;
                int top = y + row * tile;
                guiGraphics.fill(left, top, Math.min(left + tile, x + w), Math.min(top + tile, y + h), color);
            }
        }
    }

    private void drawStatusBar(GuiGraphics guiGraphics) {
        int sx = screenX();
        int sy = screenY();
        int sw = screenWidth();
        int rightMargin = 12;

        guiGraphics.drawString(this.font, clockText(), sx + 6, sy + 8, TEXT_LIGHT, false);

        // Without signal only a no-service glyph is drawn, right-aligned with the same 12 px
        // margin.
        if (!ClientNetworkHandlers.hasSignal) {
            drawNoService(guiGraphics, sx + sw - rightMargin - 11, sy + 8, 0xFFE9E5DA);
            return;
        }

        SignalTier tier = ClientNetworkHandlers.statusTier;
        // Emergency-only status shows the SOS label and hides the network name.
        String label = tier == SignalTier.EMERGENCY_ONLY ? "SOS" : tier.label();
        String networkName = tier == SignalTier.EMERGENCY_ONLY ? "" : ClientNetworkHandlers.selectedNetworkName;
        String statusText = label + (networkName.isBlank() ? "" : " ・ " + networkName);
        // Text is clipped to leave at least 56 px for the clock and bars, but never below 30 px.
        int maxTextWidth = Math.max(30, sw - 56);

        statusText = clipToWidth(statusText, maxTextWidth);
        int indicatorX = sx + sw - rightMargin - this.font.width(statusText) - 21;
        drawSignalBars(guiGraphics, indicatorX, sy + 19, tier.phoneBarCount(), 0xFFF0ECE0, 0xFF5C5E5B);
        guiGraphics.drawString(this.font, statusText, indicatorX + 21, sy + 8, TEXT_LIGHT, false);
    }

    private void drawBottomNavigation(GuiGraphics guiGraphics) {
        int sx = screenX();
        int dockY = screenBottom() - DOCK_HEIGHT;
        int sw = screenWidth();
        drawBackIcon(guiGraphics, sx + sw / 6, dockY + 20, 0xFF312D26);
        drawHomeIcon(guiGraphics, sx + sw / 2, dockY + 20, 0xFF312D26);
        drawGridIcon(guiGraphics, sx + sw * 5 / 6, dockY + 20, 0xFF312D26);
    }

    private void drawAppHeader(GuiGraphics guiGraphics, String title) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        guiGraphics.fill(sx, pageTop, sx + sw, pageTop + 30, 0xEE181B1A);
        drawBackIcon(guiGraphics, sx + 17, pageTop + 15, TEXT_LIGHT);
        guiGraphics.drawString(this.font, title, sx + 37, pageTop + 10, TEXT_LIGHT, false);
        int dotsX = sx + sw - 16;
        guiGraphics.fill(dotsX, pageTop + 7, dotsX + 2, pageTop + 9, TEXT_LIGHT);
        guiGraphics.fill(dotsX, pageTop + 14, dotsX + 2, pageTop + 16, TEXT_LIGHT);
        guiGraphics.fill(dotsX, pageTop + 21, dotsX + 2, pageTop + 23, TEXT_LIGHT);
    }

    private void drawAppTile(GuiGraphics guiGraphics, int x, int y, int size, AppIcon icon, String label, int color) {
        guiGraphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xFF1B1A18);
        guiGraphics.fill(x, y, x + size, y + size, color);
        int iconColor = switch (icon) {
            case MESSAGES -> 0xFF439C27;
            case CALLS -> 0xFF299B60;
            case NETWORKS -> 0xFF24292A;
            case GRAM -> 0xFFD34983;
            case NOTIFICATIONS -> 0xFFAF3431;
        };
        guiGraphics.fill(x + 3, y + 3, x + size - 3, y + size - 3, iconColor);

        if (icon == AppIcon.GRAM) GramIcons.app(guiGraphics, x + 2, y + 2, size - 4);
        else if (icon == AppIcon.MESSAGES) drawBubbleIcon(guiGraphics, x + size / 2, y + size / 2, 0xFFF7F5EE);
        else if (icon == AppIcon.CALLS)
            CallClient.drawHandset(guiGraphics, x + size / 2, y + size / 2, 0xFFFFFFFF, false);
        else if (icon == AppIcon.NOTIFICATIONS) drawBellIcon(guiGraphics, x + size / 2, y + size / 2, 0xFFF7F5EE);
        else drawSignalBars(guiGraphics, x + (size - 18) / 2, y + size / 2 + 7, 4, 0xFFF1EEE4, 0xFF5D615F);
        if ((icon == AppIcon.MESSAGES && ClientNetworkHandlers.unreadMessages)
                || (icon == AppIcon.NOTIFICATIONS && ClientNetworkHandlers.unreadNotifications)) {
            guiGraphics.fill(x + size - 10, y + 2, x + size - 2, y + 10, 0xFF2B2423);
            guiGraphics.fill(x + size - 9, y + 3, x + size - 3, y + 9, 0xFFE84B45);
        }
        // Labels wider than tile size plus 16 px are scaled down about their centre. Example: size
        // 54 and label width 84 give 70 / 84, about 0.83.
        float labelScale = Math.min(1.0F, (size + 16.0F) / Math.max(1, this.font.width(label)));
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x + size / 2.0F, y + size + 6.0F, 0.0F);
        guiGraphics.pose().scale(labelScale, labelScale, 1.0F);
        guiGraphics.drawCenteredString(this.font, label, 0, 0, TEXT_LIGHT);
        guiGraphics.pose().popPose();
    }

    private void drawDarkButton(GuiGraphics guiGraphics, int x, int y, int w, int h, String text) {
        guiGraphics.fill(x, y, x + w, y + h, 0xFF2A2E2C);
        guiGraphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF393E3B);
        guiGraphics.drawCenteredString(this.font, text, x + w / 2, y + (h - 8) / 2, TEXT_LIGHT);
    }


    /**
     * Four bars of height 5, 8, 11 and 14 px on a 5 px step and 3 px wide, 18 px in total; the
     * first filled bars use filledColor.
     */
    private void drawSignalBars(GuiGraphics guiGraphics, int x, int baseline, int filled, int filledColor, int emptyColor) {
        for (int i = 0; i < 4; i++) {
            int height = 5 + i * 3;
            int color = i < filled ? filledColor : emptyColor;
            guiGraphics.fill(x + i * 5, baseline - height, x + i * 5 + 3, baseline, color);
        }
    }


    private void drawNoService(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x + 3, y, x + 9, y + 1, color);
        guiGraphics.fill(x + 1, y + 2, x + 3, y + 8, color);
        guiGraphics.fill(x + 9, y + 2, x + 11, y + 8, color);
        guiGraphics.fill(x + 3, y + 9, x + 9, y + 10, color);
        guiGraphics.fill(x + 1, y + 8, x + 3, y + 9, color);
        guiGraphics.fill(x + 9, y + 8, x + 11, y + 9, color);
        guiGraphics.fill(x + 1, y + 1, x + 3, y + 3, color);
        guiGraphics.fill(x + 3, y + 3, x + 5, y + 5, color);
        guiGraphics.fill(x + 5, y + 5, x + 7, y + 7, color);
        guiGraphics.fill(x + 7, y + 7, x + 9, y + 9, color);
        guiGraphics.fill(x + 9, y + 9, x + 11, y + 11, color);
    }

    private void drawBubbleIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 13, y - 9, x + 12, y + 8, color);
        guiGraphics.fill(x - 10, y + 8, x - 4, y + 12, color);
        guiGraphics.fill(x - 14, y - 5, x - 11, y + 5, color);
        guiGraphics.fill(x + 11, y - 5, x + 14, y + 5, color);
    }

    private void drawBellIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 8, y - 4, x + 9, y + 7, color);
        guiGraphics.fill(x - 6, y - 8, x + 7, y - 4, color);
        guiGraphics.fill(x - 4, y - 10, x + 5, y - 7, color);
        guiGraphics.fill(x - 10, y + 6, x + 11, y + 9, color);
        guiGraphics.fill(x - 2, y + 9, x + 3, y + 12, color);
    }

    private void drawBackIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 1, x + 7, y + 2, color);
        guiGraphics.fill(x - 8, y - 3, x - 5, y + 4, color);
        guiGraphics.fill(x - 5, y - 6, x - 2, y + 7, color);
    }

    private void drawHomeIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 1, x + 7, y + 7, color);
        guiGraphics.fill(x - 4, y - 4, x + 5, y + 1, color);
        guiGraphics.fill(x - 2, y - 7, x + 3, y - 3, color);
        // Last fill uses the dock background colour to cut a doorway into the house shape.
        guiGraphics.fill(x - 3, y + 1, x + 4, y + 5, 0xFFC0B497);
    }

    private void drawGridIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 2; col++) {
                int left = x - 7 + col * 9;
                int top = y - 7 + row * 9;
                guiGraphics.fill(left, top, left + 5, top + 5, color);
            }
    }

    private void drawChevron(GuiGraphics guiGraphics, int x, int y, boolean up, int color) {
        if (up) {
            guiGraphics.fill(x - 3, y + 3, x + 4, y + 5, color);
            guiGraphics.fill(x - 1, y + 1, x + 2, y + 3, color);
        } else {
            guiGraphics.fill(x - 3, y, x + 4, y + 2, color);
            guiGraphics.fill(x - 1, y + 2, x + 2, y + 4, color);
        }
    }

    private void drawMessageScrollButton(GuiGraphics guiGraphics, int x, int y, boolean up, boolean active) {
        int border = active ? 0x807B776E : 0x403E403F;
        int fill = active ? 0x6F292D2C : 0x661B1E1D;
        int arrow = active ? 0x80E8E2D5 : 0x40747673;
        guiGraphics.fill(x, y, x + 28, y + 28, border);
        guiGraphics.fill(x + 2, y + 2, x + 26, y + 26, fill);
        if (up) {
            guiGraphics.fill(x + 6, y + 16, x + 22, y + 19, arrow);
            guiGraphics.fill(x + 9, y + 13, x + 19, y + 16, arrow);
            guiGraphics.fill(x + 12, y + 10, x + 16, y + 13, arrow);
        } else {
            guiGraphics.fill(x + 6, y + 9, x + 22, y + 12, arrow);
            guiGraphics.fill(x + 9, y + 12, x + 19, y + 15, arrow);
            guiGraphics.fill(x + 12, y + 15, x + 16, y + 18, arrow);
        }
    }

    private void drawGear(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 2, x + 7, y + 3, color);
        guiGraphics.fill(x - 2, y - 6, x + 3, y + 7, color);
        // Centre square is painted in the gear button's background colour to hollow out the gear.
        guiGraphics.fill(x - 3, y - 3, x + 4, y + 4, 0xFF42433F);
    }

    private void drawSendIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 7, x + 7, y - 4, color);
        guiGraphics.fill(x - 3, y - 4, x + 7, y - 1, color);
        guiGraphics.fill(x, y - 1, x + 7, y + 2, color);
        guiGraphics.fill(x - 3, y + 2, x + 4, y + 5, color);
        guiGraphics.fill(x - 6, y + 5, x + 1, y + 8, color);
    }

    private String homeStatus() {
        // Precedence: emergency-only label, then no service, then the connected network name, then
        // the generic title.
        return isEmergencyOnly() ? SignalTier.EMERGENCY_ONLY.label() : !ClientNetworkHandlers.hasSignal ? "Sin servicio" : !ClientNetworkHandlers.selectedNetworkName.isBlank() ? "Conectado a " + ClientNetworkHandlers.selectedNetworkName : "Red móvil";
    }

    private int statusColor() {
        return !ClientNetworkHandlers.hasSignal || isEmergencyOnly() ? 0xFFE3B76C : 0xFFD5EAC3;
    }

    private String clockText() {
        if (Minecraft.getInstance().level == null) return "12:00";
        // Day time is shifted by 6000 ticks and mapped from 24000 ticks to 1440 minutes, so day
        // time 0 reads 06:00 and 18000 reads 00:00. Without a loaded level a fixed 12:00 is shown.
        long time = Math.floorMod(Minecraft.getInstance().level.getDayTime() + 6000L, 24000L);
        int totalMinutes = (int) (time * 1440L / 24000L);
        return String.format("%02d:%02d", totalMinutes / 60, totalMinutes % 60);
    }

    private String clip(String text, int max) {
        // Cuts to max - 1 characters plus a dot, so the result is exactly max long. Example: a
        // 14-character label with max 12 keeps 11 characters and a dot.
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    private String clipToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) return text;
        String suffix = "...";
        int end = text.length();
        while (end > 1 && this.font.width(text.substring(0, end) + suffix) > maxWidth) end--;
        return text.substring(0, end) + suffix;
    }

    private List<String> wrap(String text, int max) {
        List<String> lines = new ArrayList<>();
        String remaining = text.trim();
        while (remaining.length() > max) {
            int split = remaining.lastIndexOf(' ', max);
            if (split <= 0) split = max;
            lines.add(remaining.substring(0, split).trim());
            remaining = remaining.substring(split).trim();
        }
        if (!remaining.isBlank()) lines.add(remaining);
        return lines.isEmpty() ? List.of("") : lines;
    }

    private boolean isEmergencyOnly() {
        // Emergency-only counts only while there is a signal; with no signal the phone reports no
        // service instead.
        return ClientNetworkHandlers.hasSignal && ClientNetworkHandlers.statusTier == SignalTier.EMERGENCY_ONLY;
    }

    private int panelWidth() {
        // Panel width is at most 292 px and fits both a 12 px window margin and a 2:3 aspect
        // inside the height. Example: a 400x300 window gives (288 * 2) / 3 = 192 px wide and 288
        // px tall, centred at y = 6.
        return Math.min(292, Math.min(this.width - 12, (this.height - 12) * 2 / 3));
    }

    private int panelHeight() {
        return panelWidth() * 3 / 2;
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        return (this.height - panelHeight()) / 2;
    }

    /**
     * Inner screen is inset 12 px on every side of the panel, matching the frame bands drawn by
     * renderPhoneShell().
     */
    private int screenX() {
        return panelX() + 12;
    }

    private int screenY() {
        return panelY() + 12;
    }

    private int screenWidth() {
        return panelWidth() - 24;
    }

    private int screenHeight() {
        return panelHeight() - 24;
    }

    private int screenBottom() {
        return screenY() + screenHeight();
    }

    /**
     * Pages the screen can show; GRAM only marks the home tile that opens a separate screen.
     */
    private enum Page {HOME, NETWORKS, MESSAGES, NOTIFICATIONS, CALLS, CALL, GRAM, NETWORK_APP}

    private enum AppIcon {MESSAGES, CALLS, NETWORKS, GRAM, NOTIFICATIONS}

    private record HomeApp(Page page, AppIcon icon, String label, int color) {
    }

    private record HomeTile(int x, int y) {
    }

    /**
     * Precomputed bubble geometry so the list can be measured for scrolling before any bubble is
     * drawn.
     */
    private record MessageLayout(ClientNetworkHandlers.ClientMessage message, boolean own, List<String> lines,
                                 int width, int height) {
    }

    private record NotificationLayout(ClientNetworkHandlers.ClientNotification notification, List<String> lines,
                                      int height) {
    }
}
