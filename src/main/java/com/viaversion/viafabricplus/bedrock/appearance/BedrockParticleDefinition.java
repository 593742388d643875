/*
 * Turns a particle definition byte array into a Gson JsonObject. It accepts either UTF-8 JSON text
 * holding a particle_effect object, or a compiled little-endian binary form recognised by its
 * leading magic number. The binary form is decoded by composable Layout functions: the static
 * factories build readers for objects, hash-keyed component sets, arrays, tuples, maps and tagged
 * variants, and ref looks layouts up by name in the table from BedrockParticleLayouts. Each Layout
 * receives the same Reader, which owns the buffer position and the node and depth counters that
 * bound the work done on malformed or oversized input.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BedrockParticleDefinition {
    private static final int MAGIC = 0x42434D7F;
    /**
     * Limits: 8 MiB of input, 65,536 decoded nodes in total and per collection count, and a
     * nesting depth of 96.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024, MAX_ITEMS = 65_536, MAX_DEPTH = 96;
    static final Layout TEXT = r -> new JsonPrimitive(r.text());
    static final Layout BOOL = r -> new JsonPrimitive(r.bool());
    static final Layout INT = r -> new JsonPrimitive(r.data.getInt());
    static final Layout SHORT = r -> new JsonPrimitive(r.data.getShort());
    /**
     * NaN and infinite floats are rejected, so the resulting JSON holds only finite numbers.
     */
    static final Layout FLOAT = r -> {
        final var value = r.data.getFloat();
        if (!Float.isFinite(value)) throw new IOException("Non-finite particle value");
        return new JsonPrimitive(value);
    };
    /**
     * Filled during class initialisation; ref defers its lookup until read time, so layouts in
     * this table may name each other, or themselves, regardless of definition order.
     */
    private static final Map<String, Layout> LAYOUTS = BedrockParticleLayouts.definitions();

    private BedrockParticleDefinition() {}

    static JsonObject read(final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) throw new IOException("Missing or oversized particle definition");
        try {
            // The first four bytes are tested as a little-endian int against MAGIC; anything else,
            // including input shorter than four bytes, is parsed as JSON text.
            if (bytes.length >= 4 && ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() == MAGIC) {
                final var reader = new Reader(bytes);
                // Skips the magic number that was already checked.
                reader.data.getInt();
                final var major = Short.toUnsignedInt(reader.data.getShort());
                final var minor = Short.toUnsignedInt(reader.data.getShort());
                final var patch = Short.toUnsignedInt(reader.data.getShort());
                final var prerelease = reader.text();
                final var build = reader.text();
                // Only versions 1.26.10 and 1.26.30 with empty prerelease and build strings are
                // accepted.
                if (major != 1 || minor != 26 || (patch != 10 && patch != 30) || !prerelease.isEmpty() || !build.isEmpty()) throw new IOException("Unsupported compiled particle format version");
                if (!reader.text().equals("particle_effect")) throw new IOException("Unexpected compiled particle root");
                final var document = new JsonObject();
                document.addProperty("format_version", major + "." + minor + "." + patch);
                document.add("particle_effect", reader.read(ref("Particle Effect Data")));
                // The whole buffer must be consumed.
                if (reader.data.hasRemaining()) throw new IOException("Trailing compiled particle data");
                return document;
            }
            // A fresh decoder reports malformed UTF-8 as CharacterCodingException instead of
            // substituting replacement characters.
            final var source = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            // getAsJsonObject throws IllegalStateException for JSON that is not an object, and the
            // catch below converts it.
            final var document = JsonParser.parseString(source).getAsJsonObject();
            if (!document.has("particle_effect") || !document.get("particle_effect").isJsonObject()) throw new IOException("Missing particle effect definition");
            return document;
        } catch (BufferUnderflowException | CharacterCodingException | IllegalStateException | JsonParseException invalid) {
            throw new IOException("Invalid particle definition", invalid);
        }
    }

    interface Layout { JsonElement read(Reader reader) throws IOException; }

    record Field(String name, Layout layout, boolean optional) {}

    /**
     * An unknown name fails only when the reference is actually reached in the data, not when the
     * layout is built.
     */
    static Layout ref(final String name) {
        return r -> {
            final var layout = LAYOUTS.get(name);
            if (layout == null) throw new IOException("Unknown particle layout: " + name);
            return r.read(layout);
        };
    }

    /**
     * Accepts only strings in the given set, for enum-like fields.
     */
    static Layout text(final String... allowed) {
        final var values = Set.of(allowed);
        return r -> {
            final var value = r.text();
            if (!values.contains(value)) throw new IOException("Unknown particle enum value");
            return new JsonPrimitive(value);
        };
    }

    static Field field(final String name, final Layout layout) { return new Field(name, layout, false); }
    static Field optional(final String name, final Layout layout) { return new Field(name, layout, true); }

    /**
     * Fields are read in declaration order; an optional field is preceded by a boolean byte and is
     * left out of the result when that byte is 0.
     */
    static Layout object(final Field... fields) {
        final List<Field> ordered = List.of(fields);
        return r -> {
            final var result = new JsonObject();
            for (final var field : ordered) if (!field.optional || r.bool()) result.add(field.name, r.read(field.layout));
            return result;
        };
    }

    /**
     * Components are identified in the data by the FNV-1a hash of their name rather than by the
     * name itself; building fails with IllegalArgumentException if two names hash alike.
     */
    static Layout components(final Field... fields) {
        Map<Integer, Field> definitions = new LinkedHashMap<>();
        for (final var field : fields) if (definitions.putIfAbsent(hash(field.name), field) != null) throw new IllegalArgumentException("Colliding particle component layouts");
        definitions = Map.copyOf(definitions);
        final var components = definitions;
        return r -> {
            // The count is an unsigned 32-bit int, and each entry is a 4-byte hash followed by
            // that component's data; entries may come in any order, but each at most once.
            final var count = r.count(Integer.toUnsignedLong(r.data.getInt()));
            final var result = new JsonObject();
            for (var index = 0; index < count; index++) {
                final var field = components.get(r.data.getInt());
                if (field == null) throw new IOException("Unknown compiled particle component");
                if (result.has(field.name)) throw new IOException("Duplicate particle component");
                result.add(field.name, r.read(field.layout));
            }
            return result;
        };
    }

    /**
     * A negative fixedLength means the count is read as a varint prefix; otherwise exactly
     * fixedLength items follow with no prefix.
     */
    static Layout array(final Layout item, final int fixedLength) {
        return r -> {
            final var count = fixedLength < 0 ? r.count(r.varint()) : fixedLength;
            final var result = new JsonArray();
            for (var index = 0; index < count; index++) result.add(r.read(item));
            return result;
        };
    }

    static Layout tuple(final Layout... items) {
        final List<Layout> ordered = List.of(items);
        return r -> {
            final var result = new JsonArray();
            for (final var item : ordered) result.add(r.read(item));
            return result;
        };
    }

    static Layout map(final Layout value) {
        return r -> {
            // A varint entry count, then for each entry a string key and its value.
            final var count = r.count(r.varint());
            final var result = new JsonObject();
            for (var index = 0; index < count; index++) {
                final var key = r.text();
                if (result.has(key)) throw new IOException("Duplicate particle map key");
                result.add(key, r.read(value));
            }
            return result;
        };
    }

    record Choice(int tag, Layout layout) {}

    static Choice choice(final int tag, final Layout layout) { return new Choice(tag, layout); }

    /**
     * A single unsigned byte tag selects the layout; if two choices share a tag, the later one
     * wins.
     */
    static Layout variant(final Choice... choices) {
        final Map<Integer, Layout> definitions = new LinkedHashMap<>();
        for (final var choice : choices) definitions.put(choice.tag, choice.layout);
        return r -> {
            final var layout = definitions.get(Byte.toUnsignedInt(r.data.get()));
            if (layout == null) throw new IOException("Unknown particle variant tag");
            return r.read(layout);
        };
    }

    // 32-bit FNV-1a over the UTF-8 bytes of the name
    static int hash(final String name) {
        var hash = 0x811C9DC5;
        for (final var value : name.getBytes(StandardCharsets.UTF_8)) hash = (hash ^ Byte.toUnsignedInt(value)) * 0x01000193;
        return hash;
    }

    /**
     * Shared by every Layout during one decode; nodes only grows, while depth is restored after
     * each nested read.
     */
    private static final class Reader {
        private final ByteBuffer data;
        private int depth, nodes;
        private Reader(final byte[] bytes) { data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); }

        private JsonElement read(final Layout layout) throws IOException {
            // Counts every element read, not just containers, so the 65,536-node total caps the
            // work even when each collection stays within its own limit.
            if (++nodes > MAX_ITEMS || ++depth > MAX_DEPTH) throw new IOException("Compiled particle complexity exceeds the limit");
            try { return layout.read(this); } finally { depth--; }
        }

        /**
         * Rejects counts above MAX_ITEMS before any loop runs, so a huge declared length fails at
         * once instead of reading until underflow.
         */
        private int count(final long value) throws IOException {
            if (value <= MAX_ITEMS) return (int) value;
            throw new IOException("Particle collection exceeds the limit");
        }

        /**
         * Only 0 and 1 are valid.
         */
        private boolean bool() throws IOException {
            final var value = Byte.toUnsignedInt(data.get());
            if (value > 1) throw new IOException("Invalid particle boolean");
            return value == 1;
        }

        /**
         * Unsigned little-endian base-128: seven bits per byte, high bit set while more bytes
         * follow, at most five bytes, and the fifth may carry only 4 bits so the value fits in 32
         * bits. Example: 0xAC 0x02 gives 0x2C | 2 << 7 = 300.
         */
        private long varint() throws IOException {
            var result = 0L;
            for (var index = 0; index < 5; index++) {
                final var next = Byte.toUnsignedInt(data.get());
                if (index == 4 && (next & 0xF0) != 0) throw new IOException("Particle length overflows uint32");
                result |= (long) (next & 0x7F) << index * 7;
                if ((next & 0x80) == 0) return result;
            }
            throw new IOException("Invalid particle length");
        }

        private String text() throws IOException {
            final var length = varint();
            // The length is checked against a 1 MiB cap and against the bytes left, so the array
            // allocation is bounded by the real input.
            if (length > 1024 * 1024 || length > data.remaining()) throw new IOException("Invalid particle string length");
            final var bytes = new byte[(int) length];
            data.get(bytes);
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        }
    }
}
