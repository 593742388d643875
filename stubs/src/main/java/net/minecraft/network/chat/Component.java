/*
 * Stand-in for Minecraft's Component (plain stand-in of the host, see README): literal or translated text; a
 * translation shows its key with its arguments.
 */
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.List;

public record Component(String text, boolean translated, List<Object> args) {

    public static Component empty() {
        return literal("");
    }

    public static Component literal(final String text) {
        return new Component(text, false, List.of());
    }

    public static Component translatable(final String key, final Object... args) {
        return new Component(key, true, Arrays.asList(args));
    }

    public String getString() {
        if (!translated || args.isEmpty()) {
            return text;
        }
        final StringBuilder builder = new StringBuilder(text);
        for (final Object arg : args) {
            builder.append(' ').append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return builder.toString();
    }
}
