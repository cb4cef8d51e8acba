package com.pelbelor.mobilenetworks.gram;

import java.util.List;

/**
 * What travels between the Gram store and GramScreen. Ids are opaque strings; an empty photo or
 * avatar id means "none" and is drawn as a placeholder.
 */
public final class GramModel {
    private GramModel() {}

    public record Account(String id, String name, String avatar) {}

    /** `liked` and `owned` are as seen by the account that asked. */
    public record Post(String id, String name, String avatar, String caption, String location, List<String> photos,
                       int likes, int comments, boolean liked, boolean owned, long created) {}

    public record Comment(String id, String name, String avatar, String text) {}

    /** Someone (`name`, `avatar`) liked the post `post`. */
    public record Notice(String id, String name, String avatar, String post, long created) {}

    /**
     * One request: which arguments an action reads is listed on GramStore.handle. `offset` is the
     * cursor of the previous page, 0 for the first.
     */
    public record Request(String action, String account, String target, String text, String location, List<String> photos,
                          long offset, boolean flag) {}

    /**
     * Every reply also carries the asking player's accounts, active account and its unread notice
     * count, so the client never has to ask for them separately.
     */
    public record Reply(String error, List<Post> posts, List<Comment> comments, List<Notice> notices, long cursor, boolean more,
                        List<Account> accounts, String active, int unread, String media) {}
}
