/*
 * Turns one Bedrock animation JSON object into per-bone keyframe channels, timeline scripts, sound
 * cues and particle cues, and plays them back over time. parse validates the input and builds the
 * animation. playback creates a Playback, which keeps its own clock, delay, event cursor and last
 * pose. Each sample call moves the clock forward by the change in elapsed time, samples every bone
 * at that clock, weights the result by the blend weight, and fires the events whose times were
 * crossed. compose and blendStates then fold sampled poses into a caller-owned mutable pose map.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Instances come only from parse, because the constructor is private; a parsed animation can be
 * sampled by any number of independent Playback objects.
 */
public final class BedrockBoneAnimation {
    private final float length;
    private final boolean loop, holdLastFrame, overridePose;
    private final Map<String, Bone> bones;
    /**
     * timeUpdate is null when the JSON has no anim_time_update; the other three are always parsed,
     * with defaults of 1 for blend weight and 0 for both delays.
     */
    private final BedrockMolang.Program blendWeight, timeUpdate, startDelay, loopDelay;
    private final List<TimelineEntry> timeline;
    private final List<BedrockAnimationSound> sounds;
    private final List<BedrockAnimationParticle> particles;

    private BedrockBoneAnimation(
        float length,
        boolean loop,
        boolean holdLastFrame,
        boolean overridePose,
        Map<String, Bone> bones,
        BedrockMolang.Program blendWeight,
        BedrockMolang.Program timeUpdate,
        BedrockMolang.Program startDelay,
        BedrockMolang.Program loopDelay,
        List<TimelineEntry> timeline,
        List<BedrockAnimationSound> sounds,
        List<BedrockAnimationParticle> particles
    ) {
        this.length = length;
        this.loop = loop;
        this.holdLastFrame = holdLastFrame;
        this.overridePose = overridePose;
        this.bones = bones;
        this.blendWeight = blendWeight;
        this.timeUpdate = timeUpdate;
        this.startDelay = startDelay;
        this.loopDelay = loopDelay;
        this.timeline = timeline;
        this.sounds = sounds;
        this.particles = particles;
    }

    public float length() { return this.length; }
    public boolean loop() { return this.loop; }
    public boolean holdLastFrame() { return this.holdLastFrame; }

    public boolean overridePose() {
        return this.overridePose;
    }

