/*
 * Feeds native block identifier messages into a NativeBlockView and turns each change that can
 * affect rendering into a range of 16-block sections to redraw. A Reset replaces the tracked world
 * and yields no range. Messages that arrive before any Reset, or that belong to another dimension,
 * are dropped without reaching the view. Updates yield a range only when the fluid id at their
 * position changes, while Section and Forget messages always yield one. Each range is padded by
 * two blocks horizontally and one block vertically.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.Objects;

import net.raphimc.viabedrock.api.model.NativeBlockIdentifiers;
import net.raphimc.viabedrock.api.model.NativeBlockView;

final class BedrockNativeBlockUpdates {
    private static final int HORIZONTAL_RADIUS = 2;
    private static final int VERTICAL_RADIUS = 1;

    private final NativeBlockView view;
    /**
     * Holds the last Reset accepted. Its dimension gates later messages, and its minY and height
     * give the vertical extent of a Forget; clear() sets it back to null.
     */
    private NativeBlockIdentifiers.Reset world;

    BedrockNativeBlockUpdates(final NativeBlockView view) {
        this.view = view;
    }

    void clear() {
        view.clear();
        world = null;
    }

    SectionRange accept(final NativeBlockIdentifiers message) {
        if (message instanceof final NativeBlockIdentifiers.Reset reset) {
            view.accept(reset);
            world = reset;
            return null;
        }
        if (world == null || message.dimension() != world.dimension()) return null;
        if (message instanceof final NativeBlockIdentifiers.Update update) {
            final BlockPosition position = update.position();
            // The fluid id is read before and after the update, so a block change that leaves the
            // fluid as it was marks nothing dirty.
            final Integer previous = view.fluidJavaId(position.x(), position.y(), position.z());
            view.accept(update);
            final Integer current = view.fluidJavaId(position.x(), position.y(), position.z());
            if (Objects.equals(previous, current)) return null;
            // Widening to long before subtracting keeps positions near the int limits from
            // wrapping before section() clamps them.
            return bounds((long) position.x() - HORIZONTAL_RADIUS, (long) position.y() - VERTICAL_RADIUS,
                (long) position.z() - HORIZONTAL_RADIUS, (long) position.x() + HORIZONTAL_RADIUS,
                (long) position.y() + VERTICAL_RADIUS, (long) position.z() + HORIZONTAL_RADIUS);
        }
        view.accept(message);
        if (message instanceof final NativeBlockIdentifiers.Section section) {
            // Shifting a chunk coordinate left by 4 gives its first block; for example, chunkX 3
            // covers blocks 48..63, which padding turns into 46..65, so sections 2..4 are redrawn.
            final long minX = (long) section.chunkX() << 4;
            final long minY = (long) section.sectionY() << 4;
            final long minZ = (long) section.chunkZ() << 4;
            return bounds(minX - HORIZONTAL_RADIUS, minY - VERTICAL_RADIUS, minZ - HORIZONTAL_RADIUS,
                minX + 15L + HORIZONTAL_RADIUS, minY + 15L + VERTICAL_RADIUS,
                minZ + 15L + HORIZONTAL_RADIUS);
        }
        if (message instanceof final NativeBlockIdentifiers.Forget forget) {
            final long minX = (long) forget.chunkX() << 4;
            final long minZ = (long) forget.chunkZ() << 4;
            // A forgotten chunk covers the whole world height, from minY to minY + height - 1,
            // plus one block above and below.
            return bounds(minX - HORIZONTAL_RADIUS, (long) world.minY() - VERTICAL_RADIUS,
                minZ - HORIZONTAL_RADIUS, minX + 15L + HORIZONTAL_RADIUS,
                world.minY() + (long) world.height() - 1L + VERTICAL_RADIUS,
                minZ + 15L + HORIZONTAL_RADIUS);
        }
        return null;
    }

    private static SectionRange bounds(
        final long minX,
        final long minY,
        final long minZ,
        final long maxX,
        final long maxY,
        final long maxZ
    ) {
        return new SectionRange(
            section(minX), section(minY), section(minZ), section(maxX), section(maxY), section(maxZ)
        );
    }

    private static int section(final long coordinate) {
        // The arithmetic shift floors negative coordinates, so -1 >> 4 is -1. The clamp bounds
        // cover the sections of every int coordinate (Integer.MIN_VALUE >> 4 to Integer.MAX_VALUE
        // >> 4), so a padded long can't leave that range.
        return Math.clamp(coordinate >> 4, -134_217_728, 134_217_727);
    }

    /**
     * Holds inclusive section coordinates on every axis.
     */
    record SectionRange(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
