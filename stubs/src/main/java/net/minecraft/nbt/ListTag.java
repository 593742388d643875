/*
 * Stand-in for Minecraft's ListTag (plain stand-in of the host, see README): tags of one type in order; written as
 * the element type id (0 when empty), the count, then each payload.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ListTag implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    /// Appends the tag; false (and not added) when its type differs from the list's.
    public boolean add(final Tag tag) {
        if (!elements.isEmpty() && elements.getFirst().getId() != tag.getId()) {
            return false;
        }
        return elements.add(tag);
    }

    public Stream<Tag> stream() {
        return elements.stream();
    }

    public Tag get(final int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(elements.isEmpty() ? TAG_END : elements.getFirst().getId());
        output.writeInt(elements.size());
        for (final Tag element : elements) {
            element.write(output);
        }
    }

    /**
     * Payload size; Minecraft's ListTag counts memory instead: 37 bytes, plus 4 per element, plus
     * the elements' sizes.
     */
    @Override
    public int sizeInBytes() {
        int size = 5;
        for (final Tag element : elements) {
            size += element.sizeInBytes();
        }
        return size;
    }

    @Override
    public ListTag copy() {
        final ListTag copy = new ListTag();
        for (final Tag element : elements) {
            copy.elements.add(element.copy());
        }
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ListTag list && elements.equals(list.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
