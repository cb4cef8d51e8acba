/*
 * Receives server packets on the client and either hands them to GramClient or CallClient or
 * stores the latest data in package-visible static fields that the phone and configuration screens
 * read. Each state handler stores its payload first. It then refreshes the matching open screen in
 * place, or opens a new screen when no matching one is showing. Chat messages and notifications
 * are rolling lists of at most 60 entries, and the unread flags they set stay on until the screens
 * call markMessagesRead or markNotificationsRead. The notification sound plays only while the
 * local player carries a mobile phone.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.GramNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.SignalTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

public final class ClientNetworkHandlers {
    /**
     * Built once from the mod's own sound id and played as a UI sound, so it does not depend on
     * where the player stands.
     */
    private static final SoundEvent NOTIFICATION_SOUND = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("mobilenetworks", "notification")
    );
    /**
     * Starts empty, so a screen that reads it before any scan sees no networks.
     */
    static List<MobileNetworkData.ScanResult> scanResults = List.of();
    static String selectedNetworkId = "";
    static String selectedNetworkName = "";
    static String selectedAppName = "";
    /**
     * This field and the status fields below mirror the last ScanNetworksResultPayload and are
     * replaced together by scanResults; it starts as the no-network message.
     */
    static String status = "Sin red seleccionada";
    static SignalTier statusTier = SignalTier.DEFAULT;
    static int statusBars;
    static boolean hasSignal;
    /**
     * Empty placeholder, so readers never get null before the first PhoneAppInfoPayload arrives.
     */
    static ModNetwork.PhoneAppInfoPayload phoneAppInfo = new ModNetwork.PhoneAppInfoPayload("", "", 0, 0, false, false);
    /**
     * Null until the first OpenAntennaPayload is received.
     */
    static ModNetwork.OpenAntennaPayload lastAntennaPayload;
    /**
     * Null until the first OpenServerPayload; serverNetworkTier rewrites this cached copy.
     */
    static ModNetwork.OpenServerPayload lastServerPayload;
    /**
     * Oldest entries are at the front, and each add trims from the front until at most 60 remain.
     */
    static final List<ClientMessage> messages = new ArrayList<>();
    static final List<ClientNotification> notifications = new ArrayList<>();
    /**
     * Set by incoming traffic and cleared only by markMessagesRead and markNotificationsRead.
     */
    static boolean unreadMessages;
    static boolean unreadNotifications;
    /**
     * Holds text from the last MessageStatusPayload and is cleared when the player's own message
     * comes back.
     */
    static String messageStatus = "";

    private ClientNetworkHandlers() {}

    public static void gramReply(GramNetwork.GramReplyPayload payload) {
        GramClient.receive(payload);
    }

    public static void gramPhoto(GramNetwork.GramPhotoPayload payload) {
        GramClient.receivePhoto(payload);
    }

    public static void gramSignal(GramNetwork.GramSignalPayload payload) {
        GramClient.receiveSignal(payload);
    }

    public static void callState(PhoneCalls.CallStatePayload payload) {
        CallClient.accept(payload);
    }

    public static void callContacts(PhoneCalls.ContactsPayload payload) {
        CallClient.receiveContacts(payload);
    }

    public static void callNotification(PhoneCalls.CallNotificationPayload payload) {
        // The new entry goes to the end and the loop drops from the front, so a 61st entry pushes
        // out the oldest.
        notifications.add(new ClientNotification(payload.title(), payload.text()));
        while (notifications.size() > 60) {
            notifications.removeFirst();
        }
        // Unlike receiveMessage, this sets the unread flag even while the notifications page is
        // showing.
        unreadNotifications = true;
        // The sound needs both the payload's flag and a phone in the inventory or offhand.
        if (payload.sound() && hasPhone()) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(NOTIFICATION_SOUND, 1.0F));
        }
        if (Minecraft.getInstance().screen instanceof PhoneScreen screen) {
            screen.refresh();
        }
    }

    public static void openPhone(ModNetwork.OpenPhonePayload payload) {
        Minecraft.getInstance().setScreen(new PhoneScreen());
    }

    public static void scanResults(ModNetwork.ScanNetworksResultPayload payload) {
        // All status fields are replaced from one payload, so the phone never shows a mix of two
        // scans.
        scanResults = payload.results();
        selectedNetworkId = payload.selectedNetworkId();
        selectedNetworkName = payload.selectedNetworkName();
        selectedAppName = payload.selectedAppName();
        status = payload.status();
        statusTier = payload.statusTier();
        statusBars = payload.statusBars();
        hasSignal = payload.hasSignal();
        if (Minecraft.getInstance().screen instanceof PhoneScreen phoneScreen) {
            phoneScreen.refresh();
        }
    }

    public static void openAntenna(ModNetwork.OpenAntennaPayload payload) {
        lastAntennaPayload = payload;
        Minecraft minecraft = Minecraft.getInstance();
        // Only a screen for the same block position is updated in place; a payload for another
        // antenna replaces the open screen.
        if (minecraft.screen instanceof AntennaConfigScreen screen && screen.matches(payload.pos())) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new AntennaConfigScreen(payload));
        }
    }

    public static void openServerPassword(ModNetwork.OpenServerPasswordPayload payload) {
        Minecraft.getInstance().setScreen(new ServerPasswordScreen(payload));
    }

    public static void openServer(ModNetwork.OpenServerPayload payload) {
        lastServerPayload = payload;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof ServerConfigScreen screen && screen.matches(payload.pos())) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new ServerConfigScreen(payload));
        }
    }

    public static void serverNetworkTier(ModNetwork.ServerNetworkTierPayload payload) {
        // The tier change is dropped unless the cached server payload is for the same block,
        // because otherwise there is nothing to patch.
        if (lastServerPayload == null || !lastServerPayload.pos().equals(payload.pos())) {
            return;
        }
        // Records cannot be changed, so the network with the matching id is rebuilt with the new
        // tier and every other entry is kept as is.
        var networks = lastServerPayload.controlledNetworks().stream()
                .map(network -> network.id().equals(payload.networkId())
                        ? new MobileNetworkData.ServerNetwork(network.id(), network.name(), network.appName(), payload.tier(), network.enabled())
                        : network)
                .toList();
        // Only the cached copy changes; this handler neither opens nor refreshes a screen.
        lastServerPayload = new ModNetwork.OpenServerPayload(
                payload.pos(),
                networks,
                lastServerPayload.availableNetworks(),
                lastServerPayload.players()
        );
    }

    public static void openServerPlayer(ModNetwork.OpenServerPlayerPayload payload) {
        // A PlayerPhoneScreen or ServerPlayerScreen for the same player id is updated in place.
        // Otherwise a ServerPlayerScreen is opened.
        if (Minecraft.getInstance().screen instanceof PlayerPhoneScreen screen && screen.matches(payload.player().id())) {
            screen.update(payload);
            return;
        }
        if (Minecraft.getInstance().screen instanceof ServerPlayerScreen screen && screen.matches(payload.player().id())) {
            screen.update(payload);
            return;
        }
        Minecraft.getInstance().setScreen(new ServerPlayerScreen(payload));
    }

    public static void phoneAppInfo(ModNetwork.PhoneAppInfoPayload payload) {
        phoneAppInfo = payload;
        if (Minecraft.getInstance().screen instanceof PhoneScreen phoneScreen) {
            phoneScreen.refresh();
        }
    }

    public static void openUsers(ModNetwork.OpenUsersPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Matched by network id, so a user list for another network replaces the open screen.
        if (minecraft.screen instanceof NetworkUsersScreen screen && screen.matches(payload.networkId())) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new NetworkUsersScreen(payload));
        }
    }

    public static void receiveMessage(ModNetwork.MessageClientPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // A message counts as the player's own when its sender equals the local profile name; with
        // no player present, no message does.
        boolean ownMessage = minecraft.player != null && payload.sender().equals(minecraft.player.getGameProfile().getName());
        // The sender "Sistema" routes the payload to the notification list instead of chat.
        boolean systemNotification = payload.sender().equals("Sistema");
        if (systemNotification) {
            // A blank network name falls back to "Sistema" as the notification title.
            notifications.add(new ClientNotification(payload.networkName().isBlank() ? "Sistema" : payload.networkName(), payload.text()));
            while (notifications.size() > 60) {
                notifications.remove(0);
            }
            // No unread mark is set while the notifications page is already on screen.
            if (!(minecraft.screen instanceof PhoneScreen phoneScreen) || !phoneScreen.isNotificationsPage()) {
                unreadNotifications = true;
            }
        } else {
            messages.add(new ClientMessage(payload.sender(), payload.networkName(), payload.text()));
            while (messages.size() > 60) {
                messages.remove(0);
            }
            // Unread is set only for other players' messages that are flagged for notification,
            // and only when the messages page is not showing.
            if (!ownMessage && payload.notification() && (!(minecraft.screen instanceof PhoneScreen phoneScreen) || !phoneScreen.isMessagesPage())) {
                unreadMessages = true;
            }
        }
        // The player's own message arriving back clears the pending send status.
        if (ownMessage) {
            messageStatus = "";
        }
        // System notifications play the sound even when the payload's notification flag is false.
        if (payload.notification() || systemNotification) {
            if (hasPhone()) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(NOTIFICATION_SOUND, 1.0F));
            }
        }
        // The refresh runs for every message, so an open phone shows the new list and flags.
        if (minecraft.screen instanceof PhoneScreen phoneScreen) {
            phoneScreen.refresh();
        }
    }

    public static void messageStatus(ModNetwork.MessageStatusPayload payload) {
        messageStatus = payload.text();
        if (Minecraft.getInstance().screen instanceof PhoneScreen phoneScreen) {
            phoneScreen.refresh();
        }
    }

    static void markMessagesRead() {
        unreadMessages = false;
    }

    static void markNotificationsRead() {
        unreadNotifications = false;
    }

    /**
     * Checks only the main inventory and offhand slots, not armor, and returns false when there is
     * no player.
     */
    private static boolean hasPhone() {
        if (Minecraft.getInstance().player == null) {
            return false;
        }
        for (ItemStack stack : Minecraft.getInstance().player.getInventory().items) {
            if (stack.is(MobileNetworks.MOBILE_PHONE.get())) return true;
        }
        for (ItemStack stack : Minecraft.getInstance().player.getInventory().offhand) {
            if (stack.is(MobileNetworks.MOBILE_PHONE.get())) return true;
        }
        return false;
    }

    record ClientMessage(String sender, String networkName, String text) {}

    record ClientNotification(String title, String text) {}
}
