/*
 * Routes one button input through an ordered list of controls, each with its own
 * NativeUiInput.State, and merges their events. A control whose mapping asks for first refusal on
 * a press is recorded as a capture for that source. When the phase-0 input for that source
 * arrives, captured controls that are still present are dispatched first. Once any control
 * consumes the input, the remaining registered controls are only suppressed. retain() drops
 * captures for controls that no longer exist.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class NativeUiInputRouter<K> {
    private final Map<Integer, List<K>> captures = new HashMap<>();

    public Result<K> dispatch(int source, int phase, List<Control<K>> controls) {
        Map<K, Control<K>> indexed = new LinkedHashMap<>();
        for (Control<K> control : controls) indexed.put(control.key, control);
        List<Event<K>> events = new ArrayList<>();
        boolean consumed = false;
        // Phase 0 ends a capture, so the capture is removed here; other phases only read it.
        List<K> captured = phase == 0 ? this.captures.remove(source) : this.captures.get(source);
        if (phase == 0 && captured != null) {
            for (K key : captured) {
                Control<K> control = indexed.get(key);
                if (control == null) continue;
                var result = control.state.dispatch(source, 0, control.context.get(), control.handler);
                for (var event : result.events()) events.add(new Event<>(key, event));
                // Captured controls run in capture order, and the first one that consumes the
                // input stops the rest.
                consumed = result.result() == 1;
                if (consumed) break;
            }
        }
        // Captures carry over for a non-zero phase, and new requests are appended to them.
        List<K> requested = new ArrayList<>(phase == 0 || captured == null ? List.of() : captured);
        for (Control<K> control : controls) {
            if (!control.registered) continue;
            if (consumed) {
                control.state.suppress(source, phase, control.context.get());
                continue;
            }
            var result = control.state.dispatch(source, phase, control.context.get(), control.handler);
            for (var event : result.events()) events.add(new Event<>(control.key, event));
            for (int capture : result.captureRequests()) {
                if (capture != source) throw new IllegalStateException("Native capture changed its source input");
                requested.add(control.key);
            }
            // Each control overwrites consumed, and once it is true every later registered control
            // is suppressed instead of dispatched.
            consumed = result.result() == 1;
        }
        // When the request list is empty, a capture removed by a phase-0 input stays gone.
        if (!requested.isEmpty()) this.captures.put(source, List.copyOf(requested));
        return new Result<>(consumed, List.copyOf(events));
    }

    public void retain(Set<K> controls) {
        this.captures.replaceAll((source, captured) -> captured.stream().filter(controls::contains).toList());
        this.captures.values().removeIf(List::isEmpty);
    }

    public boolean captures(int source) { return this.captures.containsKey(source); }

    public record Control<K>(K key, NativeUiInput.State state, Supplier<NativeUiInput.Context> context,
                             Consumer<NativeUiInput.ButtonEvent> handler, boolean registered) {}
    public record Event<K>(K key, NativeUiInput.ButtonEvent button) {}
    public record Result<K>(boolean consumed, List<Event<K>> events) {}
}
