/*
 * Keeps one server's Gram accounts, uploads, posts, comments and like notices in maps, and answers
 * requests from players known by UUID. handle answers SESSION, CREATE, SELECT and DISCARD itself.
 * Every other action goes to act, but only after own finds an account the player owns. A Refusal
 * thrown on any of these paths becomes an error reply. Photos arrive first as unattached uploads
 * and are marked attached only when claim takes them for an avatar or a post. Every reply is built
 * by the same reply method, so it carries the asker's accounts, active account and unread count.
 */
package com.pelbelor.mobilenetworks.gram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * One server's Gram, in memory. Every list is keyed by a sequence number that only grows, so
 * "newest first" is a descending walk and a page's cursor is the sequence of its last entry:
 * the next page starts below it whatever was added meanwhile.
 */
public final class GramStore {
    public static final int MAX_ACCOUNTS = 5, POSTS_PAGE = 10, LIST_PAGE = 20;
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.]{3,20}");
    /**
     * One counter numbers every account, upload, post, comment and notice, so ids never repeat
     * across kinds. It is pre-incremented, so 0 is never a key and page can read a cursor of 0 as
     * the first page.
     */
    private long next;
    private final Map<UUID, List<Acc>> players = new HashMap<>();
    private final Map<UUID, String> active = new HashMap<>();
    private final Map<String, Acc> accounts = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final TreeMap<Long, Item> posts = new TreeMap<>();
    /**
     * Posts are held in two maps, keyed by sequence for paging and by id for lookup; they are
     * always added and removed together.
     */
    private final Map<String, Item> postsById = new HashMap<>();

    /**
     * Arguments read per action: CREATE text = name, target = avatar photo; SELECT account;
     * AVATAR account, target = photo ("" removes it); FEED and PROFILE account, offset; PUBLISH
     * account, text = caption, location, photos; POST and DELETE account, target = post; LIKE
     * account, target, flag = like or unlike; COMMENTS account, target, offset; COMMENT account,
     * target, text; NOTICES account, offset; DISCARD target = an unpublished photo.
     */
    public GramModel.Reply handle(UUID player, GramModel.Request r) {
        try {
            return switch (r.action()) {
                case "SESSION" -> reply(player);
                case "CREATE" -> create(player, r.text().trim(), r.target());
                case "SELECT" -> { active.put(player, own(player, r.account()).id); yield reply(player); }
                case "DISCARD" -> {
                    Media m = media.get(r.target());
                    // DISCARD quietly ignores unknown ids, other players' uploads and photos
                    // already in use.
                    if (m != null && m.owner.equals(player) && !m.attached) media.remove(r.target());
                    yield reply(player);
                }
                // Any other action needs an owned account first, so an unknown action sent without
                // a valid account gets the account message, not "Accion desconocida".
                default -> act(player, own(player, r.account()), r);
            };
        } catch (Refusal e) {
            return error(player, e.getMessage());
        }
    }

    public GramModel.Reply upload(UUID player, byte[] jpeg) {
        // The bytes are kept as an unattached upload, and the fresh "m" id goes back in the
        // reply's media field for a later CREATE, AVATAR or PUBLISH.
        String id = "m" + ++next;
        media.put(id, new Media(player, jpeg));
        return reply(player, "", List.of(), List.of(), List.of(), 0, false, id);
    }

    /** A published photo or avatar for anyone; an unpublished one only for its uploader. */
    public byte[] photo(UUID player, String id) {
        Media m = media.get(id);
        return m != null && (m.attached || m.owner.equals(player)) ? m.jpeg : null;
    }

    public GramModel.Reply error(UUID player, String message) {
        return reply(player, message, List.of(), List.of(), List.of(), 0, false, "");
    }

    private GramModel.Reply create(UUID player, String name, String avatar) {
        // The checks run in order: format, then the player's account count, then a
        // case-insensitive scan of every name, so "Foo_1" is refused while "foo_1" exists.
        if (!NAME.matcher(name).matches()) throw new Refusal("Usa de 3 a 20 letras, numeros, puntos o guiones bajos.");
        List<Acc> own = players.computeIfAbsent(player, ignored -> new ArrayList<>());
        if (own.size() >= MAX_ACCOUNTS) throw new Refusal("Ya tienes el maximo de " + MAX_ACCOUNTS + " cuentas.");
        if (accounts.values().stream().anyMatch(a -> a.name.equalsIgnoreCase(name))) throw new Refusal("Ese nombre de usuario ya existe.");
        Acc acc = new Acc("a" + ++next, player, name);
        // The avatar is claimed before the account is stored, so a refused photo leaves no
        // account; the counter has already advanced, which only leaves a gap in ids.
        if (!avatar.isEmpty()) acc.avatar = claim(player, List.of(avatar)).getFirst();
        own.add(acc); accounts.put(acc.id, acc); active.put(player, acc.id);
        return reply(player);
    }

    private GramModel.Reply act(UUID player, Acc acc, GramModel.Request r) {
        switch (r.action()) {
            case "AVATAR" -> {
                String old = acc.avatar;
                // The new photo is claimed before the old one is dropped, so a refused claim keeps
                // the current avatar. Removing "" when there was no avatar finds nothing, since
                // every media id starts with "m".
                acc.avatar = r.target().isEmpty() ? "" : claim(player, List.of(r.target())).getFirst();
                media.remove(old);
                return reply(player);
            }
            case "FEED", "PROFILE" -> {
                boolean profile = r.action().equals("PROFILE");
                // FEED keeps every post, and PROFILE only those whose author is this very Acc
                // object; liked and owned are worked out for acc.
                Page<GramModel.Post> page = page(posts, r.offset(), POSTS_PAGE, p -> !profile || p.author == acc, p -> view(p, acc));
                return reply(player, "", page.items, List.of(), List.of(), page.cursor, page.more, "");
            }
            case "PUBLISH" -> {
                String caption = r.text().strip(), location = r.location().strip();
                if (r.photos().isEmpty() || r.photos().size() > 2) throw new Refusal("Una publicacion lleva una o dos fotos.");
                if (caption.length() > 500) throw new Refusal("La descripcion no puede pasar de 500 caracteres.");
                if (location.length() > 64) throw new Refusal("La ubicacion no puede pasar de 64 caracteres.");
                // The sequence is both the map key and the number in the id. claim runs while the
                // Item is built, before anything is stored, so a refused photo leaves no post.
                long seq = ++next;
                Item post = new Item(seq, "p" + seq, acc, caption, location, claim(player, r.photos()), System.currentTimeMillis());
                posts.put(seq, post); postsById.put(post.id, post);
                return posts(player, post, acc);
            }
            case "POST" -> { return posts(player, find(r.target()), acc); }
            case "DELETE" -> {
                Item post = find(r.target());
                if (post.author != acc) throw new Refusal("Solo puedes borrar tus publicaciones.");
                posts.remove(post.seq); postsById.remove(post.id);
                // The comments go away with the Item. The post's photos and its like notices are
                // removed here; those notices only ever sit on the author's account.
                post.photos.forEach(media::remove);
                acc.notices.values().removeIf(n -> n.text.equals(post.id));
                return reply(player);
            }
            case "LIKE" -> {
                Item post = find(r.target());
                // A like on one's own post notifies nobody; unliking takes its notice back.
                if (r.flag() && post.likes.add(acc.id) && post.author != acc) {
                    long seq = ++next;
                    post.author.notices.put(seq, new Note(seq, "n" + seq, acc, post.id, System.currentTimeMillis()));
                } else if (!r.flag() && post.likes.remove(acc.id)) {
                    // Only this liker's notices for this post are removed.
                    post.author.notices.values().removeIf(n -> n.from == acc && n.text.equals(post.id));
                }
                return posts(player, post, acc);
            }
            case "COMMENTS", "COMMENT" -> {
                Item post = find(r.target());
                long offset = r.offset();
                if (r.action().equals("COMMENT")) {
                    String text = r.text().strip();
                    if (text.isEmpty()) throw new Refusal("Escribe un comentario.");
                    if (text.length() > 240) throw new Refusal("El comentario no puede pasar de 240 caracteres.");
                    long seq = ++next;
                    post.comments.put(seq, new Note(seq, "c" + seq, acc, text, System.currentTimeMillis()));
                    // After a new comment, the reply restarts at the newest page, which holds it,
                    // whatever offset was sent.
                    offset = 0;
                }
                Page<GramModel.Comment> page = page(post.comments, offset, LIST_PAGE, c -> true, c -> new GramModel.Comment(c.id, c.from.name, c.from.avatar, c.text));
                return reply(player, "", List.of(view(post, acc)), page.items, List.of(), page.cursor, page.more, "");
            }
            case "NOTICES" -> {
                Page<GramModel.Notice> page = page(acc.notices, r.offset(), LIST_PAGE, n -> true, n -> new GramModel.Notice(n.id, n.from.name, n.from.avatar, n.text, n.created));
                // Any NOTICES request, for any page, marks everything up to the newest notice as
                // read, and max keeps seen from going back. Because reply runs afterwards, its
                // unread count is already 0.
                if (!acc.notices.isEmpty()) acc.seen = Math.max(acc.seen, acc.notices.lastKey());
                return reply(player, "", List.of(), List.of(), page.items, page.cursor, page.more, "");
            }
            default -> throw new Refusal("Accion desconocida.");
        }
    }

    private Acc own(UUID player, String id) {
        Acc acc = accounts.get(id);
        if (acc == null || !acc.owner.equals(player)) throw new Refusal("Crea o elige una cuenta.");
        return acc;
    }

    private Item find(String id) {
        Item post = postsById.get(id);
        if (post == null) throw new Refusal("La publicacion ya no existe.");
        return post;
    }

    /** Every photo must be an unpublished upload of this player; nothing is taken unless all are. */
    private List<String> claim(UUID player, List<String> ids) {
        for (String id : ids) {
            Media m = media.get(id);
            // An id listed twice is caught when indexOf differs from lastIndexOf, so one upload
            // cannot fill both photos of a post. Every id is checked before any is marked, so a
            // refusal changes nothing.
            if (m == null || !m.owner.equals(player) || m.attached || ids.indexOf(id) != ids.lastIndexOf(id)) throw new Refusal("La foto ya no esta disponible. Vuelve a tomarla.");
        }
        ids.forEach(id -> media.get(id).attached = true);
        return List.copyOf(ids);
    }

    private GramModel.Reply posts(UUID player, Item post, Acc viewer) {
        return reply(player, "", List.of(view(post, viewer)), List.of(), List.of(), 0, false, "");
    }

    private static GramModel.Post view(Item p, Acc viewer) {
        return new GramModel.Post(p.id, p.author.name, p.author.avatar, p.caption, p.location, p.photos, p.likes.size(), p.comments.size(), p.likes.contains(viewer.id), p.author == viewer, p.created);
    }

    private GramModel.Reply reply(UUID player) { return error(player, ""); }

    private GramModel.Reply reply(UUID player, String error, List<GramModel.Post> posts, List<GramModel.Comment> comments, List<GramModel.Notice> notices, long cursor, boolean more, String mediaId) {
        String current = active.getOrDefault(player, "");
        Acc acc = accounts.get(current);
        List<GramModel.Account> own = players.getOrDefault(player, List.of()).stream().map(a -> new GramModel.Account(a.id, a.name, a.avatar)).toList();
        // Counts the notices with a sequence strictly above seen: with notices at 12 and 30 and
        // seen at 12, that is 1. A player with no active account gets 0.
        int unread = acc == null ? 0 : acc.notices.tailMap(acc.seen, false).size();
        return new GramModel.Reply(error, posts, comments, notices, cursor, more, own, current, unread, mediaId);
    }

    private static <T, R> Page<R> page(TreeMap<Long, T> map, long cursor, int size, Predicate<T> keep, Function<T, R> view) {
        // A cursor of 0 starts at the newest entry, and any other cursor starts just below itself.
        // Entries that keep rejects are skipped without counting. more is true only when a kept
        // entry turns up after the page is full; cursor is the last key taken, or the given one if
        // nothing was. With keys 1 to 25 and size 10, the pages are 25 to 16 (cursor 16, more), 15
        // to 6 (cursor 6, more) and 5 to 1 (cursor 1, no more).
        NavigableMap<Long, T> older = cursor > 0 ? map.headMap(cursor, false) : map;
        List<R> items = new ArrayList<>();
        long last = cursor;
        for (Map.Entry<Long, T> e : older.descendingMap().entrySet()) {
            if (!keep.test(e.getValue())) continue;
            if (items.size() == size) return new Page<>(items, last, true);
            items.add(view.apply(e.getValue()));
            last = e.getKey();
        }
        return new Page<>(items, last, false);
    }

    private record Page<T>(List<T> items, long cursor, boolean more) {}
    /** A comment (`text` is its text) or a notice (`text` is the liked post's id). */
    private record Note(long seq, String id, Acc from, String text, long created) {}

    /**
     * Accounts are compared by identity in author and liker checks. notices holds likes on this
     * account's posts by sequence, and seen is the highest sequence already read.
     */
    private static final class Acc {
        final String id, name; final UUID owner; String avatar = "";
        final TreeMap<Long, Note> notices = new TreeMap<>();
        long seen;
        Acc(String id, UUID owner, String name) { this.id = id; this.owner = owner; this.name = name; }
    }

    private record Item(long seq, String id, Acc author, String caption, String location, List<String> photos, long created,
                        HashSet<String> likes, TreeMap<Long, Note> comments) {
        Item(long seq, String id, Acc author, String caption, String location, List<String> photos, long created) {
            this(seq, id, author, caption, location, photos, created, new HashSet<>(), new TreeMap<>());
        }
    }

    private static final class Media {
        final UUID owner; final byte[] jpeg; boolean attached;
        Media(UUID owner, byte[] jpeg) { this.owner = owner; this.jpeg = jpeg; }
    }

    /** A refused request; its message is the Spanish text the screen shows. */
    private static final class Refusal extends RuntimeException {
        /**
         * The last two arguments turn off suppression and the stack trace, so throwing a Refusal
         * to end a request stays cheap.
         */
        Refusal(String message) { super(message, null, false, false); }
    }
}
