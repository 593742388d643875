/*
 * Replacement of extended ViaBedrock's TextUtil, written from the mod's calls: a Bedrock formatted string ("§" codes:
 * 0-f Java's colours, g-v Bedrock's material colours, k obfuscated, l bold, o italic, r reset) as a Java JSON text
 * component: an empty text whose extra holds one part per run of equal formatting.
 */
package net.raphimc.viabedrock.api.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

public final class TextUtil {
    private static final char SECTION = '\u00A7';
    private static final Map<Character, String> COLORS = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"), Map.entry('9', "blue"),
            Map.entry('a', "green"), Map.entry('b', "aqua"), Map.entry('c', "red"), Map.entry('d', "light_purple"),
            Map.entry('e', "yellow"), Map.entry('f', "white"),
            Map.entry('g', "#DDD605"), Map.entry('h', "#E3D4D1"), Map.entry('i', "#CECACA"),
            Map.entry('j', "#443A3B"), Map.entry('m', "#971607"), Map.entry('n', "#B4684D"),
            Map.entry('p', "#DEB12D"), Map.entry('q', "#47A036"), Map.entry('s', "#2CBAA8"),
            Map.entry('t', "#21497B"), Map.entry('u', "#9A5CC6"), Map.entry('v', "#EB7114")
    );

    private TextUtil() {
    }

    public static String stringToJson(final String text) {
        final JsonArray parts = new JsonArray();
        final StringBuilder run = new StringBuilder();
        String color = null;
        boolean obfuscated = false;
        boolean bold = false;
        boolean italic = false;
        for (int i = 0; i < text.length(); i++) {
            final char current = text.charAt(i);
            if (current != SECTION || i + 1 >= text.length()) {
                run.append(current);
                continue;
            }
            final char code = Character.toLowerCase(text.charAt(++i));
            add(parts, run, color, obfuscated, bold, italic);
            if (COLORS.containsKey(code)) {
                color = COLORS.get(code);
                obfuscated = false;
                bold = false;
                italic = false;
            } else if (code == 'k') {
                obfuscated = true;
            } else if (code == 'l') {
                bold = true;
            } else if (code == 'o') {
                italic = true;
            } else if (code == 'r') {
                color = null;
                obfuscated = false;
                bold = false;
                italic = false;
            }
        }
        add(parts, run, color, obfuscated, bold, italic);
        final JsonObject root = new JsonObject();
        root.addProperty("text", "");
        if (!parts.isEmpty()) {
            root.add("extra", parts);
        }
        return root.toString();
    }

    private static void add(
            final JsonArray parts,
            final StringBuilder run,
            final String color,
            final boolean obfuscated,
            final boolean bold,
            final boolean italic
    ) {
        if (run.isEmpty()) {
            return;
        }
        final JsonObject part = new JsonObject();
        part.addProperty("text", run.toString());
        if (color != null) {
            part.addProperty("color", color);
        }
        if (obfuscated) {
            part.addProperty("obfuscated", true);
        }
        if (bold) {
            part.addProperty("bold", true);
        }
        if (italic) {
            part.addProperty("italic", true);
        }
        parts.add(part);
        run.setLength(0);
    }
}
