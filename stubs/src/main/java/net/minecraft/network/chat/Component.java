/*
 * Stand-in for Minecraft's Component (plain stand-in of the host, see README): literal or translated text with a style
 * and following sibling components; a translation shows its key with its arguments. Its string is its own text then
 * its siblings' strings.
 */
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;

public interface Component extends FormattedText {

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(final String text) {
        return new MutableComponent(text, false, List.of());
    }

    static MutableComponent translatable(final String key, final Object... args) {
        return new MutableComponent(key, true, Arrays.asList(args));
    }

    Style getStyle();

    List<Component> getSiblings();

    String getString();

    /// A changeable copy with the same text, style and siblings.
    MutableComponent copy();
}
