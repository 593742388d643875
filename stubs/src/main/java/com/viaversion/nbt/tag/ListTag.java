/*
 * Stand-in for ViaVersion NBT's ListTag (small working replacement, see README): an NBT list whose elements all have
 * one tag type (0 while empty and untyped).
 */
package com.viaversion.nbt.tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListTag<T extends Tag> extends Tag implements Iterable<T> {
    public static final int ID = 9;
    private final List<T> value = new ArrayList<>();
    private int elementType;

    public ListTag() {
    }

    /// An empty list of one element type id.
    public ListTag(final int elementType) {
        if (elementType < 0 || elementType > 12) {
            throw new IllegalArgumentException("Invalid NBT list element type " + elementType);
        }
        this.elementType = elementType;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    /// A copy of the elements.
    @Override
    public List<T> getValue() {
        // Returns a copy, which iterator also walks, so edits to it never reach this list;
        // ViaVersion NBT hands out the live list.
        return List.copyOf(value);
    }

    public int getElementType() {
        return elementType;
    }

    /// Appends an element; IllegalArgumentException when its type differs from the list's.
    public void add(final T tag) {
        if (elementType == 0) {
            elementType = tag.getTagId();
        } else if (tag.getTagId() != elementType) {
            throw new IllegalArgumentException("NBT list of type " + elementType + " cannot hold type " + tag.getTagId());
        }
        value.add(tag);
    }

    public T get(final int index) {
        return value.get(index);
    }

    public int size() {
        return value.size();
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return getValue().iterator();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> copy() {
        final ListTag<T> copy = new ListTag<>(elementType);
        for (final T tag : value) {
            copy.add((T) tag.copy());
        }
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ListTag<?> tag && tag.elementType == elementType && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + elementType;
    }
}
