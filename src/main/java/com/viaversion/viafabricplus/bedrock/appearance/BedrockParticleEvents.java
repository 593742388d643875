/*
 * Parses a JSON object of named particle events into trees of nodes, then walks those trees on
 * demand and hands spawn requests and sound actions to a caller-supplied sink. Reading and running
 * each count nodes against a budget held in a one-element int array. That array is shared by every
 * tree in the pass, so the MAX_NODES cap applies to all trees together rather than to each one. A
 * node is either a group or a leaf. A group runs every sequence entry plus one weighted random
 * pick. A leaf may spawn a particle effect, play a level sound, evaluate a Molang expression and
 * log a line. Each request carries the transform it was emitted under, and emitterTransform later
 * decides which transform a spawned emitter actually keeps.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.random.RandomGenerator;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BedrockParticleEvents {
    /**
     * Node budget for one read and, through the position-based run overload, for one run; both
     * start from this count.
     */
    private static final int MAX_NODES = 1024;
    /**
     * Deepest nesting accepted while reading; a top-level event is depth 0, so 17 levels fit.
     */
    private static final int MAX_DEPTH = 16;

    private final Map<String, Node> events;

    private BedrockParticleEvents(Map<String, Node> events) {
        // The copy is immutable, so the set of events cannot change after construction.
        this.events = Map.copyOf(events);
    }

    /**
     * A null value gives an empty set of events rather than an error. Otherwise the value must be
     * an object with at most 256 entries, each keyed by a name of 1 to 256 characters. One
     * remaining counter is passed to every top-level tree, so 1024 nodes is the limit across all
     * events combined.
     */
    static BedrockParticleEvents read(JsonElement value) throws IOException {
        var events = new LinkedHashMap<String, Node>();
        if (value != null) {
            if (!value.isJsonObject() || value.getAsJsonObject().size() > 256) {
                throw new IOException("Invalid particle events");
            }
            var remaining = new int[] {MAX_NODES};
            for (var entry : value.getAsJsonObject().entrySet()) {
                if (entry.getKey().isEmpty() || entry.getKey().length() > 256) {
                    throw new IOException("Invalid particle event name");
                }
                events.put(entry.getKey(), node(entry.getValue(), 0, remaining));
            }
        }
        return new BedrockParticleEvents(events);
    }

    /**
     * Each call spends one budget unit before its children are read, so an exhausted budget or a
     * depth past MAX_DEPTH fails the whole read. The allowed field set includes weight because
     * randomize entries are themselves nodes that carry their own weight.
     */
    private static Node node(JsonElement value, int depth, int[] remaining) throws IOException {
        if (!value.isJsonObject() || depth > MAX_DEPTH || --remaining[0] < 0) {
            throw new IOException("Particle event tree exceeds its limit");
        }
        JsonObject object = value.getAsJsonObject();
        for (var field : object.keySet()) {
            if (!Set.of("sequence", "randomize", "weight", "particle_effect",
                    "expression", "log", "sound_effect").contains(field)) {
                throw new IOException("Unsupported particle event field: " + field);
            }
        }
        var sequence = new ArrayList<Node>();
        if (object.has("sequence")) {
            if (!object.get("sequence").isJsonArray()) {
                throw new IOException("Invalid particle event sequence");
            }
            for (var child : object.getAsJsonArray("sequence")) {
                sequence.add(node(child, depth + 1, remaining));
            }
        }
        var randomize = new ArrayList<Weighted>();
        var total = 0F;
        if (object.has("randomize")) {
            if (!object.get("randomize").isJsonArray()) {
                throw new IOException("Invalid random particle events");
            }
            for (var child : object.getAsJsonArray("randomize")) {
                if (!child.isJsonObject()) {
                    throw new IOException("Invalid random particle event");
                }
                // A missing weight counts as 1. A zero weight is accepted, but such an entry is
                // only taken when the remaining draw is exactly zero.
                var weight = child.getAsJsonObject().has("weight")
                        ? child.getAsJsonObject().get("weight").getAsFloat() : 1F;
                if (!Float.isFinite(weight) || weight < 0) {
                    throw new IOException("Invalid particle event weight");
                }
                // The running total is checked after each addition, so weights whose sum overflows
                // to infinity are rejected even when each one is finite.
                total += weight;
                if (!Float.isFinite(total)) {
                    throw new IOException("Particle event weights exceed their limit");
                }
                randomize.add(new Weighted(weight, node(child, depth + 1, remaining)));
            }
        }
        // An object with sequence or randomize becomes a pure group. Any particle_effect,
        // sound_effect, expression or log on the same object passes the field-name check and is
        // then dropped, leaving spawn, sound, expression and log null.
        if (object.has("sequence") || object.has("randomize")) {
            return new Node(List.copyOf(sequence), List.copyOf(randomize), total, null, null, null, null);
        }
        String sound = null;
        if (object.has("sound_effect")) {
            // event_name must be a string of at most 256 characters; it is passed through
            // BedrockLevelSounds.name before being stored.
            var name = object.getAsJsonObject("sound_effect").get("event_name");
            if (name == null || !name.isJsonPrimitive() || !name.getAsJsonPrimitive().isString()
                    || name.getAsString().length() > 256) {
                throw new IOException("Invalid particle level sound event");
            }
            sound = BedrockLevelSounds.name(name.getAsString());
        }
        var particle = object.has("particle_effect") ? object.getAsJsonObject("particle_effect") : null;
        Spawn spawn = null;
        if (particle != null) {
            // effect must be a namespaced id of lowercase letters, digits, underscores, dots and
            // hyphens, with slashes also allowed after the colon, such as "ns:smoke/puff", and at
            // most 256 characters.
            var effect = particle.get("effect").getAsString();
            if (!effect.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || effect.length() > 256) {
                throw new IOException("Invalid child particle effect");
            }
            Kind kind;
            try {
                // The type is upper-cased and matched to a Kind constant, so "emitter_bound"
                // becomes EMITTER_BOUND; an unknown type becomes an IOException.
                kind = Kind.valueOf(particle.get("type").getAsString().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Invalid child particle emission type", invalid);
            }
            spawn = new Spawn(effect, kind, BedrockParticleEffect.program(particle, "pre_effect_expression", 0F));
        }
        // A missing log becomes an empty string, which run treats as nothing to log.
        var log = object.has("log") ? object.get("log").getAsString() : "";
        if (log.length() > 4096) {
            throw new IOException("Particle event log exceeds its limit");
        }
        return new Node(List.of(), List.of(), 0F, spawn, sound,
                BedrockParticleEffect.program(object, "expression", 0F), log);
    }

    /**
     * Collects the effect id of every spawn anywhere in any event tree, with duplicates collapsed.
     */
    Set<String> effects() {
        var result = new LinkedHashSet<String>();
        for (var node : events.values()) {
            node.effects(result);
        }
        return Set.copyOf(result);
    }

    /**
     * Turns a world position into a pure translation transform and gives this call its own fresh
     * budget of MAX_NODES.
     */
    void run(List<String> names, BedrockMolang environment, RandomGenerator random,
            Vector3f position, Vector3f velocity, Consumer<Action> sink, Consumer<String> log) {
        run(names, environment, random, BedrockParticleAttachment.Matrix.translation(
                new Vec3(position.x, position.y, position.z)),
                velocity, sink, log, new int[] {MAX_NODES});
    }

    /**
     * Runs the named events in list order and skips unknown names silently. Passing the same
     * remaining array to several calls makes them share one budget. Once that budget is used up,
     * further nodes do nothing instead of failing.
     */
    void run(List<String> names, BedrockMolang environment, RandomGenerator random,
            BedrockParticleAttachment.Matrix transform, Vector3f velocity,
            Consumer<Action> sink, Consumer<String> log, int[] remaining) {
        for (var name : names) {
            var node = events.get(name);
            if (node != null) {
                node.run(environment, random, transform, velocity, sink, log, remaining);
            }
        }
    }

    enum Kind {
        PARTICLE,
        PARTICLE_WITH_VELOCITY,
        EMITTER,
        EMITTER_BOUND;

        /**
         * True for the two kinds that spawn single particles directly instead of an emitter.
         */
        boolean manual() {
            return this == PARTICLE || this == PARTICLE_WITH_VELOCITY;
        }
    }

    /**
     * initialization holds the program compiled from the effect's pre_effect_expression.
     */
    record Spawn(String effect, Kind kind, BedrockMolang.Program initialization) {
    }

    sealed interface Action permits Request, Sound {
        Vector3f position();
    }

    record Request(
            Spawn spawn,
            BedrockParticleAttachment.Matrix transform,
            Vector3f velocity
    ) implements Action {
        Request {
            // The same velocity vector is passed down a whole run, so copying here keeps later
            // changes to it out of this request.
            velocity = new Vector3f(velocity);
        }

        @Override
        public Vector3f position() {
            // Reads the translation of the transform into a new vector on each call.
            return transform.position(new Vector3f());
        }

        /**
         * Manual particle kinds get identity. EMITTER_BOUND with an attachment gets identity when
         * the attachment has an actor, and otherwise a translation to parentOrigin. Every other
         * case, including EMITTER_BOUND without an attachment, keeps the transform the request was
         * made with.
         */
        BedrockParticleAttachment.Matrix emitterTransform(
                BedrockParticleAttachment attachment,
                Vec3 parentOrigin
        ) {
            if (spawn.kind().manual()) {
                return BedrockParticleAttachment.Matrix.IDENTITY;
            }
            if (spawn.kind() == Kind.EMITTER_BOUND && attachment != null) {
                return attachment.hasActor()
                        ? BedrockParticleAttachment.Matrix.IDENTITY
                        : BedrockParticleAttachment.Matrix.translation(parentOrigin);
            }
            return transform;
        }
    }

    record Sound(String event, Vector3f position) implements Action {
        /**
         * The constructor and position() both copy, so the stored vector is never shared with
         * callers.
         */
        Sound {
            position = new Vector3f(position);
        }

        @Override
        public Vector3f position() {
            return new Vector3f(position);
        }
    }

    private record Weighted(float weight, Node node) {
    }

    /**
     * Group nodes use only sequence, randomize and total, where total is the sum of the randomize
     * weights. Leaf nodes have empty lists, a total of zero and the remaining fields.
     */
    private record Node(
            List<Node> sequence,
            List<Weighted> randomize,
            float total,
            Spawn spawn,
            String sound,
            BedrockMolang.Program expression,
            String log
    ) {
        /**
         * Depth-first walk that adds effect ids into the caller's set.
         */
        void effects(Set<String> result) {
            if (spawn != null) {
                result.add(spawn.effect());
            }
            for (var node : sequence) {
                node.effects(result);
            }
            for (var choice : randomize) {
                choice.node().effects(result);
            }
        }

        void run(BedrockMolang environment, RandomGenerator random,
                 BedrockParticleAttachment.Matrix transform, Vector3f velocity,
                 Consumer<Action> sink, Consumer<String> logger, int[] remaining) {
            // Budget is checked and spent before anything else runs, so a group reached with no
            // budget left skips its whole subtree.
            if (remaining[0]-- <= 0) {
                return;
            }
            Node selected = null;
            if (!randomize.isEmpty()) {
                // draw is uniform in [0, total), and each candidate's weight is subtracted until
                // the draw fits. With weights 1 and 3, total is 4; a nextFloat of 0.5 gives a draw
                // of 2. That fails the first candidate, drops to 1 and picks the second. If every
                // weight is zero, the draw is 0 and the first entry is taken; the last entry
                // covers rounding leftovers.
                var draw = total * random.nextFloat();
                selected = randomize.getLast().node();
                for (var candidate : randomize) {
                    if (draw <= candidate.weight()) {
                        selected = candidate.node();
                        break;
                    }
                    draw -= candidate.weight();
                }
            }
            // The branch is picked before the sequence runs, so random use inside the sequence
            // does not change the pick; the picked branch then runs after every sequence child.
            for (var child : sequence) {
                child.run(environment, random, transform, velocity, sink, logger, remaining);
            }
            if (selected != null) {
                selected.run(environment, random, transform, velocity, sink, logger, remaining);
            }
            if (spawn != null) {
                // Only PARTICLE_WITH_VELOCITY passes the caller's velocity on; every other kind
                // gets a zero vector.
                sink.accept(new Request(spawn, transform,
                        spawn.kind() == Kind.PARTICLE_WITH_VELOCITY ? velocity : new Vector3f()));
            }
            if (sound != null) {
                // The sound is placed at the translation of the current transform.
                sink.accept(new Sound(sound, transform.position(new Vector3f())));
            }
            // Within a leaf the order is: spawn request, sound, expression, then log, so the
            // expression is evaluated only after the actions have reached the sink.
            environment.evaluate(expression, 0F);
            if (log != null && !log.isEmpty()) {
                logger.accept(log);
            }
        }
    }
}
