/*
 * Parses a Bedrock particle effect from JSON into Molang programs and component settings, and
 * simulates emitters and their particles from that parsed definition. Parsing throws IOException
 * for any component key outside the allowlist, for an unsupported material, for a malformed tint,
 * and for runtime errors from Gson, which read wraps. Callers create an Emitter through one of the
 * emitter overloads and then call advance once per tick. advance takes a frame from the lifetime
 * clock, spawns particles from the rate components, moves the emitter origin, fires lifetime and
 * travel events, and steps or removes each particle. queryContext pushes query values into the
 * emitter's and every particle's Molang state, and visuals samples each particle's appearance and
 * tint, blending previous and current state for rendering.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.random.RandomGenerator;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.redlance.mocha.parser.ParseException;

/// Parses a Bedrock particle effect definition and simulates its emitters and particles.
final class BedrockParticleEffect {
    /**
     * Allowlist of component keys. The constructor throws for any key not listed here, so support
     * for a new component needs its key added here as well as code to read it.
     */
    private static final Set<String> COMPONENTS = Set.of(
            "minecraft:emitter_initialization",
            "minecraft:emitter_lifetime_events", "minecraft:emitter_lifetime_once",
            "minecraft:emitter_lifetime_looping", "minecraft:emitter_lifetime_expression",
            "minecraft:emitter_rate_instant", "minecraft:emitter_rate_steady",
            "minecraft:emitter_rate_manual", "minecraft:emitter_local_space",
            "minecraft:emitter_shape_point", "minecraft:emitter_shape_custom",
            "minecraft:emitter_shape_box", "minecraft:emitter_shape_sphere",
            "minecraft:emitter_shape_disc", "minecraft:emitter_shape_entity_aabb",
            "minecraft:particle_initialization", "minecraft:particle_initial_speed",
            "minecraft:particle_initial_spin", "minecraft:particle_lifetime_expression",
            "minecraft:particle_lifetime_events", "minecraft:particle_motion_dynamic",
            "minecraft:particle_motion_parametric", "minecraft:particle_motion_collision",
            "minecraft:particle_appearance_billboard", "minecraft:particle_appearance_tinting",
            "minecraft:particle_appearance_lighting",
            "minecraft:particle_expire_if_in_blocks", "minecraft:particle_expire_if_not_in_blocks"
    );

    /**
     * Identifier and render settings are package-visible so other classes can read them directly.
     * All four are fixed once parsing succeeds.
     */
    final String identifier;
    /**
     * Texture path from basic_render_parameters, checked by BedrockBuiltinAssets.validPath before
     * the rest of the effect is parsed.
     */
    final String texture;
    /**
     * Only the four blend names checked in the constructor are accepted; any other material string
     * makes parsing fail.
     */
    final String material;
    /**
     * True whenever the lighting component key is present, whatever its value holds.
     */
    final boolean lighting;
    /**
     * The emitter creation program runs on every restart. The update program runs through the
     * clock's update callback during advance.
     */
    private final BedrockMolang.Program creation;
    private final BedrockMolang.Program update;
    /**
     * The particle creation program is handed to space.birth. The update program runs on every
     * particle advance, and the render program runs on every prepare.
     */
    private final BedrockMolang.Program particleCreation;
    private final BedrockMolang.Program particleUpdate;
    private final BedrockMolang.Program particleRender;
    /**
     * max_lifetime defaults to one second and is converted to nanoseconds per particle. Any
     * non-zero result from the expiration program ends the particle.
     */
    private final BedrockMolang.Program lifetime;
    private final BedrockMolang.Program expiration;
    /**
     * One Rate per rate component present, in the order Gson yields the component keys. Instant,
     * steady and manual rates may coexist and are summed or maximised by the Emitter.
     */
    private final List<Rate> rates;
    private final BedrockParticleLifetime emitterLifetime;
    /**
     * Initial spin programs, evaluated once per particle at birth.
     */
    private final BedrockMolang.Program rotation;
    private final BedrockMolang.Program rotationRate;
    private final BedrockParticleShape shape;
    private final InitialSpeed speed;
    /**
     * Null when the dynamic motion component is absent, so particles then keep their birth
     * velocity unless parametric motion overrides it.
     */
    private final Motion motion;
    /**
     * Null when the collision component is absent. Particle.advance then skips the coordinate
     * limit check and collision entirely.
     */
    private final BedrockParticleCollision collision;
    private final BedrockParticleBlocks blocks;
    /**
     * Null when the parametric motion component is absent; each of its own parts may also be null.
     */
    private final ParametricMotion parametric;
    private final Billboard billboard;
    private final Tint tint;
    private final BedrockParticleSpace space;
    private final BedrockParticleCurves curves;
    private final BedrockParticleEvents events;
    private final BedrockParticleLifetimeEvents particleEvents;
    private final BedrockEmitterEvents emitterEvents;

    /**
     * Reads events and curves from the top level and the identifier and render settings from the
     * description. It then validates the component keys before any component is read. Members that
     * are missing or of the wrong type throw runtime exceptions, which read converts to
     * IOException.
     */
    private BedrockParticleEffect(JsonObject document) throws IOException {
        events = BedrockParticleEvents.read(document.get("events"));
        curves = BedrockParticleCurves.read(document.get("curves"));
        JsonObject description = document.getAsJsonObject("description");
        identifier = description.get("identifier").getAsString();
        JsonObject render = description.getAsJsonObject("basic_render_parameters");
        texture = render.get("texture").getAsString();
        BedrockBuiltinAssets.validPath(texture);
        material = render.get("material").getAsString();
        JsonObject components = document.getAsJsonObject("components");
        // The size limit is checked before the allowlist loop, so an oversized object fails
        // without its keys being inspected.
        if (components == null || components.size() > 64) throw new IOException("Invalid particle components");
        for (String name : components.keySet()) {
            if (!COMPONENTS.contains(name)) throw new IOException("Unsupported particle component: " + name);
        }
        blocks = BedrockParticleBlocks.read(components);
        List<Rate> parsedRates = new ArrayList<>();
        // Walks every component but keeps only the three rate kinds; the switch maps every other
        // key to null, and those keys are skipped.
        for (var component : components.entrySet()) {
            RateKind kind = switch (component.getKey()) {
                case "minecraft:emitter_rate_instant" -> RateKind.INSTANT;
                case "minecraft:emitter_rate_steady" -> RateKind.STEADY;
                case "minecraft:emitter_rate_manual" -> RateKind.MANUAL;
                default -> null;
            };
            if (kind == null) continue;
            // A rate component that is not a JSON object makes getAsJsonObject throw, and read
            // reports that as an invalid effect.
            JsonObject rate = component.getValue().getAsJsonObject();
            // Defaults used when the amount key is missing: 10 particles for instant, 1 per second
            // for steady, and 50 for the manual cap.
            BedrockMolang.Program amount = switch (kind) {
                case INSTANT -> program(rate, "num_particles", 10.0F);
                case STEADY -> program(rate, "spawn_rate", 1.0F);
                case MANUAL -> program(rate, "max_particles", 50.0F);
            };
            // Only a steady rate carries a separate max_particles program. For a manual rate,
            // max_particles is the amount program itself and later feeds manualCapacity.
            parsedRates.add(new Rate(kind, amount, kind == RateKind.STEADY
                    ? program(rate, "max_particles", 50.0F) : null));
        }
        rates = List.copyOf(parsedRates);
        // object returns an empty JsonObject for an absent component, so every program read from
        // it falls back to its default.
        particleEvents = BedrockParticleLifetimeEvents.read(object(components, "particle_lifetime_events"));
        emitterEvents = BedrockEmitterEvents.read(object(components, "emitter_lifetime_events"));
        JsonObject emitterInitialization = object(components, "emitter_initialization");
        creation = program(emitterInitialization, "creation_expression", 0.0F);
        update = program(emitterInitialization, "per_update_expression", 0.0F);
        JsonObject particleInitialization = object(components, "particle_initialization");
        particleCreation = program(particleInitialization, "creation_expression", 0.0F);
        particleUpdate = program(particleInitialization, "per_update_expression", 0.0F);
        particleRender = program(particleInitialization, "per_render_expression", 0.0F);
        emitterLifetime = BedrockParticleLifetime.read(components);
        space = BedrockParticleSpace.read(components);
        shape = BedrockParticleShape.read(components);
        speed = InitialSpeed.read(components.get("minecraft:particle_initial_speed"));
        JsonObject lifetime = object(components, "particle_lifetime_expression");
        // The local lifetime JSON object shadows the field, hence the explicit this.
        this.lifetime = program(lifetime, "max_lifetime", 1.0F);
        expiration = program(lifetime, "expiration_expression", 0.0F);
        JsonObject spin = object(components, "particle_initial_spin");
        rotation = program(spin, "rotation", 0.0F);
        rotationRate = program(spin, "rotation_rate", 0.0F);
        // Dynamic motion and collision are only built when their keys exist; object alone would
        // hand an empty object to read and enable them with default values.
        motion = components.has("minecraft:particle_motion_dynamic")
                ? Motion.read(object(components, "particle_motion_dynamic")) : null;
        this.collision = components.has("minecraft:particle_motion_collision")
                ? BedrockParticleCollision.read(object(components, "particle_motion_collision")) : null;
        // getAsJsonObject returns null when the key is missing, which leaves parametric motion
        // disabled.
        JsonObject parametricObject = components.getAsJsonObject("minecraft:particle_motion_parametric");
        parametric = parametricObject == null ? null : ParametricMotion.read(parametricObject);
        billboard = Billboard.read(object(components, "particle_appearance_billboard"));
        // The material check runs after billboard parsing, so billboard errors are reported before
        // a bad material.
        if (!Set.of("particles_alpha", "particles_blend", "particles_opaque", "particles_add").contains(material)) {
            throw new IOException("Unsupported particle material: " + material);
        }
        // A missing tinting component or color value passes null to Tint.read, which yields a
        // single stop whose four channels default to 1.0.
        tint = Tint.read(object(components, "particle_appearance_tinting").get("color"));
        lighting = components.has("minecraft:particle_appearance_lighting");
    }

    /**
     * Any RuntimeException thrown during construction, such as from a missing particle_effect
     * member or a member of the wrong JSON type, is rethrown as IOException. Callers therefore
     * only need to handle one exception type.
     */
    static BedrockParticleEffect read(JsonObject document) throws IOException {
        try {
            return new BedrockParticleEffect(document.getAsJsonObject("particle_effect"));
        } catch (RuntimeException exception) {
            throw new IOException("Invalid particle effect", exception);
        }
    }

    /**
     * False when either size component is a plain constant at or below zero. Sizes given as
     * expressions count as having area.
     */
    boolean renderable() {
        return billboard.hasArea();
    }

    /**
     * Messages collected while parsing the billboard, direction, texture dimensions and flipbook,
     * for values that were replaced by defaults.
     */
    List<String> diagnostics() {
        return billboard.diagnostics;
    }

    /**
     * Effect identifiers referenced by the events table, so other effects can be loaded ahead of
     * an emitter that spawns them.
     */
    Set<String> childEffects() {
        return events.effects();
    }

    /**
     * Convenience overload that wraps a world position in a translation matrix.
     */
    Emitter emitter(BedrockMolang molang, RandomGenerator random, Vec3 origin) {
        return emitter(molang, random, BedrockParticleAttachment.Matrix.translation(origin));
    }

    Emitter emitter(BedrockMolang molang, RandomGenerator random, BedrockParticleAttachment.Matrix transform) {
        return emitter(molang, random, transform, null);
    }

    /**
     * Passing a null world is only accepted when the block expiration components do not require
     * world access.
     */
    Emitter emitter(BedrockMolang molang, RandomGenerator random, BedrockParticleAttachment.Matrix transform,
                    BedrockParticleBlocks.World world) {
        return emitter(molang, random, transform, world, Map.of());
    }

    /**
     * Throws IllegalArgumentException when the block components require a world and none was
     * given. Otherwise the queries map is copied by the Emitter.
     */
    Emitter emitter(BedrockMolang molang, RandomGenerator random, BedrockParticleAttachment.Matrix transform,
                    BedrockParticleBlocks.World world, Map<String, Object> queries) {
        if (blocks.required() && world == null) {
            throw new IllegalArgumentException("Particle effect requires Bedrock block access");
        }
        return new Emitter(molang, random, transform, world, queries);
    }

    /**
     * maximum is non-null only for STEADY rates.
     */
    private record Rate(RateKind kind, BedrockMolang.Program expression, BedrockMolang.Program maximum) {
    }

    private enum RateKind {
        INSTANT,
        STEADY,
        MANUAL
    }

    /**
     * Converts a manual max_particles value to a particle cap. Non-finite values, values at or
     * below -1 and values at or above 2000 all give 2000; others are truncated toward zero. For
     * example 50.7 gives 50, -0.5 gives 0, and 2500 gives 2000.
     */
    static int manualCapacity(float value) {
        return Float.isFinite(value) && !(value <= -1.0F) && !(value >= 2000.0F)
                ? (int) value : 2000;
    }

    /**
     * Truncates a spawn count into the range zero to maximum, with NaN and infinities giving zero.
     * For example 12.9 with maximum 1000 gives 12, -5 gives 0, and 1e6 gives 1000.
     */
    static int boundedCount(float value, int maximum) {
        return Float.isFinite(value) ? (int) Math.clamp(value, 0.0F, maximum) : 0;
    }

    /**
     * Runs one instance of the effect. It owns the emitter's Molang state, its live particles and
     * their event routing, and all of its methods are meant to be called from one thread in a
     * sequence of advance, queryContext and visuals.
     */
    final class Emitter {
        private final BedrockMolang molang;
        private final RandomGenerator random;
        /**
         * Extra query values supplied at creation; they are added again after every queryContext
         * sample and win over sampled values with the same key.
         */
        private final Map<String, Object> countQueries;
        private final BedrockParticleBlocks.World world;
        private final List<Particle> particles = new ArrayList<>();
        /**
         * Receives actions produced by events; it stays a no-op until dispatcher(Consumer) sets
         * it.
         */
        private Consumer<BedrockParticleEvents.Action> dispatcher = action -> {
        };
        /**
         * Messages from event execution, capped at 64 until drainLogs empties the list.
         */
        private final List<String> eventLogs = new ArrayList<>();
        /**
         * A one-element array, so every event call during one advance shares the same counter
         * through events.run. advance resets it to 1024 at its start.
         */
        private final int[] eventBudget = {1024};
        private final BedrockParticleLifetime.Clock clock;
        private final Vec3 baseOrigin;
        private final BedrockParticleAttachment.Matrix baseMatrix;
        /**
         * The emitter origin after the attachment transform in the current advance. previousOrigin
         * holds the value from the prior advance.
         */
        private final Vector3f currentOrigin = new Vector3f();
        private final Vector3f previousOrigin = new Vector3f();
        /**
         * Emitter velocity in units per second derived from origin movement. It is given to new
         * particles and to emitter events.
         */
        private final Vector3f inheritedVelocity = new Vector3f();
        /**
         * Matrix that visuals are drawn with. It starts as the construction transform and is
         * recomputed on every advance.
         */
        private BedrockParticleAttachment.Matrix renderMatrix;
        private boolean firstUpdate = true;
        /**
         * Set on the first advance with an attachment and never cleared. It makes a later advance
         * without attachment count as an invalid context.
         */
        private boolean hadAttachment;
        /**
         * Decided once, on the first attached advance, as true when particle space does not follow
         * position. After that, collision uses a zero origin.
         */
        private boolean absolute;
        /**
         * Whether the latest advance had an attachment; eventPoint uses it to pick the emitter
         * position.
         */
        private boolean attached;
        private boolean contextValid = true;
        /**
         * Seconds accumulated toward the next steady spawn that have not yet produced a particle.
         */
        private float remainder;
        private float cachedRate;
        /**
         * Total distance the origin has moved since the first advance, used for travel events.
         */
        private float distance;
        /**
         * Particle cap. restart sets it from the manual rates, an instant rate raises it to 1000,
         * and a steady rate fills it only while it is still zero.
         */
        private int maximum;
        /**
         * Particles created since the last restart; zero lets an instant rate fire again.
         */
        private int emitted;

        /**
         * Order matters here. Queries are reset to a default sample before restart evaluates the
         * creation program, and the copied count queries are added only after restart has run.
         */
        private Emitter(BedrockMolang molang, RandomGenerator random,
                        BedrockParticleAttachment.Matrix transform, BedrockParticleBlocks.World world,
                        Map<String, Object> queries) {
            this.world = world;
            countQueries = Map.copyOf(queries);
            molang.resetQueries(BedrockParticleQueries.sample(null, new Vector3f(), Vec3.ZERO));
            this.molang = molang;
            this.random = random;
            baseOrigin = transform.origin();
            baseMatrix = transform;
            renderMatrix = baseMatrix;
            clock = emitterLifetime.clock(molang);
            restart();
            molang.addQueries(countQueries);
        }

        /**
         * Recomputes the manual cap, clears the emitted count so instant rates fire again, draws
         * fresh emitter random variables and runs the creation program. It is also passed to the
         * clock as its restart callback.
         */
        private void restart() {
            maximum = manualLimit();
            emitted = 0;
            randomVariables(molang, random, "emitter");
            molang.evaluate(creation, 0.0F);
        }

        /**
         * An expired emitter stays alive until its last particle is removed.
         */
        boolean alive() {
            return !clock.expired() || !particles.isEmpty();
        }

        /**
         * Asks the clock to end the emitter, with the expiration events fired through the
         * callback.
         */
        void expire() {
            clock.expire(() -> emitterEvent(emitterEvents.lifetime().expiration()));
        }

        int size() {
            return particles.size();
        }

        void dispatcher(Consumer<BedrockParticleEvents.Action> dispatcher) {
            this.dispatcher = Objects.requireNonNull(dispatcher);
        }

        Vec3 baseOrigin() {
            return baseOrigin;
        }

        /**
         * Fixed-budget overload; the same value is returned every time the spawn loop asks.
         */
        void advance(long nanos, int availableParticles, BedrockParticleAttachment attachment,
                     BedrockParticleCollision.Terrain terrain) {
            advance(nanos, () -> availableParticles, attachment, terrain);
        }

        /**
         * Advances the emitter by nanos. The steps run in order: take the clock frame, spawn
         * particles, move the origin, fire emitter events, then step and cull particles.
         * availableParticles bounds how many particles may be created in this call.
         */
        void advance(long nanos, IntSupplier availableParticles, BedrockParticleAttachment attachment,
                     BedrockParticleCollision.Terrain terrain) {
            // Every advance gets a fresh event budget, so a runaway event chain in one tick cannot
            // starve the next tick.
            eventBudget[0] = 1024;
            // Previous motion is captured before any movement so visuals can blend from last
            // tick's position, rotation and facing to this tick's values.
            for (Particle particle : particles) particle.snapshotMotion();
            attached = attachment != null;
            // Without an attachment the context is valid only if there never was one. With an
            // attachment it needs an actor. For example, an emitter that followed an entity and
            // now gets null has an invalid context.
            contextValid = attachment == null ? !hadAttachment : attachment.hasActor();
            // Position-relative particles of an expired emitter cannot be placed without their
            // context, so they are dropped.
            if (!contextValid && clock.expired() && space.position()) particles.clear();
            if (attachment != null && !hadAttachment) absolute = !space.position();
            hadAttachment |= attachment != null;
            // The callbacks run the update program, restart the emitter for a new loop, and on
            // expiration fire the expiration events and drop position-relative particles when the
            // context is invalid.
            BedrockParticleLifetime.Frame frame = clock.advance(nanos, attachment != null, contextValid, molang,
                    () -> molang.evaluate(update, 0.0F), this::restart,
                    () -> {
                        emitterEvent(emitterEvents.lifetime().expiration());
                        if (!contextValid && space.position()) particles.clear();
                    });
            float seconds = frame.nanos() / 1_000_000_000.0F;
            // automaticRequests runs before available is computed because an instant or steady
            // rate may raise maximum. A clock frame that is not emitting requests nothing.
            int requested = frame.emitting() ? automaticRequests(seconds) : 0;
            // The caller's budget is clamped at zero and further limited by the free room under
            // maximum. For example, a budget of 10 with maximum 50 and 48 live particles allows 2;
            // a negative room allows none.
            int available = Math.min(Math.max(0, availableParticles.getAsInt()),
                    maximum - particles.size());
            for (int i = 0; i < Math.min(requested, available); i++) {
                // The supplier is read again for each particle, so a budget that shrinks while
                // this loop runs stops spawning once it reaches zero.
                if (availableParticles.getAsInt() <= 0) break;
                // Each particle gets its own copy of the emitter's Molang state, so particle
                // variables never change the emitter's. Birth offset and velocity are zero for
                // automatic spawns.
                Particle particle = new Particle(molang.copy(), random, attachment, inheritedVelocity,
                        new Vector3f(), new Vector3f());
                particles.add(particle);
                event(particleEvents.creation(), particle);
                emitted++;
            }
            // Matrix used only to place the emitter origin. It is the identity without an
            // attachment, and applies full position and rotation when the space follows none of
            // position, rotation or velocity; otherwise only the followed parts are applied.
            BedrockParticleAttachment.Matrix attachmentMatrix = attachment == null
                    ? BedrockParticleAttachment.Matrix.IDENTITY
                    : !space.position() && !space.rotation() && !space.velocity()
                    ? attachment.matrix(true, true)
                    : attachment.matrix(space.position(), space.rotation());
            currentOrigin.set((float) baseOrigin.x, (float) baseOrigin.y, (float) baseOrigin.z);
            attachmentMatrix.position(currentOrigin);
            // The distance before this move is kept so travel events see the range covered in this
            // tick.
            float previousDistance = distance;
            // previousOrigin is still zero on the first advance, so no distance is added then.
            if (!firstUpdate) {
                float dx = currentOrigin.x - previousOrigin.x;
                float dy = currentOrigin.y - previousOrigin.y;
                float dz = currentOrigin.z - previousOrigin.z;
                distance += (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            // Skipped for near-zero steps to avoid dividing by almost nothing; the old velocity is
            // kept. For example, moving 0.5 units in 0.05 seconds gives a speed of 10 per second.
            if (seconds > Math.ulp(1.0F)) {
                if (firstUpdate) inheritedVelocity.zero();
                else inheritedVelocity.set(currentOrigin).sub(previousOrigin).mul(1.0F / seconds);
            }
            previousOrigin.set(currentOrigin);
            firstUpdate = false;
            // Particles in a space that follows position or rotation are drawn through the
            // attachment matrix composed with the base transform. Otherwise they use the base
            // transform alone.
            renderMatrix = attachment != null && (space.position() || space.rotation())
                    ? attachment.matrix(space.position(), space.rotation()).multiply(baseMatrix)
                    : baseMatrix;
            // Collision uses world coordinates from a zero origin in absolute mode, and the
            // emitter's current origin otherwise.
            Vec3 collisionOrigin = absolute ? Vec3.ZERO
                    : new Vec3(currentOrigin.x, currentOrigin.y, currentOrigin.z);
            if (frame.first()) emitterEvent(emitterEvents.lifetime().creation());
            // Lifetime timeline and travel events fire only while the clock is emitting and not
            // expired. The creation event above fires on the first frame regardless.
            if (frame.emitting() && !clock.expired()) {
                emitterEvents.lifetime().advance(frame.previous(), frame.current(), this::emitterEvent);
                emitterEvents.travel(previousDistance, distance, clock.expired(), this::emitterEvent);
            }
            // Dead particles are removed by moving the last particle into their slot, and index is
            // not advanced, so the moved particle is processed next. The list order therefore
            // changes. For example, with five particles and index 1 dead, the fifth moves to slot
            // 1 and is stepped next.
            for (int index = 0; index < particles.size(); ) {
                Particle particle = particles.get(index);
                // The callbacks fire particle timeline events, map a collision velocity through
                // the particle's event point, and run contact events at the contact transform.
                boolean alive = particle.advance(frame.nanos(), frame.age(), frame.lifetime(), collisionOrigin,
                        terrain, world, baseOrigin, names -> event(names, particle),
                        velocity -> eventPoint(particle.position, velocity).velocity(),
                        contact -> event(contact.names(), particle.molang, contact.transform(),
                                contact.velocity()));
                if (alive) index++;
                else {
                    // The expiration event fires before removal, while the particle's position and
                    // Molang state can still be read.
                    event(particleEvents.expiration(), particle);
                    Particle removed = particles.removeLast();
                    // When the dead particle was last, removeLast already removed it and nothing
                    // is moved.
                    if (index < particles.size()) particles.set(index, removed);
                }
            }
        }

        /**
         * Runs an extra program on the emitter's Molang state, but only while its context is
         * valid.
         */
        void initialize(BedrockMolang.Program program) {
            if (contextValid) molang.evaluate(program, 0.0F);
        }

        /**
         * Samples queries at the origin from the last advance. Count queries are overlaid on the
         * sample, and the result is pushed to the emitter and every live particle so they all read
         * the same values.
         */
        void queryContext(BedrockParticleAttachment attachment, Vec3 camera) {
            contextValid = attachment == null ? !hadAttachment : attachment.hasActor();
            Map<String, Object> queries = new HashMap<>(
                    BedrockParticleQueries.sample(attachment, previousOrigin, camera));
            queries.putAll(countQueries);
            molang.queries(queries);
            for (Particle particle : particles) particle.molang.queries(queries);
        }

        /**
         * Sums spawn requests across all rate components for a step of the given length in
         * seconds. Manual rates contribute nothing here and spawn only through emit.
         */
        private int automaticRequests(float seconds) {
            int count = 0;
            for (Rate rate : rates) {
                switch (rate.kind) {
                    case INSTANT -> {
                        // An instant rate fires only while nothing has been emitted since the last
                        // restart, and it lifts the cap to 1000 so the burst fits.
                        if (emitted == 0) {
                            count += boundedCount(molang.evaluate(rate.expression, 10.0F), 1_000);
                            maximum = 1_000;
                        }
                    }
                    case STEADY -> {
                        // The steady cap and rate are read only while maximum is still zero, which
                        // is the case when no manual or instant rate has set it.
                        if (maximum == 0) {
                            maximum = boundedCount(molang.evaluate(rate.maximum, 50.0F), 1_000);
                            cachedRate = Math.max(0.0F, molang.evaluate(rate.expression, 1.0F));
                        }
                        remainder += seconds;
                        // A rate of zero gives an infinite interval, so nothing spawns until the
                        // rate program changes.
                        float interval = 1.0F / cachedRate;
                        // Whole intervals become particles, the leftover stays in remainder, and
                        // the rate is re-evaluated for the next interval. For example, a rate of
                        // 10 with remainder 0.25 gives 2 particles and leaves 0.05.
                        if (remainder >= interval) {
                            count += boundedCount((float) Math.floor(remainder / interval), 1_000);
                            remainder %= interval;
                            cachedRate = Math.max(0.0F, molang.evaluate(rate.expression, 1.0F));
                        }
                    }
                    case MANUAL -> {
                    }
                }
            }
            return count;
        }

        /**
         * Largest manual cap across the manual rates, or zero when there is none; it is evaluated
         * fresh on every call.
         */
        private int manualLimit() {
            int result = 0;
            for (Rate rate : rates) {
                if (rate.kind == RateKind.MANUAL) {
                    result = Math.max(result, manualCapacity(molang.evaluate(rate.expression, 50.0F)));
                }
            }
            return result;
        }

        /**
         * Spawns one particle at an explicit offset and velocity. count only has to be positive,
         * and a successful call adds a single particle. Without a manual rate the limit is zero
         * and the call returns false. The particle has no attachment and inherits no emitter
         * velocity.
         */
        boolean emit(Vector3f position, Vector3f velocity, int count) {
            if (clock.expired() || count <= 0 || !position.isFinite() || !velocity.isFinite()) return false;
            // The cap here comes from manualLimit, evaluated now, rather than from maximum.
            if (particles.size() >= manualLimit()) return false;
            Particle particle = new Particle(molang.copy(), random, null,
                    new Vector3f(), position, velocity);
            particles.add(particle);
            event(particleEvents.creation(), particle);
            emitted++;
            return true;
        }

        /**
         * Emitter events run on the emitter's Molang state at the current origin and carry the
         * inherited velocity.
         */
        private void emitterEvent(List<String> names) {
            event(names, molang, BedrockParticleAttachment.Matrix.translation(
                    new Vec3(currentOrigin.x, currentOrigin.y, currentOrigin.z)), inheritedVelocity);
        }

        /**
         * Converts a particle's position and velocity into event coordinates through the space
         * settings. The emitter position used is the attached origin when attached and the unmoved
         * base origin otherwise.
         */
        private BedrockParticleSpace.EventPoint eventPoint(Vector3f position,
                                                           Vector3f velocity) {
            Vector3f emitter = attached ? currentOrigin
                    : new Vector3f((float) baseOrigin.x, (float) baseOrigin.y, (float) baseOrigin.z);
            return space.event(attached, position, velocity, emitter, inheritedVelocity);
        }

        /**
         * Particle events run on the particle's own Molang state at the position and velocity from
         * eventPoint.
         */
        private void event(List<String> names, Particle particle) {
            BedrockParticleSpace.EventPoint point = eventPoint(particle.position, particle.velocity);
            event(names, particle.molang, BedrockParticleAttachment.Matrix.translation(new Vec3(
                            point.position().x, point.position().y, point.position().z)),
                    point.velocity());
        }

        private void event(List<String> names, BedrockMolang molang,
                           BedrockParticleAttachment.Matrix transform, Vector3f velocity) {
            // Log messages beyond 64 are dropped until drainLogs is called.
            events.run(names, molang, random, transform, velocity, dispatcher,
                    message -> {
                        if (eventLogs.size() < 64) eventLogs.add(message);
                    }, eventBudget);
        }

        /**
         * Returns the pending messages and clears them, so each message is returned once.
         */
        List<String> drainLogs() {
            List<String> result = List.copyOf(eventLogs);
            eventLogs.clear();
            return result;
        }

        /**
         * True if any particle has a positive duration of at most 150 milliseconds.
         */
        boolean shortLived() {
            return particles.stream().anyMatch(particle ->
                    particle.duration > 0L && particle.duration < 150_000_001L);
        }

        /**
         * Returns nothing while position-relative particles have an invalid context. Otherwise
         * each particle is prepared first, and visibility is checked only after that, so a hidden
         * frame still updates appearance state.
         */
        List<Visual> visuals(BedrockParticleInterpolation.Frame frame) {
            if (!contextValid && space.position()) return List.of();
            for (Particle particle : particles) particle.prepare(frame.refresh());
            // A forced frame re-samples every particle even when refresh is false.
            if (frame.force()) for (Particle particle : particles) particle.prepare(true);
            if (!frame.visible()) return List.of();
            List<Visual> result = new ArrayList<>();
            for (Particle particle : particles) result.add(particle.visual(renderMatrix, frame));
            return List.copyOf(result);
        }
    }

    /**
     * Holds one particle's motion, timing and appearance. It reads the enclosing effect's programs
     * and components and uses its own copy of Molang state.
     */
    private final class Particle {
        private final BedrockMolang molang;
        /**
         * Both vectors are owned by the particle and changed in place by motion, parametric motion
         * and collision.
         */
        private final Vector3f position;
        private final Vector3f velocity;
        /**
         * Unit facing vector; it stays zero if the birth velocity is zero, and Direction.sample
         * may overwrite it on each prepare.
         */
        private final Vector3f facing;
        /**
         * Lifetime in nanoseconds, fixed at birth. age counts nanoseconds advanced so far.
         */
        private final long duration;
        private long age;
        /**
         * Length of the last step in seconds, given to the Molang clock.
         */
        private float delta;
        private float rotation;
        private float rotationRate;
        private float previousRotation;
        private final Vector3f previousPosition = new Vector3f();
        private final Vector3f previousFacing = new Vector3f();
        /**
         * False until the first advance. visual then uses the current motion values directly
         * instead of blending from unset previous values.
         */
        private boolean hadDynamics;
        /**
         * Set by prepare. The previous values hold what was sampled before the latest refresh, for
         * blending.
         */
        private BedrockParticleEffect.View appearance;
        private BedrockParticleEffect.View previousAppearance;
        private BedrockMolangColor color;
        private BedrockMolangColor previousColor;

        /**
         * particle_age is set before the shape is sampled so shape expressions can read it.
         * space.birth runs the creation program and maps the sample into place. Duration and spin
         * are evaluated after that, so they can use values set at creation.
         */
        private Particle(BedrockMolang molang, RandomGenerator random,
                         BedrockParticleAttachment attachment, Vector3f inheritedVelocity,
                         Vector3f birthOffset, Vector3f birthVelocity) {
            this.molang = molang;
            randomVariables(molang, random, "particle");
            molang.variable("particle_age", 0.0F);
            BedrockParticleShape.Sample sample = shape.sample(molang, random,
                    attachment == null ? null : attachment.bounds());
            position = sample.position().add(birthOffset);
            // The initial speed is applied along the shape's direction, and an explicit birth
            // velocity from emit is added on top.
            velocity = speed.sample(molang, sample.direction()).add(birthVelocity);
            facing = new Vector3f(velocity);
            if (facing.lengthSquared() > 0.0F) facing.normalize();
            // The attachment flags are the inverse of those used for renderMatrix, so whichever of
            // position and rotation is not applied at render time is applied once at birth.
            space.birth(attachment == null ? null : attachment.matrix(
                            !space.position(), !space.rotation()),
                    attachment != null && attachment.hasLocator(!space.position()),
                    position, velocity, facing, () -> molang.evaluate(particleCreation, 0.0F),
                    inheritedVelocity);
            duration = BedrockParticleLifetime.duration(molang.evaluate(lifetime, 1.0F));
            molang.variable("particle_lifetime", duration / 1_000_000_000.0F);
            rotation = molang.evaluate(BedrockParticleEffect.this.rotation, 0.0F);
            rotationRate = molang.evaluate(BedrockParticleEffect.this.rotationRate, 0.0F);
        }

        /**
         * Does nothing before the first advance; that advance takes its own snapshot after moving.
         */
        private void snapshotMotion() {
            if (!hadDynamics) return;
            previousPosition.set(position);
            previousRotation = rotation;
            previousFacing.set(facing);
        }

        /**
         * Steps the particle by nanos and returns whether it survives. The order is: set Molang
         * context, run the update program, apply dynamic then parametric motion, check finiteness,
         * collide, then advance age and timeline events.
         */
        private boolean advance(long nanos, float emitterAge, float emitterLifetime,
                                Vec3 collisionOrigin, BedrockParticleCollision.Terrain terrain,
                                BedrockParticleBlocks.World world, Vec3 blockOrigin,
                                Consumer<List<String>> event, Function<Vector3f, Vector3f> eventVelocity,
                                Consumer<BedrockParticleCollision.Contact> contactEvent) {
            float elapsedSeconds = nanos / 1_000_000_000.0F;
            long oldAge = age;
            // delta is stored before context so the Molang clock sees this step's length; the age
            // given to Molang is still the age before this step.
            delta = elapsedSeconds;
            context();
            molang.variable("emitter_age", emitterAge);
            molang.variable("emitter_lifetime", emitterLifetime);
            molang.evaluate(particleUpdate, 0.0F);
            // Collision needs the position from before this step's motion.
            Vector3f previous = collision == null ? null : new Vector3f(position);
            if (BedrockParticleEffect.this.motion != null) {
                BedrockParticleEffect.this.motion.advance(position, velocity, nanos, molang);
                BedrockParticleEffect.Spin spin = BedrockParticleEffect.this.motion.spin(
                        rotation, rotationRate, nanos, molang);
                rotation = spin.angle;
                rotationRate = spin.speed;
            }
            if (parametric != null) rotation = parametric.advance(position, velocity, rotation, molang);
            // A particle whose position or velocity became NaN or infinite is removed at once.
            if (!position.isFinite() || !velocity.isFinite()) return false;
            if (collision != null) {
                for (int axis = 0; axis < 3; axis++) {
                    // Particles beyond 30,000,000 on any axis, before or after the step, are
                    // removed instead of colliding.
                    if (Math.abs(position.get(axis)) > 30_000_000.0F
                            || Math.abs(previous.get(axis)) > 30_000_000.0F) return false;
                }
                boolean collided = collision.collide(previous, position, velocity, nanos, molang,
                        collisionOrigin, terrain, duration, eventVelocity, contactEvent);
                // Ending on contact applies only to particles with a positive duration.
                if (collided && collision.expireOnContact() && duration > 0L) return false;
            }
            // The first advance records previous equal to current, so the first interpolation
            // starts at the moved position.
            if (!hadDynamics) {
                hadDynamics = true;
                snapshotMotion();
            }
            age += nanos;
            // Timeline events fire for times crossed between the old and new age.
            particleEvents.advance(oldAge, age, event);
            // Survival uses the age before this step, so a particle lives through the step that
            // crosses its duration. With a 1-second duration and 0.4-second steps it survives at
            // 0.8 and is removed on the next step. A zero duration ends it on its first advance.
            // The expiration program runs only when the earlier checks pass.
            return oldAge < duration && !blocks.expires(position, blockOrigin, world)
                    && molang.evaluate(expiration, 0.0F) == 0.0F;
        }

        /**
         * Age in seconds, clamped to the range zero to the lifetime. For example, an age of 1.2
         * seconds with a 1-second lifetime gives 1.0.
         */
        private float seconds() {
            float elapsed = age / 1_000_000_000.0F;
            float total = duration / 1_000_000_000.0F;
            return total < elapsed ? total : elapsed <= 0.0F ? 0.0F : elapsed;
        }

        /**
         * Sets the particle's age, lifetime and clock in its Molang state; it must run before any
         * particle program is evaluated.
         */
        private void context() {
            float elapsed = seconds();
            molang.variable("particle_age", elapsed);
            molang.variable("particle_lifetime", duration / 1_000_000_000.0F);
            molang.clock(elapsed, elapsed, delta);
        }

        /**
         * Samples appearance and tint only when refresh is asked for or nothing has been sampled
         * yet. Curves are applied before the render program, which runs before the billboard and
         * tint read their values.
         */
        private void prepare(boolean refresh) {
            if (!refresh && appearance != null) return;
            previousAppearance = appearance;
            previousColor = color;
            context();
            curves.apply(molang);
            molang.evaluate(particleRender, 0.0F);
            appearance = billboard.sample(molang, seconds(), duration / 1_000_000_000.0F,
                    velocity, facing);
            color = tint.sample(molang);
            // On the first sample, previous is set equal to current so visual never blends from
            // null.
            if (previousAppearance == null) {
                previousAppearance = appearance;
                previousColor = color;
            }
        }

        /**
         * Builds the render data. Colour, size and the UV rectangle's dimensions blend by the
         * appearance alpha, and position, rotation and facing blend by the motion alpha. The UV
         * corners come from the current sample without blending.
         */
        private Visual visual(BedrockParticleAttachment.Matrix transform,
                              BedrockParticleInterpolation.Frame frame) {
            View view = appearance;
            float a = frame.appearanceAlpha();
            // Channels are packed as ARGB. For example, a previous alpha of 0.2, a current alpha
            // of 0.6 and a blend of 0.5 give 0.4, which becomes 102.
            int argb = channel(previousColor.a(), color.a(), a) << 24
                    | channel(previousColor.r(), color.r(), a) << 16
                    | channel(previousColor.g(), color.g(), a) << 8
                    | channel(previousColor.b(), color.b(), a);
            Vector3f interpolated = hadDynamics
                    ? BedrockParticleInterpolation.position(previousPosition, position, frame.motionAlpha())
                    : new Vector3f(position);
            return new Visual(transform.position(interpolated),
                    BedrockParticleInterpolation.blend(previousAppearance.width, view.width, a),
                    BedrockParticleInterpolation.blend(previousAppearance.height, view.height, a),
                    hadDynamics ? BedrockParticleInterpolation.blend(
                            previousRotation, rotation, frame.motionAlpha()) : rotation,
                    view.u0, view.v0, view.u1, view.v1,
                    argb, billboard.mode,
                    BedrockParticleFacing.direction(transform, hadDynamics
                            ? BedrockParticleInterpolation.position(previousFacing, facing, frame.motionAlpha())
                            : facing), transform);
        }

        /**
         * Blends, clamps to the range zero to one, and truncates after scaling by 255, so 1.0
         * gives 255 and 0.999 gives 254.
         */
        private static int channel(float previous, float current, float alpha) {
            return (int) (Math.clamp(BedrockParticleInterpolation.blend(
                    previous, current, alpha), 0.0F, 1.0F) * 255.0F);
        }
    }

    /**
     * Render data for one particle in the coordinates given by matrix.
     */
    record Visual(Vector3f position, float width, float height, float rotation, float u0, float v0,
                  float u1, float v1, int color, BedrockParticleFacing.Mode mode, Vector3f direction,
                  BedrockParticleAttachment.Matrix matrix) {
    }

    /**
     * A tint gradient stop: its time and four channel programs in red, green, blue, alpha order.
     */
    private record Stop(float time, List<BedrockMolang.Program> color) {
    }

    /**
     * Quad size and UV corners; the UV values are already divided by the texture size.
     */
    record View(float width, float height, float u0, float v0, float u1, float v1) {
    }

    /**
     * Sets scope_random_1 to scope_random_4 to fresh floats drawn from the random generator.
     */
    private static void randomVariables(BedrockMolang molang, RandomGenerator random, String scope) {
        for (int index = 1; index <= 4; index++) {
            molang.variable(scope + "_random_" + index, random.nextFloat());
        }
    }

    /**
     * Evaluates the first three programs with zero as fallback; the list needs at least three
     * entries.
     */
    static Vector3f evaluated(List<BedrockMolang.Program> values, BedrockMolang molang) {
        return new Vector3f(molang.evaluate(values.get(0), 0.0F),
                molang.evaluate(values.get(1), 0.0F),
                molang.evaluate(values.get(2), 0.0F));
    }

    /**
     * A missing value gives length programs that use the missing fallback. A present value must be
     * an array of exactly length entries. For example, an absent size gives two programs of 1.0.
     */
    static List<BedrockMolang.Program> vector(JsonElement value, int length, float missing)
            throws IOException {
        List<BedrockMolang.Program> result = new ArrayList<>();
        if (value != null && (!value.isJsonArray() || value.getAsJsonArray().size() != length)) {
            throw new IOException("Invalid particle vector");
        }
        for (int index = 0; index < length; index++) {
            result.add(BedrockMolang.Program.parse(value == null
                    ? null : value.getAsJsonArray().get(index), missing));
        }
        return List.copyOf(result);
    }

    /**
     * A program with no expressions, which evaluates to the given value.
     */
    private static BedrockMolang.Program constant(float value) {
        return new BedrockMolang.Program(value, null);
    }

    /**
     * A missing member is passed to the parser as null, which gives the fallback.
     */
    static BedrockMolang.Program program(JsonObject object, String name, float fallback) throws IOException {
        return BedrockMolang.Program.parse(object.get(name), fallback);
    }

    /**
     * Adds the minecraft: prefix. An absent component becomes a new empty object, while a present
     * non-object makes getAsJsonObject throw.
     */
    static JsonObject object(JsonObject parent, String name) {
        return parent.has("minecraft:" + name)
                ? parent.getAsJsonObject("minecraft:" + name) : new JsonObject();
    }

    /**
     * An absent member is false; a present non-Boolean is handled by Gson's getAsBoolean.
     */
    static boolean bool(JsonObject object, String name) {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    /**
     * Rejects non-finite values and values whose magnitude is above 32768.
     */
    private static float number(JsonObject object, String name, float fallback) throws IOException {
        float value = object.has(name) ? object.get(name).getAsFloat() : fallback;
        if (!Float.isFinite(value) || Math.abs(value) > 32768.0F) {
            throw new IOException("Invalid particle number");
        }
        return value;
    }

    /**
     * Dynamic motion: linear acceleration, linear drag, angular acceleration and angular drag, all
     * as Molang programs.
     */
    record Motion(List<BedrockMolang.Program> acceleration, BedrockMolang.Program drag,
                  BedrockMolang.Program angularAcceleration, BedrockMolang.Program angularDrag) {
        /**
         * Every field falls back to zero when missing, so an empty component adds no motion.
         */
        static Motion read(JsonObject object) throws IOException {
            return new Motion(
                    vector(object.get("linear_acceleration"), 3, 0.0F),
                    program(object, "linear_drag_coefficient", 0.0F),
                    program(object, "rotation_acceleration", 0.0F),
                    program(object, "rotation_drag_coefficient", 0.0F)
            );
        }

        /**
         * Velocity is updated first and the position then moves by the new velocity, so
         * acceleration affects the position in the same step.
         */
        void advance(Vector3f position, Vector3f velocity, long nanos, BedrockMolang molang) {
            float seconds = nanos / 1_000_000_000.0F;
            float dragCoefficient = molang.evaluate(drag, 0.0F);
            Vector3f acceleration = evaluated(Motion.this.acceleration, molang);
            velocity.set(
                    nextVelocity(velocity.x, acceleration.x, dragCoefficient, seconds),
                    nextVelocity(velocity.y, acceleration.y, dragCoefficient, seconds),
                    nextVelocity(velocity.z, acceleration.z, dragCoefficient, seconds)
            );
            position.add(velocity.x * seconds, velocity.y * seconds, velocity.z * seconds);
        }

        /**
         * Explicit step with drag proportional to the previous rate. For example, an acceleration
         * of 2, drag of 0.5, rate of 4 and a 0.1-second step keep the rate at 4 and add 0.4 to the
         * angle.
         */
        Spin spin(float previousRotation, float previousRate, long nanos, BedrockMolang molang) {
            float seconds = nanos / 1_000_000_000.0F;
            float nextRate = (molang.evaluate(angularAcceleration, 0.0F)
                    - molang.evaluate(angularDrag, 0.0F) * previousRate) * seconds + previousRate;
            return new Spin(previousRotation + nextRate * seconds, nextRate);
        }

        /// Applies one acceleration step using the exact solution of the linear
        /// drag differential equation.
        static float nextVelocity(float previous, float acceleration, float drag, float seconds) {
            // Near-zero drag falls back to plain acceleration times time, which avoids dividing by
            // the coefficient.
            if (Math.abs(drag) <= Math.ulp(1.0F)) return acceleration * seconds + previous;
            float expected = (float) Math.exp(seconds * drag);
            // If the exponential overflows, the result is taken as zero velocity.
            if (expected >= Float.MAX_VALUE) return 0.0F;
            // The steady velocity is acceleration divided by drag. The result decays from the
            // previous velocity toward it: v = s + (v0 - s) / e^(drag*t). For example, v0 = 0, a =
            // 10, d = 1 and t = 1 give about 6.32.
            float stable = acceleration * (1.0F / drag);
            return (stable * expected + (previous - stable)) * (1.0F / expected);
        }
    }

    record Spin(float angle, float speed) {
    }

    /**
     * Parametric motion. Each part is null when its key is absent, and a null part leaves the
     * matching value unchanged.
     */
    record ParametricMotion(List<BedrockMolang.Program> position, List<BedrockMolang.Program> direction,
                            BedrockMolang.Program rotation) {
        static ParametricMotion read(JsonObject object) throws IOException {
            return new ParametricMotion(
                    object.has("relative_position") ? BedrockParticleEffect.vector(object.get("relative_position"), 3, 0.0F) : null,
                    object.has("direction") ? BedrockParticleEffect.vector(object.get("direction"), 3, 0.0F) : null,
                    object.has("rotation") ? BedrockParticleEffect.program(object, "rotation", 0.0F) : null
            );
        }

        /**
         * Overrides the position outright. It points the velocity along the desired direction
         * while keeping the current speed, and optionally replaces the rotation.
         */
        float advance(Vector3f position, Vector3f velocity, float currentRotation, BedrockMolang molang) {
            if (this.position != null) position.set(BedrockParticleEffect.evaluated(this.position, molang));
            if (direction != null) {
                Vector3f desired = BedrockParticleEffect.evaluated(direction, molang);
                float speed = velocity.length();
                // Below a minimal speed, the velocity becomes the evaluated direction unscaled.
                // For example, a speed of 5 with a desired direction of (0, 3, 4) gives (0, 3, 4),
                // while a speed of zero gives the raw direction.
                if (speed >= Math.ulp(1.0F)) {
                    float desiredLength = desired.length();
                    // A desired direction shorter than 0.0001 becomes zero, which stops the
                    // particle.
                    if (desiredLength < 0.0001F) desired.zero();
                    else desired.div(desiredLength);
                    desired.mul(speed);
                }
                velocity.set(desired);
            }
            return rotation == null ? currentRotation : molang.evaluate(rotation, 0.0F);
        }
    }

    /**
     * Initial speed. An array is an explicit velocity vector; anything else is one scalar program
     * repeated on all three axes.
     */
    record InitialSpeed(List<BedrockMolang.Program> values, boolean vector) {
        static InitialSpeed read(JsonElement element) throws IOException {
            if (element != null && element.isJsonArray()) {
                return new InitialSpeed(BedrockParticleEffect.vector(element, 3, 0.0F), true);
            }
            BedrockMolang.Program value = BedrockMolang.Program.parse(element, 0.0F);
            return new InitialSpeed(List.of(value, value, value), false);
        }

        Vector3f sample(BedrockMolang molang, Vector3f direction) {
            Vector3f sampled = BedrockParticleEffect.evaluated(values, molang);
            // A scalar speed scales the normalized shape direction. For example, a speed of 2 with
            // direction (0, 0, 3) gives (0, 0, 2).
            return vector ? sampled : BedrockParticleShape.normalize(direction).mul(sampled);
        }
    }

    /**
     * Billboard settings. Sizes, UV and UV size are programs, texture dimensions are stored as
     * reciprocals, and the flipbook is null unless present and parsed.
     */
    record Billboard(List<BedrockMolang.Program> size, List<BedrockMolang.Program> uv,
                     List<BedrockMolang.Program> uvSize, float inverseWidth, float inverseHeight,
                     BedrockParticleEffect.Flipbook flipbook, BedrockParticleFacing.Mode mode,
                     BedrockParticleEffect.Direction direction, List<String> diagnostics) {
        boolean hasArea() {
            return size.stream().noneMatch(program -> program.expressions() == null
                    && program.constant() <= 0.0F);
        }

        /**
         * The direction is parsed first because it decides whether the uv section is read. When a
         * flipbook key exists, uv and uv_size are not read and their defaults are used.
         */
        static Billboard read(JsonObject object) throws IOException {
            BedrockParticleFacing.Mode mode = BedrockParticleFacing.Mode.read(object.has("facing_camera_mode")
                    ? object.get("facing_camera_mode").getAsString() : "lookat_xyz");
            BedrockParticleEffect.Direction direction = BedrockParticleEffect.Direction.read(object.get("direction"));
            List<String> diagnostics = new ArrayList<>(direction.diagnostics);
            JsonObject texture = direction.readUv && object.has("uv")
                    ? object.getAsJsonObject("uv") : new JsonObject();
            float inverseWidth = inverseDimension(texture.get("texture_width"), diagnostics);
            float inverseHeight = inverseDimension(texture.get("texture_height"), diagnostics);
            // A flipbook key that holds neither an object nor null gives a null flipbook, but it
            // still suppresses uv and uv_size.
            boolean flipbook = texture.has("flipbook");
            BedrockParticleEffect.Flipbook parsedFlipbook = flipbook
                    ? BedrockParticleEffect.Flipbook.read(texture.get("flipbook"), diagnostics) : null;
            return new Billboard(BedrockParticleEffect.vector(object.get("size"), 2, 1.0F),
                    BedrockParticleEffect.vector(flipbook ? null : texture.get("uv"), 2, 0.0F),
                    BedrockParticleEffect.vector(flipbook ? null : texture.get("uv_size"), 2, 1.0F),
                    inverseWidth, inverseHeight,
                    parsedFlipbook,
                    mode, direction, List.copyOf(diagnostics));
        }

        /**
         * Only integer numbers are accepted. The reciprocal of a value below 1 is taken as 1. For
         * example, 128 gives 1/128, while 16.5 or a string adds a diagnostic and gives 1.
         */
        private static float inverseDimension(JsonElement element, List<String> diagnostics) {
            if (element == null || element.isJsonNull()) return 1.0F;
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) return 1.0F;
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                    && element.getAsString().matches("-?[0-9]+")) {
                return 1.0F / Math.max(1, element.getAsBigInteger().intValue());
            }
            diagnostics.add("Particle texture dimension must be an integer. Used one.");
            return 1.0F;
        }

        /**
         * Evaluates size and UV in one Molang group, clamping the size at zero. It also updates
         * the facing vector through the direction settings as a side effect.
         */
        View sample(BedrockMolang molang, float age, float lifetime, Vector3f velocity,
                    Vector3f facing) {
            return molang.evaluateGroup(() -> {
                float width = Math.max(0.0F, molang.evaluate(size.get(0), 1.0F));
                float height = Math.max(0.0F, molang.evaluate(size.get(1), 1.0F));
                float u0;
                float v0;
                float u1;
                float v1;
                if (flipbook != null) {
                    // Flipbook UVs are in texture pixels: the base plus the frame times the step,
                    // with the frame size added for the far corner. For example, base 0, step 8,
                    // size 8, frame 2 and width 64 give u from 0.25 to 0.375.
                    float frame = flipbook.frame(molang, age, lifetime);
                    v0 = molang.evaluate(flipbook.base.get(1), 0.0F) + flipbook.stepV * frame;
                    u0 = frame * flipbook.stepU + molang.evaluate(flipbook.base.get(0), 0.0F);
                    u1 = (flipbook.sizeU + u0) * inverseWidth;
                    v1 = (flipbook.sizeV + v0) * inverseHeight;
                } else {
                    u0 = molang.evaluate(uv.get(0), 0.0F);
                    v0 = molang.evaluate(uv.get(1), 0.0F);
                    // Without a flipbook the far corner is the start plus the size, both divided
                    // by the texture dimension.
                    u1 = molang.evaluate(uvSize.get(0), 1.0F) * inverseWidth + u0 * inverseWidth;
                    v1 = molang.evaluate(uvSize.get(1), 1.0F) * inverseHeight + v0 * inverseHeight;
                }
                this.direction.sample(molang, velocity, facing);
                return new View(width, height, u0 * inverseWidth, v0 * inverseHeight, u1, v1);
            });
        }
    }

    /**
     * Billboard facing direction settings. A custom direction is evaluated from programs;
     * otherwise the direction follows the velocity once the squared speed exceeds the threshold.
     * readUv false tells Billboard.read to ignore the uv section.
     */
    record Direction(boolean custom, List<BedrockMolang.Program> vector, float thresholdSquared,
                     boolean readUv, List<String> diagnostics) {
        private static final float DEFAULT_THRESHOLD_SQUARED = 0.01F;

        static Direction read(JsonElement element) throws IOException {
            List<BedrockMolang.Program> zero = BedrockParticleEffect.vector(null, 3, 0.0F);
            // With no direction section at all, the default squared threshold of 0.01 applies.
            if (element == null) return new Direction(false, zero, DEFAULT_THRESHOLD_SQUARED, true, List.of());
            if (!element.isJsonNull() && !element.isJsonObject()) {
                // A section that is neither an object nor null keeps the defaults and also
                // disables UV reading.
                return new Direction(false, zero, DEFAULT_THRESHOLD_SQUARED, false,
                        List.of("Invalid particle direction section. Retained defaults and skipped UV settings."));
            }
            JsonObject object = element.isJsonNull() ? new JsonObject() : element.getAsJsonObject();
            JsonElement modeElement = object.get("mode");
            // A missing or non-string mode is treated as derive_from_velocity.
            String mode = modeElement != null && modeElement.isJsonPrimitive()
                    && modeElement.getAsJsonPrimitive().isString()
                    ? modeElement.getAsString() : "derive_from_velocity";
            if (mode.equals("derive_from_velocity")) {
                JsonElement threshold = object.get("min_speed_threshold");
                // An explicit derive_from_velocity mode without a threshold uses zero, unlike the
                // 0.01 default used when the whole section is absent.
                if (threshold == null || threshold.isJsonNull()) {
                    return new Direction(false, zero, 0.0F, true, List.of());
                }
                if (threshold.isJsonPrimitive() && !threshold.getAsJsonPrimitive().isString()) {
                    // The threshold is stored squared. For example, 0.5 becomes 0.25, and true
                    // counts as 1.
                    float value = threshold.getAsJsonPrimitive().isBoolean()
                            ? threshold.getAsBoolean() ? 1 : 0 : threshold.getAsFloat();
                    return new Direction(false, zero, value * value, true, List.of());
                }
                return new Direction(false, zero, 0.0F, true,
                        List.of("Particle speed threshold must be a number. Used zero."));
            }
            if (!mode.equals("custom")) {
                return new Direction(false, zero, DEFAULT_THRESHOLD_SQUARED, true,
                        List.of("Unknown particle direction mode. Retained the default direction."));
            }
            // A custom mode without a custom direction keeps the defaults and disables UV reading.
            if (!object.has("custom_direction")) {
                return new Direction(false, zero, DEFAULT_THRESHOLD_SQUARED, false,
                        List.of("Custom particle direction is missing. Retained defaults and skipped UV settings."));
            }
            JsonElement customElement = object.get("custom_direction");
            // A wrong shape still selects custom mode, but with the zero vector.
            if (!customElement.isJsonArray() || customElement.getAsJsonArray().size() != 3) {
                return new Direction(true, zero, DEFAULT_THRESHOLD_SQUARED, true,
                        List.of("Custom particle direction must have three components. Used the zero vector."));
            }
            List<BedrockMolang.Program> values = new ArrayList<>(3);
            List<String> diagnostics = new ArrayList<>();
            // Each component is handled on its own, and a bad component becomes zero with a
            // diagnostic, so the list always holds three programs here.
            for (JsonElement value : customElement.getAsJsonArray()) {
                if (!value.isJsonPrimitive()) {
                    diagnostics.add("Custom particle direction component " + values.size()
                            + " must be a number or Molang expression. Used zero.");
                    values.add(new BedrockMolang.Program(0.0F, null));
                } else if (value.getAsJsonPrimitive().isBoolean()) {
                    values.add(new BedrockMolang.Program(value.getAsBoolean() ? 1.0F : 0.0F, null));
                } else if (value.getAsJsonPrimitive().isNumber()) {
                    values.add(new BedrockMolang.Program(value.getAsFloat(), null));
                } else {
                    try {
                        values.add(BedrockMolang.Program.parse(value, 0.0F));
                    } catch (ParseException exception) {
                        diagnostics.add("Could not parse custom particle direction component " + values.size() + ". Used zero.");
                        values.add(new BedrockMolang.Program(0.0F, null));
                    }
                }
            }
            return new Direction(true, List.copyOf(values), DEFAULT_THRESHOLD_SQUARED, true, List.copyOf(diagnostics));
        }

        /**
         * Writes into output. A custom direction always overwrites it. A velocity at or below the
         * threshold leaves the previous facing in place, and a zero threshold updates the facing
         * for any non-zero velocity.
         */
        void sample(BedrockMolang molang, Vector3f velocity, Vector3f output) {
            if (custom) output.set(BedrockParticleEffect.evaluated(vector, molang));
            else if (velocity.lengthSquared() > thresholdSquared) {
                output.set(velocity).mul(1.0F / (float) Math.sqrt(velocity.lengthSquared()));
            }
        }
    }

    /**
     * Flipbook settings in texture pixels: base UV programs, frame size, per-frame step, frame
     * count program, frame rate, and whether to stretch over the lifetime or loop.
     */
    record Flipbook(List<BedrockMolang.Program> base, float sizeU, float sizeV,
                    float stepU, float stepV, BedrockMolang.Program frames,
                    float fps, boolean stretch, boolean loop) {
        /**
         * Missing or malformed fields fall back to defaults and add a diagnostic. Only a value
         * that is neither an object nor null gives null.
         */
        static Flipbook read(JsonElement element, List<String> diagnostics) throws IOException {
            if (element.isJsonNull() || element.isJsonObject()) {
                JsonObject value = element.isJsonNull() ? new JsonObject() : element.getAsJsonObject();
                JsonElement baseElement = value.get("base_UV");
                List<BedrockMolang.Program> base;
                if (baseElement == null || baseElement.isJsonNull()) {
                    diagnostics.add("Particle flipbook base UV is missing. Used zero.");
                    base = BedrockParticleEffect.vector(null, 2, 0.0F);
                } else if (!baseElement.isJsonArray() || baseElement.getAsJsonArray().size() != 2) {
                    diagnostics.add("Particle flipbook base UV must have two components. Used zero.");
                    base = BedrockParticleEffect.vector(null, 2, 0.0F);
                } else {
                    List<BedrockMolang.Program> baseList = new ArrayList<>(2);
                    for (JsonElement axis : baseElement.getAsJsonArray()) {
                        baseList.add(expression(axis, 0.0F, false, diagnostics));
                    }
                    base = List.copyOf(baseList);
                }
                float[] size = constantVector(value.get("size_UV"), 1.0F, diagnostics);
                float[] step = constantVector(value.get("step_UV"), 0.0F, diagnostics);
                return new Flipbook(base, size[0], size[1], step[0], step[1],
                        expression(value.get("max_frame"), 1.0F, true, diagnostics),
                        constant(value.get("frames_per_second"), 0.0F, diagnostics),
                        flag(value.get("stretch_to_lifetime"), diagnostics),
                        flag(value.get("loop"), diagnostics));
            }
            return null;
        }

        /**
         * Numbers and Booleans become constants, strings are parsed as Molang, and every other
         * case yields the fallback with a diagnostic. required picks the message for a missing
         * value.
         */
        private static BedrockMolang.Program expression(JsonElement element, float fallback,
                                                        boolean required, List<String> diagnostics) throws IOException {
            if (element != null && !element.isJsonNull()) {
                if (element.isJsonPrimitive()) {
                    if (element.getAsJsonPrimitive().isNumber()) return new BedrockMolang.Program(element.getAsFloat(), null);
                    if (element.getAsJsonPrimitive().isBoolean()) return new BedrockMolang.Program(element.getAsBoolean() ? 1.0F : 0.0F, null);
                    try {
                        return BedrockMolang.Program.parse(element, fallback);
                    } catch (ParseException exception) {
                        diagnostics.add("Could not parse particle flipbook expression. Retained its default.");
                        return new BedrockMolang.Program(fallback, null);
                    }
                }
                diagnostics.add("Particle flipbook field must be a number or Molang expression. Retained its default.");
                return new BedrockMolang.Program(fallback, null);
            }
            diagnostics.add(required
                    ? "Particle flipbook frame count is missing. Used one."
                    : "Particle flipbook base component must be a number or Molang expression. Used zero.");
            return new BedrockMolang.Program(fallback, null);
        }

        /**
         * Gives both components the fallback when the value is absent or malformed.
         */
        private static float[] constantVector(JsonElement element, float fallback,
                                              List<String> diagnostics) {
            if (element == null || element.isJsonNull()) return new float[]{fallback, fallback};
            if (!element.isJsonArray() || element.getAsJsonArray().size() != 2) {
                diagnostics.add("Particle flipbook size and step must have two numeric components. Retained their defaults.");
                return new float[]{fallback, fallback};
            }
            return new float[]{constant(element.getAsJsonArray().get(0), fallback, diagnostics),
                    constant(element.getAsJsonArray().get(1), fallback, diagnostics)};
        }

        /**
         * Accepts numbers, and Booleans as 1 or 0; any other type keeps the fallback with a
         * diagnostic.
         */
        private static float constant(JsonElement element, float fallback,
                                      List<String> diagnostics) {
            if (element == null || element.isJsonNull()) return fallback;
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return element.getAsFloat();
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean() ? 1.0F : 0.0F;
            }
            diagnostics.add("Particle flipbook numeric field has an invalid type. Retained its default.");
            return fallback;
        }

        /**
         * An absent flag is false; a non-Boolean also gives false, with a diagnostic.
         */
        private static boolean flag(JsonElement element, List<String> diagnostics) {
            if (element == null || element.isJsonNull()) return false;
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
                diagnostics.add("Particle flipbook flag must be a Boolean. Used false.");
                return false;
            }
            return element.getAsBoolean();
        }

        /**
         * Frame index from age. Stretch runs maxFrame frames over the lifetime: a 2-second
         * lifetime with 8 frames gives 4 frames per second. Otherwise the fixed fps is used.
         */
        float frame(BedrockMolang molang, float age, float lifetime) {
            float maxFrame = molang.evaluate(frames, 1.0F);
            float rate = stretch ? 1.0F / (lifetime / maxFrame) : fps;
            float frame = rate * age;
            // Rounds half away from zero. For example, 10 fps at 0.26 seconds gives 2.6, which
            // becomes 3.
            frame = (float) Math.copySign(Math.floor(Math.abs(frame) + 0.5), frame);
            // Looping wraps with a remainder and non-looping clamps to the last frame. For
            // example, with 4 frames a raw frame of 10 gives 2 when looping and 3 otherwise.
            return loop ? frame % maxFrame : frame >= maxFrame ? maxFrame - 1.0F : frame;
        }
    }

    /**
     * Tint gradient. Stops are sorted by time, and the interpolant program picks the position
     * along them.
     */
    private record Tint(List<Stop> stops, BedrockMolang.Program interpolant) {
        static Tint read(JsonElement element) throws IOException {
            List<Stop> stops = new ArrayList<>();
            // A colour that is not an object becomes one stop at time zero; with null, all four
            // channels default to 1.0.
            if (element == null || !element.isJsonObject()) {
                return new Tint(List.of(new Stop(0.0F, color(element))), null);
            }
            JsonObject object = element.getAsJsonObject();
            JsonElement gradient = object.get("gradient");
            if (gradient == null) throw new IOException("Missing particle tint gradient");
            if (gradient.isJsonArray()) {
                JsonArray list = gradient.getAsJsonArray();
                if (list.isEmpty() || list.size() > 256) throw new IOException("Invalid particle tint gradient");
                for (int i = 0; i < list.size(); i++) {
                    // Array stops are spread evenly from 0 to 1; for example, three colours sit at
                    // 0, 0.5 and 1.
                    stops.add(new Stop(list.size() == 1 ? 0.0F : i / (float) (list.size() - 1),
                            color(list.get(i))));
                }
            } else {
                for (var entry : gradient.getAsJsonObject().entrySet()) {
                    // Object keys are stop times. A key that is not a number makes parseFloat
                    // throw, which read reports as an invalid effect.
                    float time = Float.parseFloat(entry.getKey());
                    if (!Float.isFinite(time) || stops.size() >= 256) {
                        throw new IOException("Invalid particle tint stop");
                    }
                    stops.add(new Stop(time, color(entry.getValue())));
                }
            }
            if (stops.isEmpty()) throw new IOException("Empty particle tint gradient");
            stops.sort(Comparator.comparingDouble(Stop::time));
            return new Tint(List.copyOf(stops), BedrockParticleEffect.program(object, "interpolant", 0.0F));
        }

        /**
         * Finds the first stop at or after the interpolant and the last stop before it, then
         * blends linearly. For example, with stops at 0, 0.5 and 1 and time 0.75, the blend is
         * halfway between the last two.
         */
        BedrockMolangColor sample(BedrockMolang molang) {
            float time = molang.evaluate(interpolant, 0.0F);
            Stop before = stops.getFirst();
            Stop after = before;
            for (Stop stop : stops) {
                after = stop;
                if (stop.time >= time) break;
                before = stop;
            }
            // Times before the first stop or after the last end with both ends on the same stop,
            // so the phase is zero and that stop's colour is used unchanged.
            float phase = after.time == before.time ? 0.0F
                    : Math.clamp((time - before.time) / (after.time - before.time), 0.0F, 1.0F);
            float[] color = new float[4];
            for (int i = 0; i < color.length; i++) {
                float a = molang.evaluate(before.color.get(i), 1.0F);
                float b = before == after ? a : molang.evaluate(after.color.get(i), 1.0F);
                color[i] = a + (b - a) * phase;
            }
            return new BedrockMolangColor(color[0], color[1], color[2], color[3]);
        }

        private static List<BedrockMolang.Program> color(JsonElement element) throws IOException {
            if (element == null) return BedrockParticleEffect.vector(null, 4, 1.0F);
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String color = element.getAsString();
                // Accepts six hex digits, or eight with alpha in the first byte. Six digits give
                // full alpha; for example, #FF8000 gives red 1.0, green about 0.502 and blue 0.
                if (!color.matches("#[a-fA-F0-9]{6}(?:[a-fA-F0-9]{2})?")) {
                    throw new IOException("Invalid particle tint color");
                }
                long packed = Long.parseLong(color.substring(1), 16);
                return List.of(constant((packed >>> 16 & 0xFF) / 255.0F),
                        constant((packed >>> 8 & 0xFF) / 255.0F),
                        constant((packed & 0xFF) / 255.0F), constant(color.length() == 7 ? 1.0F : (packed >>> 24 & 0xFF) / 255.0F));
            }
            // Any other non-array value makes getAsJsonArray throw. Arrays must have three or four
            // channels, and a missing alpha becomes 1.
            JsonArray array = element.getAsJsonArray();
            if (array.size() != 3 && array.size() != 4) throw new IOException("Invalid particle tint channels");
            List<BedrockMolang.Program> channels = new ArrayList<>();
            for (JsonElement value : array) channels.add(BedrockMolang.Program.parse(value, 1.0F));
            if (channels.size() == 3) channels.add(constant(1.0F));
            return List.copyOf(channels);
        }
    }
}
