/*
 * Drives per-node UI animation programs: each scene node gets an Entry, keyed by identity, built
 * from the tracks and roots in its animation_program, and callers read back its sampled opacity,
 * size, offset, color and texture region. Time comes in through opacity, opacityAt, advance and
 * event, which create the entry on first use, step its active tracks, chain finished tracks to
 * their successors and feed end events back into the same entry. reconcile runs when nodes are
 * replaced, so entries follow the new nodes and unmapped nodes lose their state. layoutRevision is
 * a counter that rises on reconcile, on any change to a sampled size or offset, and when a track
 * destroys its node.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.raphimc.viabedrock.api.model.CameraEase;

public final class NativeUiAnimations {
    /**
     * Keyed by node identity, not equals, so two nodes that look alike keep separate animation
     * state.
     */
    private final Map<NativeUiScene.Node, Entry> entries = new IdentityHashMap<>();
    /**
     * Called with the node and a track's destroy_at_end value when that track ends; true skips the
     * track's successor, though its end_event still fires.
     */
    private final BiPredicate<NativeUiScene.Node, String> destroy;
    /**
     * Never reset; only ever incremented, by reconcile, by a size or offset sample that changes
     * the stored vector, and by a successful destroy.
     */
    private long layoutRevision;

    public long layoutRevision() {
        return this.layoutRevision;
    }

    /**
     * Rebuilds the map from old-to-new node pairs. An old entry moves to its new node only when
     * both nodes have equal animation_program values, after first being advanced to now so no time
     * is lost; otherwise a fresh entry starts at now.
     */
    void reconcile(final Map<NativeUiScene.Node, NativeUiScene.Node> replacements, final long now) {
        Map<NativeUiScene.Node, Entry> retained = new IdentityHashMap<>();
        for (Map.Entry<NativeUiScene.Node, NativeUiScene.Node> replacement : replacements.entrySet()) {
            final NativeUiScene.Node node = replacement.getValue();
            Entry entry;
            Entry previous = this.entries.get(replacement.getKey());
            if (previous == null || !Objects.equals(previous.node.properties().get("animation_program"), node.properties().get("animation_program"))) {
                entry = new Entry(node, now);
            } else {
                // Advance before swapping the node so pending time is applied while the entry
                // still refers to the node it was built from.
                previous.advance(now);
                previous.node = node;
                // The new node may have another type or different aseprite metadata, so the atlas
                // binding is recomputed.
                previous.bindAseprite();
                // With no alpha track, nothing else drives opacity, so current and potential both
                // follow the new node's static alpha, clamped to 0..1.
                if (previous.definitions.stream().noneMatch(definition -> definition.alpha)) {
                    previous.current = previous.potential = Math.clamp(node.number("alpha", 1.0F), 0.0F, 1.0F);
                }
                entry = previous;
            }
            retained.put(node, entry);
        }
        // Replacing instead of merging drops every entry whose node has no replacement.
        this.entries.clear();
        this.entries.putAll(retained);
        ++this.layoutRevision;
    }

    /**
     * Returns one axis of the animated vector (0 for x, anything else for y), or null when the
     * node has no entry, the property is neither size nor offset, or no size or offset track has
     * sampled a value yet.
     */
    NativeUiDimension dimension(final NativeUiScene.Node node, final String property, final int axis) {
        Entry entry = this.entries.get(node);
        if (entry == null) {
            return null;
        }
        Vector vector = switch (property) {
            case "size" -> entry.size;
            case "offset" -> entry.offset;
            default -> null;
        };
        return vector == null ? null : (axis == 0 ? vector.x : vector.y);
    }

    NativeUiColor color(final NativeUiScene.Node node) {
        Entry entry = this.entries.get(node);
        return entry == null ? null : entry.color;
    }

    /**
     * Builds the texture region for an image of width by height. Animated u, v, width and height
     * take priority over the node's uv and uv_size. With no animated crop but aseprite metadata of
     * non-zero size, the crop is rescaled by image size over atlas size: width 512, atlas width
     * 256 and uv_size x 32 give 64.
     */
    NativeUiImageRegions.Source source(final NativeUiScene.Node node, final int width, final int height) {
        Entry entry = this.entries.get(node);
        float cropWidth = NativeUiLayout.vector(node, "uv_size", 0, width);
        float cropHeight = NativeUiLayout.vector(node, "uv_size", 1, height);
        NativeUiAseprite.Metadata atlas = entry == null ? null : entry.aseprite;
        return new NativeUiImageRegions.Source(
                entry != null && entry.u != null ? entry.u.resolve(width) : NativeUiLayout.vector(node, "uv", 0, 0.0F),
                entry != null && entry.v != null ? entry.v.resolve(height) : NativeUiLayout.vector(node, "uv", 1, 0.0F),
                entry != null && entry.width != null ? entry.width.resolve(width) : atlas != null && atlas.width() != 0.0F ? width / atlas.width() * cropWidth : cropWidth,
                entry != null && entry.height != null ? entry.height.resolve(height) : atlas != null && atlas.height() != 0.0F ? height / atlas.height() * cropHeight : cropHeight
        );
    }

    public NativeUiAnimations() {
        // The destroy handler always answers false, so destroy_at_end never takes effect and
        // tracks go on to their successor or end event.
        this((node, name) -> false);
    }

    NativeUiAnimations(final BiPredicate<NativeUiScene.Node, String> destroy) {
        this.destroy = destroy;
    }

    /**
     * Marks the node rendered before advancing, because advance skips any track still in RENDER
     * state and it would lose this frame. A new entry starts at now.
     */
    public NativeUiPresentation.Opacity opacity(final NativeUiScene.Node node, final long now) {
        Entry entry = this.entries.computeIfAbsent(node, ignored -> new Entry(node, now));
        entry.rendered();
        entry.advance(now);
        return entry.opacity();
    }

    /**
     * Same as opacity, but on a clock counted from zero: a new entry starts at 0, so elapsed is
     * the time since the animation began, in nanoseconds.
     */
    public NativeUiPresentation.Opacity opacityAt(final NativeUiScene.Node node, final long elapsed) {
        Entry entry = this.entries.computeIfAbsent(node, ignored -> new Entry(node, 0));
        entry.rendered();
        entry.advance(elapsed);
        return entry.opacity();
    }

    /**
     * Steps the node and every descendant without marking them rendered, so tracks waiting for
     * render stay paused.
     */
    void advance(final NativeUiScene.Node node, final long elapsed) {
        this.entries.computeIfAbsent(node, ignored -> new Entry(node, 0)).advance(elapsed);
        for (NativeUiScene.Node child : node.children()) this.advance(child, elapsed);
    }

    /**
     * Advances to now first, so the event lands at the current point of every running track. It is
     * then delivered to this node and, recursively, to every descendant.
     */
    public void event(final NativeUiScene.Node node, final String event, final long now) {
        Entry entry = this.entries.computeIfAbsent(node, ignored -> new Entry(node, now));
        entry.advance(now);
        entry.event(event);
        for (NativeUiScene.Node child : node.children()) this.event(child, event, now);
    }

    /**
     * A successor track queued to run in the same frame, with the seconds left over after its
     * predecessor ended.
     */
    private record Step(int index, float delta) {
    }

    private static boolean flag(final JsonObject value, final String key, final boolean fallback) {
        return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsBoolean() : fallback;
    }

    /**
     * Rejects values outside int range or with a fractional part: 3.0 gives 3, while 2.5 throws.
     */
    private static int integer(final JsonObject value, final String key, final int fallback) {
        float number = number(value, key, fallback);
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE || number != Math.rint(number)) {
            throw new IllegalArgumentException("Invalid native UI animation integer");
        }
        return (int) number;
    }

    /**
     * A missing or JSON-null key gives the fallback; NaN or infinity throws.
     */
    private static float number(final JsonObject value, final String key, final float fallback) {
        if (!value.has(key) || value.get(key).isJsonNull()) return fallback;
        float number = value.get(key).getAsFloat();
        if (!Float.isFinite(number)) throw new IllegalArgumentException("Non-finite native UI animation");
        return number;
    }

    /**
     * Scalar track timed in seconds; value blends from and to by the eased factor.
     */
    public record Track(float from, float to, float duration, float delay, String easing) {
        public float value(final double elapsed) {
            return this.from + (this.to - this.from) * this.factor(elapsed);
        }

        float factor(final double elapsed) {
            // Duration is floored at 0.01 s, so a zero duration does not divide by zero and jumps
            // straight to the end. With delay 0.5, duration 2 and elapsed 1.5, progress is 0.5
            // before easing.
            float progress = (float) Math.clamp((elapsed - this.delay) / Math.max(0.01F, this.duration), 0.0, 1.0);
            return CameraEase.fromName(this.easing).factor(progress);
        }
    }

    private record Vector(NativeUiDimension x, NativeUiDimension y) {
        /**
         * A missing or null endpoint becomes a vector of two empty dimensions; anything other than
         * a two-element array throws.
         */
        static Vector parse(final JsonElement value) {
            return value != null && !value.isJsonNull()
                    ? value.isJsonArray() && value.getAsJsonArray().size() == 2 ? new Vector(NativeUiDimension.parse(value.getAsJsonArray().get(0)), NativeUiDimension.parse(value.getAsJsonArray().get(1))) : throwInvalid()
                    : new Vector(new NativeUiDimension(List.of()), new NativeUiDimension(List.of()));
        }

        Vector interpolate(final Vector to, final float factor) {
            return new Vector(x.interpolate(to.x, factor), y.interpolate(to.y, factor));
        }

        /**
         * Declared to return Vector so it can sit in the conditional expression in parse; it
         * always throws.
         */
        private static Vector throwInvalid() {
            throw new IllegalArgumentException("Invalid UI vector animation endpoint");
        }
    }

    /**
     * One parsed track from the program's tracks array. Only the fields for its anim_type are
     * filled; the rest stay null, zero or at their defaults.
     */
    private static final class Definition {
        final Track track;
        final String type;
        final Vector from, to;
        final NativeUiColor colorFrom, colorTo;
        final boolean alpha, image, flipbook, aseprite, looping, reversible, vertical, resettable;
        final float fps;
        final int frames;
        final Uv uvFrom, uvTo;
        final boolean waitForRender;
        final int next;
        final String play, reset, end, destroy;

        Definition(final JsonObject value) {
            this.type = NativeUiScene.string(value, "anim_type", "");
            this.alpha = this.type.equals("alpha");
            this.flipbook = this.type.equals("flip_book");
            this.aseprite = this.type.equals("aseprite_flip_book");
            // Marks kinds that apply only to image nodes. On other nodes, sample skips them and
            // update treats them as finished at once.
            this.image = this.aseprite || this.flipbook || this.type.equals("uv") || this.type.equals("color");
            this.uvFrom = this.type.equals("uv") ? Uv.parse(value.get("from")) : null;
            this.uvTo = this.type.equals("uv") ? Uv.parse(value.get("to")) : null;
            this.fps = this.flipbook ? number(value, "fps", 0.0F) : 0.0F;
            this.frames = this.flipbook ? integer(value, "frame_count", 1) : 0;
            this.looping = flag(value, "looping", true);
            this.resettable = flag(value, "resettable", true);
            this.reversible = flag(value, "reversible", false);
            // Both vertical and none select vertical flipbook stepping; any other orientation
            // steps horizontally.
            this.vertical = List.of("vertical", "none").contains(NativeUiScene.string(value, "orientation", "horizontal"));
            this.colorFrom = this.type.equals("color") ? NativeUiColor.parse(value.get("from")) : null;
            this.colorTo = this.type.equals("color") ? NativeUiColor.parse(value.get("to")) : null;
            boolean vector = this.type.equals("size") || this.type.equals("offset");
            this.from = vector ? Vector.parse(value.get("from")) : null;
            this.to = vector ? Vector.parse(value.get("to")) : null;
            // Only alpha tracks put real from and to values in the Track; other kinds use it just
            // for delay, duration and easing. When delay is missing, start_delay is used.
            this.track = new Track(
                    this.alpha ? number(value, "from", 1.0F) : 1.0F,
                    this.alpha ? number(value, "to", 1.0F) : 1.0F,
                    number(value, "duration", 0.0F),
                    number(value, "delay", number(value, "start_delay", 0.0F)),
                    NativeUiScene.string(value, "easing", "linear")
            );
            // -1 means no successor; the range is checked in the Entry constructor.
            this.next = value.has("next_index") ? value.get("next_index").getAsInt() : -1;
            this.play = NativeUiScene.string(value, "play_event", "");
            this.reset = NativeUiScene.string(value, "reset_event", "");
            this.end = NativeUiScene.string(value, "end_event", "");
            this.destroy = NativeUiScene.string(value, "destroy_at_end", "");
            this.waitForRender = value.has("wait_until_rendered_to_play") && !value.get("wait_until_rendered_to_play").isJsonNull() && value.get("wait_until_rendered_to_play").getAsBoolean();
        }
    }

    /**
     * PLAYING tracks advance, EVENT tracks wait for their play_event or a reset, and RENDER tracks
     * wait for the node's first opacity query.
     */
    private enum State {
        PLAYING, EVENT, RENDER
    }

    private record TextureCoordinate(float frame, int frames, float offset) {
        float resolve(final int extent) {
            // Position of a frame along an extent split into frames equal cells, plus an offset:
            // extent 256, frames 4, frame 2 and offset 0 give 128.
            return (float) extent / this.frames * this.frame + this.offset;
        }
    }

    private record Uv(float x, float y) {
        /**
         * A missing or null endpoint is (0, 0); a non-finite component throws.
         */
        static Uv parse(final com.google.gson.JsonElement value) {
            if (value == null || value.isJsonNull()) return new Uv(0, 0);
            if (!value.isJsonArray() || value.getAsJsonArray().size() != 2) {
                throw new IllegalArgumentException("Invalid UI texture animation endpoint");
            }
            float x = value.getAsJsonArray().get(0).getAsFloat(), y = value.getAsJsonArray().get(1).getAsFloat();
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("Non-finite UI texture coordinate");
            }
            return new Uv(x, y);
        }
    }

    /**
     * Per-node state. definitions, times, states, flipbooks and aseprites share one index space.
     * active holds the indexes of tracks now running in their chains, starting from the program
     * roots.
     */
    private final class Entry {
        NativeUiScene.Node node;
        final List<Definition> definitions = new ArrayList<>();
        final List<Integer> active = new ArrayList<>();
        final float[] times;
        final State[] states;
        private final NativeUiFlipbook[] flipbooks;
        private final NativeUiAseprite[] aseprites;
        /**
         * Set only for image nodes that have at least one aseprite track.
         */
        NativeUiAseprite.Metadata aseprite;
        Vector size, offset;
        NativeUiColor color;
        /**
         * Sampled outputs; null means no track has set them, and the readers above fall back to
         * the node's static properties.
         */
        TextureCoordinate u, v, width, height;
        /**
         * current is the sampled opacity. potential is the highest opacity reachable, from the
         * node's alpha and the endpoints of every alpha track.
         */
        float current, potential;
        /**
         * advanced lets the first advance at last run once with zero delta; later calls at the
         * same time are ignored.
         */
        boolean rendered, advanced;
        long last;

        Entry(final NativeUiScene.Node node, final long now) {
            this.node = node;
            this.last = now;
            // The base alpha, clamped to 0..1, seeds both values before the alpha tracks raise
            // potential.
            this.current = this.potential = Math.clamp(node.number("alpha", 1.0F), 0.0F, 1.0F);
            final JsonObject program = node.properties().getAsJsonObject("animation_program");
            if (program != null) {
                // A program must contain both tracks and roots arrays; with one missing,
                // getAsJsonArray returns null and the loop throws.
                for (JsonElement value : program.getAsJsonArray("tracks")) {
                    Definition definition = new Definition(value.getAsJsonObject());
                    this.definitions.add(definition);
                    if (definition.alpha) {
                        this.potential = Math.max(this.potential, Math.max(definition.track.from, definition.track.to));
                    }
                }
                for (JsonElement root : program.getAsJsonArray("roots")) {
                    this.active.add(root.getAsInt());
                }
            }
            this.times = new float[this.definitions.size()];
            this.states = new State[this.definitions.size()];
            this.flipbooks = new NativeUiFlipbook[this.definitions.size()];
            this.aseprites = new NativeUiAseprite[this.definitions.size()];
            // Needs the definitions list filled, so it runs after parsing.
            this.bindAseprite();
            for (int i = 0; i < this.definitions.size(); i++) {
                Definition definition = this.definitions.get(i);
                if (definition.next < -1 || definition.next >= this.definitions.size()) {
                    throw new IllegalArgumentException("Invalid UI animation successor");
                }
                if (definition.flipbook) {
                    this.flipbooks[i] = new NativeUiFlipbook(definition.fps, definition.frames, definition.looping, definition.reversible, definition.vertical);
                }
                if (definition.aseprite) this.aseprites[i] = new NativeUiAseprite();
                // rendered is still false at this point, so a wait_until_rendered_to_play track
                // with no play_event starts in RENDER.
                this.states[i] = this.initial(definition);
            }
            for (int root : this.active) {
                if (root < 0 || root >= this.definitions.size()) {
                    throw new IllegalArgumentException("Invalid UI animation root");
                }
                Definition definition = this.definitions.get(root);
                // Roots are sampled at their start values, so the node shows its first state
                // before any time passes.
                this.sample(root, definition, 0.0F, true);
            }
        }

        void bindAseprite() {
            this.aseprite = this.node.type().equals("image") && this.definitions.stream().anyMatch(definition -> definition.aseprite) ? NativeUiAseprite.Metadata.parse(this.node.properties().get("aseprite")) : null;
        }

        State initial(final Definition definition) {
            // A play_event takes priority over waiting for render.
            return !definition.play.isEmpty() ? State.EVENT : definition.waitForRender && !this.rendered ? State.RENDER : State.PLAYING;
        }

        void rendered() {
            this.rendered = true;
            for (int i = 0; i < this.states.length; i++) {
                if (this.states[i] == State.RENDER) this.states[i] = State.PLAYING;
            }
        }

        /**
         * Only tracks in active react. A matching play_event releases the track, or moves it to
         * RENDER if still unrendered; otherwise a matching reset_event rewinds its time, restores
         * its initial state and samples its start values.
         */
        void event(final String event) {
            for (int index : List.copyOf(this.active)) {
                Definition definition = this.definitions.get(index);
                if (!definition.play.isEmpty() && definition.play.equals(event)) {
                    this.states[index] = definition.waitForRender && !this.rendered ? State.RENDER : State.PLAYING;
                } else if (!definition.reset.isEmpty() && definition.reset.equals(event)) {
                    this.times[index] = 0.0F;
                    this.states[index] = this.initial(definition);
                    this.sample(index, definition, 0.0F, true);
                }
            }
        }

        void advance(final long now) {
            // Times earlier than last are ignored. now is in nanoseconds and is converted to
            // seconds of delta.
            if (now < this.last || (this.advanced && now == this.last)) return;
            this.advanced = true;
            float delta = (float)((now - this.last) / 1_000_000_000.0);
            this.last = now;
            if (this.active.isEmpty()) return;
            ArrayDeque<Step> next = new ArrayDeque<>();
            ArrayList<String> events = new ArrayList<>();
            // Iterates a snapshot, because update removes finished tracks from active.
            for (int index : List.copyOf(this.active)) this.update(index, delta, next, events);
            int transitions = 0;
            // Successors run in the same frame with the time their predecessor left over, so short
            // tracks can chain several times per call. The cap stops zero-length cycles from
            // looping forever.
            while (!next.isEmpty()) {
                if (++transitions > 65536) {
                    throw new IllegalArgumentException("UI animation chain does not settle in this frame");
                }
                Step step = next.removeFirst();
                this.active.add(step.index);
                this.update(step.index, step.delta, next, events);
            }
            // End events are delivered only after the chain settles, so they can play or reset any
            // track active by then, including new successors.
            for (String event : events) this.event(event);
        }

        /**
         * Runs one PLAYING track for delta seconds. When it finishes, it leaves active; then the
         * destroy handler may end it with only its end_event, or its successor is queued with the
         * leftover time, or its end_event is emitted.
         */
        void update(final int index, final float delta, final ArrayDeque<Step> next, final List<String> events) {
            if (this.states[index] != State.PLAYING) return;
            final Definition definition = this.definitions.get(index);
            // An image-only track on a non-image node skips all stepping and completes with its
            // stored time.
            boolean applicable = !definition.image || this.node.type().equals("image");
            if (applicable && definition.aseprite) {
                // Aseprite tracks never complete; when metadata is bound they only move u and v to
                // the current frame's pixel origin.
                NativeUiAseprite.Frame frame = this.aseprites[index].advance(this.aseprite, delta);
                if (frame != null) {
                    this.u = new TextureCoordinate(0, 1, frame.x());
                    this.v = new TextureCoordinate(0, 1, frame.y());
                }
                return;
            }
            if (applicable && definition.flipbook) {
                NativeUiFlipbook flipbook = this.flipbooks[index];
                // While the flipbook is running, the axis it steps along gets the frame position
                // and its crop becomes one frame wide; the other axis is reset to zero.
                if (flipbook.advance(delta)) {
                    float positionFrame = flipbook.frames() > 0 ? flipbook.position() : 0;
                    float cropFrame = flipbook.frames() > 0 ? 1 : 0;
                    int frames = Math.max(1, flipbook.frames());
                    TextureCoordinate position = new TextureCoordinate(positionFrame, frames, 0.00390625F), crop = new TextureCoordinate(cropFrame, frames, -0.00781250F);
                    this.u = flipbook.vertical() ? new TextureCoordinate(0, 1, 0) : position;
                    this.v = flipbook.vertical() ? position : new TextureCoordinate(0, 1, 0);
                    if (flipbook.vertical()) this.height = crop;
                    else this.width = crop;
                    return;
                }
                // A finished resettable flipbook parks in EVENT and stays in active instead of
                // completing; a non-resettable one falls through to completion.
                if (definition.resettable) {
                    this.states[index] = State.EVENT;
                    return;
                }
            } else if (applicable) {
                this.times[index] += delta;
                this.sample(index, definition, this.times[index], false);
                // With delay 0.5 and duration 1, the track keeps running until its time reaches
                // 1.5 seconds.
                if (this.times[index] < definition.track.delay + Math.max(0.01F, definition.track.duration)) return;
            }
            float elapsed = this.times[index];
            this.active.remove(Integer.valueOf(index));
            if (!definition.destroy.isEmpty() && NativeUiAnimations.this.destroy.test(this.node, definition.destroy)) {
                ++NativeUiAnimations.this.layoutRevision;
                if (!definition.end.isEmpty()) events.add(definition.end);
                return;
            }
            if (definition.next >= 0) {
                this.times[definition.next] = 0.0F;
                // Leftover time: delay 0.5, duration 1 and elapsed 1.7 give the successor 0.2
                // seconds in this frame.
                next.addLast(new Step(definition.next, Math.max(0.0F, elapsed - definition.track.delay - Math.max(0.01F, definition.track.duration))));
            } else if (!definition.end.isEmpty()) events.add(definition.end);
        }

        /**
         * Writes the track's value at elapsed into the entry, or its start value when reset is
         * true.
         */
        void sample(final int index, final Definition definition, final float elapsed, final boolean reset) {
            if (definition.image && !this.node.type().equals("image")) return;
            // A reset aseprite track returns the texture origin to zero until the next frame is
            // chosen.
            if (definition.aseprite && reset) this.u = this.v = new TextureCoordinate(0, 1, 0);
            if (definition.flipbook && reset) {
                this.flipbooks[index].reset();
                this.u = this.v = new TextureCoordinate(0, 1, 0);
            }
            if (definition.uvFrom != null) {
                float factor = reset ? 0 : definition.track.factor(elapsed);
                this.u = new TextureCoordinate(0, 1, definition.uvFrom.x + (definition.uvTo.x - definition.uvFrom.x) * factor);
                this.v = new TextureCoordinate(0, 1, definition.uvFrom.y + (definition.uvTo.y - definition.uvFrom.y) * factor);
            }
            // Alpha tracks overwrite only current; potential stays fixed from construction.
            if (definition.alpha) this.current = reset ? definition.track.from : definition.track.value(elapsed);
            if (definition.colorFrom != null && this.node.type().equals("image")) {
                this.color = reset ? definition.colorFrom : definition.colorFrom.interpolate(definition.colorTo, definition.track.factor(elapsed));
            }
            if (definition.from == null) return;
            Vector value = reset ? definition.from : definition.from.interpolate(definition.to, definition.track.factor(elapsed));
            Vector previous = definition.type.equals("size") ? this.size : this.offset;
            // The layout counter rises only when the new vector is not equal to the stored one, so
            // steady values leave it unchanged.
            if (!value.equals(previous)) {
                if (definition.type.equals("size")) this.size = value;
                else this.offset = value;
                ++NativeUiAnimations.this.layoutRevision;
            }
        }

        NativeUiPresentation.Opacity opacity() {
            // Both values are clamped, since track endpoints may lie outside 0..1.
            return new NativeUiPresentation.Opacity(Math.clamp(this.current, 0.0F, 1.0F), Math.clamp(this.potential, 0.0F, 1.0F));
        }
    }
}
