/*
 * Runs Gram's client requests against the server through the host. Setup creates one network at an
 * antenna as Alex and connects him to it, since Gram goes offline without a connection, as the
 * last test shows. Each helper sends a request, flushes the host so the server answers, and
 * returns the first reply given to the callback. Uploads return a media id that PUBLISH accepts as
 * a photo, so publish chains upload and PUBLISH. The first test goes through GramScreen and the
 * camera; the others call GramClient directly and read its static state: active, accounts, unread
 * and online.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Gram as the client uses it: GramClient's requests cross the stand-in connection to the server's store. */
class GramFlowTest {
    private StandInHost host;
    private ServerPlayer alex;
    private static final BlockPos ANTENNA = new BlockPos(0, 64, 5);

    @BeforeEach
    void connect() {
        host = StandInHost.boot();
        alex = host.join("Alex");
        host.place(ANTENNA, MobileNetworks.ANTENNA.get());
        host.sendToServerAs(alex, new ModNetwork.AntennaActionPayload(ANTENNA, 0, "Red"));
        host.flush();
        // The network just created is the only one, so its key is taken as the id.
        connect(MobileNetworkData.get(host.server()).networks.keySet().iterator().next());
    }

    private void connect(String network) {
        host.sendToServerAs(alex, new ModNetwork.SelectNetworkPayload(network));
        host.flush();
    }

    @AfterEach
    void stop() { host.stop(); }

    private GramModel.Reply ask(String action, String target, String text, List<String> photos, long offset, boolean flag) {
        List<GramModel.Reply> replies = new ArrayList<>();
        // Replies are delivered during flush, so getFirst after it throws if the server sent none.
        GramClient.request(action, GramClient.active, target, text, "", photos, offset, flag, replies::add);
        host.flush();
        return replies.getFirst();
    }

    private GramModel.Reply ask(String action, String target, String text) { return ask(action, target, text, List.of(), 0, false); }

