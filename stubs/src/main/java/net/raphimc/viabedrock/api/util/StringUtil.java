/*
 * Replacement of extended ViaBedrock's StringUtil, written from the mod's calls: turns a Bedrock identifier into a
 * value a Java identifier path accepts.
 */
package net.raphimc.viabedrock.api.util;

import java.util.Locale;

public final class StringUtil {
    private StringUtil() {
    }

    /// Lower case, every character outside a-z, 0-9, '/', '.', '_' and '-' replaced by '_'.
    public static String makeIdentifierValueSafe(final String value) {
        final String lower = value.toLowerCase(Locale.ROOT);
        final StringBuilder safe = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            final char c = lower.charAt(i);
            safe.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.' || c == '_' || c == '-' ? c : '_');
        }
        return safe.toString();
    }
}
