// Stand-in for Minecraft's Component: only the members the mod calls; translations come from Language.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface Component extends FormattedText {
    Style getStyle();

    /** Stand-in for getContents(): this component's own text (a literal, or its translation now), without siblings. */
    String getContentsString();

    List<Component> getSiblings();

    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> acceptor, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = acceptor.accept(style, getContentsString());
        for (int i = 0; r.isEmpty() && i < getSiblings().size(); i++) r = getSiblings().get(i).visit(acceptor, style);
        return r;
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> acceptor) { return visit((style, text) -> acceptor.accept(text), Style.EMPTY); }

    static MutableComponent literal(String text) { return new MutableComponent(text, null); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args); }
}
