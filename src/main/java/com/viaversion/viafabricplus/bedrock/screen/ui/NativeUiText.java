/*
 * Turns a component into tooltip lines: it first splits the text into paragraphs at line breaks,
 * then word-wraps each paragraph with the font to a pixel width. Paragraph splitting walks the
 * styled segments, so each piece keeps its segment's style. It also builds components from legacy
 * formatted strings through the Bedrock text helper.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.raphimc.viabedrock.api.util.TextUtil;

public final class NativeUiText {
    private NativeUiText() {
    }

    public static List<FormattedCharSequence> tooltipLines(Font font, Component text, int maxWidth) {
        final var lines = new ArrayList<FormattedCharSequence>();
        for (var paragraph : paragraphs(text)) {
            var wrapped = font.split(paragraph, maxWidth);
            // When wrapping yields nothing for a paragraph, an empty line is kept so a blank
            // paragraph still takes a row.
            if (wrapped.isEmpty()) {
                lines.add(FormattedCharSequence.EMPTY);
            } else {
                lines.addAll(wrapped);
            }
        }
        return List.copyOf(lines);
    }

    static List<Component> paragraphs(Component text) {
        var lines = new ArrayList<Component>();
        // Single-element arrays let the visitor lambda replace the current paragraph and remember
        // a pending carriage return across styled segments.
        var current = new MutableComponent[] {Component.empty()};
        var pendingLineFeed = new boolean[] {false};
        text.visit((style, value) -> {
            var pending = new StringBuilder();
            for (int offset = 0; offset < value.length(); offset++) {
                var character = value.charAt(offset);
                // A line feed right after a carriage return is swallowed, even when the carriage
                // return ended the previous segment, so CRLF breaks only once: "a\r\nb" gives
                // "a","b", while "a\n\nb" gives "a","","b".
                if (pendingLineFeed[0] && character == '\n') {
                    pendingLineFeed[0] = false;
                    continue;
                }
                pendingLineFeed[0] = character == '\r';
                if (character == '\n' || character == '\r') {
                    current[0].append(Component.literal(pending.toString()).withStyle(style));
                    pending.setLength(0);
                    lines.add(current[0]);
                    current[0] = Component.empty();
                } else {
                    pending.append(character);
                }
            }
            current[0].append(Component.literal(pending.toString()).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        // The last paragraph is always added, so empty text yields one empty paragraph and a
        // trailing break yields a trailing empty one.
        lines.add(current[0]);
        return List.copyOf(lines);
    }

    public static Component component(String text) {
        // Throws if the converted JSON does not decode as a component.
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(TextUtil.stringToJson(text))).getOrThrow();
    }
}
