/*
 * Replacement of extended ViaBedrock's NativeAnimationMessage, written from the mod's calls: the server putting one of an
 * actor's animation controllers into a state.
 */
package net.raphimc.viabedrock.api.model;

import java.util.UUID;

public record NativeAnimationMessage(UUID uuid, UUID lifetime, String controller, String state) {
}
