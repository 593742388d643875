/*
 * Parses a Button's four control names (default, hover, pressed and locked, in that index order)
 * from JSON into an immutable definition. State tracks press, hover and enabled state for one
 * owner node and finds the named controls by a breadth-first search under that owner. It then
 * shows one of them by writing each node's "visible" flag through a callback. The event methods
 * change the pressed state and call update, which records a visual snapshot. The apply step then
 * writes only the visibility values that differ and bumps revision once per write, so callers can
 * detect changes. Until attach runs, no controls are resolved and nothing is written.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

public record NativeUiButton(boolean consumeEvent, List<String> controls) {
    public NativeUiButton {
        // The copy is checked, not the argument, so the record always holds exactly four entries,
        // indexed 0 to 3 as parse builds them.
        controls = List.copyOf(controls);
        if (controls.size() != 4) throw new IllegalArgumentException("Expected four native Button states");
    }

    public static NativeUiButton parse(final JsonObject properties) {
        final var controls = new ArrayList<String>();
        for (final var name : List.of("default_control", "hover_control", "pressed_control", "locked_control")) {
            final var control = properties.get(name);
            // A missing or non-string entry becomes an empty name, which resolve never matches, so
            // that slot stays null in State.
            controls.add(control == null || !control.isJsonPrimitive() || !control.getAsJsonPrimitive().isString() ? "" : control.getAsString());
        }
        return new NativeUiButton(NativeUiScene.flag(properties, "consume_event", true), controls);
    }

    public int handlerMask(final boolean enabled) {
        // Yields 1 only when the button is enabled and consume_event is false; with the default
        // consume_event of true it is always 0.
        return enabled && !this.consumeEvent ? 1 : 0;
    }

    public static final class State {
        private final NativeUiButton definition;
        private final BiConsumer<NativeUiScene.Node, Boolean> visibility;
        /**
         * Slots follow the definition's index order; a null slot means no node matched, and
         * visible skips it.
         */
        private final Reference[] controls = new Reference[4];
        private NativeUiScene.Node owner;
        private boolean pressed;
        private boolean visualPressed, visualHovered, visualEnabled;
        /**
         * Counts actual visibility writes, not events, so an unchanged count means no control
         * changed.
         */
        private long revision;

        public State(final NativeUiButton definition, final NativeUiScene.Node owner, final boolean enabled, final boolean hovered) {
            // The default writer edits the node's JSON "visible" property directly.
            this(definition, State::writeVisibility);
            attach(owner, enabled, hovered);
        }

        public State(final NativeUiButton definition, final BiConsumer<NativeUiScene.Node, Boolean> visibility) {
            this.definition = Objects.requireNonNull(definition);
            this.visibility = Objects.requireNonNull(visibility);
        }

        public boolean pressed() {
            return this.pressed;
        }

        public long revision() {
            return this.revision;
        }

        public void attach(final NativeUiScene.Node owner, final boolean enabled, final boolean hovered) {
            // Attaching the same owner instance again is a no-op, so the tree is not searched
            // again.
            if (this.owner == owner) return;
            final var initial = this.owner == null;
            this.owner = owner;
            // The first attach, or a change in where the controls sit, recomputes visuals from the
            // given enabled and hover values. Otherwise the last snapshot is replayed onto the new
            // nodes using writeVisibility rather than the configured callback.
            if (resolve(owner) || initial) update(enabled, hovered);
            else apply(State::writeVisibility);
        }

        public void button(final NativeUiInput.ButtonEvent event, final boolean enabled, final boolean hovered) {
            // Only phases 0 (release) and 1 (press) are handled; any other phase, or a disabled
            // button, is ignored.
            if (!enabled || event.phase() != 0 && event.phase() != 1) return;
            final var next = event.phase() == 1;
            if (this.pressed == next) return;
            this.pressed = next;
            // The pressed field changes either way, but the visuals refresh only when the event's
            // select or deselect handler returns true.
            if (next ? event.handleSelect() : event.handleDeselect()) update(enabled, hovered);
        }

        public void hover(final boolean hovered, final boolean enabled) {
            if (!enabled) return;
            // Leaving the button cancels a press, so moving back over it shows hover, not pressed.
            if (!hovered) this.pressed = false;
            update(enabled, hovered);
        }

        public void reset(final boolean enabled, final boolean hovered) {
            if (!enabled) return;
            this.pressed = false;
            update(enabled, hovered);
        }

        public void visibility(final boolean visible, final boolean enabled, final boolean hovered) {
            // Only hiding matters: a hidden button drops its press and refreshes.
            if (visible) return;
            this.pressed = false;
            update(enabled, hovered);
        }

        public void enabled(final boolean enabled) {
            // No visual refresh happens here; the cleared press shows on the next update.
            if (!enabled) this.pressed = false;
        }

        public void general(final int kind, final boolean enabled, final boolean hovered) {
            // Only general event kind 17 triggers a refresh; every other kind is ignored.
            if (kind == 17) update(enabled, hovered);
        }

        private void update(final boolean enabled, final boolean hovered) {
            this.visualEnabled = enabled;
            this.visualHovered = hovered;
            // The snapshot lets attach replay the last shown state without fresh input.
            this.visualPressed = this.pressed;
            apply();
        }

        private void apply() {
            apply(this.visibility);
        }

        private void apply(final BiConsumer<NativeUiScene.Node, Boolean> visibility) {
            // Pressed takes priority over hovered: pressed and hovered shows only slot 2, and
            // neither shows only slot 0; the locked slot stays hidden.
            if (this.visualEnabled) {
                visible(3, false, visibility);
                visible(2, this.visualPressed, visibility);
                visible(1, !this.visualPressed && this.visualHovered, visibility);
                visible(0, !this.visualPressed && !this.visualHovered, visibility);
            } else {
                visible(3, true, visibility);
                // When disabled, the locked control is shown, and the default control appears only
                // as a fallback when no locked control was resolved.
                visible(0, this.controls[3] == null, visibility);
                visible(2, false, visibility);
                visible(1, false, visibility);
            }
        }

        private static void writeVisibility(final NativeUiScene.Node control, final boolean visible) {
            control.properties().addProperty("visible", visible);
        }

        private void visible(final int index, final boolean visible, final BiConsumer<NativeUiScene.Node, Boolean> visibility) {
            final var control = this.controls[index];
            // A missing "visible" flag counts as true, so asking to show a node that has no flag
            // writes nothing and leaves revision unchanged.
            if (control == null || control.node.flag("visible", true) == visible) return;
            visibility.accept(control.node, visible);
            this.revision++;
        }

        /**
         * The owner itself is checked first, then each depth level in child order. Each slot keeps
         * its first match, so shallower nodes win, and two slots with the same name resolve to the
         * same node.
         */
        private boolean resolve(final NativeUiScene.Node owner) {
            final var resolved = new Reference[4];
            final var pending = new ArrayDeque<Reference>();
            pending.add(new Reference(owner, List.of()));
            while (!pending.isEmpty()) {
                final var current = pending.removeFirst();
                for (var i = 0; i < resolved.length; i++) {
                    final var name = this.definition.controls.get(i);
                    if (resolved[i] == null && !name.isEmpty() && name.equals(current.node.name())) resolved[i] = current;
                }
                for (var i = 0; i < current.node.children().size(); i++) {
                    // The path is the list of child indexes from the owner, e.g. [1, 0] for the
                    // first child of the owner's second child.
                    final var path = new ArrayList<>(current.path);
                    path.add(i);
                    pending.addLast(new Reference(current.node.children().get(i), List.copyOf(path)));
                }
            }
            var changed = false;
            for (var i = 0; i < resolved.length; i++) {
                final var old = this.controls[i];
                final var path = resolved[i];
                // Change is judged by path, not node identity, so a rebuilt tree with the same
                // shape counts as unchanged even though the references are replaced below.
                changed |= !Objects.equals(old == null ? null : old.path, path == null ? null : path.path);
                this.controls[i] = path;
            }
            return changed;
        }

        private record Reference(NativeUiScene.Node node, List<Integer> path) {
        }
    }
}
