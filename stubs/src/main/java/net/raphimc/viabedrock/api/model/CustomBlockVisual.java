/*
 * Replacement of extended ViaBedrock's CustomBlockVisual, written from the mod's calls: a custom block's shapes as the
 * protocol defined them (block-local boxes) and whether it hides what is behind it.
 */
package net.raphimc.viabedrock.api.model;

import java.util.List;

public record CustomBlockVisual(List<Box> collisionBoxes, List<Box> selectionBoxes, boolean occluding) {
    public CustomBlockVisual {
        collisionBoxes = List.copyOf(collisionBoxes);
        selectionBoxes = List.copyOf(selectionBoxes);
    }

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
