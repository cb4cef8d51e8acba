/*
 * Runs a phone-style photo sharing app inside a fixed-scale panel, where one Page value picks the
 * body, header title and footer action that render. go() switches pages and bumps viewEpoch and
 * loadSerial, so replies that belong to an older view are dropped. Server work goes through
 * GramClient.request with an action string, and each callback first checks disposed before it
 * either fills the error banner or applies the reply. Clickable areas are not widgets: every frame
 * clears hits, and the drawing helpers re-add rectangles with their actions for mouseClicked to
 * test. Captured photos stay in draft or avatarDraft until they are published, kept or discarded.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.gram.GramStore;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GramScreen extends FixedScaleScreen {
    /**
     * Shared palette used for text, divider lines, accents and the liked heart.
     */
    private static final int INK = 0xFF181B22, MUTED = 0xFF737985, LINE = 0xFFE4E6EB, BLUE = 0xFF187FC4, RED = 0xFFE83D58;
    /**
     * Formats post and notice creation times in the system time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());
    /**
     * cameraReturn is the page the camera goes back to after a shot or Back; detailReturn is the
     * page that opened comments or a post detail, so back() can return to it.
     */
    private Page page = Page.LOADING, cameraReturn = Page.EDITOR, detailReturn = Page.FEED;
    private final List<GramModel.Post> posts = new ArrayList<>();
    private final List<GramModel.Comment> comments = new ArrayList<>();
    private final List<GramModel.Notice> notices = new ArrayList<>();
    private final List<Photo> draft = new ArrayList<>();
    /**
     * Click targets for the current frame only; cleared at the start of renderFixed and refilled
     * by icon, command and hit.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Wrapped-text caches keyed by post, comment or notice id; they depend on sw(), so initFixed
     * clears them when the panel may have changed size.
     */
    private final Map<String, Layout> layouts = new HashMap<>();
    private final Map<String, List<FormattedCharSequence>> commentLines = new HashMap<>(), noticeLines = new HashMap<>();
    /**
     * Current photo index per post id; a missing entry means the first photo.
     */
    private final Map<String, Integer> carousel = new HashMap<>();
    /**
     * Each widget's offset from bodyTop(), used by positionFields to move it with the scroll.
     */
    private final Map<AbstractWidget, Integer> fieldOffsets = new HashMap<>();
    /**
     * Ids of posts with a like request still in flight; like() refuses a second toggle for the
     * same id until the reply arrives.
     */
    private final Set<String> pendingLikes = new HashSet<>();
    private Photo avatarDraft;
    /**
     * A non-empty deleting holds the id of the post whose delete confirmation modal is open.
     */
    private String username = "", caption = "", location = "", comment = "", error = "", commentPost = "", deleting = "";
    /**
     * disposed makes late callbacks do nothing, busy blocks hits and input while a request runs,
     * and drawingBody tells hit() to clip targets to the body area.
     */
    private boolean started, disposed, busy, loading, more, dropdown, avatarExisting, cameraAvatar, dragCamera, confirmExit, drawingBody;
    /**
     * viewEpoch changes on every page change and on going offline; loadSerial identifies the
     * newest loadPosts request so older replies are ignored.
     */
    private int scroll, maxScroll, viewEpoch, menuScroll, loadSerial;
    /**
     * Paging position from the last list reply, sent again as the offset when appending.
     */
    private long cursor;
    /**
     * Camera zoom factor, kept between 1.0 and 4.0.
     */
    private double zoom = 1.0;
    private String tooltip = "";
    private int mouseX, mouseY;
    private EditBox usernameBox, locationBox;
    private GramTextBox captionBox, commentBox;

    public GramScreen() { super(Component.literal("Gram")); }

    /**
     * Runs on each init: caches are cleared and widgets rebuilt for the current page, and the
     * session starts only once (started) and only while online.
     */
    @Override protected void initFixed() {
        layouts.clear(); commentLines.clear(); noticeLines.clear();
        rebuild();
        if (!started && GramClient.online()) startSession();
        GramClient.probe();
    }

    /**
     * Sends SESSION; on error started is reset so a later connectionChanged can retry, otherwise
     * an empty active account leads to signup and any other account to the feed.
     */
    private void startSession() {
        started = true; busy = true;
        GramClient.request("SESSION", "", "", "", "", List.of(), 0, false, reply -> {
            if (disposed) return;
            busy = false;
            if (!reply.error().isEmpty()) { started = false; error = reply.error(); return; }
            if (GramClient.active.isEmpty()) go(Page.SIGNUP);
            else { go(Page.FEED); loadPosts(false); }
        });
    }

    /**
     * Reacts to connectivity changes: going offline drops all loaded lists and bumps viewEpoch and
     * loadSerial so requests in flight are ignored.
     */
    void connectionChanged(boolean wasOnline) {
        if (disposed) return;
        if (!GramClient.online()) {
            busy = false; loading = false; dropdown = false; deleting = ""; error = ""; viewEpoch++; loadSerial++;
            posts.clear(); layouts.clear(); comments.clear(); notices.clear(); pendingLikes.clear();
            commentLines.clear(); noticeLines.clear(); GramCamera.close();
        } else if (!started) startSession();
        else if (!wasOnline) {
            error = "";
            // List pages are reloaded after reconnecting; comments, notices and detail fall back
            // to the main feed, while editor and signup keep their state.
            if (page == Page.FEED || page == Page.PROFILE || page == Page.COMMENTS || page == Page.NOTICES || page == Page.DETAIL) feed(page == Page.PROFILE);
        }
    }

    /**
     * Central page switch: closes the camera when leaving it and resets scroll, dropdown and error
     * for the new page.
     */
    private void go(Page next) {
        if (page == Page.CAMERA && next != Page.CAMERA) GramCamera.close();
        // Bumping viewEpoch and loadSerial invalidates pending loads, and clearing loading lets
        // the new page start its own load at once.
        page = next; scroll = 0; maxScroll = 0; dropdown = false; error = ""; viewEpoch++; loading = false; loadSerial++;
        rebuild();
    }

    /**
     * Recreates the text widgets for the current page, seeding them from username, caption,
     * location and comment so typed text survives each rebuild.
     */
    private void rebuild() {
        clearWidgets();
        fieldOffsets.clear(); usernameBox = locationBox = null; captionBox = commentBox = null;
        if (page == Page.SIGNUP) usernameBox = edit("Usuario", username, 20, 92, value -> username = value);
        else if (page == Page.EDITOR) {
            int thumb = thumbSize();
            // Caption box sits under the thumbnail row and accepts up to 500 characters, matching
            // the counter drawn by editor().
            captionBox = new GramTextBox(font, sx() + 10, bodyTop() + thumb + 32, sw() - 20, 66, 500, caption, value -> caption = value);
            addField(captionBox, thumb + 32);
            locationBox = edit("Ubicacion", location, 64, thumb + 130, value -> location = value);
        } else if (page == Page.CAMERA) {
            // Slider value is normalised as (zoom - 1) / 3, so zoom 1.0 gives 0 and 4.0 gives 1.
            AbstractSliderButton slider = new AbstractSliderButton(sx() + 22, bodyTop() + cameraSize() + 24, sw() - 44, 20, Component.empty(), (zoom - 1.0) / 3.0) {
                { updateMessage(); }
                @Override protected void updateMessage() { setMessage(Component.literal(String.format(Locale.ROOT, "%.1fx", zoom))); }
                // Reverses the mapping: value 0.5 gives zoom 1.0 + 1.5 = 2.5.
                @Override protected void applyValue() { zoom = 1.0 + value * 3.0; }
                @Override public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                    g.fill(getX(), getY() + 9, getX() + getWidth(), getY() + 11, LINE);
                    // The handle is 8 pixels wide, so it moves across width minus 8 and stays
                    // inside the track.
                    int handle = getX() + (int) (value * (getWidth() - 8));
                    g.fill(handle, getY() + 5, handle + 8, getY() + 15, BLUE);
                    g.drawString(GramScreen.this.font, getMessage(), getX() + getWidth() / 2 - GramScreen.this.font.width(getMessage()) / 2, getY() - 9, INK, false);
                }
            };
            addField(slider, cameraSize() + 24);
        } else if (page == Page.COMMENTS) {
            // The comment box is not in fieldOffsets, so it stays docked above the footer instead
            // of scrolling; it takes up to 240 characters.
            commentBox = new GramTextBox(font, sx() + 8, dockY() - 51, sw() - 46, 42, 240, comment, value -> comment = value);
            addRenderableWidget(commentBox);
        }
        // Applies the current scroll to the new widgets straight away.
        positionFields();
    }

    /**
     * Builds a borderless single-line box whose responder writes each change back into a screen
     * field.
     */
    private EditBox edit(String label, String value, int max, int offset, Consumer<String> changed) {
        EditBox box = new EditBox(font, sx() + 12, bodyTop() + offset, sw() - 24, 20, Component.literal(label));
        box.setMaxLength(max); box.setValue(value); box.setResponder(changed); box.setBordered(false);
        box.setTextColor(INK); box.setTextColorUneditable(MUTED); box.setTextShadow(false);
        addField(box, offset);
        return box;
    }

    private void addField(AbstractWidget field, int offset) { fieldOffsets.put(field, offset); addRenderableWidget(field); }
    /**
     * Widget y is bodyTop + offset - scroll; called every frame and after scrolling.
     */
    private void positionFields() { fieldOffsets.forEach((field, offset) -> field.setY(bodyTop() + offset - scroll)); }

    /**
     * Generic request wrapper: marks busy, and only when the reply has no error does accepted run;
     * otherwise the error shows in the banner.
     */
    private void operation(String action, String account, String target, String text, String loc, List<String> photos, long offset, boolean flag, Consumer<GramModel.Reply> accepted) {
        busy = true; error = "";
        GramClient.request(action, account, target, text, loc, photos, offset, flag, reply -> {
            if (disposed) return;
            busy = false;
            if (!reply.error().isEmpty()) error = reply.error();
            else accepted.accept(reply);
        });
    }

    /**
     * Loads the profile or main feed depending on the page; append continues from cursor,
     * otherwise it starts at offset 0.
     */
    private void loadPosts(boolean append) {
        // Only one post load runs at a time.
        if (loading) return;
        loading = true; error = "";
        // Epoch, serial and account are captured so the reply can be checked against the state
        // that exists when it arrives.
        int epoch = viewEpoch, serial = ++loadSerial;
        String account = GramClient.active;
        String action = page == Page.PROFILE ? "PROFILE" : "FEED";
        GramClient.request(action, account, "", "", "", List.of(), append ? cursor : 0, false, reply -> {
            // A newer load replaced this one, which now owns the loading flag, so this reply is
            // dropped without touching it.
            if (disposed || serial != loadSerial) return;
            // The page or account changed meanwhile: the load ends but its data is not shown.
            if (epoch != viewEpoch || !account.equals(GramClient.active)) { loading = false; return; }
            loading = false;
            if (!reply.error().isEmpty()) { error = reply.error(); return; }
            // A fresh load replaces the list and its cached layouts and returns to the top.
            if (!append) { posts.clear(); layouts.clear(); scroll = 0; }
            // Posts whose id is already present are skipped, so overlapping pages add no
            // duplicates.
            for (GramModel.Post post : reply.posts()) if (posts.stream().noneMatch(old -> old.id().equals(post.id()))) posts.add(post);
            // Keep at most 64 posts: drop the oldest and shift the scroll by their height.
            while (posts.size() > 64) {
                GramModel.Post removed = posts.removeFirst();
                // Example: a removed post 300 pixels tall with scroll 1000 leaves scroll 700, so
                // the same posts stay in view.
                scroll = Math.max(0, scroll - layout(removed).height);
                layouts.remove(removed.id()); carousel.remove(removed.id());
            }
            // more controls whether the Load more button is drawn.
            cursor = reply.cursor(); more = reply.more();
        });
    }

    /**
     * loading is cleared first so a load left from the previous view cannot block the new one;
     * posts are emptied so the list shows its loading text.
     */
    private void feed(boolean profile) { loading = false; go(profile ? Page.PROFILE : Page.FEED); posts.clear(); loadPosts(false); }

    private void createAccount() {
        // Names need 3 to 20 letters, digits, underscores or periods; error is set after go()
        // because go() clears it.
        if (!username.trim().matches("[A-Za-z0-9_.]{3,20}")) { go(Page.SIGNUP); error = "Usa de 3 a 20 letras, numeros, puntos o guiones bajos."; return; }
        // The avatar is uploaded first, or an empty id is passed when there is none, then CREATE
        // sends it as target and the trimmed name as text.
        uploadAvatar(image -> operation("CREATE", "", image, username.trim(), "", List.of(), 0, false, reply -> { keepAvatar(); username = ""; feed(false); }));
    }

    /**
     * Passes an empty id straight on when no avatar photo was taken.
     */
    private void uploadAvatar(Consumer<String> next) {
        if (avatarDraft == null) { next.accept(""); return; }
        uploadPhoto(avatarDraft, next);
    }

    /**
     * A photo with a remote id is not uploaded again, so retrying a publish skips the photos that
     * already went up.
     */
    private void uploadPhoto(Photo photo, Consumer<String> next) {
        if (!photo.remote.isEmpty()) { next.accept(photo.remote); return; }
        busy = true; error = "";
        GramClient.upload(photo.jpeg, reply -> {
            if (disposed) return;
            busy = false;
            if (!reply.error().isEmpty()) { error = reply.error(); return; }
            // The remote id is stored before continuing so later steps and discard() can use it.
            photo.remote = reply.media();
            next.accept(photo.remote);
        });
    }

    /**
     * Uploads draft photos one by one, each callback calling publish(index + 1), then sends
     * PUBLISH. Example with two photos: publish(0) uploads the first, publish(1) the second,
     * publish(2) publishes; a failed upload ends the chain because its callback is not called.
     */
    private void publish(int index) {
        if (draft.isEmpty()) { error = "Toma una foto antes de publicar."; return; }
        if (index < draft.size()) { uploadPhoto(draft.get(index), ignored -> publish(index + 1)); return; }
        operation("PUBLISH", GramClient.active, "", caption, location, draft.stream().map(p -> p.remote).toList(), 0, false, reply -> {
            // After publishing only the local handles are released; the remote ids now belong to
            // the post.
            for (Photo photo : draft) GramClient.releaseLocal(photo.local);
            draft.clear(); caption = ""; location = ""; feed(false);
        });
    }

    /**
     * cameraAvatar decides whether the shot becomes the avatar or a post photo; zoom starts at 1.0
     * each time.
     */
    private void startCamera(boolean avatar) {
        cameraAvatar = avatar; cameraReturn = avatar ? Page.AVATAR : Page.EDITOR; zoom = 1.0; go(Page.CAMERA);
    }

    /**
     * The camera counts as live only on the camera page, online, and with no capture or request
     * pending.
     */
    boolean cameraActive() { return page == Page.CAMERA && !busy && GramClient.online(); }
    double cameraZoom() { return zoom; }

    /**
     * Capture is asynchronous; busy blocks a second shot until one of the two callbacks runs.
     */
    private void shutter() {
        if (busy || !GramClient.online()) return;
        busy = true; error = "";
        GramCamera.capture(bytes -> {
            if (disposed) return;
            busy = false;
            Photo photo = new Photo(bytes, GramClient.local(bytes));
            // An avatar shot replaces and releases the previous draft; a post holds at most two
            // photos, and a third shot's local handle is released at once.
            if (cameraAvatar) { releaseAvatar(); avatarDraft = photo; }
            else if (draft.size() < 2) draft.add(photo);
            else GramClient.releaseLocal(photo.local);
            go(cameraReturn);
        }, message -> { if (!disposed) { busy = false; error = message; } });
    }

    /**
     * Replaces every post whose id matches with the newer copy.
     */
    private void updatePost(GramModel.Post post) {
        for (int i = 0; i < posts.size(); i++) if (posts.get(i).id().equals(post.id())) posts.set(i, post);
    }

    /**
     * Set.add returns false when a request is already pending, so repeated clicks are ignored; the
     * flag sent is the opposite of the current liked state.
     */
    private void like(GramModel.Post post) {
        if (!pendingLikes.add(post.id())) return;
        String account = GramClient.active;
        GramClient.request("LIKE", account, post.id(), "", "", List.of(), 0, !post.liked(), reply -> {
            // The pending mark is cleared even when the screen was closed or the account switched,
            // before the reply is ignored.
            pendingLikes.remove(post.id());
            if (disposed || !account.equals(GramClient.active)) return;
            if (!reply.error().isEmpty()) error = reply.error(); else reply.posts().forEach(this::updatePost);
        });
    }

    /**
     * Remembers the calling page for back() and empties the old thread before loading the new one.
     */
    private void openComments(GramModel.Post post) {
        detailReturn = page; commentPost = post.id(); comment = ""; comments.clear(); commentLines.clear(); go(Page.COMMENTS); loadComments(false, false);
    }

    /**
     * With send the COMMENT action posts the typed text; without it COMMENTS lists the thread.
     * Append continues from cursor.
     */
    private void loadComments(boolean append, boolean send) {
        int epoch = viewEpoch;
        operation(send ? "COMMENT" : "COMMENTS", GramClient.active, commentPost, send ? comment : "", "", List.of(), append ? cursor : 0, false, reply -> {
            // Replies arriving after the page changed are ignored.
            if (epoch != viewEpoch) return;
            // Any non-append reply, including the one after sending, replaces the list.
            if (!append) { comments.clear(); commentLines.clear(); scroll = 0; }
            comments.addAll(reply.comments());
            // Keeps at most 80 comments, dropping the oldest and lifting scroll by its row height;
            // a three-line comment removes max(44, 25 + 30) = 55 pixels.
            while (comments.size() > 80) {
                GramModel.Comment removed = comments.removeFirst();
                List<FormattedCharSequence> lines = commentLines.remove(removed.id());
                int count = lines == null ? font.split(Component.literal(removed.text()), sw() - 52).size() : lines.size();
                scroll = Math.max(0, scroll - Math.max(44, 25 + count * 10));
            }
            // Posts in the reply refresh the matching local copies.
            cursor = reply.cursor(); more = reply.more(); reply.posts().forEach(this::updatePost);
            // After sending, the text is cleared and rebuild() recreates an empty comment box.
            if (send) { comment = ""; rebuild(); }
        });
    }

    /**
     * A first load switches to the notices page and empties the list; append only adds the next
     * page.
     */
    private void openNotices(boolean append) {
        if (!append) { go(Page.NOTICES); notices.clear(); noticeLines.clear(); }
        int epoch = viewEpoch;
        operation("NOTICES", GramClient.active, "", "", "", List.of(), append ? cursor : 0, false, reply -> {
            if (epoch != viewEpoch) return;
            notices.addAll(reply.notices()); cursor = reply.cursor(); more = reply.more();
        });
    }

    /**
     * The page changes only once the post arrives; detail shows just that post, and more is
     * cleared so no Load more button appears.
     */
    private void openPost(String id) {
        operation("POST", GramClient.active, id, "", "", List.of(), 0, false, reply -> { detailReturn = page; go(Page.DETAIL); posts.clear(); posts.addAll(reply.posts()); more = false; });
    }

    /**
     * Draw order matters: background, header, clipped body and widgets, footer, error banner,
     * scrollbar, then the dropdown and modal, whose own hits replace the ones beneath.
     */
    @Override protected void renderFixed(GuiGraphics g, int mx, int my, float partial) {
        GramCamera.completedScene(g);
        mouseX = mx; mouseY = my; hits.clear(); tooltip = "";
        int x = panelX(), y = panelY(), w = panelWidth(), h = panelHeight();
        g.fill(0, 0, width, height, page == Page.CAMERA ? 0x33000000 : 0x77000000);
        g.fill(x, y, x + w, y + h, 0xFF0C0D10);
        g.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF33353B);
        g.fill(sx(), sy(), sx() + sw(), dockY() + 28, 0xFFFFFFFF);
        g.fill(x + w / 2 - 19, y + 4, x + w / 2 + 19, y + 6, 0xFF71747D);
        icon(g, GramIcons.Icon.BACK, sx() + 2, sy(), 24, 20, "Volver", this::back, true, INK, false);
        g.drawString(font, "Gram", sx() + 29, sy() + 6, INK, false);
        signal(g); header(g);
        if (!GramClient.online()) {
            // Offline, every earlier hit is dropped and only the Back target is registered again.
            g.flush(); hits.clear(); tooltip = ""; hit(sx() + 2, sy(), 24, 20, "Volver", this::back, true);
            center(g, GramClient.signalKnown ? "Sin internet" : "Conectando...", bodyTop() + 62, INK);
            if (GramClient.signalKnown) {
                paragraph(g, font.split(Component.literal("Necesitas una red con cobertura para usar Gram."), sw() - 32), sx() + 16, bodyTop() + 86, MUTED, false);
                command(g, sx() + 20, dockY() - 34, sw() - 40, 24, "Reintentar", GramClient::probe, false, true);
            }
            return;
        }
        // Fields are repositioned each frame so they track scroll and any layout change.
        positionFields();
        // drawingBody makes hit() clip targets to the body, matching the clip area set here.
        drawingBody = true; beginClip(g, sx(), bodyTop(), sx() + sw(), bodyBottom());
        switch (page) {
            case LOADING -> center(g, busy ? "Cargando..." : "Gram no disponible", bodyTop() + 42, MUTED);
            case SIGNUP -> signup(g);
            case AVATAR -> avatar(g);
            case FEED, PROFILE, DETAIL -> renderFeed(g);
            case EDITOR -> editor(g);
            case CAMERA -> camera(g);
            case COMMENTS -> renderComments(g);
            case NOTICES -> renderNotices(g);
        }
        // On the comments page widgets render after the clip ends so the docked comment box is not
        // cut off.
        if (page != Page.COMMENTS) renderWidgets(g, mx, my, partial);
        endClip(g); drawingBody = false;
        if (page == Page.COMMENTS) {
            g.fill(sx(), dockY() - 56, sx() + sw(), dockY(), 0xFFFFFFFF);
            renderWidgets(g, mx, my, partial);
            // Sending is enabled only when the comment has non-blank text.
            icon(g, GramIcons.Icon.NEXT, sx() + sw() - 32, dockY() - 48, 26, 32, "Enviar comentario", () -> loadComments(false, true), !comment.isBlank(), BLUE, false);
        }
        footer(g);
        if (!error.isEmpty()) {
            g.fill(sx(), bodyBottom(), sx() + sw(), bodyBottom() + errorHeight(), 0xFFFFEFF1);
            paragraph(g, font.split(Component.literal(error), sw() - 16), sx() + 8, bodyBottom() + 3, 0xFFAC2942, false);
        }
        if (maxScroll > 0 && !dropdown) {
            // Thumb length is span² / (span + maxScroll), at least 12: span 200 and maxScroll 300
            // give 40000 / 500 = 80.
            int span = bodyBottom() - bodyTop(), thumb = Math.max(12, span * span / Math.max(1, span + maxScroll));
            // The thumb travels span - thumb: with the values above and scroll 150 it starts 120 *
            // 150 / 300 = 60 below bodyTop.
            int start = bodyTop() + (span - thumb) * scroll / Math.max(1, maxScroll);
            g.fill(sx() + sw() - 2, start, sx() + sw(), start + thumb, 0xFFAAB0BA);
        }
        g.fill(x + w / 2 - 22, y + h - 6, x + w / 2 + 22, y + h - 4, 0xFFA0A4AE);
        // Dropdown and modal clear hits before drawing, so while they are open only their own
        // buttons respond.
        if (dropdown) accountMenu(g);
        if (!deleting.isEmpty() || confirmExit) modal(g);
        if (!tooltip.isEmpty()) g.renderTooltip(font, Component.literal(tooltip), mx, my);
    }

    /**
     * Feed-style pages show the account name as the account switcher plus a refresh button; on the
     * detail page refresh returns to the feed.
     */
    private void header(GuiGraphics g) {
        int y = sy() + 23;
        if (page == Page.FEED || page == Page.PROFILE || page == Page.DETAIL) {
            GramModel.Account account = GramClient.current(); String name = account == null ? "Gram" : account.name();
            fitted(g, name, sx() + 9, y + 8, sw() - 66, INK);
            GramIcons.draw(g, GramIcons.Icon.DOWN, sx() + sw() - 48, y + 12, INK, false);
            hit(sx() + 4, y, sw() - 64, 26, "Cambiar cuenta", () -> dropdown = !dropdown, true);
            icon(g, GramIcons.Icon.REFRESH, sx() + sw() - 29, y, 25, 26, "Actualizar", () -> { if (page == Page.DETAIL) feed(false); else loadPosts(false); }, !loading, INK, false);
        } else {
            String title = switch (page) { case SIGNUP -> "Crear cuenta"; case AVATAR -> "Foto de perfil"; case EDITOR -> "Nueva publicacion"; case CAMERA -> "Camara"; case COMMENTS -> "Comentarios"; case NOTICES -> "Notificaciones"; default -> "Gram"; };
            fitted(g, title, sx() + 10, y + 8, sw() - 20, INK);
        }
        g.fill(sx(), bodyTop() - 1, sx() + sw(), bodyTop(), LINE);
    }

    private void signal(GuiGraphics g) {
        int right = sx() + sw() - 10, baseline = sy() + 16;
        // Four bars each 3 pixels taller than the last; the tier sets how many are dark, and none
        // are while offline.
        int bars = GramClient.online() ? GramClient.link.tier().phoneBarCount() : 0;
        for (int i = 0; i < 4; i++) g.fill(right - 18 + i * 5, baseline - 3 - i * 3, right - 15 + i * 5, baseline, i < bars ? INK : LINE);
        // Shows a placeholder until the signal is known, the tier label online, and offline an SOS
        // label for the emergency tier or a no-service label.
        String label = !GramClient.signalKnown ? "..." : GramClient.online() ? GramClient.link.tier().label() : GramClient.link.tier() == SignalTier.EMERGENCY_ONLY ? "SOS" : "Sin servicio";
        // Right-aligned left of the bars, but never starting before sx + 63, so it cannot run over
        // the app title.
        fitted(g, label, Math.max(sx() + 63, right - 25 - font.width(label)), sy() + 6, sw() - 100, INK);
    }

    /**
     * Draws the decoration around the username box; the box sits at offset 92 and its background
     * at 88.
     */
    private void signup(GuiGraphics g) {
        int y = bodyTop() - scroll;
        GramIcons.app(g, sx() + sw() / 2 - 22, y + 16, 44);
        center(g, "Nombre de usuario", y + 73, INK);
        inputBackground(g, y + 88, 26);
        g.drawString(font, "3-20 caracteres", sx() + 12, y + 120, MUTED, false);
        // Declared content height sets maxScroll for this page.
        contentHeight(144);
    }

    /**
     * Tapping the preview or the button opens the camera in avatar mode.
     */
    private void avatar(GuiGraphics g) {
        int y = bodyTop() - scroll, size = Math.min(96, sw() - 40), px = sx() + (sw() - size) / 2;
        GramClient.image(g, avatarDraft == null ? "" : avatarDraft.local, px, y + 20, size);
        hit(px, y + 20, size, size, "Tomar foto de perfil", () -> startCamera(true), true);
        center(g, avatarExisting ? "Foto de perfil" : "Foto de perfil (opcional)", y + size + 33, MUTED);
        command(g, sx() + 20, y + size + 53, sw() - 40, 24, "Tomar foto", () -> startCamera(true), false, true);
        // The remove button appears only while an avatar draft exists.
        if (avatarDraft != null) command(g, sx() + 20, y + size + 85, sw() - 40, 22, "Quitar foto", this::releaseAvatar, false, true);
        contentHeight(size + 120);
    }

    /**
     * Two photo slots: a filled slot shows the photo with a remove button, an empty one opens the
     * camera.
     */
    private void editor(GuiGraphics g) {
        int y = bodyTop() + 10 - scroll, size = thumbSize();
        for (int i = 0; i < 2; i++) {
            int px = sx() + 10 + i * (size + 10);
            if (i < draft.size()) {
                Photo photo = draft.get(i);
                GramClient.image(g, photo.local, px, y, size);
                int index = i; g.fill(px + size - 22, y, px + size, y + 22, 0xEFFFFFFF);
                icon(g, GramIcons.Icon.CLOSE, px + size - 22, y, 22, 22, "Quitar foto", () -> removeDraft(index), true, INK, false);
            } else {
                g.fill(px, y, px + size, y + size, 0xFFF3F4F7); g.renderOutline(px, y, size, size, LINE);
                GramIcons.draw(g, GramIcons.Icon.PLUS, px + size / 2, y + size / 2, BLUE, false);
                hit(px, y, size, size, "Anadir foto", () -> startCamera(false), true);
            }
        }
        g.drawString(font, "Descripcion", sx() + 10, y + size + 9, INK, false);
        g.drawString(font, caption.length() + "/500", sx() + sw() - 53, y + size + 90, MUTED, false);
        g.drawString(font, "Ubicacion (opcional)", sx() + 10, y + size + 100, INK, false);
        // Background for locationBox, drawn at its offset thumb + 130 less 4 pixels.
        inputBackground(g, bodyTop() - scroll + size + 126, 26);
        contentHeight(size + 166);
    }

    /**
     * Draws the live camera view with rule-of-thirds lines; shooting is handled by mouseClicked,
     * the space key and the footer button.
     */
    private void camera(GuiGraphics g) {
        int size = cameraSize(), x = sx() + (sw() - size) / 2, y = bodyTop() + 8 - scroll;
        GramCamera.draw(g, x, y, size);
        int third = size / 3;
        for (int i = 1; i < 3; i++) {
            g.fill(x + i * third, y, x + i * third + 1, y + size, 0x33FFFFFF);
            g.fill(x, y + i * third, x + size, y + i * third + 1, 0x33FFFFFF);
        }
        hit(x, y, size, size, "Tomar foto: clic derecho", () -> {}, false);
        contentHeight(size + 53);
    }

    /**
     * Posts are drawn only when visible, but y advances for every post so the total content height
     * stays right; the profile adds a 75-pixel header.
     */
    private void renderFeed(GuiGraphics g) {
        int y = bodyTop() - scroll;
        if (page == Page.PROFILE) {
            GramModel.Account account = GramClient.current();
            if (account != null) {
                if (visible(y + 12, 48)) GramClient.image(g, account.avatar(), sx() + 10, y + 12, 48);
                fitted(g, account.name(), sx() + 68, y + 20, sw() - 78, INK); fitted(g, "Mis publicaciones", sx() + 68, y + 36, sw() - 78, MUTED);
                hit(sx() + 10, y + 12, 48, 48, "Cambiar foto de perfil", () -> { avatarExisting = true; releaseAvatar(); go(Page.AVATAR); }, true);
            }
            y += 75;
        }
        if (posts.isEmpty()) {
            center(g, loading ? "Cargando..." : "El feed esta vacio", y + 62, MUTED);
            if (!loading) GramIcons.draw(g, GramIcons.Icon.IMAGE, sx() + sw() / 2, y + 35, 0xFFACB2BD, false);
            contentHeight(140); return;
        }
        for (GramModel.Post post : posts) {
            Layout layout = layout(post);
            if (visible(y, layout.height)) renderPost(g, post, layout, y);
            y += layout.height;
        }
        if (more && page != Page.DETAIL) { command(g, sx() + 24, y + 8, sw() - 48, 24, loading ? "Cargando..." : "Cargar mas", () -> loadPosts(true), false, !loading); y += 48; }
        // Adding scroll and subtracting bodyTop turns the final screen y back into content height.
        contentHeight(y + scroll - bodyTop());
    }

    /**
     * Cached per post id. Height is header (35 + 10 per location line) + photo (sw - 16) + 29 for
     * actions + 10 per caption line + 23 for the date; with sw 252, one location line and two
     * caption lines: 45 + 236 + 29 + 20 + 23 = 353.
     */
    private Layout layout(GramModel.Post p) {
        return layouts.computeIfAbsent(p.id(), ignored -> {
            List<FormattedCharSequence> captionLines = p.caption().isEmpty() ? List.of() : font.split(Component.literal(p.caption()), sw() - 20);
            List<FormattedCharSequence> locationLines = p.location().isEmpty() ? List.of() : font.split(Component.literal(p.location()), sw() - 54);
            int header = 35 + locationLines.size() * 10;
            return new Layout(captionLines, locationLines, header, header + (sw() - 16) + 29 + captionLines.size() * 10 + 23, DATE.format(Instant.ofEpochMilli(p.created())));
        });
    }

    private void renderPost(GuiGraphics g, GramModel.Post p, Layout layout, int y) {
        if (visible(y + 7, 25)) GramClient.image(g, p.avatar(), sx() + 9, y + 7, 25);
        fitted(g, p.name(), sx() + 42, y + 9, sw() - 52, INK);
        g.pose().pushPose(); g.pose().translate(sx() + 42, y + 23, 0); g.pose().scale(0.85F, 0.85F, 1); paragraph(g, layout.location, 0, 0, MUTED, false); g.pose().popPose();
        // The stored index is clamped to the photo count of the current post copy.
        int photoY = y + layout.header, size = sw() - 16, index = Math.clamp(carousel.getOrDefault(p.id(), 0), 0, p.photos().size() - 1);
        if (visible(photoY, size)) GramClient.image(g, p.photos().get(index), sx() + 8, photoY, size);
        if (p.photos().size() > 1) {
            int middle = photoY + size / 2 - 12;
            // Arrows capture the current index and store the next one per post; the new photo
            // shows on the next frame.
            if (index > 0) { g.fill(sx() + 12, middle, sx() + 36, middle + 24, 0xEDFFFFFF); icon(g, GramIcons.Icon.BACK, sx() + 12, middle, 24, 24, "Foto anterior", () -> carousel.put(p.id(), index - 1), true, INK, false); }
            if (index < p.photos().size() - 1) { g.fill(sx() + sw() - 36, middle, sx() + sw() - 12, middle + 24, 0xEDFFFFFF); icon(g, GramIcons.Icon.NEXT, sx() + sw() - 36, middle, 24, 24, "Foto siguiente", () -> carousel.put(p.id(), index + 1), true, INK, false); }
            g.fill(sx() + sw() - 44, photoY + 6, sx() + sw() - 14, photoY + 20, 0xDFFFFFFF);
            g.drawString(font, (index + 1) + "/" + p.photos().size(), sx() + sw() - 39, photoY + 9, INK, false);
        }
        int actions = photoY + size + 1;
        icon(g, GramIcons.Icon.HEART, sx() + 7, actions, 25, 25, p.liked() ? "Quitar me gusta" : "Me gusta", () -> like(p), !pendingLikes.contains(p.id()), p.liked() ? RED : INK, p.liked());
        g.drawString(font, Integer.toString(p.likes()), sx() + 31, actions + 8, INK, false);
        // The comment icon starts at least 60 pixels in, or further when the like count is wide.
        int commentX = sx() + Math.max(60, 37 + font.width(Integer.toString(p.likes())));
        icon(g, GramIcons.Icon.COMMENT, commentX, actions, 25, 25, "Comentarios", () -> openComments(p), true, INK, false);
        g.drawString(font, Integer.toString(p.comments()), commentX + 26, actions + 8, INK, false);
        // Only owned posts offer delete; setting deleting opens the confirmation modal and focus
        // is cleared so typing stops.
        if (p.owned()) icon(g, GramIcons.Icon.TRASH, sx() + sw() - 32, actions, 25, 25, "Borrar publicacion", () -> { deleting = p.id(); setFocused(null); }, true, MUTED, false);
        paragraph(g, layout.caption, sx() + 10, actions + 28, INK, true);
        g.drawString(font, layout.date, sx() + 10, y + layout.height - 15, MUTED, false);
        g.fill(sx(), y + layout.height - 1, sx() + sw(), y + layout.height, LINE);
    }

    /**
     * Rows are at least 44 pixels tall, growing 10 per wrapped line beyond the first two.
     */
    private void renderComments(GuiGraphics g) {
        int y = bodyTop() + 8 - scroll;
        if (comments.isEmpty()) center(g, busy ? "Cargando..." : "No hay comentarios", y + 44, MUTED);
        for (GramModel.Comment c : comments) {
            List<FormattedCharSequence> lines = commentLines.computeIfAbsent(c.id(), ignored -> font.split(Component.literal(c.text()), sw() - 52));
            int rowHeight = Math.max(44, 25 + lines.size() * 10);
            if (visible(y, rowHeight)) {
                if (visible(y, 28)) GramClient.image(g, c.avatar(), sx() + 8, y, 28);
                fitted(g, c.name(), sx() + 44, y + 2, sw() - 54, INK);
                paragraph(g, lines, sx() + 44, y + 16, INK, true);
            }
            y += rowHeight;
        }
        if (more) { command(g, sx() + 20, y + 8, sw() - 40, 24, "Cargar mas", () -> loadComments(true, false), false, true); y += 42; }
        contentHeight(y + scroll - bodyTop());
    }

    /**
     * Notice text is built from the liker's name; rows are at least 58 pixels tall and each opens
     * its post.
     */
    private void renderNotices(GuiGraphics g) {
        int y = bodyTop() + 10 - scroll;
        if (notices.isEmpty()) center(g, busy ? "Cargando..." : "No hay notificaciones", y + 48, MUTED);
        for (GramModel.Notice n : notices) {
            List<FormattedCharSequence> text = noticeLines.computeIfAbsent(n.id(), ignored -> font.split(Component.literal(n.name() + " le ha dado me gusta a tu publicacion."), sw() - 54));
            int rowHeight = Math.max(58, text.size() * 10 + 27);
            if (visible(y, rowHeight)) {
                GramClient.image(g, n.avatar(), sx() + 8, y + 2, 30);
                paragraph(g, text, sx() + 46, y + 3, INK, true);
                g.drawString(font, DATE.format(Instant.ofEpochMilli(n.created())), sx() + 46, y + rowHeight - 17, MUTED, false);
                hit(sx() + 4, y, sw() - 8, rowHeight, "Ver publicacion", () -> openPost(n.post()), true);
            }
            y += rowHeight;
        }
        if (more) { command(g, sx() + 20, y + 8, sw() - 40, 24, "Cargar mas", () -> openNotices(true), false, true); y += 42; }
        contentHeight(y + scroll - bodyTop());
    }

    /**
     * Pages with an action get a button bar above the dock; the four dock tabs stay disabled until
     * an account is active.
     */
    private void footer(GuiGraphics g) {
        int actionY = dockY() - 30;
        if (hasAction()) {
            g.fill(sx(), actionY - 3, sx() + sw(), dockY(), 0xFFFFFFFF);
            switch (page) {
                // Applies the same name rule as createAccount before moving to the avatar step.
                case SIGNUP -> command(g, sx() + 10, actionY, sw() - 20, 24, "Continuar", () -> { if (!username.trim().matches("[A-Za-z0-9_.]{3,20}")) { error = "Usa de 3 a 20 letras, numeros, puntos o guiones bajos."; return; } avatarExisting = false; go(Page.AVATAR); }, true, !username.isBlank());
                // Existing accounts save the photo; new accounts skip the photo or create the
                // account depending on whether a draft exists.
                case AVATAR -> command(g, sx() + 10, actionY, sw() - 20, 24, avatarExisting ? "Guardar" : (avatarDraft == null ? "Omitir" : "Crear cuenta"), () -> {
                    // An existing account uploads the draft, sends AVATAR with the image id as
                    // target, then returns to the profile.
                    if (avatarExisting) uploadAvatar(image -> operation("AVATAR", GramClient.active, image, "", "", List.of(), 0, false, reply -> { keepAvatar(); feed(true); }));
                    else createAccount();
                }, true, true);
                case EDITOR -> command(g, sx() + 10, actionY, sw() - 20, 24, "Publicar", () -> publish(0), true, !draft.isEmpty());
                case CAMERA -> icon(g, GramIcons.Icon.CAMERA, sx() + sw() / 2 - 22, actionY - 1, 44, 28, "Tomar foto", this::shutter, true, BLUE, false);
            }
        }
        g.fill(sx(), dockY(), sx() + sw(), dockY() + 28, 0xFFFFFFFF);
        g.fill(sx(), dockY(), sx() + sw(), dockY() + 1, LINE);
        boolean signedIn = !GramClient.active.isEmpty();
        int part = sw() / 4;
        icon(g, GramIcons.Icon.HOME, sx(), dockY() + 1, part, 27, "Feed", () -> feed(false), signedIn, page == Page.FEED ? BLUE : INK, false);
        // Reopens the editor when photos are already drafted, otherwise opens the camera first.
        icon(g, GramIcons.Icon.PLUS, sx() + part, dockY() + 1, part, 27, "Nueva publicacion", () -> { if (draft.isEmpty()) startCamera(false); else go(Page.EDITOR); }, signedIn, page == Page.EDITOR || page == Page.CAMERA ? BLUE : INK, false);
        icon(g, GramIcons.Icon.BELL, sx() + part * 2, dockY() + 1, part, 27, "Notificaciones", () -> openNotices(false), signedIn, page == Page.NOTICES ? BLUE : INK, false);
        // The last tab takes the remaining width so the four tabs fill sw even when it is not
        // divisible by four.
        icon(g, GramIcons.Icon.PERSON, sx() + part * 3, dockY() + 1, sw() - part * 3, 27, "Mi perfil", () -> feed(true), signedIn, page == Page.PROFILE ? BLUE : INK, false);
        // Small dot over the notifications tab while unread is above zero.
        if (GramClient.unread > 0) g.fill(sx() + part * 2 + part / 2 + 5, dockY() + 4, sx() + part * 2 + part / 2 + 10, dockY() + 9, RED);
    }

    /**
     * Rows are 30 pixels each: as many as fit after reserving 36 for the add row, at least one and
     * no more than there are accounts; a 220-pixel body shows (220 - 36) / 30 = 6.
     */
    private void accountMenu(GuiGraphics g) {
        hits.clear(); tooltip = "";
        g.fill(sx(), bodyTop(), sx() + sw(), dockY(), 0x66000000);
        int visible = Math.min(GramClient.accounts.size(), Math.max(1, (dockY() - bodyTop() - 36) / 30));
        // menuScroll is bounded here because mouseScrolled only keeps it at zero or above.
        menuScroll = Math.clamp(menuScroll, 0, Math.max(0, GramClient.accounts.size() - visible));
        int y = bodyTop();
        int menuHeight = visible * 30 + 32;
        g.fill(sx() + 4, y, sx() + sw() - 4, y + menuHeight, 0xFFFFFFFF);
        for (int i = menuScroll; i < menuScroll + visible; i++) {
            GramModel.Account account = GramClient.accounts.get(i); boolean current = account.id().equals(GramClient.active);
            if (current) g.fill(sx() + 5, y, sx() + sw() - 5, y + 30, 0xFFEAF4FB);
            GramClient.image(g, account.avatar(), sx() + 10, y + 5, 20);
            fitted(g, account.name(), sx() + 37, y + 11, sw() - 69, INK);
            if (current) GramIcons.draw(g, GramIcons.Icon.CHECK, sx() + sw() - 19, y + 15, BLUE, false);
            // After a successful SELECT the drafts of the previous account are abandoned before
            // the feed loads.
            hit(sx() + 4, y, sw() - 8, 30, "Cambiar cuenta", () -> { dropdown = false; operation("SELECT", account.id(), "", "", "", List.of(), 0, false, reply -> { abandonDraft(); feed(false); }); }, true); y += 30;
        }
        GramIcons.draw(g, GramIcons.Icon.PLUS, sx() + 21, y + 16, BLUE, false); fitted(g, "Anadir cuenta", sx() + 37, y + 12, sw() - 48, BLUE);
        // Adding an account is enabled only below GramStore.MAX_ACCOUNTS.
        hit(sx() + 4, y, sw() - 8, 32, "Anadir cuenta", () -> { username = ""; releaseAvatar(); go(Page.SIGNUP); }, GramClient.accounts.size() < GramStore.MAX_ACCOUNTS);
    }

    /**
     * One modal serves both the delete and the exit confirmation; confirmExit decides its text and
     * action.
     */
    private void modal(GuiGraphics g) {
        hits.clear(); tooltip = "";
        g.fill(sx(), sy() + 20, sx() + sw(), dockY() + 28, 0xA5000000);
        int w = sw() - 20, x = sx() + 10, y = bodyTop() + Math.max(2, (bodyBottom() - bodyTop() - 106) / 2);
        g.fill(x, y, x + w, y + 106, 0xFFFFFFFF);
        paragraph(g, font.split(Component.literal(confirmExit ? "Salir y descartar el borrador?" : "Borrar esta publicacion?"), w - 20), x + 10, y + 14, INK, false);
        command(g, x + 8, y + 66, (w - 24) / 2, 26, "Cancelar", () -> { deleting = ""; confirmExit = false; }, false, true);
        command(g, x + w / 2 + 4, y + 66, (w - 24) / 2, 26, confirmExit ? "Salir" : "Borrar", () -> {
            // Exiting throws away all drafts and returns to the phone home screen.
            if (confirmExit) { confirmExit = false; abandonDraft(); minecraft.setScreen(new PhoneScreen()); }
            else { String id = deleting; operation("DELETE", GramClient.active, id, "", "", List.of(), 0, false, reply -> { deleting = ""; posts.removeIf(p -> p.id().equals(id)); layouts.remove(id); if (page == Page.DETAIL) feed(false); }); }
        }, true, true);
    }

    /**
     * Hover highlight appears only when the icon is enabled and nothing is busy; disabled icons
     * are drawn grey.
     */
    private void icon(GuiGraphics g, GramIcons.Icon icon, int x, int y, int w, int h, String label, Runnable action, boolean enabled, int color, boolean filled) {
        if (inside(mouseX, mouseY, x, y, w, h) && enabled && !busy) g.fill(x, y, x + w, y + h, 0x11808080);
        GramIcons.draw(g, icon, x + w / 2, y + h / 2, enabled ? color : 0xFFBAC0C8, filled); hit(x, y, w, h, label, action, enabled);
    }

    /**
     * Primary buttons show a saving label while busy; the text is scaled down to fit the width
     * less 8 pixels, never up.
     */
    private void command(GuiGraphics g, int x, int y, int w, int h, String label, Runnable action, boolean primary, boolean enabled) {
        g.fill(x, y, x + w, y + h, primary ? (enabled && !busy ? BLUE : 0xFFB7C6D2) : 0xFFF0F2F5);
        String text = busy && primary ? "Guardando..." : label; float scale = Math.min(1.0F, (w - 8.0F) / Math.max(1, font.width(text)));
        g.pose().pushPose(); g.pose().translate(x + w / 2.0F, y + (h - 8) / 2.0F, 0); g.pose().scale(scale, scale, 1);
        g.drawString(font, text, -font.width(text) / 2, 0, primary ? 0xFFFFFFFF : INK, false); g.pose().popPose();
        hit(x, y, w, h, label, action, enabled);
    }

    /**
     * Disabled or busy targets register nothing; inside the body a target is clipped to the
     * visible area, so a row scrolled half out of view is clickable only where shown.
     */
    private void hit(int x, int y, int w, int h, String label, Runnable action, boolean enabled) {
        if (!enabled || busy) return;
        boolean body = drawingBody; int top = body ? Math.max(y, bodyTop()) : y, bottom = body ? Math.min(y + h, bodyBottom()) : y + h;
        if (bottom <= top) return;
        hits.add(new Hit(x, top, w, bottom - top, action));
        if (inside(mouseX, mouseY, x, top, w, bottom - top)) tooltip = label;
    }

    private void inputBackground(GuiGraphics g, int y, int h) { g.fill(sx() + 8, y, sx() + sw() - 8, y + h, 0xFFF3F4F7); g.renderOutline(sx() + 8, y, sw() - 16, h, LINE); }
    /**
     * Scales text down, never up, so it fits the available width.
     */
    private void fitted(GuiGraphics g, String text, int x, int y, int available, int color) { float scale = Math.min(1.0F, (float) available / Math.max(1, font.width(text))); g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(scale, scale, 1); g.drawString(font, text, 0, 0, color, false); g.pose().popPose(); }
    private void center(GuiGraphics g, String text, int y, int color) { fitted(g, text, sx() + Math.max(8, (sw() - font.width(text)) / 2), y, sw() - 16, color); }
    /**
     * Lines are 10 pixels apart; with cull, lines outside the body are skipped.
     */
    private void paragraph(GuiGraphics g, List<FormattedCharSequence> lines, int x, int y, int color, boolean cull) { for (FormattedCharSequence line : lines) { if (!cull || visible(y, 10)) g.drawString(font, line, x, y, color, false); y += 10; } }
    private boolean visible(int y, int h) { return y + h > bodyTop() && y < bodyBottom(); }
    /**
     * maxScroll is content height minus body height, and scroll is clamped again in case the
     * content shrank.
     */
    private void contentHeight(int h) { maxScroll = Math.max(0, h - (bodyBottom() - bodyTop())); scroll = Math.clamp(scroll, 0, maxScroll); }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // Mouse positions are converted into the fixed layout coordinates used by drawing.
        double fx = fixed(x), fy = fixed(y);
        // A copy of hits is tried last-first, so the most recently drawn target, such as a menu
        // row over the feed, wins; a left click on nothing closes an open dropdown.
        if (button == 0) { for (Hit hit : List.copyOf(hits).reversed()) if (inside(fx, fy, hit.x, hit.y, hit.w, hit.h)) { hit.action.run(); return true; } if (dropdown) { dropdown = false; return true; } }
        if (!GramClient.online()) return true;
        // While a modal is open or a request runs, clicks go no further.
        if (!deleting.isEmpty() || confirmExit || busy) return true;
        // On the camera view a right click shoots and a left press starts turning the view by
        // dragging.
        if (page == Page.CAMERA && inside(fx, fy, sx() + (sw() - cameraSize()) / 2, bodyTop() + 8 - scroll, cameraSize(), cameraSize())) {
            if (button == 1) { shutter(); return true; }
            if (button == 0) { dragCamera = true; return true; }
        }
        // Widgets get clicks only inside the body, or in the docked composer area on the comments
        // page.
        boolean inputArea = inside(fx, fy, sx(), bodyTop(), sw(), bodyBottom() - bodyTop()) || page == Page.COMMENTS && fy >= dockY() - 54 && fy < dockY();
        return inputArea && super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseReleased(double x, double y, int button) { dragCamera = false; return super.mouseReleased(x, y, button); }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!GramClient.online()) return true;
        // Dragging turns the player, with the delta converted to fixed coordinates and scaled by
        // 1.5.
        if (dragCamera && page == Page.CAMERA && button == 0 && minecraft.player != null) { minecraft.player.turn(fixed(dx) * 1.5, fixed(dy) * 1.5); return true; }
        return super.mouseDragged(x, y, button, dx, dy);
    }
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (!GramClient.online()) return true;
        // The wheel moves the account list; its upper bound is applied on the next accountMenu
        // draw.
        if (dropdown) { menuScroll = Math.max(0, menuScroll - (int) dy); return true; }
        if (!deleting.isEmpty() || confirmExit) return true;
        if (super.mouseScrolled(x, y, dx, dy)) return true;
        if (inside(fixed(x), fixed(y), sx(), bodyTop(), sw(), bodyBottom() - bodyTop())) {
            // On the camera page each wheel step changes zoom by 0.25 within 1 to 4 and rebuilds
            // the slider; elsewhere it scrolls 28 pixels per step.
            if (page == Page.CAMERA) { zoom = Math.clamp(zoom + dy * 0.25, 1.0, 4.0); rebuild(); } else { scroll = Math.clamp(scroll - (int) (dy * 28), 0, maxScroll); positionFields(); }
            return true;
        }
        return false;
    }
    /**
     * Key 256 is Escape and acts as Back even offline; key 32 is Space and shoots on the camera
     * page; other keys are blocked by overlays and busy state.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if (key == 256) { back(); return true; } if (!GramClient.online()) return true; if (page == Page.CAMERA && key == 32) { shutter(); return true; } if (busy || dropdown || !deleting.isEmpty() || confirmExit) return true; return super.keyPressed(key, scan, modifiers); }
    /**
     * Typing is blocked while offline, busy, or behind an overlay.
     */
    @Override public boolean charTyped(char character, int modifiers) { if (!GramClient.online() || busy || dropdown || !deleting.isEmpty() || confirmExit) return true; return super.charTyped(character, modifiers); }

    /**
     * Back closes, in order, the dropdown, then any modal, then steps back one page.
     */
    private void back() {
        if (busy) return;
        if (dropdown) { dropdown = false; return; }
        if (!deleting.isEmpty() || confirmExit) { deleting = ""; confirmExit = false; return; }
        switch (page) {
            case LOADING, FEED -> onClose();
            // Signup closes the app when no account exists yet, otherwise returns to the feed.
            case SIGNUP -> { if (GramClient.active.isEmpty()) onClose(); else feed(false); }
            // Editing the avatar returns to the profile; during signup it returns to the name
            // step.
            case AVATAR -> { if (avatarExisting) feed(true); else go(Page.SIGNUP); }
            case CAMERA -> go(cameraReturn);
            case COMMENTS -> { if (detailReturn == Page.PROFILE) feed(true); else feed(false); }
            case DETAIL -> { if (detailReturn == Page.NOTICES) openNotices(false); else feed(false); }
            default -> feed(false);
        }
    }
    /**
     * Rebuild moves the widgets below the photo row to their usual places.
     */
    private void removeDraft(int index) { discard(draft.remove(index)); rebuild(); }
    /**
     * Releases the avatar draft and any upload it already made.
     */
    private void releaseAvatar() { if (avatarDraft != null) { discard(avatarDraft); avatarDraft = null; } }
    /** The account now holds the uploaded photo, so only the local copy is released. */
    private void keepAvatar() { if (avatarDraft != null) { GramClient.releaseLocal(avatarDraft.local); avatarDraft = null; } }
    /**
     * Releases the local copy and, when the photo was uploaded and a connection exists, asks the
     * server to discard it without waiting for the reply.
     */
    private void discard(Photo photo) { GramClient.releaseLocal(photo.local); if (!photo.remote.isEmpty() && minecraft.getConnection() != null) GramClient.request("DISCARD", "", photo.remote, "", "", List.of(), 0, false, ignored -> {}); }
    private void abandonDraft() { for (Photo photo : draft) discard(photo); draft.clear(); releaseAvatar(); caption = ""; location = ""; }
    /**
     * Closing with any draft photo asks for confirmation first.
     */
    @Override public void onClose() { if (busy) return; if (draft.isEmpty() && avatarDraft == null) minecraft.setScreen(new PhoneScreen()); else confirmExit = true; }
    /**
     * disposed is set before cleanup so callbacks that arrive later do nothing.
     */
    public void removed() { disposed = true; abandonDraft(); GramCamera.close(); }
    @Override public boolean isPauseScreen() { return false; }
    // Converts window GUI coordinates into the fixed layout scale of 2.
    private double fixed(double value) { return value * minecraft.getWindow().getGuiScale() / 2.0; }
    private static boolean inside(double x, double y, int left, int top, int width, int height) { return x >= left && x < left + width && y >= top && y < top + height; }
    /**
     * Width is at most 292, fits the window with 12 to spare, and keeps a 2:3 panel within the
     * height; a 480 by 270 screen gives min(292, 468, 172) = 172 wide and 258 tall.
     */
    private int panelWidth() { return Math.min(292, Math.min(width - 12, (height - 12) * 2 / 3)); }
    private int panelHeight() { return panelWidth() * 3 / 2; }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }
    /**
     * The phone screen area is inset 10 pixels from the panel frame.
     */
    private int sx() { return panelX() + 10; }
    private int sy() { return panelY() + 10; }
    private int sw() { return panelWidth() - 20; }
    /**
     * The body starts 54 pixels below the screen top, under the status line and header.
     */
    private int bodyTop() { return sy() + 54; }
    /**
     * The dock of tabs sits 38 pixels above the panel bottom.
     */
    private int dockY() { return panelY() + panelHeight() - 38; }
    /**
     * Body bottom leaves room for an action bar (34) or the comment composer (57), plus the error
     * banner.
     */
    private int bodyBottom() { return dockY() - (hasAction() ? 34 : page == Page.COMMENTS ? 57 : 0) - errorHeight(); }
    /**
     * Banner height is 10 per wrapped line plus 6, or zero before the font exists.
     */
    private int errorHeight() { return !error.isEmpty() && font != null ? font.split(Component.literal(error), sw() - 16).size() * 10 + 6 : 0; }
    private int thumbSize() { return (sw() - 30) / 2; }
    /**
     * Square camera view no wider than sw - 16, leaving 94 pixels below for controls, and never
     * under 48.
     */
    private int cameraSize() { return Math.min(sw() - 16, Math.max(48, dockY() - bodyTop() - 94)); }
    private boolean hasAction() { return page == Page.SIGNUP || page == Page.AVATAR || page == Page.EDITOR || page == Page.CAMERA; }

    private enum Page { LOADING, SIGNUP, AVATAR, FEED, PROFILE, EDITOR, CAMERA, COMMENTS, NOTICES, DETAIL }
    /**
     * Clickable rectangle registered while drawing, with the action run on a left click.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Cached wrapped caption and location, header height, total post height and formatted date.
     */
    private record Layout(List<FormattedCharSequence> caption, List<FormattedCharSequence> location, int header, int height, String date) {}
    /**
     * A captured photo: the JPEG bytes, a local image handle, and the remote id, empty until
     * uploaded.
     */
    private static final class Photo { final byte[] jpeg; final String local; String remote = ""; Photo(byte[] jpeg, String local) { this.jpeg = jpeg; this.local = local; } }
}
