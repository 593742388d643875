/*
 * Replacement of extended ViaBedrock's CollisionContact, written from the mod's calls: the collision box it works with.
 */
package net.raphimc.viabedrock.api.model;

public final class CollisionContact {
    private CollisionContact() {
    }

    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
