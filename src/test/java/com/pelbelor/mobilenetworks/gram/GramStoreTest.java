/*
 * Exercises GramStore through its handle method: each request names an action (CREATE, SESSION,
 * PUBLISH, DELETE, FEED) with account, target, text and photo ids, and the reply carries an error
 * text that is empty on success, the active account, the accounts and the posts. The tests cover
 * the account-name rule and case-insensitive uniqueness, the five-account cap per player, and
 * ownership checks on deleting posts and using accounts.
 */
package com.pelbelor.mobilenetworks.gram;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class GramStoreTest {
    private final GramStore store = new GramStore();
    private final UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();

    private GramModel.Reply ask(UUID player, String action, String account, String target, String text, List<String> photos) {
        return store.handle(player, new GramModel.Request(action, account, target, text, "", photos, 0, false));
    }

    /**
     * Returns the reply's active account, which later requests pass as their account.
     */
    private String create(UUID player, String name) { return ask(player, "CREATE", "", "", name, List.of()).active(); }

    @Test
    void namesAreThreeToTwentyLettersDigitsDotsOrUnderscoresAndUnique() {
        String rule = "Usa de 3 a 20 letras, numeros, puntos o guiones bajos.";
        for (String bad : List.of("ab", "con espacio", "a".repeat(21), "bad!")) assertEquals(rule, ask(alex, "CREATE", "", "", bad, List.of()).error());
        // Surrounding spaces are trimmed and the case is kept, as the SESSION check shows;
        // uniqueness ignores case.
        assertEquals("", ask(alex, "CREATE", "", "", " Alex_1.x ", List.of()).error());
        assertEquals("Ese nombre de usuario ya existe.", ask(bob, "CREATE", "", "", "alex_1.X", List.of()).error());
        assertEquals("Alex_1.x", store.handle(alex, new GramModel.Request("SESSION", "", "", "", "", List.of(), 0, false)).accounts().getFirst().name());
    }

    @Test
    void aPlayerHasAtMostFiveAccounts() {
        for (int i = 0; i < 5; i++) create(alex, "alex" + i);
        assertEquals("Ya tienes el maximo de 5 cuentas.", ask(alex, "CREATE", "", "", "alex5", List.of()).error());
        assertEquals("", ask(bob, "CREATE", "", "", "bob0", List.of()).error());
    }

    @Test
    void onlyTheAuthorDeletesAPostAndOnlyTheOwnerUsesAnAccount() throws IOException {
        String mine = create(alex, "alex"), theirs = create(bob, "bob");
        String photo = store.upload(alex, GramImages.encode(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB))).media();
        String post = ask(alex, "PUBLISH", mine, "", "hola", List.of(photo)).posts().getFirst().id();
        assertEquals("Solo puedes borrar tus publicaciones.", ask(bob, "DELETE", theirs, post, "", List.of()).error());
        // Bob naming Alex's account is refused before the author check.
        assertEquals("Crea o elige una cuenta.", ask(bob, "DELETE", mine, post, "", List.of()).error());
        // Both refusals left the post in place.
        assertEquals(1, ask(bob, "FEED", theirs, "", "", List.of()).posts().size());
    }
}
