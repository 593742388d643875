/*
 * Replacement of extended ViaBedrock's NativeAnimationControllers, written from the mod's calls: the state of each of an
 * actor's animation controllers the server set, for one lifetime.
 */
package net.raphimc.viabedrock.api.model;

import java.util.Map;
import java.util.UUID;

public record NativeAnimationControllers(UUID lifetime, Map<String, String> states) {
    public NativeAnimationControllers {
        states = Map.copyOf(states);
    }
}
