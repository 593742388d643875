/*
 * Chooses which geometry, texture and material surfaces a Bedrock player entity renders each frame
 * by evaluating its render controllers through one BedrockMolang instance. The constructor keeps
 * only the controllers that the entity references and the given map supplies. It fixes each kept
 * controller's UV expressions and compiles its bone patterns once. The public select is called per
 * frame: it installs context, queries and frame time, runs the entity's initialize script on the
 * first successful call, and applies variables and pre_animation. The package-private select then
 * turns each controller whose condition passes into Surface records. Parsed programs are cached by
 * expression text, and scripts by their list of lines.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.redlance.mocha.runtime.value.Value;

/// Parses and evaluates a pack's player render-controller model selection and texture arrays.
public final class BedrockPlayerControllers {

    /**
     * Its controller list sets both which controllers are kept and the order selection visits
     * them.
     */
    private final BedrockEntityData entity;
    /**
     * Immutable; holds only controllers that the entity references and the given map supplies.
     */
    private final Map<String, BedrockRenderController> controllers;
    /**
     * Has an entry for every key of controllers, so select reads it without a null check.
     */
    private final Map<String, UvAnimation> uvAnimations;
    /**
     * Keyed by raw pattern text; rules with the same text share one compiled pattern.
     */
    private final Map<String, BedrockBonePattern> visibilityPatterns;
    private final BedrockMolang molang = new BedrockMolang();
    private final Map<String, BedrockMolang.Program> programs = new HashMap<>();
    private final Map<List<String>, BedrockMolang.Program> scripts = new HashMap<>();
    /**
     * Stays false until the initialize script has completed once.
     */
    private boolean initialized;
    /**
     * Animation time of the previous public select, used to compute the frame delta.
     */
    private float previousTime;

    public BedrockPlayerControllers(
        final BedrockEntityData entity,
        final Map<String, BedrockRenderController> controllers
    ) {
        // With no replacements, every controller keeps its own UV expressions.
        this(entity, controllers, Map.of());
    }

    public BedrockPlayerControllers(
        final BedrockEntityData entity,
        final Map<String, BedrockRenderController> controllers,
        final Map<String, UvAnimation> uvAnimations
    ) {
        this.entity = entity;
        final Map<String, BedrockRenderController> selected = new HashMap<>();
        final Map<String, UvAnimation> uv = new HashMap<>();
        // Controllers the entity references but the map lacks are dropped here, and select skips
        // them.
        for (final BedrockEntityData.RenderController reference : entity.getControllers()) {
            final BedrockRenderController controller = controllers.get(reference.identifier());
            if (controller == null) {
                continue;
            }
            selected.put(reference.identifier(), controller);
            final BedrockRenderController.UvAnimation nativeUv = controller.uvAnimation();
            // A caller replacement for this identifier wins over the controller's own offset and
            // scale expressions.
            uv.put(
                reference.identifier(),
                uvAnimations.getOrDefault(
                    reference.identifier(),
                    new UvAnimation(
                        nativeUv.offsetU(),
                        nativeUv.offsetV(),
                        nativeUv.scaleU(),
                        nativeUv.scaleV()
                    )
                )
            );
        }
        this.controllers = Map.copyOf(selected);
        this.uvAnimations = Map.copyOf(uv);
        final Map<String, BedrockBonePattern> patterns = new HashMap<>();
        // Each distinct pattern is compiled once here instead of once per rule per frame.
        for (final BedrockRenderController controller : this.controllers.values()) {
            for (final BedrockRenderController.BoneVisibility rule : controller.partVisibility()) {
                patterns.computeIfAbsent(rule.pattern(), BedrockBonePattern::wildcard);
            }
        }
        this.visibilityPatterns = Map.copyOf(patterns);
        molang.binding("geometry", entity.getGeometries());
        molang.binding("texture", entity.getTextures());
        molang.binding("material", entity.getMaterials());
    }

    public Selection select(
        final float animationSeconds,
        final Map<String, Object> entityQueries,
        final Map<String, Object> animationQueries,
        final Map<String, Float> variables
    ) throws IOException {
        return select(animationSeconds, entityQueries, animationQueries, variables, Map.of());
    }

    public Selection select(
        final float animationSeconds,
        final Map<String, Object> entityQueries,
        final Map<String, Object> animationQueries,
        final Map<String, Float> variables,
        final Map<String, Object> entityVariables
    ) throws IOException {
        // Order matters: context, queries, the one-time initialize script, variables and
        // pre_animation are all set before any controller is read.
        molang.context(entityVariables);
        // The caller's queries plus this frame's time and property lookups.
        final Map<String, Object> queries = new HashMap<>(animationQueries);
        queries.put("life_time", animationSeconds);
        // Returns the entity query named by the first argument, or 0 when there is no argument or
        // the name is unknown.
        queries.put(
            "property",
            (BedrockActorAnimation.Query) args -> args.isEmpty()
                ? 0
                : entityQueries.getOrDefault(String.valueOf(args.getFirst()), 0)
        );
        queries.put(
            "has_property",
            (BedrockActorAnimation.Query) args -> !args.isEmpty()
                && entityQueries.containsKey(String.valueOf(args.getFirst()))
        );
        // The delta is 0 on the first call and never negative. For example, times 1.0 then 1.25
        // give 0.25, and a jump back to 0.5 gives 0.
        molang.queries(
            queries,
            animationSeconds,
            animationSeconds,
            initialized ? Math.max(0, animationSeconds - previousTime) : 0
        );
        previousTime = animationSeconds;
        // If the initialize script throws, initialized stays false and the script runs again on
        // the next call.
        if (!initialized) {
            run(entity.getScripts().initialize());
            initialized = true;
        }
        molang.variables(variables);
        run(entity.getScripts().pre_animation());
        return select(molang, false);
    }

    public Map<String, String> bindings(final BedrockAttachableBindings attachable) throws IOException {
        // Uses the Molang instance that select last set up, so it sees that frame's queries and
        // variables.
        return attachable.evaluate(molang);
    }

    /**
     * retainDefaultBody decides whether the native placeholder surfaces are emitted or only
     * reported through bodyVisible.
     */
    Selection select(final BedrockMolang molang, final boolean retainDefaultBody) throws IOException {
        // Rebinding here lets a BedrockMolang other than the field's instance resolve these names
        // too.
        molang.binding("geometry", entity.getGeometries());
        molang.binding("texture", entity.getTextures());
        molang.binding("material", entity.getMaterials());
        final List<Surface> surfaces = new ArrayList<>();
        boolean selectedBody = false;
        for (final BedrockEntityData.RenderController reference : entity.getControllers()) {
            // A blank condition always passes; a non-blank one that evaluates false skips the
            // controller.
            if (!reference.condition().isBlank() && !value(molang, reference.condition()).getAsBoolean()) {
                continue;
            }
            final BedrockRenderController controller = controllers.get(reference.identifier());
            if (controller == null) {
                continue;
            }
            // Built anew for each controller, so one controller's arrays never leak into the next.
            final Map<String, Object> arrays = new HashMap<>();
            for (final List<BedrockRenderController.Array> group : List.of(
                controller.geometries(),
                controller.textures(),
                controller.materials()
            )) {
                for (final BedrockRenderController.Array array : group) {
                    final String[] values = new String[array.values().size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = value(molang, array.values().get(i)).getAsString();
                    }
                    final String name = array.name();
                    // The "array." prefix is stripped case-insensitively, so "Array.skins" and
                    // "array.skins" are both stored as "skins"; other names are kept whole.
                    arrays.put(
                        name.regionMatches(true, 0, "array.", 0, 6)
                            ? name.substring(6)
                            : name,
                        values
                    );
                }
            }
            molang.binding("array", arrays);
            final String geometry = value(molang, controller.geometryExpression()).getAsString();
            // Only the wildcard material entry is used; otherwise the alpha-test material applies.
            final String material = controller.materialsMap().containsKey("*")
                ? value(molang, controller.materialsMap().get("*")).getAsString()
                : "entity_alphatest";
            // Never null here, because the constructor filled uvAnimations for every key in
            // controllers.
            final UvAnimation animation = uvAnimations.get(reference.identifier());
            final Uv uv = new Uv(
                value(molang, animation.offsetX()).getAsNumber(),
                value(molang, animation.offsetY()).getAsNumber(),
                value(molang, animation.scaleX()).getAsNumber(),
                value(molang, animation.scaleY()).getAsNumber()
            );
            final List<Visibility> visibility = new ArrayList<>();
            for (final BedrockRenderController.BoneVisibility rule : controller.partVisibility()) {
                visibility.add(new Visibility(
                    rule.pattern(),
                    value(molang, rule.expression()).getAsBoolean(),
                    visibilityPatterns.get(rule.pattern())
                ));
            }
            // Evaluated once per controller and shared by all its surfaces.
            final float lightMultiplier = value(molang, controller.lightColorMultiplierExpression())
                .getAsNumber();
            // Each texture expression yields its own surface, sharing this controller's geometry,
            // material, UV, visibility and light values.
            for (final String expression : controller.textureExpressions()) {
                final String texture = value(molang, expression).getAsString();
                if (
                    (geometry.equals("geometry.humanoid.custom") || geometry.equals("geometry.humanoid.customSlim"))
                        && (texture.equals("textures/entity/steve") || texture.equals("textures/entity/alex"))
                ) {
                    // These defaults are Bedrock's native player placeholders,
                    // not an authored component geometry which should suppress the skin.
                    selectedBody = true;
                    if (!retainDefaultBody) {
                        continue;
                    }
                }
                // A blank geometry or texture emits nothing.
                if (geometry.isBlank() || texture.isBlank()) {
                    continue;
                }
                surfaces.add(new Surface(
                    reference.identifier(),
                    geometry,
                    texture,
                    material,
                    uv,
                    List.copyOf(visibility),
                    controller.ignoreLighting(),
                    lightMultiplier
                ));
            }
        }
        // bodyVisible is true when any controller produced the placeholder pair, even if that pair
        // was left out of surfaces.
        return new Selection(selectedBody, List.copyOf(surfaces));
    }

    /**
     * Runs all lines as one program. The stored key is an immutable copy, so later changes to the
     * caller's list cannot alter a cached entry, while an equal list still finds it.
     */
    private void run(final List<String> expressions) throws IOException {
        BedrockMolang.Program program = scripts.get(expressions);
        if (program == null) {
            program = BedrockMolang.Program.script(expressions);
            scripts.put(List.copyOf(expressions), program);
        }
        molang.value(program);
    }

    /**
     * Each distinct expression text is parsed once and then reused on every frame.
     */
    private Value value(final BedrockMolang molang, final String expression) throws IOException {
        BedrockMolang.Program program = programs.get(expression);
        if (program == null) {
            program = BedrockMolang.Program.parse(new JsonPrimitive(expression), 0);
            programs.put(expression, program);
        }
        return molang.value(program);
    }

    /// Runs a parent setup script in the given context.
    public void parentSetup(final List<String> scripts, final Map<String, Object> context) throws IOException {
        // Sets the context the script runs in, using the same Molang instance that select uses.
        molang.context(context);
        run(scripts);
    }

    /// Replacements for the selected controllers' UV expressions.
    public record UvAnimation(
        String offsetX,
        String offsetY,
        String scaleX,
        String scaleY
    ) {
    }

    /// Evaluated UV offset and scale.
    public record Uv(float offsetX, float offsetY, float scaleX, float scaleY) {
        /**
         * Zero offset and unit scale.
         */
        public static final Uv IDENTITY = new Uv(0, 0, 1, 1);
    }

    /// A single renderable entity-data surface.
    public record Surface(
        String controller,
        String geometry,
        String texture,
        String material,
        Uv uv,
        List<Visibility> visibility,
        boolean ignoreLighting,
        float lightMultiplier
    ) {
        /**
         * Same placeholder test that select applies, for callers that hold a Surface.
         */
        public boolean nativeBody() {
            return (geometry.equals("geometry.humanoid.custom") || geometry.equals("geometry.humanoid.customSlim"))
                && (texture.equals("textures/entity/steve") || texture.equals("textures/entity/alex"));
        }
    }

    /// An evaluated visibility rule for every bone matching [#pattern].
    public static final class Visibility {

        private final String pattern;
        private final boolean visible;
        private final BedrockBonePattern compiled;

        /**
         * Compiles the pattern on each call; instances made by select instead share the
         * precompiled pattern.
         */
        public Visibility(final String pattern, final boolean visible) {
            this(pattern, visible, BedrockBonePattern.wildcard(pattern));
        }

        private Visibility(
            final String pattern,
            final boolean visible,
            final BedrockBonePattern compiled
        ) {
            this.pattern = pattern;
            this.visible = visible;
            this.compiled = compiled;
        }

        public BedrockBonePattern compiled() {
            return compiled;
        }

        public String pattern() {
            return pattern;
        }

        public boolean visible() {
            return visible;
        }

        /**
         * humanoidNames is passed straight to the compiled pattern; the one-argument form passes
         * false.
         */
        public boolean matches(final String bone, final boolean humanoidNames) {
            return compiled.matches(bone, humanoidNames);
        }

        public boolean matches(final String bone) {
            return matches(bone, false);
        }

        /**
         * Equality and hash use only pattern and visible. compiled is left out because both
         * constructors derive it from wildcard of the same pattern.
         */
        @Override
        public boolean equals(final Object object) {
            return object instanceof Visibility other
                && pattern.equals(other.pattern) && visible == other.visible;
        }

        @Override
        public int hashCode() {
            return 31 * pattern.hashCode() + Boolean.hashCode(visible);
        }

        @Override
        public String toString() {
            return "Visibility[" +
                "pattern=" + pattern +
                ", visible=" + visible +
                ']';
        }
    }

    /// The selected surfaces and whether the native body was selected.
    public record Selection(boolean bodyVisible, List<Surface> surfaces) {
    }
}
