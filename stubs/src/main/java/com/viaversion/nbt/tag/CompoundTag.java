/*
 * Stand-in for ViaVersion NBT's CompoundTag (small working replacement, see README): named NBT values in insertion
 * order, with typed look-ups that answer null when the entry is missing or of another type.
 */
package com.viaversion.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CompoundTag extends Tag {
    public static final int ID = 10;
    private final Map<String, Tag> value = new LinkedHashMap<>();

    @Override
    public int getTagId() {
        return ID;
    }

    /// A copy of the entries.
    @Override
    public Map<String, Tag> getValue() {
        return new LinkedHashMap<>(value);
    }

    public Tag get(final String name) {
        return value.get(name);
    }

    public void put(final String name, final Tag tag) {
        value.put(Objects.requireNonNull(name), Objects.requireNonNull(tag));
    }

    public Tag remove(final String name) {
        return value.remove(name);
    }

    public boolean contains(final String name) {
        return value.containsKey(name);
    }

    public Set<String> keySet() {
        return Set.copyOf(value.keySet());
    }

    public int size() {
        return value.size();
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public StringTag getStringTag(final String name) {
        return value.get(name) instanceof final StringTag tag ? tag : null;
    }

    public NumberTag getNumberTag(final String name) {
        return value.get(name) instanceof final NumberTag tag ? tag : null;
    }

    public IntTag getIntTag(final String name) {
        return value.get(name) instanceof final IntTag tag ? tag : null;
    }

    public ByteTag getByteTag(final String name) {
        return value.get(name) instanceof final ByteTag tag ? tag : null;
    }

    public CompoundTag getCompoundTag(final String name) {
        return value.get(name) instanceof final CompoundTag tag ? tag : null;
    }

    public ListTag<?> getListTag(final String name) {
        return value.get(name) instanceof final ListTag<?> tag ? tag : null;
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        value.forEach((name, tag) -> copy.put(name, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final CompoundTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
