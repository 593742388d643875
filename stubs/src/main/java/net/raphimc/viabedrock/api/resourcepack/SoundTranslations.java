/*
 * Replacement of extended ViaBedrock's SoundTranslations, written from the mod's calls: the caption texts of Bedrock
 * packs ("texts/<locale>.lang": key=value lines, "##" comments, a tab or "##" after the value ends it), later packs
 * overriding earlier ones; a key is looked up in the locale, then en_US, else it stays the key.
 */
package net.raphimc.viabedrock.api.resourcepack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SoundTranslations {
    private static final String FALLBACK_LOCALE = "en_us";
    private static final String PREFIX = "texts/";
    private static final String SUFFIX = ".lang";

    /// Lower-cased locale to key to text.
    private final Map<String, Map<String, String>> locales;

    public SoundTranslations(final List<Map<String, byte[]>> packs) {
        this(Map.of(), packs);
    }

    private SoundTranslations(final Map<String, Map<String, String>> base, final List<Map<String, byte[]>> packs) {
        final Map<String, Map<String, String>> locales = new HashMap<>();
        base.forEach((locale, texts) -> locales.put(locale, new HashMap<>(texts)));
        for (final Map<String, byte[]> pack : packs) {
            pack.forEach((path, bytes) -> {
                if (!path.startsWith(PREFIX) || !path.endsWith(SUFFIX) || path.indexOf('/', PREFIX.length()) >= 0) {
                    return;
                }
                final String locale = path.substring(PREFIX.length(), path.length() - SUFFIX.length()).toLowerCase(Locale.ROOT);
                read(new String(bytes, StandardCharsets.UTF_8), locales.computeIfAbsent(locale, ignored -> new HashMap<>()));
            });
        }
        final Map<String, Map<String, String>> frozen = new HashMap<>();
        locales.forEach((locale, texts) -> frozen.put(locale, Map.copyOf(texts)));
        this.locales = Map.copyOf(frozen);
    }

    /// These texts with the packs' texts laid over them.
    public SoundTranslations withOverrides(final List<Map<String, byte[]>> packs) {
        return new SoundTranslations(locales, packs);
    }

    /// The text of the key in the locale ("en_US" or "en_us"), then in en_US; the key itself when neither has it.
    public String translate(final String key, final String locale) {
        final Map<String, String> local = locales.get(locale == null ? FALLBACK_LOCALE : locale.toLowerCase(Locale.ROOT));
        if (local != null && local.containsKey(key)) {
            return local.get(key);
        }
        final Map<String, String> fallback = locales.get(FALLBACK_LOCALE);
        return fallback != null && fallback.containsKey(key) ? fallback.get(key) : key;
    }

    private static void read(final String text, final Map<String, String> into) {
        for (final String rawLine : text.split("\r?\n")) {
            final String line = rawLine.startsWith("\uFEFF") ? rawLine.substring(1) : rawLine;
            if (line.isBlank() || line.startsWith("##")) {
                continue;
            }
            final int separator = line.indexOf('=');
            if (separator <= 0) {
                continue;
            }
            String value = line.substring(separator + 1);
            final int tab = value.indexOf('\t');
            if (tab >= 0) {
                value = value.substring(0, tab);
            }
            final int comment = value.indexOf("##");
            if (comment >= 0) {
                value = value.substring(0, comment);
            }
            into.put(line.substring(0, separator).trim(), value.stripTrailing());
        }
    }
}
