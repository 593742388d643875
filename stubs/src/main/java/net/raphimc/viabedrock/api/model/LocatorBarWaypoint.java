/*
 * Replacement of extended ViaBedrock's LocatorBarWaypoint, written from the mod's calls: one locator-bar icon (shown or
 * not, Bedrock texture path, size, ARGB colour), placed at the actor with the unique id when the client may place it
 * itself, else at the location the server sent (null: unknown).
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record LocatorBarWaypoint(
        boolean visible,
        String texture,
        Size size,
        int color,
        boolean clientPositionAuthority,
        Long actorUniqueId,
        Location position
) {

    /// The icon's size in Bedrock locator units.
    public record Size(float width, float height) {
    }

    /// Where the server placed the waypoint.
    public record Location(Position3f position) {
    }
}
