/*
 * Replacement of extended ViaBedrock's CameraAimAssistClientState, written from the mod's calls: the latest aim-assist
 * view with its sequence and bindings, accepted only for the current generation, which clear() bumps.
 */
package net.raphimc.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

public final class CameraAimAssistClientState {
    private volatile long generation;
    private long viewSequence = -1L;
    private CameraAimAssistView view;
    private Map<UUID, CameraAimAssistMessage.Binding> bindings = Map.of();

    public long generation() {
        return generation;
    }

    public long viewSequence() {
        return viewSequence;
    }

    public CameraAimAssistView view() {
        return view;
    }

    public void accept(final long generation, final CameraAimAssistMessage message) {
        if (generation != this.generation || message.sequence() <= viewSequence) {
            return;
        }
        viewSequence = message.sequence();
        view = message.view();
        final Map<UUID, CameraAimAssistMessage.Binding> bound = new HashMap<>();
        message.bindings().forEach(binding -> bound.put(binding.actor(), binding));
        bindings = bound;
    }

    /// The actor's binding if it was made for the lifetime the actor has now, else null.
    public CameraAimAssistMessage.Binding binding(final UUID actor, final Function<UUID, UUID> lifetimes) {
        final CameraAimAssistMessage.Binding binding = bindings.get(actor);
        return binding != null && Objects.equals(binding.lifetime(), lifetimes.apply(actor)) ? binding : null;
    }

    public void clear() {
        generation++;
        viewSequence = -1L;
        view = null;
        bindings = Map.of();
    }
}
