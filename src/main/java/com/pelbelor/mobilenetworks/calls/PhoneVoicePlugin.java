/*
 * Forwards call audio through the Simple Voice Chat API: every microphone packet is cancelled and,
 * if the sender has an unexpired route, re-sent as a static packet to the route's receiver on a
 * channel named by the call id. Entity, locational, group and foreign static audio are all
 * cancelled at priority 1000, and a static packet passes only while the thread-local marker set by
 * microphone still matches the current route. Routes are an immutable map replaced whole by
 * updateRoutes and emptied when the voice server stops.
 */
package com.pelbelor.mobilenetworks.calls;

import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.client.CallClient;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.util.Map;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

@ForgeVoicechatPlugin
public final class PhoneVoicePlugin implements VoicechatPlugin {
    /**
     * Swapped as a whole so the voice thread always reads one complete map.
     */
    private static volatile Map<UUID, CallEngine.Route> routes = Map.of();
    /**
     * Set only around the static send in microphone, on the thread performing it.
     */
    private static final ThreadLocal<Forwarding> forwarding = new ThreadLocal<>();

    @Override
    public String getPluginId() {
        return "mobilenetworks_calls";
    }

    public static void updateRoutes(Map<UUID, CallEngine.Route> next) {
        routes = Map.copyOf(next);
    }

    @Override
    public void registerEvents(EventRegistration events) {
        events.registerEvent(MicrophonePacketEvent.class, this::microphone, 1_000);
        events.registerEvent(EntitySoundPacketEvent.class, Event::cancel, 1_000);
        events.registerEvent(LocationalSoundPacketEvent.class, Event::cancel, 1_000);
        // Static packets not sent by microphone carry no marker and are cancelled.
        events.registerEvent(StaticSoundPacketEvent.class, event -> {
            Forwarding current = forwarding.get();
            if (current == null || !authorized(current)) {
                event.cancel();
            }
        }, 1_000);
        events.registerEvent(CreateGroupEvent.class, Event::cancel, 1_000);
        events.registerEvent(JoinGroupEvent.class, Event::cancel, 1_000);
        events.registerEvent(VoicechatServerStoppedEvent.class, e -> updateRoutes(Map.of()));
        // Client-side voice handlers are registered only on the physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            CallClient.registerVoiceEvents(events);
        }
    }

    private void microphone(MicrophonePacketEvent event) {
        // Cancelled first so the original proximity packet is never heard, even when no route
        // applies.
        event.cancel();
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null) {
            return;
        }
        UUID id = sender.getPlayer().getUuid();
        CallEngine.Route route = routes.get(id);
        // Checking expiresAt against PhoneCalls.now stops audio once a lease lapses, even if no
        // new map arrived.
        if (route == null || PhoneCalls.now() >= route.expiresAt()) {
            return;
        }
        VoicechatConnection receiver = event.getVoicechat().getConnectionOf(route.receiver());
        if (receiver == null || !receiver.isConnected()) {
            return;
        }
        forwarding.set(new Forwarding(id, route));
        try {
            event.getVoicechat().sendStaticSoundPacketTo(receiver, event.getPacket()
                    .staticSoundPacketBuilder()
                    .channelId(route.callId())
                    .sender(id)
                    .build());
        } finally {
            // Cleared in finally so a failed send never leaves a marker on the thread.
            forwarding.remove();
        }
    }

    /**
     * Rechecks the live map because routes can change between the lookup in microphone and the
     * static event.
     */
    private static boolean authorized(Forwarding marker) {
        CallEngine.Route current = routes.get(marker.sender);
        return current != null
                && PhoneCalls.now() < current.expiresAt()
                && current.callId().equals(marker.route.callId())
                && current.receiver().equals(marker.route.receiver());
    }

    private record Forwarding(UUID sender, CallEngine.Route route) {
    }
}
