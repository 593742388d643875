package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.raphimc.viabedrock.api.model.MovementCorrectionTiming;

/// Bounds and replays one local actor's physical frames. Frames are opened by `begin`, sealed by
/// `complete`, and replayed from the earliest frame invalidated by `markDirty` or a dirty scheduled command.
public final class PhysicalReplayHistory<S> {
    private final int capacity;
    private final Supplier<S> capture;
    private final UnaryOperator<S> recapture;
    private final Consumer<S> restore;
    private final BiFunction<S, S, Runnable> changes;
    private final Predicate<S> valid;
    private final java.util.function.LongConsumer beginReplayFrame;
    private final java.util.function.LongConsumer applyFrameCommands;
    /**
     * Insertion order equals frame order because begin only appends completed + 1 or clears first.
     * Eviction and replay both rely on this order.
     */
    private final SequencedMap<Long, Frame<S>> frames = new LinkedHashMap<>();
    /**
     * Holds commands scheduled for completed + 1 before that frame is opened. begin moves them
     * into it.
     */
    private final List<Command<S>> pending = new ArrayList<>();
    /**
     * This is the frame between begin and complete. It is also stored in frames, with after still
     * null.
     */
    private Frame<S> open;
    /**
     * -1 means no frame has completed since construction or the last clear.
     */
    private long completed = -1L;

    /// Creates a history bounded to one to one thousand retained frames.
    ///
    /// @param capacity retained frame count, clamped to one through one thousand
    /// @param capture captor of the actor's replay-relevant physical state
    /// @param recapture normalizer applied to a frame's state after it has been replayed
    /// @param restore restorer applied to the first replayed frame's pre-state
    /// @param changes producer of the external change between a previous post-state and a new pre-state
    /// @param valid predicate that rejects states which cannot be replayed
    /// @param beginReplayFrame callback executed at the start of each replayed frame
    /// @param applyFrameCommands callback executed before a replayed frame's scheduled commands
    public PhysicalReplayHistory(
            final int capacity,
            final Supplier<S> capture,
            final UnaryOperator<S> recapture,
            final Consumer<S> restore,
            final BiFunction<S, S, Runnable> changes,
            final Predicate<S> valid,
            final java.util.function.LongConsumer beginReplayFrame,
            final java.util.function.LongConsumer applyFrameCommands
    ) {
        // For example, 0 becomes 1 and 5000 becomes 1000. With 1, only the newest frame survives
        // each begin.
        this.capacity = Math.clamp(capacity, 1, 1_000);
        this.capture = capture;
        this.recapture = recapture;
        this.restore = restore;
        this.changes = changes;
        this.valid = valid;
        this.beginReplayFrame = beginReplayFrame;
        this.applyFrameCommands = applyFrameCommands;
    }

    /// Opens a frame and captures the state that exists before its tick. A non-contiguous frame
    /// or a frame opened while another is still open discards the history.
    ///
    /// @param frame simulation frame about to execute
    public void begin(final long frame) {
        // Beginning the open frame again does nothing, so a repeated begin neither clears nor
        // recaptures.
        if (open != null && open.id == frame) {
            return;
        }
        if (frame < 0) {
            throw new IllegalArgumentException("Negative physical frame");
        }
        // && binds tighter than ||. History is discarded when a frame is still open, or when
        // history exists and frame is not completed + 1. After a clear, any non-negative id starts
        // a new history.
        if (open != null || !frames.isEmpty() && frame != completed + 1) {
            clear();
        }
        final S state = capture.get();
        // This is null after a clear or on first use, because completed is then -1. The frame then
        // gets a no-op external change.
        final Frame<S> previous = frames.get(completed);
        // The external change covers what altered the actor between the last post-state and this
        // pre-state. Replay reruns it for every frame after the first.
        final Runnable external = previous == null ? () -> {
        } : changes.apply(previous.after, state);
        open = new Frame<>(frame, state, external);
        frames.put(frame, open);
        // Pending commands join in scheduling order and are already dirty.
        open.commands.addAll(pending);
        pending.clear();
        // Eviction runs after the put, so the new frame is never evicted. For example, with
        // capacity 3, frames 5, 6 and 7 lose 5 when 8 begins.
        while (frames.size() > capacity) {
            frames.pollFirstEntry();
        }
    }

