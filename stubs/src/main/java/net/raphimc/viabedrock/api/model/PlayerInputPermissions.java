/*
 * Replacement of extended ViaBedrock's PlayerInputPermissions, written from the mod's calls: the server's input
 * permission flags for the local player.
 */
package net.raphimc.viabedrock.api.model;

public record PlayerInputPermissions(long flags) {
}
