package com.pelbelor.mobilenetworks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.pelbelor.mobilenetworks.GramNetwork;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Gram's client state: the session mirrored from the last reply, the signal, the callbacks of
 * requests in flight, and the photos turned into textures.
 */
@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class GramClient {
    /**
     * One thread and no queue: a photo handed over while another is still encoding is rejected,
     * which GramCamera reports instead of piling up captures.
     */
    static final ExecutorService IMAGE_WORKER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
        Thread thread = new Thread(task, "Gram photo");
        thread.setDaemon(true);
        return thread;
    });
    private static final int CACHED = 40;
    static String active = "";
    static List<GramModel.Account> accounts = List.of();
    static GramNetwork.GramSignalPayload link = new GramNetwork.GramSignalPayload(false, SignalTier.DEFAULT);
    static boolean signalKnown;
    static int unread;
    private static int lastRequest, lastLocal, lastTexture;
    private static final Map<Integer, Consumer<GramModel.Reply>> waiting = new HashMap<>();
    // Access order, so the first entry is the photo drawn longest ago.
    private static final Map<String, ResourceLocation> photos = new LinkedHashMap<>(16, 0.75F, true);
    private static final Map<String, ResourceLocation> locals = new HashMap<>();
    private static final Set<String> fetching = new HashSet<>(), missing = new HashSet<>();

    private GramClient() {}

    static boolean online() { return signalKnown && link.online(); }

    static GramModel.Account current() {
        return accounts.stream().filter(account -> account.id().equals(active)).findFirst().orElse(null);
    }

    static void probe() { ModNetwork.sendToServer(new GramNetwork.GramProbePayload()); }

    static void request(String action, String account, String target, String text, String location, List<String> photos, long offset, boolean flag, Consumer<GramModel.Reply> done) {
        waiting.put(++lastRequest, done);
        ModNetwork.sendToServer(new GramNetwork.GramRequestPayload(lastRequest, new GramModel.Request(action, account, target, text, location, List.copyOf(photos), offset, flag)));
    }

    static void upload(byte[] jpeg, Consumer<GramModel.Reply> done) {
        waiting.put(++lastRequest, done);
        ModNetwork.sendToServer(new GramNetwork.GramUploadPayload(lastRequest, jpeg));
    }

    public static void receive(GramNetwork.GramReplyPayload payload) {
        // The session is taken before the callback runs, so it already sees the account a
        // CREATE or SELECT made active.
        GramModel.Reply reply = payload.reply();
        accounts = reply.accounts(); active = reply.active(); unread = reply.unread();
        Consumer<GramModel.Reply> done = waiting.remove(payload.id());
        if (done != null) done.accept(reply);
    }

    public static void receivePhoto(GramNetwork.GramPhotoPayload payload) {
        fetching.remove(payload.id());
        ResourceLocation texture = payload.jpeg().length == 0 ? null : texture(payload.jpeg());
        if (texture == null) { missing.add(payload.id()); return; }
        photos.put(payload.id(), texture);
        for (Iterator<ResourceLocation> old = photos.values().iterator(); photos.size() > CACHED; ) { release(old.next()); old.remove(); }
    }

    public static void receiveSignal(GramNetwork.GramSignalPayload payload) {
        boolean wasOnline = online();
        link = payload; signalKnown = true;
        // Photos refused while offline may be had now.
        if (online() && !wasOnline) missing.clear();
        if (Minecraft.getInstance().screen instanceof GramScreen screen) screen.connectionChanged(wasOnline);
    }

    /** Draws a photo as a square; until it has arrived (or if it never will) a grey tile. */
    static void image(GuiGraphics g, String id, int x, int y, int size) {
        ResourceLocation texture = id.startsWith("local:") ? locals.get(id) : photos.get(id);
        if (texture != null) { g.blit(texture, x, y, 0, 0, size, size, size, size); return; }
        g.fill(x, y, x + size, y + size, 0xFFE4E6EB);
        if (id.isEmpty()) GramIcons.draw(g, GramIcons.Icon.PERSON, x + size / 2, y + size / 2, 0xFFACB2BD, true);
        else if (!id.startsWith("local:") && online() && !missing.contains(id) && fetching.add(id)) ModNetwork.sendToServer(new GramNetwork.GramFetchPayload(id));
    }

    /** Shows a photo not yet uploaded; the id is valid until releaseLocal. */
    static String local(byte[] jpeg) {
        String id = "local:" + ++lastLocal;
        ResourceLocation texture = texture(jpeg);
        if (texture != null) locals.put(id, texture);
        return id;
    }

    static void releaseLocal(String id) {
        ResourceLocation texture = locals.remove(id);
        if (texture != null) release(texture);
    }

    private static ResourceLocation texture(byte[] jpeg) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            return null;
        }
        if (image == null) return null;
        NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // ARGB from ImageIO to the ABGR that NativeImage keeps.
                int argb = image.getRGB(x, y);
                pixels.setPixelRGBA(x, y, 0xFF000000 | (argb & 0xFF) << 16 | argb & 0xFF00 | argb >> 16 & 0xFF);
            }
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("mobilenetworks", "gram/photo_" + ++lastTexture);
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(pixels));
        return location;
    }

    private static void release(ResourceLocation texture) { Minecraft.getInstance().getTextureManager().release(texture); }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The next server has its own accounts and photos; nothing of this one is kept.
        active = ""; accounts = List.of(); unread = 0; signalKnown = false;
        link = new GramNetwork.GramSignalPayload(false, SignalTier.DEFAULT);
        waiting.clear(); fetching.clear(); missing.clear();
        photos.values().forEach(GramClient::release); photos.clear();
        locals.values().forEach(GramClient::release); locals.clear();
    }
}