    /// Admits external commands to the currently open frame.
    ///
    /// @param commands ordered transitions replayed before the frame's tick
    public void admitExternal(final List<Runnable> commands) {
        // Without an open frame the commands are dropped, and record drops steps the same way.
        if (open != null) {
            open.externalCommands.addAll(commands);
        }
    }

    /// Records a step executed inside the currently open frame's tick.
    ///
    /// @param physicalStep executable step retained with the currently open frame
    public void record(final Runnable physicalStep) {
        if (open != null) {
            open.steps.add(physicalStep);
        }
    }

    /// Captures the actor's post-state after one physical tick.
    ///
    /// @param frame simulation frame whose complete tick has executed
    public void complete(final long frame) {
        // A mismatched or repeated complete is ignored and the frame stays open. The next begin
        // with another id then discards the history.
        if (open == null || open.id != frame) {
            return;
        }
        open.after = capture.get();
        completed = frame;
        open = null;
    }

    /// Marks one retained frame for replay without mutating post-state history.
    ///
    /// @param frame retained frame whose pre-state changed
    /// @return whether the frame is still retained
    public boolean markDirty(final long frame) {
        final Frame<S> target = frames.get(frame);
        // Frames evicted by capacity or by clear cannot be marked.
        if (target == null) {
            return false;
        }
        target.dirty = true;
        return true;
    }

    /// @return lowest retained frame id, or `-1` when no history exists
    public long oldestFrame() {
        return frames.isEmpty() ? -1L : frames.firstEntry().getKey();
    }

    /// @return newest completed frame, or `-1` when none exists
    public long completedFrame() {
        return completed;
    }

    /// @param frame retained frame
    /// @return state restored before that frame replays, or `null` when it is not retained
    public S before(final long frame) {
        final Frame<S> value = frames.get(frame);
        return value == null ? null : value.before;
    }

    /// Schedules a command for replay with a retained frame, or with the next frame when it is not yet open.
    ///
    /// @param frame frame that receives the command
    /// @param applicable predicate on the frame's pre-state deciding whether the command runs
    /// @param command executable change
    /// @param dirty whether the command causes the frame to replay
    /// @return whether the command was scheduled
    public boolean schedule(
            final long frame,
            final Predicate<S> applicable,
            final Runnable command,
            final boolean dirty
    ) {
        final Frame<S> target = frames.get(frame);
        // A retained frame may be the open one. The command keeps the caller's dirty flag.
        if (target != null) {
            target.commands.add(new Command<>(applicable, command, dirty));
            return true;
        }
        // The next, not yet opened frame takes the command as pending, forced dirty whatever the
        // argument. Empty history or any other id yields false.
        if (!frames.isEmpty() && frame == completed + 1 && open == null) {
            pending.add(new Command<>(applicable, command, true));
            return true;
        }
        return false;
    }

    /// Schedules a correction at the frame located by the given movement timing.
    ///
    /// @param timing policy locating the frame that receives the correction
    /// @param applicable predicate on the frame's pre-state deciding whether the action runs
    /// @param action executable change
    /// @return whether the correction was scheduled
    public boolean scheduleMotion(
            final MovementCorrectionTiming timing,
            final Predicate<S> applicable,
            final Runnable action
    ) {
        final MovementCorrectionTiming.Placement placement =
                timing.locateMotion(oldestFrame(), completedFrame());
        // A null placement schedules nothing. A pending placement counts as dirty.
        return placement != null && schedule(
                placement.frame(),
                applicable,
                action,
                placement.dirty() || placement.pending()
        );
    }

