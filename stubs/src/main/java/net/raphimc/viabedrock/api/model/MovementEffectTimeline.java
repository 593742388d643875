/*
 * Replacement of extended ViaBedrock's MovementEffectTimeline, written from the mod's calls: the client's physics frame
 * clock and the movement boosts per actor, each active from its start frame for its duration and queried by frame.
 * Boosts the server sends for frames that already ran stay pending until the physics replay (or a direct apply) has
 * taken them in; boosts the client predicts itself (geyser) are part of the per-actor values a replay snapshots and
 * restores.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

public final class MovementEffectTimeline {
    /// Frames a boost is kept after it ended, enough for the replay history.
    private static final long RETAINED_FRAMES = 1_200L;
    /// Frames a predicted geyser boost lasts: the frame after the one that predicted it.
    private static final int GEYSER_PREDICTION_FRAMES = 1;

    private final List<MovementEffect> effects = new ArrayList<>();
    private final List<MovementEffect> pending = new ArrayList<>();
    private final Map<Integer, List<MovementEffect>> predicted = new HashMap<>();
    private long frameId = -1L;
    private long completed = -1L;
    private boolean open;

    /// Opens the next frame unless one is still open.
    public void beginFrame() {
        if (!open) {
            frameId++;
            open = true;
        }
    }

    /// The open or last frame (-1 before the first).
    public long frameId() {
        return frameId;
    }

    /// Closes the open frame and returns its id, or -1 when none is open; boosts long over are dropped.
    public long completeFrame() {
        if (!open) {
            return -1L;
        }
        open = false;
        completed = frameId;
        final long oldest = completed - RETAINED_FRAMES;
        effects.removeIf(effect -> effect.tick() + effect.duration() < oldest);
        pending.removeIf(effect -> effect.tick() + effect.duration() < oldest);
        predicted.values().forEach(list -> list.removeIf(effect -> effect.tick() + effect.duration() < oldest));
        predicted.values().removeIf(List::isEmpty);
        return completed;
    }

    /// A server boost; one starting at a frame that already ran waits for the replay.
    public void accept(final MovementEffect effect) {
        effects.add(effect);
        if (effect.tick() <= completed) {
            pending.add(effect);
        }
    }

    /// The earliest start frame of the pending boosts of predicted actors, or -1.
    public long pendingPhysicalFrame(final IntPredicate predictedActor) {
        return pending.stream().filter(effect -> predictedActor.test(effect.entityId()))
                .mapToLong(MovementEffect::tick).min().orElse(-1L);
    }

    /// The replay reached this frame: the pending boosts of predicted actors starting up to it are taken in.
    public void applyPhysicalCommands(final long frame, final IntPredicate predictedActor) {
        pending.removeIf(effect -> predictedActor.test(effect.entityId()) && effect.tick() <= frame);
    }

    /// The replay ended: every pending boost of predicted actors is taken in.
    public void finishPhysicalReplay(final IntPredicate predictedActor) {
        pending.removeIf(effect -> predictedActor.test(effect.entityId()));
    }

    /// Takes every pending boost in without replaying physics.
    public void replayCorrections() {
        pending.clear();
    }

    public Values captureValues(final int entityId) {
        return new Values(predicted.getOrDefault(entityId, List.of()));
    }

    public void restoreValues(final int entityId, final Values values) {
        if (values.predicted().isEmpty()) {
            predicted.remove(entityId);
        } else {
            predicted.put(entityId, new ArrayList<>(values.predicted()));
        }
    }

    public boolean hasGlideBoost(final int entityId, final long frame) {
        return active(entityId, MovementEffect.Kind.GLIDE_BOOST, frame);
    }

    public boolean hasDolphinBoost(final int entityId, final long frame) {
        return active(entityId, MovementEffect.Kind.DOLPHIN_BOOST, frame);
    }

    public boolean hasGeyserBoost(final int entityId, final long frame) {
        return active(entityId, MovementEffect.Kind.GEYSER_BOOST, frame)
                || predicted.getOrDefault(entityId, List.of()).stream().anyMatch(effect -> effect.activeAt(frame));
    }

    /// The client predicts a geyser boost for the actor starting at this frame.
    public void predictGeyserBoost(final int entityId, final long frame) {
        final MovementEffect effect = new MovementEffect(entityId, MovementEffect.Kind.GEYSER_BOOST, frame, GEYSER_PREDICTION_FRAMES);
        final List<MovementEffect> list = predicted.computeIfAbsent(entityId, id -> new ArrayList<>());
        if (!list.contains(effect)) {
            list.add(effect);
        }
    }

    /// Drops the boosts of actors that are gone.
    public void retainEntities(final IntPredicate present) {
        effects.removeIf(effect -> !present.test(effect.entityId()));
        pending.removeIf(effect -> !present.test(effect.entityId()));
        predicted.keySet().removeIf(id -> !present.test(id));
    }

    /// Drops every boost but keeps the frame clock running.
    public void resetHistory() {
        effects.clear();
        pending.clear();
        predicted.clear();
        open = false;
    }

    /// Drops every boost and restarts the frame clock.
    public void clear() {
        resetHistory();
        frameId = -1L;
        completed = -1L;
    }

    private boolean active(final int entityId, final MovementEffect.Kind kind, final long frame) {
        for (final MovementEffect effect : effects) {
            if (effect.entityId() == entityId && effect.kind() == kind && effect.activeAt(frame)) {
                return true;
            }
        }
        return false;
    }

    /// The boosts the client predicted for one actor.
    public record Values(List<MovementEffect> predicted) {
        public Values {
            predicted = List.copyOf(predicted);
        }
    }
}
