/*
 * Stand-in for Minecraft's MutableComponent (plain stand-in of the host, see README): a component whose style can be
 * changed and to which siblings can be appended. Visiting gives its own text in its style (over the parent style), then
 * each sibling's runs over that style. Two components are equal when their text, style and siblings are.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * A component that owns its style and a list of siblings. Both getString and visit walk its own
 * text first, then each sibling depth-first, and visit stops at the first result the consumer
 * gives.
 */
public final class MutableComponent implements Component {
    private final String text;
    private final boolean translated;
    private final List<Object> args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(final String text, final boolean translated, final List<Object> args) {
        this.text = text;
        this.translated = translated;
        this.args = args;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(final Style style) {
        this.style = style;
        return this;
    }

    /// Sets what the style given sets, keeping the rest.
    public MutableComponent withStyle(final Style style) {
        return setStyle(style.applyTo(this.style));
    }

    /// Sets the formatting's colour, keeping the rest of the style.
    public MutableComponent withStyle(final ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(final UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent append(final Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(final String text) {
        return append(Component.literal(text));
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        final StringBuilder builder = new StringBuilder(ownText());
        for (final Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    @Override
    public MutableComponent copy() {
        final MutableComponent copy = new MutableComponent(text, translated, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public <T> Optional<T> visit(final StyledContentConsumer<T> consumer, final Style parent) {
        final Style own = style.applyTo(parent);
        final Optional<T> result = consumer.accept(own, ownText());
        if (result.isPresent()) {
            return result;
        }
        for (final Component sibling : siblings) {
            final Optional<T> found = sibling.visit(consumer, own);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /**
     * Unlike Minecraft, where an untranslated key shows as the bare key and arguments only fill %s
     * slots, this appends each argument after a space, so key "a" with argument 5 gives "a 5".
     */
    private String ownText() {
        if (!translated || args.isEmpty()) {
            return text;
        }
        final StringBuilder builder = new StringBuilder(text);
        for (final Object arg : args) {
            builder.append(' ').append(arg instanceof final Component component ? component.getString() : String.valueOf(arg));
        }
        return builder.toString();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final MutableComponent component && text.equals(component.text)
                && translated == component.translated && args.equals(component.args) && style.equals(component.style)
                && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translated, args, style, siblings);
    }

    @Override
    public String toString() {
        return (translated ? "translation{key='" : "literal{'") + text + "'" + (args.isEmpty() ? "" : ", args=" + args)
                + (style.isEmpty() ? "" : ", style=" + style) + (siblings.isEmpty() ? "" : ", siblings=" + siblings) + "}";
    }
}
