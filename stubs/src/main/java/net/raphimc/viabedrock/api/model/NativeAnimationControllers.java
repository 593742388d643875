/*
 * Replacement of extended ViaBedrock's NativeAnimationControllers, written from the mod's calls: the animation commands
 * the server gave one actor in one lifetime, per controller and commanded state: when the state was first and last
 * commanded (a running command number), the states it moves on to with their stop expressions, and its blend-out
 * time. The object lives as long as the lifetime; snapshot() copies it with the revision (the last command number,
 * 0 before any).
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class NativeAnimationControllers {
    private final UUID lifetime;
    private final Map<String, Map<String, State>> controllers = new LinkedHashMap<>();
    private long revision;

    public NativeAnimationControllers(final UUID lifetime) {
        this.lifetime = lifetime;
    }

    public UUID lifetime() {
        return lifetime;
    }

    /// Records a command of this lifetime; other lifetimes' commands are ignored.
    public synchronized void command(final NativeAnimationMessage message) {
        if (!lifetime.equals(message.lifetime())) {
            return;
        }
        final long number = ++revision;
        final Map<String, State> states = controllers.computeIfAbsent(message.controller(), ignored -> new LinkedHashMap<>());
        final State previous = states.get(message.state());
        final List<String> nextStates = new ArrayList<>(previous == null ? List.of() : previous.nextStates());
        if (!nextStates.contains(message.nextState())) {
            nextStates.add(message.nextState());
        }
        final List<Transition> transitions = new ArrayList<>(previous == null ? List.of() : previous.transitions());
        final Transition transition = new Transition(message.nextState(), message.stopExpression());
        if (!transitions.contains(transition)) {
            transitions.add(transition);
        }
        states.put(message.state(), new State(previous == null ? number : previous.firstCommand(), number,
                nextStates, transitions, message.blendOutTime()));
    }

    public synchronized Snapshot snapshot() {
        final Map<String, Map<String, State>> copy = new LinkedHashMap<>();
        controllers.forEach((name, states) -> copy.put(name, Map.copyOf(states)));
        return new Snapshot(revision, copy);
    }

    /// The commands up to a revision, by controller and state.
    public record Snapshot(long revision, Map<String, Map<String, State>> controllers) {
        public Snapshot {
            controllers = Map.copyOf(controllers);
        }
    }

    /// A commanded state: its first and latest command numbers (0: never), next states, transitions and blend-out.
    public record State(long firstCommand, long selection, List<String> nextStates, List<Transition> transitions,
                        float blendOutTime) {
        public State {
            nextStates = List.copyOf(nextStates);
            transitions = List.copyOf(transitions);
        }
    }

    /// Moving to the target state once the Molang expression holds.
    public record Transition(String target, String expression) {
    }
}
