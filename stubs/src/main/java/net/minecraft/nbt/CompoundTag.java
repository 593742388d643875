/*
 * Stand-in for Minecraft's CompoundTag (plain stand-in of the host, see README): named tags in the order they were
 * put; written as each entry (type id, name, payload) and an end byte.
 */
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps entries in the order they were put, so they are written and listed in that order, while
 * the game's hash map gives no set order.
 */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(final String key) {
        return tags.get(key);
    }

    public boolean contains(final String key) {
        return tags.containsKey(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /// Puts the tag under the key; the tag it replaced, or null.
    public Tag put(final String key, final Tag tag) {
        return tags.put(key, tag);
    }

    public void putByte(final String key, final byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putBoolean(final String key, final boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putShort(final String key, final short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void putInt(final String key, final int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(final String key, final long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putFloat(final String key, final float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(final String key, final double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(final String key, final String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public Tag remove(final String key) {
        return tags.remove(key);
    }

    /// The string under the key, or the fallback when there is none or it is not a string.
    public String getStringOr(final String key, final String fallback) {
        return tags.get(key) instanceof final StringTag string ? string.value() : fallback;
    }

    /// The string under the key; empty when missing or not a string.
    public Optional<String> getString(final String key) {
        return tags.get(key) instanceof final StringTag string ? Optional.of(string.value()) : Optional.empty();
    }

    /// The whole number under the key (a byte, short, int or long tag, long ones cut to int); empty otherwise.
    public Optional<Integer> getInt(final String key) {
        // Float and double tags give empty in this stub, unlike the game, where any numeric tag
        // converts to an int.
        return switch (tags.get(key)) {
            case final ByteTag value -> Optional.of((int) value.value());
            case final ShortTag value -> Optional.of((int) value.value());
            case final IntTag value -> Optional.of(value.value());
            case final LongTag value -> Optional.of((int) value.value());
            case null, default -> Optional.empty();
        };
    }

    public int getIntOr(final String key, final int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<CompoundTag> getCompound(final String key) {
        return tags.get(key) instanceof final CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(final String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(final String key) {
        return tags.get(key) instanceof final ListTag list ? list : new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        for (final Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public int sizeInBytes() {
        // Counts the written length in bytes: one for each type id, the UTF length of each name,
        // each payload, and the end byte. An empty compound gives 1. The game instead gives a
        // memory estimate with fixed per-entry overheads.
        int size = 1;
        for (final Map.Entry<String, Tag> entry : tags.entrySet()) {
            size += 1 + utfLength(entry.getKey()) + entry.getValue().sizeInBytes();
        }
        return size;
    }

    private static int utfLength(final String text) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(text);
        } catch (final IOException tooLong) {
            throw new UncheckedIOException(tooLong);
        }
        return bytes.size();
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map's own form, such as {a=IntTag[value=1]}, not the game's SNBT text.
        return tags.toString();
    }
}