    /**
     * Any RuntimeException raised while reading is rethrown as an IOException, such as a Gson type
     * mismatch or a bad number in a time key, so callers only need to handle IOException.
     */
    public static BedrockBoneAnimation parse(final JsonObject animation) throws IOException {
        try {
            final JsonObject definitions = animation.has("bones")
                ? animation.getAsJsonObject("bones")
                : new JsonObject();
            // Caps the bone table at 256 entries before any channel is parsed.
            if (definitions.size() > 256) throw new IOException("Invalid animation bone count");

            final Map<String, Bone> bones = new LinkedHashMap<>();
            final List<TimelineEntry> timeline = TimelineEntry.parse(animation.get("timeline"));
            final List<BedrockAnimationSound> sounds = BedrockAnimationSound.read(animation.get("sound_effects"));
            final List<BedrockAnimationParticle> particles = BedrockAnimationParticle.timeline(animation.get("particle_effects"));
            // end tracks the latest time of any timeline script, sound, particle or key; it
            // becomes the length when animation_length is absent. Sounds and particles contribute
            // only the time of their last list entry.
            float end = Math.max(
                timeline.isEmpty() ? 0.0f : timeline.getLast().time,
                sounds.isEmpty() ? 0.0f : sounds.getLast().time()
            );
            end = Math.max(end, particles.isEmpty() ? 0.0f : particles.getLast().time());
            for (final Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                final JsonObject definition = entry.getValue().getAsJsonObject();
                final JsonObject relative = definition.getAsJsonObject("relative_to");
                // relative_to is accepted only as exactly {"rotation": "entity"}; any extra key or
                // other value is rejected, and its presence marks the bone's rotation as
                // entity-relative.
                if (relative != null && (relative.size() != 1
                    || !relative.has("rotation")
                    || !"entity".equals(relative.get("rotation").getAsString())))
                    throw new IOException("Invalid animation rotation space");
                // A missing channel becomes one constant keyframe at time 0; position and rotation
                // fall back to zero and scale to one, so an absent channel leaves the bone at
                // identity.
                final Channel position = Channel.parse(definition.get("position"), ZERO);
                final Channel rotation = Channel.parse(definition.get("rotation"), ZERO);
                final Channel scale = Channel.parse(definition.get("scale"), ONE);
                bones.put(entry.getKey(), new Bone(position, rotation, scale, relative != null));
                end = Math.max(end, Math.max(position.end(), Math.max(rotation.end(), scale.end())));
            }

            // Example: with no animation_length and a last key at 2.5, the length is 2.5; if
            // nothing lies after time 0, the length is 1. The result must be finite and in (0,
            // 600].
            final float length = animation.has("animation_length")
                ? animation.get("animation_length").getAsFloat()
                : end > 0.0f ? end : 1.0f;
            if (!Float.isFinite(length) || length <= 0.0f || length > 600.0f)
                throw new IOException("Invalid animation length");
            final JsonElement looping = animation.get("loop");
            // loop is either a boolean or the string hold_on_last_frame; hold wins, so the two
            // flags are never both true.
            final boolean hold = looping != null && "hold_on_last_frame".equals(looping.getAsString());
            final boolean loop = looping != null && !hold && looping.getAsBoolean();
            return new BedrockBoneAnimation(
                length,
                loop,
                hold,
                animation.has("override_previous_animation")
                    && animation.get("override_previous_animation").getAsBoolean(),
                Map.copyOf(bones),
                BedrockMolang.Program.parse(animation.get("blend_weight"), 1.0f),
                animation.has("anim_time_update")
                    ? BedrockMolang.Program.parse(animation.get("anim_time_update"), 0.0f)
                    : null,
                BedrockMolang.Program.parse(animation.get("start_delay"), 0.0f),
                BedrockMolang.Program.parse(animation.get("loop_delay"), 0.0f),
                timeline,
                sounds,
                particles
            );
        } catch (final RuntimeException e) {
            // Keeps the original exception as the cause.
            throw new IOException("Invalid Bedrock bone animation", e);
        }
    }

    /**
     * A Molang script to run once when playback crosses its time in seconds.
     */
    private record TimelineEntry(float time, BedrockMolang.Program script) {
        private static List<TimelineEntry> parse(final JsonElement json) throws IOException {
            if (json == null) return List.of();
            if (!json.isJsonObject() || json.getAsJsonObject().size() > 4096)
                throw new IOException("Invalid animation timeline");
            final List<TimelineEntry> entries = new ArrayList<>();
            for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                // Keys are seconds written as strings; a non-numeric key throws
                // NumberFormatException, which the caller turns into IOException.
                final float time = Float.parseFloat(entry.getKey());
                if (!Float.isFinite(time) || time < 0.0f || time > 600.0f)
                    throw new IOException("Invalid animation event time");
                final JsonElement value = entry.getValue();
                // An array at one time yields one entry per script, all sharing that time.
                if (value.isJsonArray()) {
                    for (final JsonElement script : value.getAsJsonArray()) add(entries, time, script);
                } else {
                    add(entries, time, value);
                }
            }
            // List.sort is stable, so scripts sharing a time keep their JSON order when they run.
            entries.sort(Comparator.comparingDouble(TimelineEntry::time));
            return List.copyOf(entries);
        }

