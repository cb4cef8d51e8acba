// Stand-in for Minecraft's MutableComponent: a literal (args == null) or a translation key.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String text;
    private final Object[] args;

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    @Override public String getString() {
        if (args == null) return text;
        int[] next = {0};
        return ARG.matcher(Language.getInstance().getOrDefault(text)).replaceAll(m -> {
            if (m.group(2).equals("%")) return "%";
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next[0]++;
            // A missing argument becomes an empty string here, while the game fails the format and
            // shows the untranslated template.
            Object arg = i < args.length ? args[i] : "";
            return Matcher.quoteReplacement(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        });
    }

    @Override public boolean equals(Object o) { return o instanceof MutableComponent m && text.equals(m.text) && Arrays.equals(args, m.args); }
    @Override public int hashCode() { return Objects.hash(text, Arrays.hashCode(args)); }
    @Override public String toString() { return getString(); }
}
