/*
 * Builds and runs Bedrock-style actor animation graphs. An entity description's aliases,
 * controller roots and scripts are resolved against animation and controller JSON into parsed bone
 * animations and state machines, and a Playback then samples them frame by frame into a
 * bone-to-transform pose. Server definitions are merged from the builtin library and the pack
 * stack, bottom to top, and cached per ResourcePackStorage in weak maps. Each Playback owns one
 * Molang evaluator shared by every animation and controller state it drives, and it applies
 * server-sent command controllers on top of the declared roots. Visibility, scale,
 * render-controller selection and bindings read that same evaluator.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeAnimationControllers;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

import org.redlance.mocha.runtime.value.Value;

public final class BedrockActorAnimation {
    /**
     * Both caches are weak-keyed, so an entry goes away once its ResourcePackStorage is no longer
     * reachable; WeakHashMap is not thread-safe, so every access synchronizes on the map itself.
     */
    private static final Map<ResourcePackStorage, ServerResources> SERVER_RESOURCES = new WeakHashMap<>();
    private static final Map<ResourcePackStorage, Map<String, JsonObject>> ATTACHABLE_DESCRIPTIONS = new WeakHashMap<>();
    /**
     * The raw definitions are kept after construction because commandReference resolves names that
     * arrive later from server commands against them.
     */
    private final Map<String, JsonObject> animationDefinitions;
    private final Map<String, ControllerResource> controllerDefinitions;
    /**
     * Maps an entity alias to an animation or controller identifier, with the caller's overrides
     * layered over the entity's own animations object.
     */
    private final Map<String, String> aliases;
    private final Map<String, String> soundAliases;
    private final Map<String, String> particleAliases;
    private final BedrockResourceLibrary resources;
    /**
     * Only what the graph reaches is parsed. resolve fills these from the roots and later from
     * command references, keyed by identifier rather than alias.
     */
    private final Map<String, BedrockBoneAnimation> animations;
    private final Map<String, Controller> controllers;
    /**
     * Each of these lists holds zero or one compiled script, built by programs from the scripts
     * object.
     */
    private final List<BedrockMolang.Program> initialize;
    private final List<BedrockMolang.Program> preAnimation;
    /**
     * Legacy animation_controllers entries come first, then scripts.animate references, with at
     * most 256 in total.
     */
    private final List<Reference> roots;
    private final BedrockActorVisibility visibility;
    private final BedrockActorScale scale;

    /**
     * The cache is checked under the lock, built without it, then published with putIfAbsent. Two
     * threads may build concurrently, but only the first published result is kept, and both
     * callers return that one.
     */
    private static ServerResources serverResources(final ResourcePackStorage packs) throws IOException {
        synchronized (SERVER_RESOURCES) {
            ServerResources cached = SERVER_RESOURCES.get(packs);
            if (cached != null) return cached;
        }
        // Builtin definitions are the base layer; a pack entry with the same key replaces them,
        // and higher packs replace lower ones.
        BedrockResourceLibrary builtin = BedrockBuiltinAssets.load().library();
        ServerResources inherited = resources(builtin);
        // The inherited maps come from Map.copyOf and are immutable, so mutable ordered copies are
        // needed for the pack overlay.
        Map<String, JsonObject> animations = new LinkedHashMap<>(inherited.animations());
        Map<String, ControllerResource> controllers = new LinkedHashMap<>(inherited.controllers());
        for (ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (String folder : List.of("animations/", "animation_controllers/")) {
                // Every JSON document in the folder is read; later packs override earlier definitions.
                for (String path : pack.content().getFilesDeep(folder, ".json")) {
                    // The file contents are turned into a JSON object through the builtin library
                    // before the definitions field is read.
                    JsonObject document = builtin.document(path, pack.content().get(path));
                    String field = folder.equals("animations/") ? "animations" : "animation_controllers";
                    JsonObject definitions = document.getAsJsonObject(field);
                    if (definitions == null) continue;
                    // A file without format_version counts as 1.10.0. That is below 1.18.10, so
                    // its controllers test transitions on their first frame instead of deferring
                    // entry.
                    boolean deferred = deferredEntry(document.has("format_version")
                        ? document.get("format_version").getAsString() : "1.10.0");
                    for (Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                        if (field.equals("animations")) {
                            // Animation names are lower-cased because resolve looks animations up
                            // by the lower-cased name; controller names keep their case.
                            animations.put(Ascii.toLowerCase(entry.getKey()), entry.getValue().getAsJsonObject());
                        } else {
                            controllers.put(entry.getKey(), new ControllerResource(
                                entry.getValue().getAsJsonObject(), deferred));
                        }
                    }
                    // The check runs after every file, so the build fails as soon as either map,
                    // builtin entries included, passes 4096 entries.
                    if (animations.size() > 4096 || controllers.size() > 4096) {
                        throw new IOException("Too many server actor animation resources");
                    }
                }
            }
        }
        // The library stored here is the server actor library built over the builtin one and the
        // packs. Construction later reads render controllers from it, and sound and particle cues
        // play through it.
        ServerResources resources = new ServerResources(
            Map.copyOf(animations), Map.copyOf(controllers), BedrockResourceLibrary.serverActors(builtin, packs));
        ServerResources result;
        synchronized (SERVER_RESOURCES) {
            ServerResources existing = SERVER_RESOURCES.putIfAbsent(packs, resources);
            result = existing == null ? resources : existing;
        }
        return result;
    }

    /**
     * Builds an unmerged definition set straight from one library, with no caching. Each
     * controller's deferred-entry flag comes from that definition's own format version.
     */
    private static ServerResources resources(final BedrockResourceLibrary library) throws IOException {
        Map<String, JsonObject> animations = new LinkedHashMap<>();
        Map<String, ControllerResource> controllers = new LinkedHashMap<>();
        library.definitions("animations", "animations").forEach(
            (name, definition) -> animations.put(name, definition.value()));
        for (Map.Entry<String, BedrockResourceLibrary.Definition> entry
                : library.definitions("animation_controllers", "animation_controllers").entrySet()) {
            BedrockResourceLibrary.Definition resource = entry.getValue();
            controllers.put(entry.getKey(), new ControllerResource(
                resource.value(), deferredEntry(resource.formatVersion())));
        }
        return new ServerResources(Map.copyOf(animations), Map.copyOf(controllers), library);
    }

    /**
     * Routed through serverEntity, so the player gets no option overrides in this variant.
     */
    public static BedrockActorAnimation serverPlayer(final ResourcePackStorage packs) throws IOException {
        return serverEntity(packs, "minecraft:player");
    }

    /**
     * Unlike serverEntity, this variant layers options.animations() as alias overrides over the
     * player description. The description is re-parsed from its string form into a Gson tree, and
     * a missing player description gives null.
     */
    public static BedrockActorAnimation serverPlayer(
        final ResourcePackStorage packs,
        final BedrockClassicOptions options
    ) throws IOException {
        ServerResources resources = serverResources(packs);
        var definition = packs.getEntities().getDescription("minecraft:player");
        if (definition == null) return null;
        return new BedrockActorAnimation(
            JsonParser.parseString(definition.toString()).getAsJsonObject(),
            options.animations(), resources.animations(), resources.controllers(), resources.library());
    }

    /**
     * Returns null when no pack declares the identifier. For duplicate identifiers, the topmost
     * pack's description is used.
     */
    public static BedrockActorAnimation serverAttachable(
        final ResourcePackStorage packs,
        final String identifier
    ) throws IOException {
        JsonObject description = attachableDescriptions(packs).get(identifier);
        return description == null ? null : serverActor(packs, description);
    }

    public static BedrockActorAnimation serverEntity(
        final ResourcePackStorage packs,
        final String identifier
    ) throws IOException {
        // Uses the effective description provided by the entity storage.
        var effective = packs.getEntities().getDescription(identifier);
        // Serializing and reparsing produces a fresh Gson JsonObject from whatever the entity
        // storage returns; a null description means the entity is unknown and gives null.
        return effective == null ? null : serverActor(
            packs, JsonParser.parseString(effective.toString()).getAsJsonObject());
    }

    /**
     * Fills both caches for the storage so later lookups skip the pack scan; the returned values
     * are not needed here.
     */
    static void prepareEquipment(final ResourcePackStorage packs) throws IOException {
        attachableDescriptions(packs);
        serverResources(packs);
    }

    /**
     * Uses the same build-then-putIfAbsent publishing as serverResources, so concurrent first
     * calls all end up with one shared map.
     */
    private static Map<String, JsonObject> attachableDescriptions(
        final ResourcePackStorage packs
    ) throws IOException {
        synchronized (ATTACHABLE_DESCRIPTIONS) {
            Map<String, JsonObject> cached = ATTACHABLE_DESCRIPTIONS.get(packs);
            if (cached != null) return cached;
        }
        Map<String, JsonObject> descriptions = new LinkedHashMap<>();
        try {
            // Documents without a minecraft:attachable object are skipped.
            for (ResourcePack pack : packs.getPackStackBottomToTop()) {
                for (String path : pack.content().getFilesDeep("attachables/", ".json")) {
                    // A file that does not parse to a JSON object throws a RuntimeException, which
                    // the catch below rethrows as IOException.
                    JsonObject document = JsonParser.parseString(pack.content().getString(path)).getAsJsonObject();
                    JsonObject attachable = document.getAsJsonObject("minecraft:attachable");
                    if (attachable == null) continue;
                    JsonObject description = attachable.getAsJsonObject("description");
                    // A missing description or identifier ends in a NullPointerException, which
                    // the catch also wraps. A later pack's description replaces an earlier one
                    // with the same identifier.
                    descriptions.put(description.get("identifier").getAsString(), description);
                }
            }
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid server attachable animation description", invalid);
        }
        Map<String, JsonObject> resolved = Map.copyOf(descriptions);
        Map<String, JsonObject> shared;
        synchronized (ATTACHABLE_DESCRIPTIONS) {
            Map<String, JsonObject> existing = ATTACHABLE_DESCRIPTIONS.putIfAbsent(packs, resolved);
            shared = existing == null ? resolved : existing;
        }
        return shared;
    }

    /**
     * Shared tail of serverEntity and serverAttachable. It applies no overrides, and any
     * RuntimeException from malformed JSON while building the graph becomes IOException, so
     * callers handle a single checked failure.
     */
    private static BedrockActorAnimation serverActor(
        final ResourcePackStorage packs,
        final JsonObject entity
    ) throws IOException {
        try {
            ServerResources resources = serverResources(packs);
            return new BedrockActorAnimation(entity, Map.of(),
                resources.animations(), resources.controllers(), resources.library());
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid server actor animation graph", invalid);
        }
    }

    /**
     * Compiles a parent's setup expressions once so that sample can run them every frame under
     * their own context, which is copied into an immutable map.
     */
    public static final class ParentSetup {
        private final BedrockMolang.Program program;
        private final Map<String, Object> context;

        public ParentSetup(
            final List<String> expressions,
            final Map<String, Object> context
        ) throws IOException {
            this.program = BedrockMolang.Program.script(expressions);
            this.context = Map.copyOf(context);
        }
    }

    /**
     * Per-sample input: queries and variables for the evaluator, the context map, and parent setup
     * scripts that run after pre_animation.
     */
    public record Frame(
        Map<String, Object> queries,
        Map<String, Float> variables,
        Map<String, Object> context,
        List<ParentSetup> parentSetup
    ) {
        public Frame(
            final Map<String, Object> queries,
            final Map<String, Float> variables,
            final Map<String, Object> context
        ) {
            this(queries, variables, context, List.of());
        }

        public Frame(final Map<String, Object> queries, final Map<String, Float> variables) {
            this(queries, variables, Map.of());
        }

        /**
         * The compact constructor copies every collection into an immutable one, so later changes
         * to the caller's maps do not reach the frame; a null key or value makes Map.copyOf throw
         * NullPointerException.
         */
        public Frame {
            queries = Map.copyOf(queries);
            variables = Map.copyOf(variables);
            context = Map.copyOf(context);
            parentSetup = List.copyOf(parentSetup);
        }

        /**
         * Returns a new frame that keeps the other inputs; the setup list is copied by the compact
         * constructor.
         */
        public Frame withParentSetup(final List<ParentSetup> setup) {
            return new Frame(queries, variables, context, setup);
        }
    }

    /**
     * Reads alias tables and scripts from the entity description, then resolves every root
     * eagerly, so cycles and malformed controllers fail here rather than during playback. The
     * aliases field must be assigned before the resolve loop because resolve reads it.
     */
    private BedrockActorAnimation(
        final JsonObject entity,
        final Map<String, String> overrides,
        final Map<String, JsonObject> animationDefinitions,
        final Map<String, ControllerResource> controllerDefinitions,
        final BedrockResourceLibrary resources
    ) throws IOException {
        this.resources = resources;
        this.animationDefinitions = Map.copyOf(animationDefinitions);
        this.controllerDefinitions = Map.copyOf(controllerDefinitions);
        Map<String, JsonObject> renderControllers = new LinkedHashMap<>();
        // resources is null only on the explicit-JSON read path; then no render controllers are
        // known and cues cannot play.
        if (resources != null) {
            resources.definitions("render_controllers", "render_controllers").forEach(
                (name, definition) -> renderControllers.put(name, definition.value()));
        }
        this.visibility = BedrockActorVisibility.read(entity, renderControllers);
        Map<String, String> soundAliases = new LinkedHashMap<>();
        JsonObject sounds = entity.getAsJsonObject("sound_effects");
        if (sounds != null) {
            // Allows at most 4096 aliases, each key and event name at most 512 characters; a value
            // that is not a primitive makes getAsString throw.
            if (sounds.size() > 4096) throw new IOException("Too many actor sound aliases");
            for (Map.Entry<String, JsonElement> entry : sounds.entrySet()) {
                String name = entry.getValue().getAsString();
                if (entry.getKey().length() > 512 || name.length() > 512) {
                    throw new IOException("Invalid actor sound alias");
                }
                soundAliases.put(entry.getKey(), name);
            }
        }
        this.soundAliases = Map.copyOf(soundAliases);
        Map<String, String> particleAliases = new LinkedHashMap<>();
        JsonObject particles = entity.getAsJsonObject("particle_effects");
        if (particles != null) {
            // Particle aliases follow the same limits as sound aliases.
            if (particles.size() > 4096) {
                throw new IOException("Too many actor particle aliases");
            }
            for (Map.Entry<String, JsonElement> entry : particles.entrySet()) {
                String name = entry.getValue().getAsString();
                if (entry.getKey().length() > 512 || name.length() > 512) {
                    throw new IOException("Invalid actor particle alias");
                }
                particleAliases.put(entry.getKey(), name);
            }
        }
        this.particleAliases = Map.copyOf(particleAliases);
        Map<String, String> aliases = new LinkedHashMap<>();
        JsonObject declaredAnimations = entity.getAsJsonObject("animations");
        if (declaredAnimations != null) {
            // Values are read with getAsString, so each alias must name a single identifier.
            declaredAnimations.entrySet().forEach(entry -> aliases.put(entry.getKey(), entry.getValue().getAsString()));
        }
        List<Reference> rootReferences = new ArrayList<>();
        if (entity.has("animation_controllers")) {
            for (JsonElement declaration : entity.getAsJsonArray("animation_controllers")) {
                // Each array element is an object whose values are controller identifiers; its
                // keys are not used.
                for (Map.Entry<String, JsonElement> entry : declaration.getAsJsonObject().entrySet()) {
                    // Legacy animation_controllers entries name their controller directly, not through an alias.
                    rootReferences.add(new Reference(
                        entry.getValue().getAsString(), BedrockMolang.Program.parse(null, 1.0F), true));
                }
            }
        }
        // Overrides are applied last and replace any entity alias with the same key, so the roots
        // resolved below already see the overridden targets.
        aliases.putAll(overrides);
        this.aliases = Map.copyOf(aliases);
        JsonObject scripts = entity.getAsJsonObject("scripts");
        // scripts may be null, in which case scale, initialize, pre_animation and animate all fall
        // back to their empty forms.
        this.scale = BedrockActorScale.read(scripts);
        this.initialize = programs(scripts == null ? null : scripts.get("initialize"));
        this.preAnimation = programs(scripts == null ? null : scripts.get("pre_animation"));
        // Animate roots are appended after the legacy controller roots, and both count toward the
        // 256 limit checked next.
        rootReferences.addAll(references(scripts == null ? null : scripts.get("animate")));
        if (rootReferences.size() > 256) throw new IOException("Too many actor animation roots");
        this.roots = List.copyOf(rootReferences);
        // These start empty and stay mutable because commandReference may resolve more names
        // during playback.
        this.animations = new LinkedHashMap<>();
        this.controllers = new LinkedHashMap<>();
        // Each root gets a fresh chain set, so an animation reached from two roots is not taken
        // for a cycle.
        for (Reference root : roots) {
            resolve(root.name, animationDefinitions, controllerDefinitions, new HashSet<>(), 0, root.direct);
        }
    }

    /**
     * Reads the player description from a resource library instead of server packs; malformed JSON
     * becomes IOException.
     */
    static BedrockActorAnimation read(
        final BedrockResourceLibrary library,
        final BedrockClassicOptions options
    ) throws IOException {
        try {
            return read(library.entity("minecraft:player").getAsJsonObject("description"),
                options.animations(), library);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid actor animation library", invalid);
        }
    }

    /**
     * Takes definitions straight from the library, without the per-storage cache, so every call
     * rebuilds them.
     */
    static BedrockActorAnimation read(
        final JsonObject entity,
        final Map<String, String> overrides,
        final BedrockResourceLibrary library
    ) throws IOException {
        ServerResources resources = resources(library);
        return new BedrockActorAnimation(entity, overrides,
            resources.animations(), resources.controllers(), library);
    }

    /**
     * Builds from explicit JSON objects, with one controllerFormat applied to every controller.
     * There is no library, so render controllers are absent and sound and particle cues do nothing
     * when played.
     */
    static BedrockActorAnimation read(
        final JsonObject entity,
        final Map<String, String> overrides,
        final JsonObject animations,
        final JsonObject controllers,
        final String controllerFormat
    ) throws IOException {
        Map<String, JsonObject> animationDefinitions = new LinkedHashMap<>();
        Map<String, ControllerResource> controllerDefinitions = new LinkedHashMap<>();
        // A malformed format version throws before any definition is read.
        boolean deferred = deferredEntry(controllerFormat);
        animations.entrySet().forEach(entry -> animationDefinitions.put(
            Ascii.toLowerCase(entry.getKey()), entry.getValue().getAsJsonObject()));
        controllers.entrySet().forEach(entry -> controllerDefinitions.put(
            entry.getKey(), new ControllerResource(entry.getValue().getAsJsonObject(), deferred)));
        return new BedrockActorAnimation(
            entity, overrides, animationDefinitions, controllerDefinitions, null);
    }

    /**
     * Walks the graph depth-first. It maps the alias unless direct, parses each controller or
     * animation once, and recurses into every state's animation references before storing a
     * controller. chain holds the names on the current path; revisiting one, or going deeper than
     * 32 levels, throws.
     */
    private void resolve(
        final String alias,
        final Map<String, JsonObject> animations,
        final Map<String, ControllerResource> controllers,
        final Set<String> chain,
        final int depth,
        final boolean direct
    ) throws IOException {
        String name = direct ? alias : aliases.get(alias);
        // Unknown or empty aliases are skipped without error, so an entity may name animations
        // that no definition provides.
        if (name == null || name.isEmpty()) return;
        // Example: controller A has a state that plays controller B, and a state of B plays A. The
        // chain is {A, B} when A comes up again, so adding it fails.
        if (depth > 32 || !chain.add(name)) {
            throw new IOException("Cyclic actor animation controller");
        }
        // Any name with the controller prefix counts as a controller even without a definition;
        // such a name then stays unresolved and is never looked up as an animation.
        if (name.startsWith("controller.animation.") || controllers.containsKey(name)) {
            if (!this.controllers.containsKey(name)) {
                ControllerResource resource = controllers.get(name);
                if (resource != null) {
                    // The controller is stored only after its children resolve. A cycle back to it
                    // is therefore caught by the chain rather than cut short by the containsKey
                    // check.
                    Controller controller = Controller.read(resource.definition, resource.deferredEntry);
                    for (State state : controller.states.values()) {
                        for (Reference reference : state.animations) {
                            resolve(reference.name, animations, controllers,
                                chain, depth + 1, reference.direct);
                        }
                    }
                    this.controllers.put(name, controller);
                }
            }
        } else if (!this.animations.containsKey(name)) {
            // The lookup uses the lower-cased name, but the result is stored under the name as
            // given, because create and commandReference look up the unmodified identifier.
            JsonObject definition = animations.get(Ascii.toLowerCase(name));
            if (definition != null) this.animations.put(name, BedrockBoneAnimation.parse(definition));
        }
        // Taking the name off the path on the way out lets sibling branches reach it again, so
        // shared sub-animations are allowed.
        chain.remove(name);
    }

    /**
     * False when the entity maps no sound or particle alias; in that case soundCue and particleCue
     * always return null.
     */
    public boolean hasEffects() {
        return !soundAliases.isEmpty() || !particleAliases.isEmpty();
    }

    /**
     * Each playback has its own evaluator and runtime state but shares this object's parsed
     * definitions and resolved maps.
     */
    public Playback playback() {
        return new Playback();
    }

    /**
     * Non-static so that play can reach the owning animation's resource library; without a
     * library, play does nothing.
     */
    public final class SoundCue {
        private final String event;
        private final String locator;

        private SoundCue(final String event, final String locator) {
            this.event = event;
            this.locator = locator;
        }

        public String event() {
            return event;
        }

        public String locator() {
            return locator;
        }

        public void play(final Vec3 position) {
            if (resources != null) BedrockSoundPlayback.play(resources, event, position);
        }
    }

    /**
     * Pairs an event from the particle alias table with its declaration and an evaluation
     * environment. When a library exists, play hands all three to the particle player together
     * with the position and the attachment supplier.
     */
    public final class ParticleCue {
        private final String event;
        private final BedrockAnimationParticle declaration;
        private final BedrockMolang environment;

        private ParticleCue(
            final String event,
            final BedrockAnimationParticle declaration,
            final BedrockMolang environment
        ) {
            this.event = event;
            this.declaration = declaration;
            this.environment = environment;
        }

        public String event() {
            return event;
        }

        public String locator() {
            return declaration.locator();
        }

        public boolean attached() {
            return declaration.attached();
        }

        public void play(
            final Vec3 position,
            final Supplier<BedrockParticleAttachment> attachment
        ) {
            if (resources != null) {
                BedrockParticlePlayback.play(resources, event, environment,
                    declaration.initialization(), position, attachment);
            }
        }
    }

    /**
     * Holds a bone pattern and the visibility it sets. equals and hashCode compare through
     * pattern(), so two instances match when their exact patterns are equal and their flags agree.
     */
    public static final class PartVisibility {
        private final BedrockBonePattern pattern;
        private final boolean visible;

        public PartVisibility(final Pattern pattern, final boolean visible) {
            this(new BedrockBonePattern(pattern), visible);
        }

        public PartVisibility(final BedrockBonePattern pattern, final boolean visible) {
            this.pattern = pattern;
            this.visible = visible;
        }

        public Pattern pattern() {
            return pattern.exact();
        }

        public boolean visible() {
            return visible;
        }

        public boolean matches(final String bone, final boolean humanoidNames) {
            return pattern.matches(bone, humanoidNames);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof PartVisibility value && pattern().equals(value.pattern()) &&
                visible == value.visible;
        }

        @Override
        public int hashCode() {
            // Combines the same two parts that equals compares, which keeps the hash consistent
            // with equality.
            return 31 * pattern().hashCode() + Boolean.hashCode(visible);
        }

        @Override
        public String toString() {
            return "PartVisibility[pattern=" + pattern() + ", visible=" + visible + "]";
        }
    }

    /**
     * controllers holds one rule list per controller; the compact constructor makes both the outer
     * and the inner lists immutable.
     */
    public record Visibility(boolean specified, List<List<PartVisibility>> controllers) {
        public static final Visibility UNSPECIFIED = new Visibility(false, List.of());

        public Visibility {
            controllers = controllers.stream().map(List::copyOf).toList();
        }

        public boolean visible(final String bone) {
            return visible(bone, false);
        }

        /**
         * Unspecified visibility shows every bone. Otherwise each controller starts at visible and
         * its last matching rule decides; the bone is shown if any controller leaves it visible.
         * Example: rules [everything hidden, head shown] show head and hide arm, but a second
         * controller with no rule matching arm shows arm again. A specified visibility with no
         * controllers hides every bone.
         */
        public boolean visible(final String bone, final boolean humanoidNames) {
            if (!specified) return true;
            for (List<PartVisibility> controller : controllers) {
                boolean visible = true;
                for (PartVisibility part : controller) {
                    if (part.matches(bone, humanoidNames)) visible = part.visible;
                }
                if (visible) return true;
            }
            return false;
        }
    }

    /**
     * Holds the mutable state of one actor's animation, without synchronization. That state is
     * built on the first sample and rebuilt when time goes backwards or the command source
     * changes.
     */
    public final class Playback {
        private BedrockMolang molang = new BedrockMolang();
        /**
         * The root actives, null until the first sample and reset to null to force a rebuild.
         */
        private List<Active> active;
        private NativeAnimationControllers commandSource;
        /**
         * Revision of the last applied command snapshot. Zero makes the next snapshot apply again
         * unless it also reports zero.
         */
        private long commandRevision;
        /**
         * Maps a command controller name to the Active it drives, which is either a reused root or
         * an ad-hoc slot.
         */
        private final Map<String, Active> commandSlots = new LinkedHashMap<>();
        /**
         * Highest selection applied per command controller; only a larger selection switches state
         * again.
         */
        private final Map<String, Long> selections = new HashMap<>();
        /**
         * The state that the state_time and animation-finished queries read. It is set only while
         * a controller is being evaluated.
         */
        private StatePlayback queryState;
        /**
         * NaN before the first sample, so neither the equal-time shortcut nor the backwards reset
         * triggers on that call.
         */
        private float previousTime = Float.NaN;
        private float delta;
        /**
         * Counts the Actives created by create since the last reset; creation stops once it passes
         * 4096.
         */
        private int allocated;
        /**
         * The last result, returned unchanged when sample is called again with the same time.
         */
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        /**
         * These three are set at the start of each sampling call and read by Active and the cue
         * callbacks during that call.
         */
        private boolean eventsEnabled;
        private Consumer<SoundCue> soundOutput;
        private Consumer<ParticleCue> particleOutput;
        /**
         * An access-ordered LinkedHashMap with removeEldestEntry forms a 256-entry LRU cache:
         * adding the 257th distinct source evicts the least recently used program.
         */
        private final Map<String, BedrockMolang.Program> expressions =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(
                    final Map.Entry<String, BedrockMolang.Program> eldest
                ) {
                    return size() > 256;
                }
            };

        /**
         * Setting the same source again does nothing. Attaching a first source keeps the existing
         * playback, and only a switch between two sources clears the evaluator, roots and command
         * state. The revision is zeroed in both cases, so the next sample reads the snapshot.
         */
        public void commands(final NativeAnimationControllers source) {
            if (commandSource == source) return;
            if (commandSource != null) {
                // Switching to another command source restarts playback from a clean state.
                molang = new BedrockMolang();
                active = null;
                previousTime = Float.NaN;
                allocated = 0;
                commandSlots.clear();
                selections.clear();
            }
            commandSource = source;
            commandRevision = 0L;
        }

        /**
         * Tries the name first as an entity alias, then as a raw identifier. It returns null if
         * neither resolves, while cycles or malformed definitions still throw.
         */
        private Reference commandReference(final String alias) throws IOException {
            resolve(alias, animationDefinitions, controllerDefinitions,
                new HashSet<>(), 0, false);
            String mapped = aliases.get(alias);
            // The alias path returns a non-direct reference, so create maps it through aliases
            // again.
            if (mapped != null && (animations.containsKey(mapped) || controllers.containsKey(mapped))) {
                return new Reference(alias, BedrockMolang.Program.parse(null, 1.0F));
            }
            // Fall back to treating the name as a raw animation or controller identifier.
            resolve(alias, animationDefinitions, controllerDefinitions,
                new HashSet<>(), 0, true);
            return !animations.containsKey(alias) && !controllers.containsKey(alias) ? null :
                new Reference(alias, BedrockMolang.Program.parse(null, 1.0F), true);
        }

        /**
         * Requires active to be non-null, which holds because updateCommands runs only after
         * sample has created the roots. A null result tells updateCommands to skip this command
         * controller.
         */
        private Active commandSlot(
            final String name,
            final String initial
        ) throws IOException {
            Active existing = commandSlots.get(name);
            if (existing != null) return existing;
            for (Active root : active) {
                if (root.reference.name.equals(name)) {
                    // A root with this name is only reused when it is a controller.
                    if (root.controllerReference && root.controller != null) {
                        commandSlots.put(name, root);
                        return root;
                    }
                    // A root with this name that is not a resolved controller makes the whole
                    // command controller unusable.
                    return null;
                }
            }
            // Without a declared controller the command drives an empty ad-hoc controller.
            Controller controller = new Controller(initial, Map.of(), Set.of(), true);
            // When the name is an alias that resolves, the declared controller replaces the ad-hoc
            // one; if no controller is registered under the alias target, the result is null.
            if (aliases.containsKey(name)) {
                Reference reference = commandReference(name);
                if (reference != null) {
                    Controller declared = controllers.get(aliases.get(name));
                    if (declared == null) return null;
                    controller = declared;
                }
            }
            // The slot is cached, so later snapshots reuse the same Active and keep its current
            // state.
            Active slot = new Active(new Reference(name, BedrockMolang.Program.parse(null, 1.0F)),
                true, null, controller);
            commandSlots.put(name, slot);
            return slot;
        }

        /**
         * Runs once per new snapshot revision. It keeps states that received a command and resolve
         * to an animation, orders states and controllers by first command time, then binds
         * animations, merges transitions and makes the newest selection the pending state.
         */
        private void updateCommands() {
            if (commandSource == null) return;
            NativeAnimationControllers.Snapshot snapshot = commandSource.snapshot();
            if (snapshot.revision() == commandRevision) return;
            commandRevision = snapshot.revision();
            List<CommandController> resolved = new ArrayList<>();
            for (var controller : snapshot.controllers().entrySet()) {
                List<CommandState> states = new ArrayList<>();
                for (var entry : controller.getValue().entrySet()) {
                    // States that never received a command are skipped.
                    if (entry.getValue().firstCommand() == 0L) continue;
                    try {
                        Reference animation = commandReference(entry.getKey());
                        if (animation != null) {
                            states.add(new CommandState(entry.getKey(), entry.getValue(), animation));
                        }
                    } catch (IOException invalid) {
                        invalidCommand(entry.getKey(), invalid);
                    }
                }
                // Sorting by firstCommand makes the earliest-commanded state the initial state of
                // an ad-hoc slot, since commandSlot receives the first entry's name.
                states.sort(Comparator.comparingLong(state -> state.definition.firstCommand()));
                if (!states.isEmpty()) {
                    resolved.add(new CommandController(controller.getKey(), states));
                }
            }
            // Controllers are handled in the order their first command arrived; states is never
            // empty here because controllers without states were dropped.
            resolved.sort(Comparator.comparingLong(controller -> controller.states.getFirst().definition.firstCommand()));
            for (CommandController controller : resolved) {
                Active slot = null;
                String selected = null;
                // A state wins only with a selection above the stored one. Example: with 5 stored
                // and states at selections 3, 7 and 6, the state at 7 is chosen and 7 is stored.
                long selection = selections.getOrDefault(controller.name, 0L);
                for (CommandState entry : controller.states) {
                    var definition = entry.definition;
                    try {
                        // The slot is built from the first state that gets this far; if no slot
                        // can be made, the rest of this controller is skipped.
                        if (slot == null) slot = commandSlot(controller.name, entry.name);
                        if (slot == null) break;
                        StatePlayback state = slot.state(entry.name);
                        state.bind(entry.animation);
                        // Next states are created in the slot and bound to their animations ahead
                        // of time, so a merged transition into one of them finds its animation
                        // already bound.
                        for (String next : definition.nextStates()) {
                            StatePlayback target = slot.state(next);
                            Reference child = commandReference(next);
                            if (child != null) target.bind(child);
                        }
                        state.command(definition);
                        if (definition.selection() > selection) {
                            selected = entry.name;
                            selection = definition.selection();
                        }
                    } catch (IOException invalid) {
                        invalidCommand(entry.name, invalid);
                    }
                }
                // The state with the newest selection becomes the controller's pending state.
                if (slot != null && selected != null) {
                    slot.pending = slot.state(selected);
                    selections.put(controller.name, selection);
                }
            }
        }

        /**
         * Logs the failure with its cause as a warning; playback continues without that animation.
         */
        private void invalidCommand(
            final String animation,
            final IOException invalid
        ) {
            Logger.getLogger(BedrockActorAnimation.class.getName()).log(
                Level.WARNING, "Invalid server actor animation " + animation, invalid);
        }

        private record CommandState(String name, NativeAnimationControllers.State definition, Reference animation) {
        }

        private record CommandController(String name, List<CommandState> states) {
        }

        /**
         * Evaluates an arbitrary Molang source against the current evaluator state and returns
         * fallback if it cannot be parsed. The cache is keyed by source only, so the program
         * compiled with the first call's fallback is reused by later calls.
         */
        public float expression(final String source, final float fallback) {
            try {
                BedrockMolang.Program program = expressions.get(source);
                if (program == null) {
                    program = BedrockMolang.Program.parse(
                        new JsonPrimitive(source), fallback);
                    expressions.put(source, program);
                }
                return molang.evaluate(program, fallback);
            } catch (IOException invalid) {
                return fallback;
            }
        }

        public Map<String, BedrockBoneAnimation.Transform> sample(
            final float time,
            final Frame input
        ) {
            // Events are enabled but there are no outputs, so sound and particle cues are dropped.
            return sample(time, input, true, null);
        }

        public Map<String, BedrockBoneAnimation.Transform> sample(
            final float time,
            final Frame input,
            final boolean eventsEnabled,
            final Consumer<SoundCue> soundOutput
        ) {
            return sample(time, input, eventsEnabled, soundOutput, null);
        }

        public Map<String, BedrockBoneAnimation.Transform> sample(
            final float time,
            final Frame input,
            final boolean eventsEnabled,
            final Consumer<SoundCue> soundOutput,
            final Consumer<ParticleCue> particleOutput
        ) {
            // A non-finite time returns an empty pose and leaves all state, including
            // previousTime, untouched.
            if (!Float.isFinite(time)) return Map.of();
            // A repeated time returns the cached pose without running scripts or emitting events;
            // the event flag and outputs of this call are not stored.
            if (time == previousTime) return pose;
            this.eventsEnabled = eventsEnabled;
            this.soundOutput = soundOutput;
            this.particleOutput = particleOutput;
            if (time < previousTime) {
                // Going back in time restarts playback from scratch.
                molang = new BedrockMolang();
                active = null;
                allocated = 0;
                commandSlots.clear();
                selections.clear();
                // Zeroing the revision makes the unchanged command snapshot apply again to the
                // fresh slots.
                commandRevision = 0L;
            }
            // delta is 0 on the first frame after creation or a reset, and it is never negative.
            // Example: a previous time of 1.0 and a time of 1.25 give 0.25.
            delta = active == null ? 0F : Math.max(0F, time - previousTime);
            previousTime = time;
            // Cleared so the state queries report their defaults outside controller evaluation.
            queryState = null;
            Map<String, Object> queries = new HashMap<>(input.queries);
            // These queries read queryState when evaluated, so they answer for whichever
            // controller state is being evaluated at that moment: its time in state and whether
            // all or any of its children completed.
            queries.put("state_time", (Query) arguments -> queryState == null ? 0F : queryState.time);
            queries.put("all_animations_finished", (Query) arguments
                -> queryState != null && queryState.allFinished());
            queries.put("any_animation_finished", (Query) arguments
                -> queryState != null && queryState.anyFinished());
            // Installs the combined queries and frame times before any script runs.
            molang.queries(queries, 0F, time, delta);
            molang.context(input.context);
            // Roots are created and the initialize scripts run once per rebuild, before the
            // frame's variables are applied.
            if (active == null) {
                active = create(roots);
                run(initialize);
            }
            // Each frame runs in this order: frame variables, command snapshot, pre_animation,
            // parent setup, then the animation graph, so each step sees the effects of the ones
            // before it.
            molang.variables(input.variables);
            updateCommands();
            run(preAnimation);
            // Each parent setup runs under its own context, and the frame's context is restored
            // afterwards so the animations evaluate under it.
            for (ParentSetup setup : input.parentSetup) {
                molang.context(setup.context);
                molang.value(setup.program);
            }
            molang.context(input.context);
            Map<String, BedrockBoneAnimation.Transform> result = new LinkedHashMap<>();
            // Command slots that are not also roots are applied after the roots.
            for (Active value : active) value.apply(time, 1F, queries, result);
            // The contains check keeps a root reused as a command slot from being applied twice in
            // one frame.
            for (Active value : commandSlots.values()) {
                if (!active.contains(value)) value.apply(time, 1F, queries, result);
            }
            // The stored pose is immutable, so a repeated same-time call can return it directly.
            pose = Map.copyOf(result);
            return pose;
        }

        /**
         * Compiles the expressions on every call and runs them at once against the current
         * evaluator; the given context stays installed until something sets another.
         */
        public void parentSetup(
            final List<String> expressions,
            final Map<String, Object> context
        ) throws IOException {
            molang.context(context);
            molang.value(BedrockMolang.Program.script(expressions));
        }

        /**
         * Called by animations and entered states during sampling; a cue goes to the output passed
         * to the current sample call.
         */
        private void sound(final BedrockAnimationSound sound) {
            if (soundOutput == null) return;
            SoundCue cue = soundCue(sound);
            if (cue != null) soundOutput.accept(cue);
        }

        private void particle(final BedrockAnimationParticle.Cue declaration) {
            if (particleOutput == null) return;
            ParticleCue cue = particleCue(declaration);
            if (cue != null) particleOutput.accept(cue);
        }

        /**
         * Maps the declaration's effect through the entity's particle aliases; an unknown or empty
         * event gives null.
         */
        public ParticleCue particleCue(
            final BedrockAnimationParticle.Cue cue
        ) {
            BedrockAnimationParticle declaration = cue.declaration;
            String event = particleAliases.get(declaration.effect());
            return event == null || event.isEmpty() ? null : new ParticleCue(event, declaration, cue.environment);
        }

        /**
         * Starts a fresh playback of the same definitions; none of this playback's runtime state
         * is carried over.
         */
        public Playback fork() {
            return new Playback();
        }

        public boolean hasCompleteQueries() {
            return molang.hasCompleteQueries();
        }

        /**
         * Visibility, scale, render-controller selection and bindings all read the evaluator as
         * the last sample left it.
         */
        public Visibility visibility() {
            return BedrockActorAnimation.this.visibility.sample(molang);
        }

        public BedrockPlayerControllers.Selection renderControllers(
            final BedrockPlayerControllers controllers
        ) throws IOException {
            return controllers.select(molang, true);
        }

        public Map<String, String> bindings(
            final BedrockAttachableBindings bindings
        ) throws IOException {
            return bindings.evaluate(molang);
        }

        public BedrockBoneAnimation.Vector scale() {
            return BedrockActorAnimation.this.scale.sample(molang);
        }

        public SoundCue soundCue(
            final BedrockAnimationSound sound
        ) {
            String event = soundAliases.get(sound.effect());
            return event == null || event.isEmpty() ? null : new SoundCue(event, sound.locator());
        }

        /**
         * Skips references whose alias is unknown or empty. A reference whose target never
         * resolved still gets an Active with null animation and controller, which apply ignores
         * unless it is a controller reference. Once allocated passes 4096, this call and every
         * later one add nothing until a reset.
         */
        private List<Active> create(final List<Reference> references) {
            List<Active> values = new ArrayList<>();
            for (Reference reference : references) {
                String name = reference.direct ? reference.name : aliases.get(reference.name);
                if (name == null || name.isEmpty()) continue;
                if (++allocated > 4096) break;
                // A name counts as a controller when it has the controller prefix or a known
                // controller definition, the same test resolve uses.
                values.add(new Active(reference, name.startsWith("controller.animation.")
                    || controllers.containsKey(name), animations.get(name), controllers.get(name)));
            }
            return List.copyOf(values);
        }

        /**
         * Results are discarded, so these scripts matter only through the variables they set.
         */
        private void run(final List<BedrockMolang.Program> programs) {
            programs.forEach(program -> molang.evaluate(program, 0F));
        }

        /**
         * One node of the running graph. It is either a bone animation with its own clock, or a
         * controller with a current state, an optional outgoing state being blended out and a
         * pending command state.
         */
        private final class Active {
            private final Reference reference;
            private final boolean controllerReference;
            private final BedrockBoneAnimation animation;
            private final Controller controller;
            private final Map<String, StatePlayback> states = new HashMap<>();
            private BedrockBoneAnimation.Playback playback;
            private StatePlayback current;
            private StatePlayback outgoing;
            private StatePlayback pending;
            /**
             * Animation time since the last reset. It advances only on frames where the node is
             * applied with a non-negligible weight.
             */
            private float elapsed;
            private float blendTime;

            private Active(
                final Reference reference,
                final boolean controllerReference,
                final BedrockBoneAnimation animation,
                final Controller controller
            ) {
                this.reference = reference;
                this.controllerReference = controllerReference;
                this.animation = animation;
                this.controller = controller;
                // The animation playback is bound to the evaluator at creation, and reset builds a
                // new one.
                if (animation != null) playback = animation.playback(molang);
            }

            /**
             * An animation reports its playback's state. A controller reports whether all children
             * of its current state had finished at that state's last apply.
             */
            private boolean completed() {
                return playback != null ? playback.completed() : current != null && current.completed;
            }

            /**
             * A controller keeps its current state and only restarts it; it does not go back to
             * the initial state.
             */
            private void reset() {
                elapsed = 0F;
                if (animation != null) {
                    playback = animation.playback(molang);
                } else if (current != null) {
                    current.reset();
                }
            }

            /**
             * States are created on demand. A name the controller does not define gets
             * EMPTY_STATE, which is how ad-hoc command controllers obtain their states.
             */
            private StatePlayback state(final String name) {
                return states.computeIfAbsent(name, key -> new StatePlayback(
                    controller.states.getOrDefault(key, EMPTY_STATE)));
            }

            private void apply(
                final float time,
                final float inheritedWeight,
                final Map<String, ?> queries,
                final Map<String, BedrockBoneAnimation.Transform> pose
            ) {
                // An unresolved animation that is not a controller reference contributes nothing.
                if (playback == null && !controllerReference) return;
                // Weights multiply down the graph: a parent weight of 0.5 and a reference weight
                // of 0.4 give 0.2. Anything below one ulp of 1 (about 1.19e-7) skips the node
                // without advancing its clock.
                float weight = inheritedWeight * molang.evaluate(reference.weight, 1F);
                if (weight < Math.ulp(1F)) return;
                if (playback != null) {
                    elapsed += delta;
                    animation.compose(pose, playback.sample(elapsed, queries, pose,
                        eventsEnabled, Playback.this::sound, Playback.this::particle), weight);
                    // Re-installs this frame's queries and times on the shared evaluator after the
                    // animation has been sampled.
                    molang.queries(queries, 0F, time, delta);
                    return;
                }
                // A controller-prefixed name without a definition leaves controller null.
                if (controller == null) return;
                // Variables declared by this controller's states are saved here and restored in
                // the finally block, so their per-state values do not outlast this controller's
                // evaluation.
                Map<String, Value> saved = molang.saveVariables(controller.variables);
                StatePlayback entered = null;
                try {
                    boolean first = current == null;
                    if (first) current = state(controller.initial);
                    if (pending != null) {
                        // A pending command state replaces the current state unconditionally.
                        StatePlayback previous = current;
                        // The state being left is exposed to the queries and advanced by delta
                        // before the switch.
                        if (!first) {
                            queryState = previous;
                            previous.time += delta;
                        }
                        current = pending;
                        pending = null;
                        current.reset();
                        // A blend starts only when a previous state exists, differs from the new
                        // one and declares a blend curve.
                        outgoing = !first && previous != current && !previous.definition.blend.isEmpty() ? previous : null;
                        blendTime = 0F;
                        // The old state's exit scripts run before the new state's entry scripts.
                        // With events disabled both are skipped, but the state still changes.
                        if (!first && previous != current && eventsEnabled) run(previous.definition.exit);
                        if (first || previous != current) {
                            if (eventsEnabled) run(current.definition.entry);
                            entered = current;
                        }
                    } else if (!first || !controller.deferredEntry) {
                        queryState = current;
                        current.time += delta;
                        boolean transitioned = false;
                        // Only the first transition whose condition holds is taken.
                        for (Transition transition : current.definition.transitions) {
                            // Any value other than 0 takes the transition.
                            if (molang.evaluate(transition.condition, 0F) == 0F) continue;
                            StatePlayback previous = current;
                            current = state(transition.target);
                            // The target restarts even when it is the current state, but entry and
                            // exit scripts run only on a real change.
                            current.reset();
                            outgoing = previous.definition.blend.isEmpty() ? null : previous;
                            blendTime = 0F;
                            if (!first && previous != current && eventsEnabled) run(previous.definition.exit);
                            if (first || previous != current) {
                                if (eventsEnabled) run(current.definition.entry);
                                entered = current;
                            }
                            transitioned = true;
                            break;
                        }
                        // On the first frame with no transition taken, the initial state is
                        // entered as it is.
                        if (first && !transitioned) {
                            if (eventsEnabled) run(current.definition.entry);
                            entered = current;
                        }
                    } else {
                        // Deferred-entry controllers enter their initial state without testing transitions.
                        current.reset();
                        if (eventsEnabled) run(current.definition.entry);
                        entered = current;
                    }
                    // Children are sampled before the entry cues fire, so the cues see the
                    // variables set during this frame's sampling.
                    applyStates(time, weight, queries, pose);
                    if (entered != null && eventsEnabled) {
                        entered.definition.particles.forEach(declaration -> particle(
                            new BedrockAnimationParticle.Cue(declaration, molang.copy())));
                        entered.definition.sounds.forEach(Playback.this::sound);
                    }
                } finally {
                    // queryState is cleared and the saved variables are restored even when
                    // sampling a child throws.
                    queryState = null;
                    molang.restoreVariables(saved);
                }
            }

            /**
             * Samples the current state alone, or blends it with the outgoing state while the
             * outgoing blend curve is still above negligible weight. Example: with a 0.5 s blend
             * and blendTime at 0.2, oldWeight is 0.6 and the new state gets 0.4. Once blendTime
             * reaches 0.5 the curve gives 0 and the blend ends.
             */
            private void applyStates(
                final float time,
                final float weight,
                final Map<String, ?> queries,
                final Map<String, BedrockBoneAnimation.Transform> pose
            ) {
                if (outgoing == null) {
                    current.apply(time, weight, queries, pose);
                    return;
                }
                // Both the outgoing state's clock and the blend clock advance, so the old
                // animations keep playing while they fade.
                outgoing.time += delta;
                blendTime += delta;
                float oldWeight = curve(outgoing.definition.blend, blendTime);
                if (oldWeight < Math.ulp(1F)) {
                    StatePlayback previous = outgoing;
                    outgoing = null;
                    blendTime = 0F;
                    current.apply(time, weight, queries, pose);
                    // The dropped state's time starts from zero the next time it is entered.
                    previous.time = 0F;
                } else if (outgoing.definition.shortestPath) {
                    // Both states are sampled separately and then blended as whole poses.
                    Map<String, BedrockBoneAnimation.Transform> before = new LinkedHashMap<>();
                    Map<String, BedrockBoneAnimation.Transform> after = new LinkedHashMap<>();
                    outgoing.apply(time, 1F, queries, before);
                    current.apply(time, 1F, queries, after);
                    // blendStates receives the new state's share, 1 minus oldWeight.
                    BedrockBoneAnimation.blendStates(pose, before, after, 1F - oldWeight);
                } else {
                    // Without shortest-path blending, both states write into the same pose with
                    // complementary weights.
                    outgoing.apply(time, oldWeight, queries, pose);
                    current.apply(time, 1F - oldWeight, queries, pose);
                }
            }
        }

        /**
         * Runtime for one controller state inside one Active: its clock, completion flag and child
         * Actives. definition is replaced when a command merges into it, so it is not final.
         */
        private final class StatePlayback {
            private State definition;
            private final List<Active> children;
            // Selection of the last command merged into this state.
            private long commandSelection;
            private float time;
            private boolean completed;

            private StatePlayback(final State definition) {
                this.definition = definition;
                // Children are copied into a mutable list so bind can add command animations
                // later; their creation counts toward the allocated limit.
                this.children = new ArrayList<>(create(definition.animations));
            }

            /**
             * Adds a child only when no child has the same reference name, so repeated snapshots
             * do not duplicate it.
             */
            private void bind(final Reference reference) {
                if (children.stream().noneMatch(child -> child.reference.name.equals(reference.name))) {
                    children.addAll(create(List.of(reference)));
                }
            }

            private void command(
                final NativeAnimationControllers.State command
            ) throws IOException {
                // Merging happens once per selection value; receiving a snapshot again with the
                // same selection leaves the state as it is.
                if (commandSelection == command.selection()) return;
                // Command transitions are added to the existing ones unless already present.
                List<Transition> transitions = new ArrayList<>(definition.transitions);
                for (var transition : command.transitions()) {
                    if (transitions.stream().noneMatch(existing -> existing.target.equals(transition.target())
                        && existing.source.equals(transition.expression()))) {
                        // An unparsable stop expression is logged and replaced by a program parsed
                        // from null with fallback 0, and the merge continues.
                        BedrockMolang.Program condition;
                        try {
                            condition = BedrockMolang.Program.parse(
                                new JsonPrimitive(transition.expression()), 0F);
                        } catch (IOException invalid) {
                            Logger.getLogger(BedrockActorAnimation.class.getName())
                                .log(Level.WARNING, "Invalid server actor stop expression", invalid);
                            condition = BedrockMolang.Program.parse(null, 0F);
                        }
                        // source keeps the raw text so that later merges can recognize this
                        // transition as already present.
                        transitions.add(new Transition(transition.target(), condition, transition.expression()));
                    }
                }
                // The rebuilt state keeps its animations, scripts, effects and variables and takes
                // the merged transitions. Its blend becomes a linear fade over blendOutTime, or
                // none at 0, and shortest-path blending is always on. Example: a blendOutTime of
                // 0.3 gives the points (0, 1) and (0.3, 0).
                definition = new State(definition.animations, List.copyOf(transitions), definition.entry,
                    definition.exit, definition.sounds, definition.particles, definition.variables,
                    command.blendOutTime() == 0F ? List.of()
                        : List.of(new Point(0F, 1F), new Point(command.blendOutTime(), 0F)),
                    true);
                commandSelection = command.selection();
            }

            /**
             * With no children, allFinished is true and anyFinished is false, following allMatch
             * and anyMatch on an empty stream.
             */
            private boolean allFinished() {
                return children.stream().allMatch(Active::completed);
            }

            private boolean anyFinished() {
                return children.stream().anyMatch(Active::completed);
            }

            /**
             * Restarts the clock and completion flag and resets every child recursively.
             */
            private void reset() {
                time = 0F;
                completed = false;
                children.forEach(Active::reset);
            }

            private void apply(
                final float time,
                final float weight,
                final Map<String, ?> queries,
                final Map<String, BedrockBoneAnimation.Transform> pose
            ) {
                // A negligible weight skips the state entirely, including its variables and its
                // completion update.
                if (weight < Math.ulp(1F)) return;
                // State variables are written before the children run, so their animations and
                // weights can read them.
                for (Map.Entry<String, Variable> variable : definition.variables.entrySet()) {
                    molang.variable(variable.getKey(), variable.getValue().sample(molang));
                }
                for (Active child : children) child.apply(time, weight, queries, pose);
                // completed is refreshed only when the state is applied.
                completed = allFinished();
            }
        }
    }

    /**
     * direct means name is an identifier used as it is; otherwise it is an alias looked up in
     * aliases. weight is evaluated on every apply with fallback 1.
     */
    private record Reference(String name, BedrockMolang.Program weight, boolean direct) {
        private Reference(final String name, final BedrockMolang.Program weight) {
            this(name, weight, false);
        }
    }

    /**
     * source is the original condition text, used with target to deduplicate command transitions.
     */
    private record Transition(
        String target,
        BedrockMolang.Program condition,
        String source
    ) {
    }

    private record Point(float input, float output) {
    }

    /**
     * Evaluates input with fallback 0 and, when a curve is present, remaps the result through it.
     */
    private record Variable(BedrockMolang.Program input, List<Point> curve) {
        float sample(final BedrockMolang molang) {
            float value = molang.evaluate(input, 0F);
            return curve.isEmpty() ? value : BedrockActorAnimation.curve(curve, value);
        }
    }

    /**
     * Piecewise-linear lookup clamped at both ends. The points must be non-empty and sorted by
     * increasing input, which Controller.read and blend ensure. Example: the points (0, 0) and
     * (10, 1) map 5 to 0.5, -3 to 0 and 20 to 1.
     */
    private static float curve(final List<Point> points, final float value) {
        if (value <= points.getFirst().input) return points.getFirst().output;
        for (int index = 1; index < points.size(); index++) {
            Point right = points.get(index);
            Point left = points.get(index - 1);
            if (value <= right.input) {
                return left.output + (right.output - left.output)
                    * (value - left.input) / (right.input - left.input);
            }
        }
        return points.getLast().output;
    }

    /**
     * Immutable definition of one controller state. blend is the fade-out curve used when leaving
     * the state, and shortestPath selects whole-pose blending for that fade.
     */
    private record State(
        List<Reference> animations,
        List<Transition> transitions,
        List<BedrockMolang.Program> entry,
        List<BedrockMolang.Program> exit,
        List<BedrockAnimationSound> sounds,
        List<BedrockAnimationParticle> particles,
        Map<String, Variable> variables,
        List<Point> blend,
        boolean shortestPath
    ) {
    }

    /**
     * Used for any state name a controller does not define: no animations, transitions, scripts,
     * effects, variables or blend.
     */
    private static final State EMPTY_STATE = new State(List.of(), List.of(), List.of(), List.of(),
        List.of(), List.of(), Map.of(), List.of(), false);

    /**
     * deferredEntry records whether the file's format version is at least 1.18.10. Such a
     * controller enters its initial state on the first apply without testing transitions.
     */
    private record ControllerResource(
        JsonObject definition,
        boolean deferredEntry
    ) {
    }

    /**
     * Holds the merged definitions plus the library used for render controllers and cue playback.
     */
    private record ServerResources(
        Map<String, JsonObject> animations,
        Map<String, ControllerResource> controllers,
        BedrockResourceLibrary library
    ) {
    }

    private record Controller(
        String initial,
        Map<String, State> states,
        Set<String> variables,
        boolean deferredEntry
    ) {
        /**
         * Validates and compiles one controller. It requires 1 to 128 states, single-pair
         * transitions to states that exist, finite and unique remap points, and an initial state
         * that exists, "default" when none is named.
         */
        static Controller read(
            final JsonObject definition,
            final boolean deferredEntry
        ) throws IOException {
            Map<String, State> states = new LinkedHashMap<>();
            JsonObject source = definition.getAsJsonObject("states");
            if (source == null || source.isEmpty() || source.size() > 128) {
                throw new IOException("Invalid actor controller state count");
            }
            for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
                JsonObject state = entry.getValue().getAsJsonObject();
                List<Transition> transitions = new ArrayList<>();
                if (state.has("transitions")) {
                    for (JsonElement transition : state.getAsJsonArray("transitions")) {
                        // Each transition object must hold exactly one target-to-condition pair.
                        if (transition.getAsJsonObject().size() != 1) {
                            throw new IOException("Invalid actor controller transition");
                        }
                        Map.Entry<String, JsonElement> target
                            = transition.getAsJsonObject().entrySet().iterator().next();
                        if (!source.has(target.getKey())) {
                            throw new IOException("The actor controller transition target is missing");
                        }
                        transitions.add(new Transition(target.getKey(),
                            BedrockMolang.Program.parse(target.getValue(), 0F),
                            target.getValue().getAsString()));
                    }
                }
                Map<String, Variable> variables = new LinkedHashMap<>();
                if (state.has("variables")) {
                    for (Map.Entry<String, JsonElement> variable : state.getAsJsonObject("variables").entrySet()) {
                        JsonObject data = variable.getValue().getAsJsonObject();
                        List<Point> curve = new ArrayList<>();
                        if (data.has("remap_curve")) {
                            for (Map.Entry<String, JsonElement> point
                                    : data.getAsJsonObject("remap_curve").entrySet()) {
                                // Keys are numeric strings. A non-numeric key throws
                                // NumberFormatException, which serverActor and read(library,
                                // options) rethrow as IOException.
                                float input = Float.parseFloat(point.getKey());
                                float output = point.getValue().getAsFloat();
                                if (!Float.isFinite(input) || !Float.isFinite(output)) {
                                    throw new IOException("Invalid actor variable curve");
                                }
                                curve.add(new Point(input, output));
                            }
                        }
                        // Sorting makes the JSON key order irrelevant and puts duplicates next to
                        // each other; for example, keys 1 and 1.0 both parse to 1.0 and are
                        // rejected.
                        curve.sort(Comparator.comparingDouble(Point::input));
                        for (int index = 1; index < curve.size(); index++) {
                            if (curve.get(index).input == curve.get(index - 1).input) {
                                throw new IOException("Duplicate actor variable curve point");
                            }
                        }
                        variables.put(variable.getKey(), new Variable(
                            BedrockMolang.Program.parse(data.get("input"), 0F), List.copyOf(curve)));
                    }
                }
                // on_entry and on_exit each become one script, sound and particle entries are
                // parsed by their own classes, and blend_via_shortest_path is false when absent.
                states.put(entry.getKey(), new State(references(state.get("animations")), List.copyOf(transitions),
                    programs(state.get("on_entry")), programs(state.get("on_exit")),
                    BedrockAnimationSound.entries(state.get("sound_effects")),
                    BedrockAnimationParticle.entries(state.get("particle_effects")),
                    Collections.unmodifiableMap(variables), blend(state.get("blend_transition")),
                    state.has("blend_via_shortest_path")
                        && state.get("blend_via_shortest_path").getAsBoolean()));
            }
            String initial = definition.has("initial_state")
                ? definition.get("initial_state").getAsString() : "default";
            if (!states.containsKey(initial)) {
                throw new IOException("The actor controller initial state is missing");
            }
            // The union of all state variables, which apply saves and restores around this
            // controller.
            Set<String> variables = new HashSet<>();
            states.values().forEach(state -> variables.addAll(state.variables.keySet()));
            return new Controller(initial, Map.copyOf(states), Set.copyOf(variables), deferredEntry);
        }
    }

    private static boolean deferredEntry(String version) throws IOException {
        String[] parts = version.split("\\.", -1);
        if (parts.length != 3) throw new IOException("Invalid actor controller format version");
        int[] threshold = {1, 18, 10};
        int comparison = 0;
        for (int index = 0; index < parts.length; index++) {
            // Each part must be a plain number of at most five digits not above 65535.
            int value;
            try {
                if (!parts[index].matches("[0-9]{1,5}")) {
                    throw new NumberFormatException();
                }
                value = Integer.parseInt(parts[index]);
                if (value > 65535) throw new NumberFormatException();
            } catch (NumberFormatException invalid) {
                throw new IOException("Invalid actor controller format version", invalid);
            }
            // Only the first part that differs decides the result, but every part is still
            // validated.
            if (comparison == 0) comparison = Integer.compare(value, threshold[index]);
        }
        return comparison >= 0;
    }

    /**
     * Throws on a non-numeric value or on a duration that is non-finite, negative or over 600; 0
     * means no blend. Example: 0.25 gives a fade from weight 1 at 0 to weight 0 at 0.25.
     */
    private static List<Point> blend(final JsonElement definition) throws IOException {
        if (definition == null) return List.of();
        if (!definition.isJsonPrimitive() || !definition.getAsJsonPrimitive().isNumber()) {
            throw new IOException("Invalid actor transition blend");
        }
        float duration = definition.getAsFloat();
        if (!Float.isFinite(duration) || duration < 0F || duration > 600F) {
            throw new IOException("Invalid actor transition duration");
        }
        return duration == 0F ? List.of() : List.of(new Point(0F, 1F), new Point(duration, 0F));
    }

    /**
     * Accepts an array whose elements are either a name, with weight fallback 1, or an object
     * mapping names to weight expressions, one reference per key. An empty object or more than 256
     * references throws.
     */
    private static List<Reference> references(final JsonElement definitions) throws IOException {
        if (definitions == null) return List.of();
        List<Reference> result = new ArrayList<>();
        for (JsonElement element : definitions.getAsJsonArray()) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                result.add(new Reference(element.getAsString(), BedrockMolang.Program.parse(null, 1.0F)));
                continue;
            }
            if (element.getAsJsonObject().isEmpty()) throw new IOException("Invalid actor animation reference");
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                result.add(new Reference(entry.getKey(), BedrockMolang.Program.parse(entry.getValue(), 1.0F)));
            }
        }
        if (result.size() > 256) throw new IOException("Too many actor animation references");
        return List.copyOf(result);
    }

    /**
     * The whole element, string or array, is compiled into one script, so the result holds zero or
     * one program.
     */
    private static List<BedrockMolang.Program> programs(final JsonElement definitions)
        throws IOException {
        return definitions == null ? List.of() : List.of(BedrockMolang.Program.script(definitions));
    }

    /**
     * A function-valued query that the evaluator calls with the call's arguments; the state
     * queries installed by sample ignore them.
     */
    @FunctionalInterface
    public interface Query {
        Object evaluate(List<Object> arguments);
    }
}