        private static void add(
            final List<TimelineEntry> entries,
            final float time,
            final JsonElement script
        ) throws IOException {
            // Counts scripts across all times, so many array entries cannot go past 4096 in total.
            if (entries.size() >= 4096) throw new IOException("Too many animation timeline scripts");
            // Object-form events are rejected outright rather than skipped.
            if (script.isJsonObject()) throw new IOException("This animation needs named actor event playback");
            if (!script.isJsonPrimitive() || !script.getAsJsonPrimitive().isString())
                throw new IOException("Invalid animation timeline script");
            entries.add(new TimelineEntry(time, BedrockMolang.Program.parse(script, 0)));
        }
    }

    /**
     * Each call gets a fresh Molang state, so playbacks made this way do not share variables.
     */
    public Playback playback() {
        return new Playback(new BedrockMolang());
    }

    /**
     * Lets package code drive a playback with an existing Molang state.
     */
    Playback playback(final BedrockMolang molang) { return new Playback(molang); }

    /**
     * Holds mutable per-instance playback state; it is not synchronized.
     */
    public final class Playback {
        private final BedrockMolang molang;
        /**
         * NaN means no sample has been taken yet since creation or the last reset.
         */
        private float previousElapsed = Float.NaN;
        private float clock;
        /**
         * Starting below zero lets events keyed at time 0 fire on the first sample.
         */
        private float previousEventTime = -1;
        /**
         * NaN means the start delay has not been evaluated yet for this run.
         */
        private float delay = Float.NaN;
        private boolean completed;
        private Map<String, Transform> pose = Map.of();

        private Playback(final BedrockMolang molang) {
            this.molang = molang;
        }

        /**
         * Returns a new playback with fresh state and a fresh Molang; nothing from this instance,
         * including its clock, is carried over.
         */
        public Playback fork() {
            return BedrockBoneAnimation.this.playback();
        }
        public boolean completed() { return this.completed; }
        /**
         * Only non-looping, non-holding animations stop, and only once the clock passes the
         * length; at exactly the length the final frame is still produced.
         */
        public boolean stopped() {
            return !loop
                && !holdLastFrame
                && clock > length;
        }

        /**
         * Decides whether an event fires this sample. Unwrapped, the window is (previous, clock]:
         * previous 0.4 and clock 0.6 fire an event at 0.5. Wrapped, with length 2, previous 1.9
         * and clock 0.1, it fires events in (1.9, 2] plus any at or before 0.1, including time 0.
         */
        private boolean reached(final float eventTime, final boolean wrapped) {
            return wrapped
                ? (previousEventTime < eventTime && eventTime <= length) || eventTime <= clock
                : previousEventTime < eventTime && eventTime <= clock;
        }

        public Map<String, Transform> sample(
            final float elapsed,
            final Map<String, ?> queries
        ) {
            // Events stay enabled with no outputs, so timeline scripts still run against Molang.
            return sample(elapsed, queries, Map.of());
        }

        public Map<String, Transform> sample(
            final float elapsed,
            final Map<String, ?> queries,
            final boolean eventsEnabled,
            final Consumer<BedrockAnimationSound> sounds
        ) {
            // Sound cues are delivered, but particle cues are dropped.
            return sample(elapsed, queries, Map.of(), eventsEnabled, sounds);
        }

        Map<String, Transform> sample(
            final float elapsed,
            final Map<String, ?> queries,
            final Map<String, Transform> currentPose
        ) {
            return sample(elapsed, queries, currentPose, true, null);
        }

        public Map<String, Transform> sample(
            final float elapsed,
            final Map<String, ?> queries,
            final boolean eventsEnabled,
            final Consumer<BedrockAnimationSound> soundOutput,
            final Consumer<BedrockAnimationParticle.Cue> particleOutput
        ) {
            return sample(elapsed, queries, Map.of(), eventsEnabled, soundOutput, particleOutput);
        }

        Map<String, Transform> sample(
            final float elapsed,
            final Map<String, ?> queries,
            final Map<String, Transform> currentPose,
            final boolean eventsEnabled,
            final Consumer<BedrockAnimationSound> soundOutput
        ) {
            return sample(elapsed, queries, currentPose, eventsEnabled, soundOutput, null);
        }

        /**
         * Order: reset check, blend weight, start delay, clock advance, looping, bone sampling,
         * then events.
         */
        Map<String, Transform> sample(
            final float elapsed,
            final Map<String, ?> queries,
            final Map<String, Transform> currentPose,
            final boolean eventsEnabled,
            final Consumer<BedrockAnimationSound> soundOutput,
            final Consumer<BedrockAnimationParticle.Cue> particleOutput
        ) {
            // A NaN or infinite time yields an empty pose and leaves all state unchanged.
            if (!Float.isFinite(elapsed)) return Map.of();
            final float time = Math.max(0, elapsed);
            // Time going backwards restarts the animation from the beginning, and the whole span
            // up to time is then treated as the first delta.
            if (time < this.previousElapsed) {
                this.previousElapsed = Float.NaN;
                this.clock = 0;
                this.previousEventTime = -1;
                this.delay = Float.NaN;
                this.completed = false;
            }
            // A repeated time returns the cached pose without re-running Molang or firing events
            // again.
            if (time == this.previousElapsed) return this.pose;
            float delta = Float.isNaN(this.previousElapsed) ? time : time - this.previousElapsed;
            this.previousElapsed = time;
            // Clearing first makes every early return below yield an empty pose.
            this.pose = Map.of();
            // Queries must be current before the blend weight is evaluated.
            this.molang.queries(queries, this.clock, time, delta);
            final float weight = Math.clamp(molang.evaluate(blendWeight, 1), 0, 1);
            // With effectively zero weight the clock does not move, but previousElapsed has
            // already advanced, so that span of time is skipped for good.
            if (weight < Math.ulp(1)) return this.pose;
            if (Float.isNaN(this.delay))
                this.delay = Math.max(0, molang.evaluate(startDelay, 0));
            // Example: delay 0.5 and delta 0.7 leave delay at -0.2, so delta becomes 0.2 and only
            // the overshoot moves the clock.
            if (this.delay > 0) {
                this.delay -= delta;
                if (this.delay < 0) delta = -this.delay;
            }
            if (this.delay > 0) return this.pose;

            // Re-fed because delta may have been shortened by the delay.
            this.molang.queries(queries, this.clock, time, delta);
            // The fallback passed is clock + delta, the plain advance by real time.
            this.clock = molang.evaluate(timeUpdate, this.clock + delta);
            // completed stays true until a backwards time resets it.
            if (this.clock >= length) {
                this.completed = true;
                this.delay = 0;
            }
            boolean wrapped = false;
            // Holding clamps the clock at the length, so every later sample shows the last frame.
            if (holdLastFrame) {
                this.clock = Math.min(this.clock, length);
            } else if (loop && this.clock >= length) {
                this.delay = Math.max(0, molang.evaluate(loopDelay, 0));
                if (this.clock > length) {
                    wrapped = true;
                    this.clock %= length;
                }
            }
            // A stopped animation contributes an empty pose.
            if (stopped()) return this.pose;

            // Updated again so bone expressions see the final clock.
            this.molang.queries(queries, this.clock, time, delta);
            final Map<String, Transform> result = new LinkedHashMap<>();
            bones.forEach((name, bone) -> {
                // overridePose ignores the incoming pose and starts each bone from identity.
                final var current = overridePose
                    ? new Transform(ZERO, ZERO, ONE, false)
                    : currentPose.getOrDefault(name, new Transform(ZERO, ZERO, ONE, false));
                // Each channel is pulled toward identity by the weight; with weight 0.5, a
                // rotation of 40 becomes 20 and a scale of 2 becomes 1.5.
                result.put(name, new Transform(
                    bone.position.sample(clock, molang, current.position)
                        .blend(ZERO, weight),
                    bone.rotation.sample(clock, molang, current.rotation)
                        .blend(ZERO, weight),
                    bone.scale.sample(clock, molang, current.scale)
                        .blend(ONE, weight),
                    bone.entityRelativeRotation
                ));
            });
            this.pose = Map.copyOf(result);
            if (eventsEnabled) {
                if (particleOutput != null) {
                    // Each particle cue gets its own copy of Molang state at the moment of firing.
                    for (final BedrockAnimationParticle particle : particles)
                        if (reached(particle.time(), wrapped))
                            particleOutput.accept(new BedrockAnimationParticle.Cue(particle, molang.copy()));
                }
                if (soundOutput != null) {
                    for (final BedrockAnimationSound sound : sounds)
                        if (reached(sound.time(), wrapped))
                            soundOutput.accept(sound);
                }
                // Timeline scripts run after the bones are sampled, so their Molang side effects
                // only show up from the next sample on; the script results are discarded.
                for (final TimelineEntry entry : timeline) {
                    if (reached(entry.time, wrapped))
                        molang.evaluate(entry.script, 0);
                }
            }
            previousEventTime = clock;
            return this.pose;
        }
    }

    public record Transform(Vector position, Vector rotation, Vector scale, boolean entityRelativeRotation) {}

    /**
     * Layers a sampled pose onto a mutable pose map. Position and rotation add weighted offsets,
     * while scale multiplies by a factor blended toward one: weight 0.5 with scale 3 gives a
     * factor of 2. Only bones in sampled are touched, and overridePose discards earlier layers for
     * those bones.
     */
    void compose(
        final Map<String, Transform> pose,
        final Map<String, Transform> sampled,
        final float weight
    ) {
        sampled.forEach((name, transform) -> {
            final var previous = pose.getOrDefault(name, new Transform(ZERO, ZERO, ONE, false));
            final var base = overridePose
                ? new Transform(ZERO, ZERO, ONE, false)
                : previous;
            pose.put(name, new Transform(
                base.position.add(transform.position.multiply(weight)),
                base.rotation.add(transform.rotation.multiply(weight)),
                base.scale.multiply(transform.scale.blend(ONE, weight)),
                base.entityRelativeRotation || transform.entityRelativeRotation
            ));
        });
    }

    /**
     * Interpolates between two poses at fraction and layers the result onto pose. Bones present in
     * only one pose are blended against identity, and rotations go the short way round.
     */
    static void blendStates(
        final Map<String, Transform> pose,
        final Map<String, Transform> before,
        final Map<String, Transform> after,
        final float fraction
    ) {
        final var names = new HashSet<>(before.keySet());
        names.addAll(after.keySet());
        final var identity = new Transform(ZERO, ZERO, ONE, false);
        for (final var name : names) {
            final var base = pose.getOrDefault(name, identity);
            final var old = before.getOrDefault(name, identity);
            final var next = after.getOrDefault(name, identity);
            pose.put(name, new Transform(
                base.position.add(old.position.interpolate(next.position, fraction)),
                base.rotation.add(new Vector(
                    angle(old.rotation.x, next.rotation.x, fraction),
                    angle(old.rotation.y, next.rotation.y, fraction),
                    angle(old.rotation.z, next.rotation.z, fraction)
                )),
                base.scale.multiply(old.scale.interpolate(next.scale, fraction)),
                base.entityRelativeRotation || old.entityRelativeRotation || next.entityRelativeRotation
            ));
        }
    }

    // Interpolates between two angles in degrees along the shorter way round
    private static float angle(final float before, final float after, final float fraction) {
        // Example: before 350, after 10 gives shifted -160; Java % keeps the dividend's sign, so
        // the remainder -160 becomes 200, leaving a 20-degree step, and fraction 0.5 yields 360.
        final float shifted = after - before + 180;
        final float remainder = shifted % 360;
        return before + ((remainder < 0 ? remainder + 360 : remainder) - 180) * fraction;
    }

    /**
     * A float triple used for position, rotation in degrees and scale.
     */
    public record Vector(float x, float y, float z) {
        private Vector add(final Vector value) { return new Vector(x + value.x, y + value.y, z + value.z); }
        private Vector multiply(final float value) { return new Vector(x * value, y * value, z * value); }
        private Vector multiply(final Vector value) { return new Vector(x * value.x, y * value.y, z * value.z); }

        /**
         * Weight 0 returns base, weight 1 returns this, and values in between interpolate
         * linearly.
         */
        private Vector blend(final Vector base, final float weight) {
            return new Vector(
                base.x + (x - base.x) * weight,
                base.y + (y - base.y) * weight,
                base.z + (z - base.z) * weight
            );
        }

        /**
         * Fraction 0 returns this and 1 returns next.
         */
        private Vector interpolate(final Vector next, final float fraction) {
            return next.blend(this, fraction);
        }

        private Vector catmull(final Vector before, final Vector next, final Vector after, final float t) {
            return new Vector(
                catmull(before.x, x, next.x, after.x, t),
                catmull(before.y, y, next.y, after.y, t),
                catmull(before.z, z, next.z, after.z, t)
            );
        }

        /**
         * Uniform Catmull-Rom spline between b and c, with a and d as neighbours: t = 0 gives b
         * and t = 1 gives c.
         */
        private static float catmull(
            final float a,
            final float b,
            final float c,
            final float d,
            final float t
        ) {
            return 0.5f * (
                2 * b
                    + (-a + c) * t
                    + (2 * a - 5 * b + 4 * c - d) * t * t
                    + (-a + 3 * b - 3 * c + d) * t * t * t
            );
        }
    }

    /**
     * Identity offsets for position and rotation.
     */
    private static final Vector ZERO = new Vector(0, 0, 0);
    /**
     * Identity factor for scale.
     */
    private static final Vector ONE = new Vector(1, 1, 1);

    private record Bone(
        Channel position,
        Channel rotation,
        Channel scale,
        boolean entityRelativeRotation
    ) {}
    /**
     * Holds at least one keyframe, sorted by strictly increasing time.
     */
    private record Channel(List<Keyframe> keyframes) {
        private static Channel parse(final JsonElement json, final Vector fallback) throws IOException {
            // Null, an array or a scalar makes a constant channel with one key at time 0.
            if (json == null || !json.isJsonObject()) {
                final var value = Components.parse(json, fallback);
                return new Channel(List.of(new Keyframe(0, value, value, false)));
            }
            final List<Keyframe> frames = new ArrayList<>();
            for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                final float time = Float.parseFloat(entry.getKey());
                if (!Float.isFinite(time) || time < 0 || time > 600.0f)
                    throw new IOException("Invalid animation key time");
                Components pre, post;
                boolean catmull = false;
                if (!entry.getValue().isJsonObject()) {
                    // A bare value serves as both the arriving and leaving value.
                    pre = post = Components.parse(entry.getValue(), fallback);
                } else {
                    final JsonObject frame = entry.getValue().getAsJsonObject();
                    if (!frame.has("pre") && !frame.has("post"))
                        throw new IOException("Empty animation keyframe");
                    // A missing side copies the other side; both missing was rejected just above.
                    pre = Components.parse(frame.has("pre") ? frame.get("pre") : frame.get("post"), fallback);
                    post = Components.parse(frame.has("post") ? frame.get("post") : frame.get("pre"), fallback);
                    final String mode = frame.has("lerp_mode")
                        ? frame.get("lerp_mode").getAsString()
                        : "linear";
                    // Only linear and catmullrom are accepted; lerp_mode defaults to linear.
                    if (!mode.equals("linear") && !mode.equals("catmullrom"))
                        throw new IOException("Unknown animation interpolation");
                    catmull = mode.equals("catmullrom");
                }
                frames.add(new Keyframe(time, pre, post, catmull));
            }
            if (frames.isEmpty() || frames.size() > 4096)
                throw new IOException("Invalid animation keyframe count");
            frames.sort(java.util.Comparator.comparingDouble(Keyframe::time));
            // Equal times are detected only after sorting, when they sit next to each other.
            for (int index = 1; index < frames.size(); index++)
                if (frames.get(index).time == frames.get(index - 1).time)
                    throw new IOException("Duplicate animation key time");
            return new Channel(List.copyOf(frames));
        }

        /**
         * Valid because keyframes are sorted and never empty.
         */
        private float end() {
            return keyframes.getLast().time;
        }

        private Vector sample(
            final float time,
            final BedrockMolang molang,
            final Vector current
        ) {
            // Before the first key, that key's pre value holds.
            if (time < keyframes.getFirst().time)
                return keyframes.getFirst().pre.evaluate(molang, current);
            // Binary search for the first key whose time is greater than time; low ends as its
            // index, or the size if there is none, and is at least 1 here.
            int low = 0, high = keyframes.size();
            while (low < high) {
                final int middle = (low + high) >>> 1;
                if (keyframes.get(middle).time <= time) low = middle + 1;
                else high = middle;
            }
            final int previousIndex = low - 1;
            final var previous = keyframes.get(previousIndex);
            final var value = previous.post.evaluate(molang, current);
            // Past the last key, or exactly on a key, the previous key's post value is returned.
            if (low == keyframes.size() || time == previous.time) return value;
            final var next = keyframes.get(low);
            // Example: keys at 0, 1 and 2 with time 1.5 pick keys 1 and 2 with fraction 0.5.
            final float fraction = (time - previous.time) / (next.time - previous.time);
            final var nextValue = next.pre.evaluate(molang, current);
            // Catmull-Rom is used when either end of the segment asks for it.
            if (!previous.catmull && !next.catmull) return value.interpolate(nextValue, fraction);
            // Outer neighbours are clamped at the ends, reusing the end key's own value there.
            final var before = keyframes.get(Math.max(0, previousIndex - 1))
                .post.evaluate(molang, current);
            final var after = keyframes.get(Math.min(keyframes.size() - 1, low + 1))
                .pre.evaluate(molang, current);
            return value.catmull(before, nextValue, after, fraction);
        }
    }
    /**
     * pre is the value approaching this time, and post is the value leaving it, which allows a
     * jump at a key.
     */
    private record Keyframe(float time, Components pre, Components post, boolean catmull) {}
    /**
     * A null program means that axis always takes its fallback.
     */
    private record Components(
        BedrockMolang.Program x,
        BedrockMolang.Program y,
        BedrockMolang.Program z,
        Vector fallback
    ) {
        private static Components parse(final JsonElement json, final Vector fallback) throws IOException {
            if (json == null) return new Components(null, null, null, fallback);
            if (json.isJsonArray()) {
                final JsonArray values = json.getAsJsonArray();
                // A single element is used for all three axes.
                if (values.size() != 1 && values.size() != 3)
                    throw new IOException("Invalid animation vector");
                return new Components(
                    BedrockMolang.Program.parse(values.get(0), fallback.x),
                    BedrockMolang.Program.parse(values.get(values.size() == 1 ? 0 : 1), fallback.y),
                    BedrockMolang.Program.parse(values.get(values.size() == 1 ? 0 : 2), fallback.z),
                    fallback
                );
            }
            // A scalar drives all three axes, parsed with fallback.x as its default.
            final var scalar = BedrockMolang.Program.parse(json, fallback.x);
            return new Components(scalar, scalar, scalar, fallback);
        }

        /**
         * Each present program is evaluated with the matching component of current passed as its
         * second argument.
         */
        private Vector evaluate(final BedrockMolang molang, final Vector current) {
            return new Vector(
                x == null ? fallback.x : molang.evaluate(x, current.x),
                y == null ? fallback.y : molang.evaluate(y, current.y),
                z == null ? fallback.z : molang.evaluate(z, current.z)
            );
        }
    }
}
