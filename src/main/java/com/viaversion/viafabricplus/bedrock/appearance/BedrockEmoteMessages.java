/*
 * Loads the two emote announcement templates per language from .lang resources and turns a chosen
 * template into a chat line with the player's name and colour codes. read builds the immutable
 * language table once. message picks the normal or alternate template, falls back to en_us, and
 * hands the template to format. Repeat is a separate mutable tracker that decides whether an emote
 * is suppressed by cooldown or should use the alternate message.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Selects the announcements for Bedrock emotes
 */
public final class BedrockEmoteMessages {
    /**
     * Maps a lowercased locale such as en_us to its emote keys and templates.
     */
    private final Map<String, Map<String, String>> languages;

    private BedrockEmoteMessages(final Map<String, Map<String, String>> languages) {
        this.languages = Map.copyOf(languages);
    }

    static BedrockEmoteMessages read(
        final Map<String, byte[]> files
    ) throws IOException {
        final var languages = new HashMap<String, Map<String, String>>();
        for (final var file : files.entrySet()) {
            var path = file.getKey();
            // Files at the root and directly under texts/ are both considered; anything in a
            // deeper folder is skipped.
            if (path.startsWith("texts/")) {
                path = path.substring(6);
            }
            if (path.contains("/") || !path.endsWith(".lang")) {
                continue;
            }
            final var language = path.substring(0, path.length() - 5).toLowerCase(Locale.ROOT);
            // Only names like en_us or fil_ph qualify, so other .lang files are ignored rather
            // than rejected.
            if (!language.matches("[a-z]{2,3}_[a-z]{2}")) {
                continue;
            }
            // An oversized file aborts the whole load instead of being skipped.
            if (file.getValue().length > 64 * 1024) {
                throw new IOException("The emote translation file is too large");
            }
            final var messages = new HashMap<String, String>();
            // Splits on any line terminator. A byte order mark is dropped from a line start, text
            // from ## onward is a comment, and only lines containing = are used.
            for (var line : new String(file.getValue(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                final var comment = line.indexOf("##");
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }
                final var equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Only the two emote keys are kept, and a key repeated in one file keeps its last
                // value.
                final var key = line.substring(0, equals).strip();
                if (key.equals("persona.emote.chat_message") || key.equals("persona.emote.easter_egg")) {
                    final var value = line.substring(equals + 1).strip();
                    if (value.length() > 4096) {
                        throw new IOException("The emote announcement is too long");
                    }
                    messages.put(key, value);
                }
            }
            // Two files can name the same language, e.g. en_US.lang and texts/en_us.lang; they
            // must carry identical messages or loading fails.
            final var previous = languages.putIfAbsent(language, Map.copyOf(messages));
            if (previous != null && !previous.equals(messages)) {
                throw new IOException("The emote has ambiguous translations");
            }
        }
        return new BedrockEmoteMessages(languages);
    }

    String message(
        final String language,
        final boolean alternate,
        final String player
    ) {
        final var key = alternate ? "persona.emote.easter_egg" : "persona.emote.chat_message";
        // Uses the language's template, then the en_us one, then an empty string. The en_us
        // fallback is looked up on every call, even when unused.
        final var template = languages.getOrDefault(language.toLowerCase(Locale.ROOT), Map.of())
            .getOrDefault(
                key,
                languages.getOrDefault("en_us", Map.of()).getOrDefault(key, "")
            );
        return format(template, player);
    }

    /**
     * Each @ becomes the player name in aqua (§b…§r), and each & toggles green (§a) on and off,
     * with a closing §r if a highlight is left open. A backslash escapes only a marker it directly
     * precedes; any other backslash stays literal. Example: \@ by @ with player Steve yields @ by
     * §bSteve§r.
     */
    static String format(final String template, final String player) {
        final var result = new StringBuilder();
        var highlighted = false;
        for (var i = 0; i < template.length();) {
            final var escape = next(template, '\\', i);
            final var actor = next(template, '@', i);
            final var highlight = next(template, '&', i);
            // An escape applies only when it comes before both markers and sits directly in front
            // of the nearest one. Its following character is copied, and both characters are
            // consumed.
            if (escape < actor && escape < highlight && (actor - escape == 1 || highlight - escape == 1)) {
                result.append(template, i, escape).append(template.charAt(escape + 1));
                i = escape + 2;
            } else if (actor < highlight) {
                result.append(template, i, actor).append("§b").append(player).append("§r");
                i = actor + 1;
            } else if (highlight == Integer.MAX_VALUE) {
                result.append(template, i, template.length());
                if (highlighted) {
                    result.append("§r");
                }
                break;
            } else {
                result.append(template, i, highlight).append(highlighted ? "§r" : "§a");
                highlighted = !highlighted;
                i = highlight + 1;
            }
        }
        return result.toString();
    }

    private static int next(
        final String value,
        final char marker,
        final int from
    ) {
        final var index = value.indexOf(marker, from);
        // Absent markers sort after every real index, which the comparisons in format rely on.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Tracks repeated emotes
     */
    static final class Repeat {
        /**
         * Emote of the current run of repeats.
         */
        private UUID previous;
        /**
         * Time 30 seconds after the last call, whether that call was allowed or not.
         */
        private long deadline;
        /**
         * Allowed selections so far in the current run.
         */
        private int count;

        /**
         * Returns null for cooldown suppression and a boolean for normal or alternate selection
         */
        Boolean select(
            final UUID emote,
            final long nowMillis
        ) {
            // A different emote or a call after the deadline starts a new run. The cooldown below
            // still uses the old deadline, so switching emotes does not skip it.
            if (!emote.equals(previous) || nowMillis > deadline) {
                count = 0;
                previous = emote;
            }
            // deadline is 30 seconds after the previous call, so a call is allowed only when at
            // least 1.5 seconds have passed; a first call or one after a reset always passes.
            final var allowed = deadline - 28_500L <= nowMillis;
            // Refreshed even for suppressed calls, so rapid calls keep extending the cooldown
            // without adding to the count.
            deadline = nowMillis + 30_000L;
            if (!allowed) {
                return null;
            }
            // Example: the same emote at 1000, 3000, 5000, 7000 and 9000 ms returns false four
            // times, then true on the fifth.
            if (++count < 5) {
                return false;
            }
            // Clearing the run and the deadline means the next call starts fresh and is never
            // suppressed.
            count = 0;
            previous = null;
            deadline = 0;
            return true;
        }
    }
}