    /// @return whether any retained frame requires replay
    public boolean needsReplay() {
        // This uses the same test as replay's choice of first frame, with predicates tested on the
        // stored pre-state. True means replay runs unless validation discards the history.
        return frames.values().stream().anyMatch(frame -> frame.dirty || frame.commands.stream().anyMatch(
                command -> command.dirty && command.applicable.test(frame.before)
        ));
    }

    /// Replays retained frames from the earliest invalidated frame. Discards the history when any
    /// affected state is invalid.
    ///
    /// @return whether a replay was executed
    public boolean replay() {
        // Frames are in id order, so this is the earliest invalidated frame. Every later frame
        // replays too, even when clean.
        final Frame<S> first = frames.values().stream()
                .filter(frame -> frame.dirty || frame.commands.stream()
                        .anyMatch(command -> command.dirty &&
                                command.applicable.test(frame.before))).findFirst()
                .orElse(null);
        if (first == null) {
            return false;
        }
        // Frames before first are not checked, and the open frame has only its pre-state checked.
        // One invalid state discards the whole history rather than replaying part of it.
        if (frames.values().stream().filter(frame -> frame.id >= first.id).anyMatch(frame -> !valid.test(frame.before) || (
                frame.after != null && !valid.test(frame.after)
        ))) {
            clear();
            return false;
        }
        beginReplayFrame.accept(first.id);
        // The first frame's stored pre-state already includes its external change. That is why
        // external changes and external commands run only for later frames.
        restore.accept(first.before);
        for (final Frame<S> frame : frames.values()) {
            if (frame.id < first.id) {
                continue;
            }
            if (frame != first) {
                beginReplayFrame.accept(frame.id);
            }
            if (frame != first) {
                frame.external.run();
                frame.externalCommands.forEach(Runnable::run);
                // Recapture follows the external changes but precedes the commands, so command
                // predicates see the replayed pre-state without command effects.
                frame.before = recapture.apply(frame.before);
            }
            applyFrameCommands.accept(frame.id);
            // Every command loses its dirty flag, even a rejected one, so it cannot trigger replay
            // again. It stays in the frame and runs on later replays when applicable.
            frame.commands.forEach(command -> {
                if (command.applicable.test(frame.before)) {
                    command.action.run();
                }
                command.dirty = false;
            });
            // The open frame has no post-state, so its recorded steps are not rerun here. Its
            // post-state comes from complete.
            if (frame.after != null) {
                // Recorded steps run with their own frame, interleaved with the other frames.
                frame.steps.forEach(Runnable::run);
                frame.after = recapture.apply(frame.after);
            }
            frame.dirty = false;
        }
        return true;
    }

    /// Drops accumulated history without mutating the current actor.
    public void clear() {
        // The actor is left as is. The next begin starts fresh with a no-op external change.
        frames.clear();
        pending.clear();
        open = null;
        completed = -1L;
    }

    /**
     * before and after are rewritten by replay. after stays null until complete.
     */
    private static final class Frame<S> {
        private final long id;
        private S before;
        private S after;
        private final Runnable external;
        private final List<Runnable> externalCommands = new ArrayList<>();
        private final List<Runnable> steps = new ArrayList<>();
        private final List<Command<S>> commands = new ArrayList<>();
        private boolean dirty;

        /// Creates an open frame with the external change observed before its tick.
        private Frame(final long id, final S before, final Runnable external) {
            this.id = id;
            this.before = before;
            this.external = external;
        }
    }

    private static final class Command<S> {
        private final Predicate<S> applicable;
        private final Runnable action;
        /**
         * Replay clears this flag once the command has been considered.
         */
        private boolean dirty;

        /// Creates a command applied only when its predicate accepts the frame's pre-state.
        private Command(final Predicate<S> applicable, final Runnable action, final boolean dirty) {
            this.applicable = applicable;
            this.action = action;
            this.dirty = dirty;
        }
    }
}
