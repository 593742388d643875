/*
 * Replacement of extended ViaBedrock's NativeItemHoverText, written from the mod's calls: the Bedrock hover text an
 * item's user data adds (display.Name, then each display.Lore line), as Bedrock section-sign formatted text with one
 * line per row.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;

public final class NativeItemHoverText {
    private NativeItemHoverText() {
    }

    /// The custom rows of the hover text: the custom name, then (unless compact, which keeps only the name row) the
    /// lore lines; "" when the user data names none. IllegalArgumentException for a display entry of the wrong type.
    public static String custom(final boolean compact, final CompoundTag userData) {
        if (userData == null) {
            return "";
        }
        final Tag display = userData.get("display");
        if (display == null) {
            return "";
        }
        if (!(display instanceof final CompoundTag values)) {
            throw new IllegalArgumentException("Item display data is no compound");
        }
        final List<String> rows = new ArrayList<>();
        final Tag name = values.get("Name");
        if (name != null) {
            if (!(name instanceof final StringTag text)) {
                throw new IllegalArgumentException("Item custom name is no string");
            }
            if (!text.getValue().isEmpty()) {
                rows.add(text.getValue());
            }
        }
        final Tag lore = values.get("Lore");
        if (!compact && lore != null) {
            if (!(lore instanceof final ListTag<?> lines)) {
                throw new IllegalArgumentException("Item lore is no list");
            }
            for (final Tag line : lines) {
                if (!(line instanceof final StringTag text)) {
                    throw new IllegalArgumentException("Item lore line is no string");
                }
                rows.add(text.getValue());
            }
        }
        return String.join("\n", rows);
    }
}
