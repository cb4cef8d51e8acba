/*
 * Holds the client side of phone calls: the latest call view and contact list pushed by the
 * server, the ringing and tone sounds, the call overlay on the HUD, and control of the voice chat
 * mod. accept and receiveContacts store server payloads and tell an open PhoneScreen to refresh.
 * The voice chat listeners and controlVoice then use that stored view so the microphone transmits
 * and call audio is heard only during an ACTIVE call. Each client tick runs controlVoice and then
 * tickAudio, which plays due scheduled sounds. controlVoice records the user's voice chat settings
 * before overriding them, and logout writes them back and clears all state.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.calls.CallEngine;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;
import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;
import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class CallClient {
    /**
     * Filled only by receiveContacts; remainingMillis stays -1 until the first contacts payload
     * arrives.
     */
    static List<PhoneCalls.Contact> contacts = List.of();
    static String ownNumber = "";
    static long remainingMillis = -1;
    /**
     * Read by the voice chat callbacks as well as by the tick and screens; volatile makes each
     * write visible to them whatever thread they run on.
     */
    private static volatile CallEngine.View view;
    /**
     * Local mute toggle, set at once when the user presses mute and overwritten by the server's
     * muted flag on every call payload.
     */
    private static volatile boolean locallyMuted;
    /**
     * Time of the last state change; base for the voicemail timer, the no-signal sound schedule
     * and the no-signal timeout.
     */
    private static long stateStarted;
    /**
     * Time the last payload arrived, used to keep the active-call timer counting between server
     * updates.
     */
    private static long elapsedUpdated;
    /**
     * Hides the call UI while the view is kept, after the call closes, ends or times out without
     * signal.
     */
    private static boolean returnToContacts;
    private static final List<ScheduledSound> sounds = new ArrayList<>();
    private static PhoneSound currentSound;
    /**
     * Snapshot of the user's voice chat settings, taken once per session before they are
     * overridden; null means none taken yet.
     */
    private static VoiceSettings savedSettings;

    private CallClient() {}

    /**
     * All listeners use priority 1000 so they act on voice audio before normal-priority listeners.
     */
    public static void registerVoiceEvents(EventRegistration events) {
        events.registerEvent(
                ClientSoundEvent.class,
                event -> {
                    // Outgoing microphone audio is dropped unless canTransmit allows it.
                    if (!canTransmit()) {
                        event.cancel();
                    }
                },
                1000);
        // Entity and locational voice audio is always discarded, so proximity chat is never heard.
        events.registerEvent(
                ClientReceiveSoundEvent.EntitySound.class, event -> event.setRawAudio(null), 1000);
        events.registerEvent(
                ClientReceiveSoundEvent.LocationalSound.class, event -> event.setRawAudio(null), 1000);
        events.registerEvent(
                ClientReceiveSoundEvent.StaticSound.class,
                event -> {
                    // Static audio is heard only during an ACTIVE call and only from the call's id
                    // or the peer's id.
                    CallEngine.View current = view;
                    if (current == null
                            || current.state() != CallEngine.State.ACTIVE
                            || (!event.getId().equals(current.callId())
                                    && !event.getId().equals(current.peer()))) {
                        event.setRawAudio(null);
                    }
                },
                1000);
        // Voice chat name tag icons are never drawn.
        events.registerEvent(NameTagIconRenderEvent.class, Event::cancel, 1000);
    }

    /**
     * Needs an ACTIVE call that neither the server nor the local toggle has muted.
     */
    private static boolean canTransmit() {
        CallEngine.View current = view;
        return current != null
                && current.state() == CallEngine.State.ACTIVE
                && !current.muted()
                && !locallyMuted;
    }

    /**
     * Every payload replaces the view and resyncs the mute flag; sounds and the UI reset only when
     * the call id or state differs from before.
     */
    static void accept(PhoneCalls.CallStatePayload payload) {
        CallEngine.View next = payload.view();
        CallEngine.View previous = view;
        // The first payload, a new call id or a new state all count as a change.
        boolean changed = previous == null
                || !previous.callId().equals(next.callId())
                || previous.state() != next.state();
        view = next;
        elapsedUpdated = PhoneCalls.now();
        locallyMuted = next.muted();
        if (changed) {
            // Pending sounds are cleared before new ones are scheduled, which also keeps the
            // scheduled list in time order.
            stopSounds();
            // Leaving the ACTIVE state closes the voice channel of the previous call id.
            if (previous != null
                    && previous.state() == CallEngine.State.ACTIVE
                    && ClientManager.getClient() != null) {
                ClientManager.getClient().closeAudioChannel(previous.callId());
            }
            // Has to be set before noSignalSequence, which schedules its sounds relative to this
            // time.
            stateStarted = PhoneCalls.now();
            returnToContacts = false;
            switch (next.state()) {
                case INCOMING -> play("ringtone", false);
                case OUTGOING -> play("phone_outgoing_call", true);
                case VOICEMAIL -> play("answering_machine", false);
                case VOICEMAIL_END, ENDED -> play("end_call", false);
                // NO_SERVICE plays the start tone first and delays the no-signal tones to 1700 ms;
                // NO_SIGNAL starts them at 1000 ms.
                case NO_SIGNAL -> noSignalSequence(1000);
                case NO_SERVICE -> {
                    play("start_call", false);
                    noSignalSequence(1700);
                }
                case NO_QUOTA -> play("start_call", false);
                default -> {}
            }
            // Closed and ended calls go straight back to the contact list instead of staying on
            // the call view.
            if (next.state() == CallEngine.State.CLOSED || next.state() == CallEngine.State.ENDED) {
                returnToContacts = true;
            }
        }
        if (changed && Minecraft.getInstance().screen instanceof PhoneScreen screen) {
            screen.callChanged();
        }
    }

    /**
     * Compares before replacing so the open PhoneScreen only refreshes when the contact list
     * actually changed.
     */
    static void receiveContacts(PhoneCalls.ContactsPayload payload) {
        boolean changed = !contacts.equals(payload.contacts());
        contacts = payload.contacts();
        ownNumber = payload.ownNumber();
        remainingMillis = payload.remainingMillis();
        if (changed && Minecraft.getInstance().screen instanceof PhoneScreen screen) {
            screen.contactsChanged();
        }
    }

    static CallEngine.View current() {
        return view;
    }

    /**
     * False once the view is gone, the call has closed or ended, or tickAudio has timed out a
     * no-signal call.
     */
    static boolean visible() {
        return view != null
                && !returnToContacts
                && view.state() != CallEngine.State.CLOSED
                && view.state() != CallEngine.State.ENDED;
    }

    static boolean incoming() {
        return visible() && view.state() == CallEngine.State.INCOMING;
    }

    static boolean active() {
        return view != null && view.state() == CallEngine.State.ACTIVE;
    }

    /**
     * Either the local toggle or the server flag mutes.
     */
    static boolean muted() {
        return locallyMuted || (view != null && view.muted());
    }

    static void dial(UUID player) {
        ModNetwork.sendToServer(new PhoneCalls.CallActionPayload("dial", player, false));
    }

    /**
     * For "mute" the flag sent is the opposite of the current state and is applied locally at
     * once; every other action sends false. Answering, rejecting or hanging up silences the
     * ringing or outgoing tone right away.
     */
    static void action(String action) {
        if (view == null) return;
        boolean mute = action.equals("mute") && !muted();
        if (action.equals("mute")) locallyMuted = mute;
        ModNetwork.sendToServer(new PhoneCalls.CallActionPayload(action, view.callId(), mute));
        if (action.equals("hangup") || action.equals("reject") || action.equals("answer")) stopSounds();
    }

    /**
     * Picks the text for the call view by state; states with no case of their own show
     * "Calling...".
     */
    static String timer() {
        if (view == null) return "";
        if (view.state() == CallEngine.State.VOICEMAIL_END || view.state() == CallEngine.State.ENDED) return "End call";
        if (view.state() == CallEngine.State.INCOMING) return "Llamada entrante";
        if (view.state() == CallEngine.State.ACTIVE) {
            // Adds the time since the last payload, floored at zero, to the server's elapsed time,
            // so the clock advances between updates.
            return format(view.elapsedMillis() + Math.max(0, PhoneCalls.now() - elapsedUpdated));
        }
        if (view.state() == CallEngine.State.NO_SIGNAL) return format(view.elapsedMillis());
        if (view.state() == CallEngine.State.VOICEMAIL) return format(PhoneCalls.now() - stateStarted);
        return "Calling...";
    }

    /**
     * 125000 ms gives 125 s, shown as "02:05"; minutes are not wrapped, so an hour shows "60:00",
     * and negative input shows "00:00".
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long minutes = seconds / 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /**
     * Three tones 2400 ms apart: with a delay of 1000 they fall at 1000, 3400 and 5800 ms after
     * stateStarted.
     */
    private static void noSignalSequence(long delay) {
        for (int i = 0; i < 3; i++) sounds.add(new ScheduledSound(stateStarted + delay + i * 2400L, "no_signal_call"));
    }

    /**
     * Only one phone sound plays at a time; a new one stops the previous one.
     */
    private static void play(String sound, boolean loop) {
        if (currentSound != null) Minecraft.getInstance().getSoundManager().stop(currentSound);
        currentSound = new PhoneSound(sound, loop);
        Minecraft.getInstance().getSoundManager().play(currentSound);
    }

    private static void stopSounds() {
        sounds.clear();
        if (currentSound != null) Minecraft.getInstance().getSoundManager().stop(currentSound);
        currentSound = null;
    }

    /**
     * Does nothing while no player exists.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        controlVoice();
        tickAudio();
    }

    /**
     * Plays every scheduled sound whose time has passed; checking only the head is enough because
     * sounds are appended in increasing time.
     */
    static void tickAudio() {
        Minecraft mc = Minecraft.getInstance();
        long now = PhoneCalls.now();
        while (!sounds.isEmpty() && sounds.getFirst().at <= now) {
            play(sounds.removeFirst().sound, false);
        }
        // A no-signal call hides itself 8200 ms (3 × 2400 + 1000) after it started, just after the
        // last tone.
        if (view != null
                && view.state() == CallEngine.State.NO_SIGNAL
                && !returnToContacts
                && now - stateStarted >= 3 * 2400L + 1000L) {
            returnToContacts = true;
            if (mc.screen instanceof PhoneScreen screen) screen.callChanged();
        }
    }

    /**
     * Runs every tick and writes a config entry only when its value differs from the one being
     * forced.
     */
    private static void controlVoice() {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (config == null) return;
        // Taken only while no snapshot exists, so the settings captured are the user's own rather
        // than the forced ones.
        if (savedSettings == null) {
            savedSettings = new VoiceSettings(
                    config.hideIcons.get(),
                    config.showHudIcons.get(),
                    config.showGroupHud.get(),
                    config.showNametagIcons.get(),
                    config.microphoneActivationType.get(),
                    config.muted.get(),
                    config.disabled.get(),
                    config.onboardingFinished.get());
        }
        // Forces onboarding done, hidden icons and HUDs, and voice activation, so the voice chat
        // mod runs invisibly.
        if (!config.onboardingFinished.get()) config.onboardingFinished.set(true);
        if (!config.hideIcons.get()) config.hideIcons.set(true);
        if (config.showHudIcons.get()) config.showHudIcons.set(false);
        if (config.showGroupHud.get()) config.showGroupHud.set(false);
        if (config.showNametagIcons.get()) config.showNametagIcons.set(false);
        if (config.microphoneActivationType.get() != MicrophoneActivationType.VOICE) {
            config.microphoneActivationType.set(MicrophoneActivationType.VOICE);
        }
        ClientPlayerStateManager manager = ClientManager.getPlayerStateManager();
        if (manager != null) {
            // The mod's mute follows canTransmit and its disabled flag follows whether a call is
            // active, so voice is only on during calls.
            boolean mute = !canTransmit();
            if (config.muted.get() != mute) config.muted.set(mute);
            boolean disabled = !active();
            // Own state is synced only when the disabled flag flips.
            if (config.disabled.get() != disabled) {
                config.disabled.set(disabled);
                manager.syncOwnState();
            }
        }
    }

    /**
     * Clears call, contact and message state so nothing carries into the next session, and
     * restores the saved voice chat settings.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopSounds();
        view = null;
        locallyMuted = false;
        contacts = List.of();
        ownNumber = "";
        ClientNetworkHandlers.messages.clear();
        ClientNetworkHandlers.notifications.clear();
        ClientNetworkHandlers.unreadMessages = false;
        ClientNetworkHandlers.unreadNotifications = false;
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (savedSettings != null && config != null) {
            config.hideIcons.set(savedSettings.hideIcons);
            config.showHudIcons.set(savedSettings.hud);
            config.showGroupHud.set(savedSettings.group);
            config.showNametagIcons.set(savedSettings.names);
            config.microphoneActivationType.set(savedSettings.activation);
            config.muted.set(savedSettings.muted);
            config.disabled.set(savedSettings.disabled);
            config.onboardingFinished.set(savedSettings.onboarding);
            config.disabled.save();
        }
        // Cleared so the next session captures a fresh snapshot.
        savedSettings = null;
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!visible() || mc.screen instanceof PhoneScreen || mc.player == null) return;
        renderPip(event.getGuiGraphics());
    }

    /**
     * Scales by 2 / GUI scale so the overlay always has the size it would have at GUI scale 2: at
     * scale 4 the factor is 0.5.
     */
    static void renderPip(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        float factor = (float) (2.0 / mc.getWindow().getGuiScale());
        g.pose().pushPose();
        g.pose().scale(factor, factor, 1.0F);
        int x = 12;
        int w = 102;
        int h = 142;
        // Centres the 142-unit overlay vertically in the scaled height, at least 4 units from the
        // top: a 1080-pixel window gives (540 - 142) / 2 = 199.
        int y = Math.max(4, (mc.getWindow().getHeight() / 2 - h) / 2);
        g.drawManaged(() -> {
            drawPip(g, x, y, w, h);
        });
        g.pose().popPose();
    }

    private static void drawPip(GuiGraphics g, int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        g.fill(x, y, x + w, y + h, 0xB5111315);
        g.drawCenteredString(mc.font, timer(), x + w / 2, y + 16, 0xCCFFFFFF);
        // Clips the caller's name to the overlay width less 12 pixels of padding.
        String name = mc.font.plainSubstrByWidth(view.name(), w - 12);
        g.drawCenteredString(mc.font, name, x + w / 2, y + 38, 0xEEFFFFFF);
        drawMic(g, x + w / 2, y + 80, muted(), 0xCCFFFFFF);
        drawHandset(g, x + w / 2, y + 115, 0xEEDD4A4A, true);
    }

    static void drawMic(GuiGraphics g, int x, int y, boolean muted, int color) {
        g.fill(x - 3, y - 9, x + 3, y + 2, color);
        g.fill(x - 6, y - 3, x - 4, y + 5, color);
        g.fill(x + 4, y - 3, x + 6, y + 5, color);
        g.fill(x - 4, y + 4, x + 4, y + 6, color);
        g.fill(x - 1, y + 5, x + 1, y + 10, color);
        g.fill(x - 5, y + 9, x + 5, y + 11, color);
        // When muted, a red slash of 2×2 squares runs from (x-9, y+9) to (x+9, y-9) across the
        // mic.
        if (muted) for (int i = -9; i <= 9; i++) g.fill(x + i, y - i, x + i + 2, y - i + 2, 0xFFE45A5A);
    }

    /**
     * hangup draws a horizontal bar with two lowered ends; otherwise four stepped blocks form a
     * diagonal handset.
     */
    static void drawHandset(GuiGraphics g, int x, int y, int color, boolean hangup) {
        if (hangup) {
            g.fill(x - 10, y - 5, x + 10, y - 1, color);
            g.fill(x - 13, y - 2, x - 7, y + 6, color);
            g.fill(x + 7, y - 2, x + 13, y + 6, color);
        } else {
            g.fill(x - 10, y - 11, x - 3, y - 2, color);
            g.fill(x - 7, y - 3, x - 2, y + 4, color);
            g.fill(x - 3, y + 1, x + 4, y + 7, color);
            g.fill(x + 3, y + 3, x + 12, y + 10, color);
        }
    }

    /**
     * A sound name and the time at which tickAudio plays it.
     */
    private record ScheduledSound(long at, String sound) {}

    /**
     * The voice chat settings that controlVoice overrides, in the order they are captured and
     * restored.
     */
    private record VoiceSettings(
            boolean hideIcons,
            boolean hud,
            boolean group,
            boolean names,
            MicrophoneActivationType activation,
            boolean muted,
            boolean disabled,
            boolean onboarding) {}

    /**
     * Plays the sound event "calls.<name>" in the mobilenetworks namespace on the master channel.
     */
    private static final class PhoneSound extends AbstractTickableSoundInstance {
        PhoneSound(String name, boolean loop) {
            super(SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("mobilenetworks", "calls." + name)),
                    SoundSource.MASTER,
                    SoundInstance.createUnseededRandom());
            volume = 1;
            pitch = 1;
            // Relative with no attenuation, so the sound plays at full volume wherever the player
            // stands.
            relative = true;
            looping = loop;
            delay = 0;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        /**
         * Empty, so the sound never stops itself; it ends when finished, or when it loops until
         * play or stopSounds stops it.
         */
        @Override
        public void tick() {}
    }
}