    private String upload() throws IOException {
        List<GramModel.Reply> replies = new ArrayList<>();
        // A blank 16x16 RGB image is encoded and uploaded; the reply's media field is the id that
        // PUBLISH takes.
        GramClient.upload(GramImages.encode(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)), replies::add);
        host.flush();
        return replies.getFirst().media();
    }

    /**
     * Each post gets one freshly uploaded photo, and the returned id is the first post in the
     * reply.
     */
    private String publish(String caption) throws IOException { return ask("PUBLISH", "", caption, List.of(upload()), 0, false).posts().getFirst().id(); }

    @Test
    void signsUpWithAnAvatarTakenByTheCamera() throws InterruptedException {
        Minecraft.getInstance().setScreen(new GramScreen());
        host.flush();
        host.render();
        Minecraft.getInstance().screen.mouseScrolled(200, 120, 0, -2); // the name field is below the fold
        click(200, 115); // the name field
        host.type("alex.cam");
        click(213, 178); // Continuar
        click(213, 120); // the empty avatar opens the camera
        host.render();
        ThreadPoolExecutor worker = (ThreadPoolExecutor) GramClient.IMAGE_WORKER;
        // Counts the finished image tasks. After key 32 the loop waits up to 400 × 5 ms, about 2
        // s, for one more task to finish.
        long done = worker.getCompletedTaskCount();
        host.key(32);
        for (int i = 0; i < 400 && worker.getCompletedTaskCount() == done; i++) Thread.sleep(5);
        host.flush();
        click(213, 178); // Crear cuenta
        assertEquals("alex.cam", GramClient.current().name());
        assertFalse(GramClient.current().avatar().isEmpty());
    }

    /** The screen registers what can be clicked while it draws, as in the game. */
    private void click(int x, int y) {
        host.render();
        host.click(x, y);
    }

    @Test
    void switchesAccount() {
        // CREATE returns the new account as the active one.
        String first = ask("CREATE", "", "primera").active();
        ask("CREATE", "", "segunda");
        // SELECT takes the account id as its second argument. The reply is dropped because the
        // test reads GramClient's state instead.
        GramClient.request("SELECT", first, "", "", "", List.of(), 0, false, reply -> {});
        host.flush();
        assertEquals(first, GramClient.active);
        // Accounts stay in creation order.
        assertEquals(List.of("primera", "segunda"), GramClient.accounts.stream().map(GramModel.Account::name).toList());
    }

    @Test
    void publishesAPostWithTwoPhotos() throws IOException {
        ask("CREATE", "", "alex");
        List<String> photos = List.of(upload(), upload());
        GramModel.Post post = ask("PUBLISH", "", "dos fotos", photos, 0, false).posts().getFirst();
        assertEquals(photos, post.photos());
        assertTrue(post.owned());
        assertEquals(post, ask("FEED", "", "").posts().getFirst());
    }

    @Test
    void pagesTheFeedNewestFirst() throws IOException {
        ask("CREATE", "", "alex");
        for (int i = 0; i < 12; i++) publish("post " + i);
        GramModel.Reply first = ask("FEED", "", "");
        assertEquals("post 11", first.posts().getFirst().caption());
        // more says another page exists, and the cursor from this reply starts it.
        assertTrue(first.more());
        GramModel.Reply second = ask("FEED", "", "", List.of(), first.cursor(), false);
        // The second page ends the feed with the two oldest posts.
        assertEquals(List.of("post 1", "post 0"), second.posts().stream().map(GramModel.Post::caption).toList());
        assertFalse(second.more());
    }

    @Test
    void aLikeNotifiesTheAuthor() throws IOException {
        String author = ask("CREATE", "", "autor").active();
        String post = publish("hola");
        ask("CREATE", "", "fan");
        // A flag of true likes the post, and the reply carries the updated post.
        GramModel.Post liked = ask("LIKE", post, "", List.of(), 0, true).posts().getFirst();
        assertEquals(1, liked.likes());
        assertTrue(liked.liked());
        GramClient.request("SELECT", author, "", "", "", List.of(), 0, false, reply -> {});
        host.flush();
        // Selecting the author shows one unread notice, and listing the notices resets the count
        // to 0.
        assertEquals(1, GramClient.unread);
        GramModel.Notice notice = ask("NOTICES", "", "").notices().getFirst();
        assertEquals(List.of("fan", post), List.of(notice.name(), notice.post()));
        assertEquals(0, GramClient.unread);
    }

    @Test
    void commentsUpTo240Characters() throws IOException {
        ask("CREATE", "", "alex");
        String post = publish("hola");
        GramModel.Reply reply = ask("COMMENT", post, "que bonito");
        assertEquals("que bonito", reply.comments().getFirst().text());
        assertEquals(1, reply.posts().getFirst().comments());
        // 241 characters, one past the limit, is refused with an error.
        assertEquals("El comentario no puede pasar de 240 caracteres.", ask("COMMENT", post, "x".repeat(241)).error());
    }

    @Test
    void deletesOwnPost() throws IOException {
        ask("CREATE", "", "alex");
        String post = publish("hola");
        // An empty error means the delete succeeded.
        assertEquals("", ask("DELETE", post, "").error());
        assertTrue(ask("FEED", "", "").posts().isEmpty());
        assertEquals("La publicacion ya no existe.", ask("POST", post, "").error());
    }

    @Test
    void aDiscardedPhotoCannotBePublished() throws IOException {
        ask("CREATE", "", "alex");
        String photo = upload();
        // Discarding the uploaded photo makes the server refuse it later.
        ask("DISCARD", photo, "");
        assertEquals("La foto ya no esta disponible. Vuelve a tomarla.", ask("PUBLISH", "", "", List.of(photo), 0, false).error());
    }

    @Test
    void withoutServiceGramIsOffline() {
        GramClient.probe();
        host.flush();
        assertTrue(GramClient.online());
        // Selecting an empty network id disconnects Alex; after a tick the client reports offline
        // and requests fail with an error.
        connect("");
        host.tick();
        assertFalse(GramClient.online());
        assertTrue(ask("SESSION", "", "").error().startsWith("Sin internet"));
    }
}
