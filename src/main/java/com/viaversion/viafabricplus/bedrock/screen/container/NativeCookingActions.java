/*
 * Controls which cooking recipe button actions may be sent for one cooking menu, and matches the
 * server's results to them. Call update with each newer frame and then presented with that same
 * frame, so the allowed commands per recipe become known. send starts or continues a gesture and
 * records every request as pending with a timestamp. result settles one pending request. cancel
 * and retire end the object for good, after which every call is refused.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.model.NativeCookingActionResult;
import net.raphimc.viabedrock.api.model.NativeCookingMessage;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeCookingActions {
    /**
     * Ten seconds in nanoseconds, so the supplied clock must count nanoseconds.
     */
    private static final long RESPONSE_TIMEOUT_NANOS = 10_000_000_000L;
    private final LongSupplier clock;
    /**
     * Sent but unanswered actions, keyed by their request sequence.
     */
    private final Map<Long, Pending> pending = new HashMap<>();
    /**
     * Mode and phase pairs already sent in the current gesture, so no pair is sent twice.
     */
    private final Set<Event> emitted = new HashSet<>();
    private NativeCookingMessage message;
    private Map<Integer, Set<String>> commands = Map.of();
    /**
     * First action of the open gesture, or null when none is open.
     */
    private NativeCookingAction gesture;
    /**
     * Primary gesture start whose release is not yet settled; cancel sends a release for it.
     */
    private NativeCookingAction releaseSource;
    private Set<String> gestureCommands = Set.of();
    private long requestSequence;
    /**
     * Highest update sequence that a result rejected or marked not current; new gestures need a
     * frame above it, so 5 blocks frame 5 but allows frame 6.
     */
    private long invalidatedUpdate;
    /**
     * Only ever set to true, so retirement is permanent.
     */
    private boolean retired;
    private boolean dispatching;

    NativeCookingActions(final NativeCookingMessage message, final LongSupplier clock) {
        this.message = Objects.requireNonNull(message);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Only a strictly newer update of the same menu and sequence is accepted, and commands are
     * emptied until presented runs for it.
     */
    void update(final NativeCookingMessage message) {
        if (this.retired || message.menuId() != this.message.menuId() || message.sequence() != this.message.sequence()
                || message.updateSequence() <= this.message.updateSequence()) {
            throw new IllegalArgumentException("Cooking action authority belongs to another frame");
        }
        this.message = message;
        this.commands = Map.of();
    }

    void presented(final NativeCookingMessage message, final CookingUi.RecipeActionScope scope) {
        // Compared by identity, so the presented frame must be the exact object passed to update.
        if (this.retired || message != this.message) {
            throw new IllegalArgumentException("Cooking actions require the displayed frame");
        }
        this.commands = scope.actions();
    }

    boolean send(final int recipe, final NativeCookingAction.Mode mode, final int controllerMode, final int phase, final Consumer<NativeCookingAction> sender) {
        // Controller mode must be 0 to 3 and phase 0 to 2; bad input, a retired state, a reentrant
        // call or an overdue reply returns false rather than throwing.
        if (this.retired || this.dispatching || mode == null || controllerMode < 0 || controllerMode > 3 || phase < 0 || phase > 2 || this.expired()) {
            return false;
        }
        // A phase 1 primary action in controller mode 2 can open a focused gesture when no gesture
        // is open.
        final boolean startsFocus = phase == 1 && mode == NativeCookingAction.Mode.PRIMARY && controllerMode == 2 && this.gesture == null;
        final boolean focused = this.gesture != null && this.gesture.eventPhase() == 1;
        final NativeCookingAction original;
        // A new gesture is refused while another is open, unless it is a primary inside a focused
        // one. It is also refused while replies are pending outside focus, when the frame is at or
        // below invalidatedUpdate, or when the recipe lacks this mode's button.
        if (phase == 0 || startsFocus) {
            // A new gesture starts from the displayed frame's commands.
            if (this.gesture != null && (!focused || mode != NativeCookingAction.Mode.PRIMARY) || !this.pending.isEmpty() && !focused
                    || this.message.updateSequence() <= this.invalidatedUpdate
                    || !this.commands.getOrDefault(recipe, Set.of()).contains(mode.button())) {
                return false;
            }
            original = null;
        } else if ((original = this.gesture) == null || original.eventPhase() == 1 && mode != NativeCookingAction.Mode.PRIMARY || original.recipeId() != recipe
                || !this.gestureCommands.contains(mode.button()) || this.emitted.contains(new Event(mode, phase))) {
            return false;
        }
        // The sequence would overflow, so the object retires instead of wrapping around.
        if (this.requestSequence == Long.MAX_VALUE) {
            this.retire();
            return false;
        }
        Objects.requireNonNull(sender);
        // Continuations copy the frame fields and controller mode from the gesture start, so every
        // event of one gesture names the same frame.
        final NativeCookingAction action = original == null
            ? new NativeCookingAction(this.message.menuId(), this.message.sequence(), this.message.updateSequence(),
                this.message.menuRevision(), this.message.inventoryRevision(), this.message.cursorRevision(), recipe, mode,
                controllerMode, phase, ++this.requestSequence)
            : new NativeCookingAction(original.menuId(), original.sequence(), original.updateSequence(), original.menuRevision(),
                original.inventoryRevision(), original.cursorRevision(), recipe, mode, original.controllerInputMode(), phase, ++this.requestSequence);
        this.pending.put(action.requestSequence(), new Pending(action, this.clock.getAsLong()));
        if (original == null) {
            this.gesture = action;
            this.emitted.clear();
            if (mode == NativeCookingAction.Mode.PRIMARY) this.releaseSource = action;
            // The recipe's buttons are copied into gestureCommands; this cannot be null, because
            // the start check required the button.
            this.gestureCommands = this.commands.get(recipe);
        }
        this.emitted.add(new Event(mode, phase));
        // Phase 2 ends the gesture, except a tertiary phase 2 inside a primary gesture.
        if (phase == 2 && (mode != NativeCookingAction.Mode.TERTIARY || this.gesture.mode() != NativeCookingAction.Mode.PRIMARY)) {
            this.clearGesture();
        }
        // Blocks reentrant send calls from inside the sender; a transport failure retires the
        // object and rethrows.
        this.dispatching = true;
        try {
            sender.accept(action);
        } catch (final RuntimeException failedTransport) {
            this.retire();
            throw failedTransport;
        } finally {
            this.dispatching = false;
        }
        return true;
    }

    boolean result(final NativeCookingActionResult result) {
        if (this.expired()) {
            this.retire();
            return false;
        }
        final var action = result.action();
        final var pending = this.pending.get(action.requestSequence());
        // Only a result that echoes exactly the sent action settles it; anything else returns
        // false and leaves state untouched.
        if (pending == null || !pending.action.equals(action)) return false;
        this.pending.remove(action.requestSequence());
        // The pending release is settled when the source or a later phase 0 action is rejected, or
        // when a later non-tertiary phase 2 is accepted.
        if (this.releaseSource != null && this.releaseSource.requestSequence() <= action.requestSequence()
                && ((action.eventPhase() == 0 || action.equals(this.releaseSource)) && !result.accepted()
                || action.eventPhase() == 2 && result.accepted()
                && action.mode() != NativeCookingAction.Mode.TERTIARY)) {
            this.releaseSource = null;
        }
        // Rejecting the gesture start or a later action ends the gesture; rejecting an older
        // action does not.
        if (!result.accepted() && (this.gesture == null || action.requestSequence() >= this.gesture.requestSequence())) {
            this.clearGesture();
        }
        // A reply that is rejected or stale raises invalidatedUpdate, which blocks new gestures
        // until a newer frame arrives.
        if (!result.accepted() || !result.current()) this.invalidatedUpdate = Math.max(this.invalidatedUpdate, action.updateSequence());
        return true;
    }

    boolean expired() {
        final long now = this.clock.getAsLong();
        // A request sent at 0 counts as overdue once the clock reaches 10_000_000_000.
        return this.retired || this.pending.values().stream().anyMatch(pending -> now - pending.sentAt >= RESPONSE_TIMEOUT_NANOS);
    }

    boolean idle() {
        return !this.expired() && this.gesture == null && this.pending.isEmpty();
    }

    /**
     * Retires first, then sends a primary phase 2 release for any unsettled primary start. The
     * release is not tracked as pending, and the method returns false when no release was owed or
     * the sequence is exhausted.
     */
    boolean cancel(final Consumer<NativeCookingAction> sender) {
        this.retire();
        final var original = this.releaseSource;
        this.releaseSource = null;
        if (original == null || this.requestSequence == Long.MAX_VALUE) return false;
        final var release = new NativeCookingAction(original.menuId(), original.sequence(), original.updateSequence(),
            original.menuRevision(), original.inventoryRevision(), original.cursorRevision(), original.recipeId(),
            NativeCookingAction.Mode.PRIMARY, original.controllerInputMode(), 2, ++this.requestSequence);
        sender.accept(release);
        return true;
    }

    void retire() {
        this.retired = true;
        this.pending.clear();
        this.commands = Map.of();
        this.clearGesture();
    }
    private void clearGesture() {
        this.gesture = null;
        this.gestureCommands = Set.of();
        this.emitted.clear();
    }

    private record Event(NativeCookingAction.Mode mode, int phase) {
    }

    private record Pending(NativeCookingAction action, long sentAt) {
    }
}
