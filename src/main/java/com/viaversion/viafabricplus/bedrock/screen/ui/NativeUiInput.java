/*
 * Parses a UI element's button_mappings and input options from JSON into immutable mappings keyed
 * by hashed button names, and runs the per-element input state machine. parse() builds the
 * definition once. State keeps one phase per mapping plus a press history per source, and
 * dispatch() picks the first mapping an input admits, sends a ButtonEvent to the handler and
 * reports whether the input was consumed. hover() and pointer() derive enter and leave events from
 * pointer containment, and suppress() resets mappings without emitting anything.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public record NativeUiInput(Options options, List<Mapping> mappings, List<HoverBinding> hoverBindings) {
    /**
     * Missing or non-string keys read as empty, so an absent or unknown mapping_type, scope or
     * input_mode_condition falls to PRESSED, DEFAULT or ANY.
     */
    public static NativeUiInput parse(JsonObject properties) {
        List<Mapping> mappings = new ArrayList<>();
        List<HoverBinding> hover = new ArrayList<>();
        boolean wildcard = false;
        Scope wildcardScope = Scope.DEFAULT;
        JsonElement entries = properties.get("button_mappings");
        if (entries != null && entries.isJsonArray()) {
            for (JsonElement value : entries.getAsJsonArray()) {
                if (!value.isJsonObject()) continue;
                JsonObject mapping = value.getAsJsonObject();
                // Skips entries that are not objects or that set ignored.
                if (flag(mapping, "ignored", false)) continue;
                String source = string(mapping, "from_button_id");
                String target = string(mapping, "to_button_id");
                Kind kind = switch (string(mapping, "mapping_type")) {
                    case "global" -> Kind.GLOBAL;
                    case "double_pressed" -> Kind.DOUBLE_PRESSED;
                    case "focused" -> Kind.FOCUSED;
                    default -> Kind.PRESSED;
                };
                Scope scope = switch (string(mapping, "scope")) {
                    case "view" -> Scope.VIEW;
                    case "global" -> Scope.GLOBAL;
                    default -> Scope.DEFAULT;
                };
                // A from_button_id of any turns on the wildcard instead of adding a mapping; if
                // several entries do this, the scope of the last one wins.
                if (source.equals("any")) {
                    wildcard = true;
                    wildcardScope = scope;
                    continue;
                }
                // An entry with a target, no source and the PRESSED kind becomes a hover binding;
                // other incomplete entries are dropped.
                if (source.isEmpty() || target.isEmpty()) {
                    if (source.isEmpty() && !target.isEmpty() && kind == Kind.PRESSED) {
                        hover.add(new HoverBinding(symbol(target), scope));
                    }
                    continue;
                }
                Condition condition = switch (string(mapping, "input_mode_condition")) {
                    case "not_gamepad" -> Condition.NOT_GAMEPAD;
                    case "gamepad" -> Condition.GAMEPAD;
                    default -> Condition.ANY;
                };
                // handle_select, handle_deselect and consume_event default to true, and the other
                // flags default to false.
                mappings.add(new Mapping(symbol(source), symbol(target), kind, scope,
                        flag(mapping, "button_up_right_of_first_refusal", false),
                        flag(mapping, "handle_select", true),
                        flag(mapping, "handle_deselect", true),
                        flag(mapping, "alternate_input_scope", false),
                        flag(mapping, "consume_event", true), condition,
                        flag(mapping, "ignore_input_scope", false)));
            }
        }
        Options options = new Options(wildcardScope,
                flag(properties, "always_handle_pointer", false),
                flag(properties, "always_handle_controller_direction", false), wildcard,
                flag(properties, "always_listen_to_input", false),
                flag(properties, "modal", false),
                flag(properties, "inline_modal", false),
                flag(properties, "hover_enabled", true),
                flag(properties, "consume_hover_events", true),
                flag(properties, "prevent_touch_input", false),
                flag(properties, "gamepad_deflection_mode", false));
        // List.copyOf freezes both lists; State indexes its phases by mapping position, so this
        // order must stay fixed after parsing.
        return new NativeUiInput(options, List.copyOf(mappings), List.copyOf(hover));
    }

    private static String string(JsonObject properties, String key) {
        JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : "";
    }

    private static boolean flag(JsonObject properties, String key, boolean fallback) {
        return NativeUiScene.flag(properties, key, fallback);
    }

    public enum Kind { GLOBAL, DOUBLE_PRESSED, PRESSED, FOCUSED }
    public enum Scope { DEFAULT, VIEW, GLOBAL }
    public enum Condition { ANY, NOT_GAMEPAD, GAMEPAD }
    public record Options(Scope wildcardScope, boolean alwaysHandlePointer, boolean alwaysHandleControllerDirection,
                          boolean wildcard, boolean alwaysListenToInput, boolean modal, boolean inlineModal,
                          boolean hoverEnabled, boolean consumeHoverEvents,
                          boolean preventTouchInput, boolean gamepadDeflectionMode) {}
    public record Mapping(int source, int target, Kind kind, Scope scope, boolean firstRefusal,
                          boolean handleSelect, boolean handleDeselect, boolean alternateScope, boolean consume,
                          Condition condition, boolean ignoreScope) {}
    public record HoverBinding(int target, Scope scope) {}
    public record Bounds(float x, float y, float width, float height) {
        public boolean contains(float pointX, float pointY) {
            // Edges are inclusive, so a point exactly on the right or bottom border still counts
            // as inside.
            return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
        }
    }
    public record Ancestor(Bounds bounds, boolean clip, boolean scroll, Bounds alternateTrack) {}
    public record Geometry(Bounds bounds, List<Ancestor> ancestors) {
        public boolean insideClip(float x, float y) {
            // Only the first clipping ancestor in list order is tested; with none, every point
            // counts as inside.
            for (var ancestor : this.ancestors) if (ancestor.clip) return ancestor.bounds.contains(x, y);
            return true;
        }

        /**
         * Returns false when there are no ancestors, or when the first ancestor scrolls and the
         * point is off its alternate track; otherwise returns true unless flags has both bits 4
         * and 8 set and the point lies inside this element.
         */
        public boolean insideAlternate(int flags, float x, float y) {
            if (this.ancestors.isEmpty()) return false;
            var nearest = this.ancestors.getFirst();
            if (nearest.scroll && (nearest.alternateTrack == null || !nearest.alternateTrack.contains(x, y))) {
                return false;
            }
            return (flags & 12) != 12 || !this.bounds.contains(x, y);
        }
    }
    public record Context(int flags, int mode, float x, float y, boolean inside, boolean insideClip,
                          boolean insideAlternate, boolean touchFallback,
                          long nanos, int handlerMask) {}
    public record ButtonEvent(int source, int target, int previous, int phase, boolean transition, int mode,
                              Scope scope, boolean handleSelect, boolean handleDeselect) {
        public boolean pressed() { return this.phase == 1; }
    }
    public record Dispatch(int result, List<ButtonEvent> events, List<Integer> captureRequests) {}
    public record Hover(int result, boolean hovered, boolean changed, List<ButtonEvent> events) {}
    public record Pointer(int result, Hover hover, boolean pointerEvent) {}

    public static final class State {
        private final NativeUiInput definition;
        private final int[] phases;
        private final Map<Integer, PressHistory> presses = new HashMap<>();

        public State(NativeUiInput definition) {
            this.definition = definition;
            // Java zero-fills the array, so every mapping starts at phase 0.
            this.phases = new int[definition.mappings.size()];
        }

        public int phase(int index) { return this.phases[index]; }

        /**
         * Sets every mapping to phase 2, the same value dispatch and suppress write when they
         * reset a mapping.
         */
        public void invalidateMappings() { Arrays.fill(this.phases, 2); }

        public Dispatch dispatch(int source, int phase, Context context) {
            return dispatch(source, phase, context, event -> {});
        }

        /**
         * If the wildcard is enabled, its event goes out first for every input with result 1. Then
         * the first mapping that matches the source and the double-press state and is admitted
         * emits one event and ends the loop, so at most one mapping fires per call; each mapping
         * rejected before it is reset to phase 2 and sets result back to 0.
         */
        public Dispatch dispatch(int source, int phase, Context context, Consumer<ButtonEvent> handler) {
            List<ButtonEvent> events = new ArrayList<>();
            int result = 0;
            if (this.definition.options.wildcard) {
                ButtonEvent event = event(source, source, 2, phase, context.mode,
                        this.definition.options.wildcardScope, false, false);
                handler.accept(event);
                events.add(event);
                result = 1;
            }
            boolean doublePressed = doublePress(source, phase, context);
            for (int index = 0; index < this.definition.mappings.size(); index++) {
                Mapping mapping = this.definition.mappings.get(index);
                // A double press reaches only DOUBLE_PRESSED mappings and a single press only the
                // others, except that with touchFallback every mapping for the source needs
                // doublePressed to be true.
                if (mapping.source != source || doublePressed != (mapping.kind == Kind.DOUBLE_PRESSED || context.touchFallback)) continue;
                // Mode 3 is the mode the GAMEPAD condition requires and the NOT_GAMEPAD condition
                // excludes.
                if ((mapping.condition == Condition.NOT_GAMEPAD && context.mode == 3)
                        || (mapping.condition == Condition.GAMEPAD && context.mode != 3)) {
                    this.phases[index] = 2;
                    result = 0;
                    continue;
                }
                boolean admitted = switch (mapping.kind) {
                    case GLOBAL -> true;
                    case DOUBLE_PRESSED -> doublePressed && !context.touchFallback && pointer(mapping, phase, this.phases[index], context);
                    case PRESSED -> !doublePressed || context.touchFallback ? pointer(mapping, phase, this.phases[index], context) : false;
                    // Because + binds tighter than &, this tests flags & 130, so either bit 2 or
                    // bit 128 admits a focused mapping.
                    case FOCUSED -> (context.flags & 2 + 128) != 0;
                };
                if (!admitted) {
                    this.phases[index] = 2;
                    result = 0;
                    continue;
                }
                int previous = this.phases[index];
                ButtonEvent event = event(mapping.source, mapping.target, previous, phase, context.mode,
                        mapping.scope, mapping.handleSelect, mapping.handleDeselect);
                handler.accept(event);
                events.add(event);
                this.phases[index] = phase;
                // When bit 1 of handlerMask is set, the result is left as it was; otherwise it is
                // 1 if the mapping consumes the event, else 2.
                if ((context.handlerMask & 1) == 0) result = mapping.consume ? 1 : 2;
                return new Dispatch(result, List.copyOf(events),
                        phase == 1 && mapping.firstRefusal ? List.of(source) : List.of());
            }
            return new Dispatch(result, List.copyOf(events), List.of());
        }

        /**
         * Emits one event per hover binding, only when the hovered state flips, with phase 1 on
         * enter and 0 on leave. The result is 1 when blocked, or when hovered with
         * consumeHoverEvents on and either no change or bit 1 of handlerMask clear.
         */
        public Hover hover(boolean previous, boolean inside, boolean blocked, int handlerMask) {
            boolean hovered = !blocked && inside;
            boolean changed = previous != hovered;
            List<ButtonEvent> events = new ArrayList<>();
            if (changed) for (HoverBinding binding : this.definition.hoverBindings) {
                events.add(new ButtonEvent(0, binding.target, 0, hovered ? 1 : 0, false, 0, binding.scope, false, false));
            }
            boolean pointerConsumed = hovered && (!changed || (handlerMask & 1) == 0);
            int result = blocked || (pointerConsumed && this.definition.options.consumeHoverEvents) ? 1 : 0;
            return new Hover(result, hovered, changed, List.copyOf(events));
        }

        public Pointer pointer(boolean previous, boolean inside, boolean blocked, int handlerMask) {
            // With hover disabled, the previous hover state is kept, nothing is emitted and the
            // result is 0.
            if (!this.definition.options.hoverEnabled) {
                return new Pointer(0, new Hover(0, previous, false, List.of()), false);
            }
            Hover hover = hover(previous, inside, blocked, handlerMask);
            boolean pointerEvent = !blocked || this.definition.options.alwaysHandlePointer;
            // When a pointer event happens and bit 1 of handlerMask is set, the result is 0;
            // otherwise the hover result is passed on.
            return new Pointer(pointerEvent && (handlerMask & 1) != 0 ? 0 : hover.result, hover, pointerEvent);
        }

        /**
         * Resets the matching mappings to phase 2 without emitting events, but still runs
         * doublePress so the press history stays in step with the input.
         */
        public void suppress(int source, int phase, Context context) {
            boolean doublePressed = doublePress(source, phase, context);
            for (int index = 0; index < this.definition.mappings.size(); index++) {
                Mapping mapping = this.definition.mappings.get(index);
                if (mapping.source == source && doublePressed == (mapping.kind == Kind.DOUBLE_PRESSED || context.touchFallback)) {
                    this.phases[index] = 2;
                }
            }
        }

        private boolean pointer(Mapping mapping, int phase, int previous, Context context) {
            // With ignoreScope set and flag bit 32 present, the mapping is admitted regardless of
            // pointer position.
            if (mapping.ignoreScope && (context.flags & 32) != 0) return true;
            boolean inside = mapping.alternateScope ? context.insideAlternate
                    : (context.flags & 2) != 0 || this.definition.options.alwaysListenToInput && context.inside;
            // Outside mode 3 the point must also lie inside the clip; a phase-0 input is still
            // admitted for a first-refusal mapping last seen at phase 1, even when the pointer is
            // outside.
            return inside && (context.mode == 3 || context.insideClip)
                    || phase == 0 && mapping.firstRefusal && previous == 1;
        }

        /**
         * Returns whether the input belongs to a double press. A press at 0 ns at (0,0) returns
         * false and records phase 1, and the release leaves it at 1. A press at 300 ms at (3,4) is
         * 5 units away and within 499,999,999 ns, so it returns true and records 2. The next
         * release returns true and resets the history to 0, so a following press starts over.
         */
        private boolean doublePress(int source, int phase, Context context) {
            // Without touchFallback, a source with no DOUBLE_PRESSED mapping keeps no history.
            if (!context.touchFallback && this.definition.mappings.stream()
                    .noneMatch(mapping -> mapping.source == source && mapping.kind == Kind.DOUBLE_PRESSED)) {
                return false;
            }
            PressHistory history = this.presses.computeIfAbsent(source, ignored -> new PressHistory());
            if (phase != 1) {
                if (history.phase != 2) return false;
                if (phase == 0) history.phase = 0;
                return true;
            }
            float dx = context.x - history.x;
            float dy = context.y - history.y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            boolean result = history.phase != 0
                    && context.nanos - history.nanos <= 499_999_999L
                    && distance < 10;
            history.phase = result ? 2 : 1;
            history.nanos = context.nanos;
            history.x = context.x;
            history.y = context.y;
            return result;
        }

        private static ButtonEvent event(int source, int target, int previous, int phase, int mode, Scope scope,
                                         boolean handleSelect, boolean handleDeselect) {
            // The activating phase is 0 in mode 2 and 1 otherwise; transition is true only when
            // this call moves a mapping onto it, as with mode 2, previous 1 and phase 0.
            int activation = mode == 2 ? 0 : 1;
            return new ButtonEvent(source, target, previous, phase, phase == activation && previous != activation,
                    mode, scope, handleSelect, handleDeselect);
        }

        private static final class PressHistory {
            private int phase;
            private long nanos;
            private float x;
            private float y;
        }
    }

    // 32-bit FNV-1a hash of the UTF-8 bytes
    public static int symbol(String value) {
        // Bytes are taken as unsigned so values from 0x80 up are not sign-extended, and int
        // multiplication wraps modulo 2^32 as the hash needs.
        int result = 0x811c9dc5;
        for (byte octet : value.getBytes(StandardCharsets.UTF_8)) {
            result = (result ^ Byte.toUnsignedInt(octet)) * 0x01000193;
        }
        return result;
    }
}
