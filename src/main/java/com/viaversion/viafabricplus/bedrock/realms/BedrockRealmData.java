package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/// Reading the JSON that Realms answers: lenient getters that never fail on a missing or mistyped member, and the
/// world saves (backups) of a slot.
public final class BedrockRealmData {
    /**
     * The format uses the ROOT locale at minute precision. The time zone is applied per value in
     * date.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private BedrockRealmData() {
    }

    /// The "result" object that wraps most Realms replies, or the reply itself when it has none.
    public static JsonObject result(final JsonObject response) {
        final JsonElement result = response.get("result");
        // A "result" that is present but not an object is ignored, and the whole reply is read
        // instead.
        return result != null && result.isJsonObject() ? result.getAsJsonObject() : response;
    }

    /// The member as text, or "" when it is missing or not a primitive.
    public static String text(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /// The member as a whole number, or 0 when it is missing or not a number.
    public static long number(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) return 0L;
        try {
            // Numeric strings are read after trimming, so " 42 " gives 42. Text like "true" gives
            // 0.
            return value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : Long.parseLong(value.getAsString().trim());
        } catch (final NumberFormatException ignored) {
            return 0L;
        }
    }

    /// The member itself (changes write through), or a new empty array when it is missing or not an array.
    public static JsonArray array(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /// The member itself (changes write through), or a new empty object when it is missing or not an object.
    public static JsonObject object(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /// The saves of a slot from the backups reply: {"backups": [{"backupId", "name", "type": "Automatic"|"Manual",
    /// "lastModifiedDate" (epoch milliseconds or text), "size", "compressedSize"}], "usedStorage", "totalStorage"},
    /// optionally wrapped in "result". Storage counts the stored (compressed) sizes.
    public static Saves saves(final JsonObject response) {
        final JsonObject data = result(response);
        final List<Backup> backups = new ArrayList<>();
        // Entries that are not objects or have a blank backupId are skipped.
        for (final JsonElement element : array(data, "backups")) {
            if (!element.isJsonObject()) continue;
            final JsonObject backup = element.getAsJsonObject();
            final String id = text(backup, "backupId");
            if (id.isBlank()) continue;
            // The type is matched ignoring case. Any type other than "automatic", including a
            // missing one, counts as manual.
            backups.add(new Backup(id, text(backup, "name"), "automatic".equalsIgnoreCase(text(backup, "type")),
                    date(backup.get("lastModifiedDate")), Math.max(0L, number(backup, "size")),
                    Math.max(0L, number(backup, "compressedSize"))));
        }
        return new Saves(List.copyOf(backups), Math.max(0L, number(data, "usedStorage")),
                Math.max(0L, number(data, "totalStorage")));
    }

    /// A byte count for people ("12.3 MB"); "unknown" when negative.
    public static String size(final long bytes) {
        // 1536 gives "1.5 KB" and 15728640 gives "15 MB". Values below 10 keep one decimal, and
        // anything past TB stays in TB.
        if (bytes < 0) return "unknown";
        if (bytes < 1024) return bytes + " B";
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, value < 10 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    private static String date(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) return "";
        if (value.getAsJsonPrimitive().isNumber()) {
            // Epoch milliseconds are shown in the system time zone. Text dates are kept as given,
            // and missing dates become "".
            return DATE.format(Instant.ofEpochMilli(value.getAsLong()).atZone(ZoneId.systemDefault()));
        }
        return value.getAsString();
    }

    public record Saves(List<Backup> backups, long used, long total) {
        public Saves {
            // The list is copied here, so every Saves holds an unmodifiable list whatever the
            // caller passed.
            backups = List.copyOf(backups);
        }

        /// Whether a save of this size fits in the storage once the chosen manual saves are replaced. A negative
        /// size (not known yet) never fits.
        public boolean fits(final long size, final Set<String> replaced) {
            if (size < 0) return false;
            long freed = 0;
            for (final Backup backup : backups) {
                // Only manual saves free space, counted by their compressed size. Automatic ids in
                // replaced are ignored.
                if (!backup.automatic() && replaced.contains(backup.id())) freed += backup.compressedSize();
            }
            // With used 900, total 1000 and a replaced save of 300, a size of 350 fits (600 + 350
            // = 950). Freed space can never push usage below 0.
            return Math.max(0L, used - freed) + size <= total;
        }
    }

    public record Backup(String id, String name, boolean automatic, String date, long size, long compressedSize) {
    }
}
