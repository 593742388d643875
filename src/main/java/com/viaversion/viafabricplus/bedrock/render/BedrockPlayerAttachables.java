/*
 * Builds Bedrock attachable surfaces for a player's six equipment slots in third person, or for
 * the two hands in first person, from the active Bedrock resource packs. resources() returns the
 * pack storage and empties every static cache whenever the storage object or the entity's level
 * changes, then reloads materials and geometry bindings. identify() maps a stack to an attachable
 * identifier, either through native item metadata and a per-avatar selector or through a
 * viabedrock item-model path. extract() then evaluates controllers and animation per slot into
 * models, textures and render types, and blanks the matching vanilla render-state equipment.
 * parentSetup() reuses the same identification to gather parent_setup scripts.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableBindings;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableSelection;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEquipmentResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.api.util.StringUtil;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;

public final class BedrockPlayerAttachables {
    /**
     * Third-person iteration order; first-person passes loop over MAINHAND and OFFHAND only.
     */
    private static final List<EquipmentSlot> SLOTS = List.of(
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
        EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    );
    /**
     * Equipment entries for world rendering, per avatar; GUI rendering takes its map from
     * BedrockGuiActorContext instead, and the weak keys let entries go once an avatar is no longer
     * referenced elsewhere.
     */
    private static final Map<Avatar, BedrockEquipmentCache<Equipped>> EQUIPPED = new WeakHashMap<>();
    /**
     * Attachable selector state per avatar for world rendering; GUI rendering uses a map stored
     * under "attachable_selectors" in the GUI context.
     */
    private static final Map<Avatar, BedrockAttachableSelection> SELECTORS = new WeakHashMap<>();
    /**
     * Keyed by attachable identifier; an empty Optional records a failed load, so load() runs and
     * logs once per identifier until clear().
     */
    private static final Map<String, Optional<Resource>> RESOURCES = new HashMap<>();
    /**
     * Texture path to registered dynamic texture id; the map's size also numbers each new id.
     */
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    /**
     * Item names whose selection failure has already been logged, so each item warns once until
     * clear().
     */
    private static final Set<String> FAILED_SELECTIONS = new HashSet<>();
    /**
     * Geometry identifier to its bindings, filled by explicitBindings() whenever the pack storage
     * or level changes.
     */
    private static final Map<String, BedrockAttachableBindings> BINDINGS = new HashMap<>();
    /**
     * Copies of geometry JSON that have at least one bone declaring texture_meshes; these are
     * materialized per texture in extract().
     */
    private static final Map<String, JsonObject> TEXTURE_MESHES = new HashMap<>();
    /**
     * First-person entries are kept apart from EQUIPPED, so the first-person hand pass and the
     * third-person pass update separate caches for the same avatar.
     */
    private static final Map<Avatar, BedrockEquipmentCache<Equipped>> FIRST_PERSON = new WeakHashMap<>();
    /**
     * Access-ordered map with removeEldestEntry, so it acts as an LRU cache: the 257th distinct
     * key evicts the least recently used render type.
     */
    private static final Map<MaterialKey, RenderType> RENDER_TYPES = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<MaterialKey, RenderType> eldest) {
            return this.size() > 256;
        }
    };
    /**
     * Compared by reference in resources(); a different storage object or level triggers a full
     * clear() and reload.
     */
    private static ResourcePackStorage currentPacks;
    private static Object currentLevel;
    /**
     * Alpha-test material definitions loaded from the current packs; null until resources() first
     * succeeds and after clear().
     */
    private static BedrockActorMaterialDefinitions materials;

    private BedrockPlayerAttachables() {
    }

    /**
     * Third-person entry; with a null input frame, extract() computes actor queries from the
     * entity and render state itself.
     */
    public static List<Surface> extract(final Avatar entity, final AvatarRenderState state, final float partialTick) {
        return extract(entity, state, partialTick, false, null, null, null);
    }

    /**
     * First-person entry; the held stacks come from the caller rather than the entity, and the
     * caller's frame supplies the queries.
     */
    static List<Surface> firstPerson(
        final Avatar entity,
        final AvatarRenderState state,
        final float partialTick,
        final ItemStack main,
        final ItemStack off,
        final BedrockActorAnimation.Frame input
    ) {
        return extract(entity, state, partialTick, true, main, off, input);
    }

    /**
     * Returns null when the equipment resources cannot be read, are not loaded on the Java client,
     * or lack attachables; a failed read logs on each call and leaves the caches as they are.
     */
    private static ResourcePackStorage resources(final Avatar entity) {
        final ResourcePackStorage packs;
        try {
            packs = BedrockEquipmentResources.get(BedrockActorResources.get());
        } catch (final IOException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not read native equipment resources", invalid);
            return null;
        }
        if (packs == null || !packs.isLoadedOnJavaClient() || packs.getAttachables() == null) {
            // Caches built for an earlier storage are dropped once attachables become unavailable;
            // the currentPacks check skips the clear when nothing was built.
            if (currentPacks != null) clear();
            return null;
        }
        // clear() nulls currentPacks and currentLevel, so it must run before they are reassigned;
        // materials and bindings are then rebuilt for the new storage.
        if (packs != currentPacks || entity.level() != currentLevel) {
            clear();
            currentPacks = packs;
            currentLevel = entity.level();
            materials = BedrockActorMaterialDefinitions.load(packs);
            explicitBindings(packs);
        }
        return packs;
    }

    /**
     * Gathers the parent_setup script of each default-variant attachable in the relevant slots;
     * hand slots count only when one of the attachable's geometries has a binding path. Any slot
     * that throws is skipped silently.
     */
    static List<BedrockActorAnimation.ParentSetup> parentSetup(
        final Avatar entity,
        final AvatarRenderState state,
        final BedrockActorAnimation.Frame input,
        final boolean firstPerson,
        final ItemStack main,
        final ItemStack off
    ) {
        final var packs = resources(entity);
        if (packs == null) return List.of();
        final var gui = BedrockGuiActorContext.current();
        final Map<Avatar, BedrockAttachableSelection> selectors = gui == null
            ? SELECTORS
            : gui.resource(packs, "attachable_selectors", WeakHashMap::new);
        final var result = new ArrayList<BedrockActorAnimation.ParentSetup>();
        // Copies the input queries so adding the binding and owner queries leaves the caller's
        // frame untouched.
        final var queries = new HashMap<>(input.queries());
        queries.putAll(BedrockAttachableBindings.queries());
        queries.put("owner_identifier", "minecraft:player");
        // True only when the queried names include "minecraft:player", since every owner here is a
        // player.
        queries.put("is_owner_identifier_any", (BedrockActorAnimation.Query) names -> names.contains("minecraft:player"));
        final var actor = BedrockActorState.state(entity.getUUID());
        final var properties = actor == null ? Map.<String, Object>of() : actor.properties();
        for (final var slot : firstPerson ? List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND) : SLOTS) {
            // First person takes the passed main or off stack; third person reads the entity's
            // slot.
            final var stack = firstPerson ? slot == EquipmentSlot.MAINHAND ? main : off : entity.getItemBySlot(slot);
            final var context = Map.<String, Object>of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "item_slot", slotName(slot)
            );
            try {
                final var identity = identify(
                    stack,
                    packs,
                    selectors.computeIfAbsent(entity, avatar -> new BedrockAttachableSelection()),
                    properties,
                    new BedrockActorAnimation.Frame(queries, input.variables(), context)
                );
                // Variants other than "default" come from custom model data strings and produce no
                // parent setup.
                if (identity == null || !identity.variant().equals("default")) continue;
                final var resource = RESOURCES.computeIfAbsent(
                    identity.identifier(),
                    s -> load(identity.identifier(), packs)
                ).orElse(null);
                // && binds tighter than ||: skip when the resource failed to load, or when a hand
                // slot has no geometry that can bind to the owner.
                if (resource == null
                    || (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)
                    && !hasHeldGeometry(resource, packs)) continue;
                // Caches per slot and perspective, e.g. "main_hand" + true gives "main_handtrue",
                // because the context holds is_first_person and item_slot.
                final var key = slotName(slot) + firstPerson;
                var setup = resource.parentSetup.get(key);
                if (setup == null) {
                    setup = new BedrockActorAnimation.ParentSetup(
                        resource.definition.getScripts().parentSetup(),
                        context
                    );
                    resource.parentSetup.put(key, setup);
                }
                result.add(setup);
            } catch (final IOException | RuntimeException ignored) {
            }
        }
        // Returns an immutable copy; an empty list when no slot produced a setup.
        return List.copyOf(result);
    }

    private static List<Surface> extract(
        final Avatar entity,
        final AvatarRenderState state,
        final float partialTick,
        final boolean firstPerson,
        final ItemStack main,
        final ItemStack off,
        final BedrockActorAnimation.Frame input
    ) {
        final var packs = resources(entity);
        if (packs == null) return List.of();
        final var gui = BedrockGuiActorContext.current();
        // First person always uses FIRST_PERSON, even in a GUI; third person uses EQUIPPED, or the
        // GUI context's "attachable_equipment" map when a GUI context is active.
        final Map<Avatar, BedrockEquipmentCache<Equipped>> equipmentCache = firstPerson
            ? FIRST_PERSON
            : gui == null
                ? EQUIPPED
                : gui.resource(packs, "attachable_equipment", WeakHashMap::new);
        final Map<Avatar, BedrockAttachableSelection> selectors = gui == null
            ? SELECTORS
            : gui.resource(packs, "attachable_selectors", WeakHashMap::new);
        final var equipment = equipmentCache.computeIfAbsent(entity, avatar -> new BedrockEquipmentCache<>());
        final var result = new ArrayList<Surface>();
        // Later puts overwrite earlier keys, so geometry queries, is_invisible, binding queries,
        // is_in_ui and the owner queries override any same-named actor query.
        final var queries = new HashMap<>(input == null
            ? BedrockPlayerSkins.actorQueries(entity, state, partialTick)
            : input.queries());
        queries.putAll(BedrockPlayerSkins.geometryQueries(state));
        queries.put("is_invisible", state.isInvisible);
        queries.putAll(BedrockAttachableBindings.queries());
        if (gui != null) queries.put("is_in_ui", true);
        queries.put("owner_identifier", "minecraft:player");
        queries.put("is_owner_identifier_any", (BedrockActorAnimation.Query) names -> names.contains("minecraft:player"));
        final var actor = BedrockActorState.state(entity.getUUID());
        final var properties = actor == null ? Map.<String, Object>of() : actor.properties();
        for (final var slot : firstPerson ? List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND) : SLOTS) {
            final var stack = firstPerson ? slot == EquipmentSlot.MAINHAND ? main : off : entity.getItemBySlot(slot);
            final var hand = slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            // A hand slot is skipped for enchanted-glint items, banner-patterned items, or when
            // the skin's rendering options set enable_attachables to false; no surface is
            // produced, so that hand keeps its vanilla rendering.
            if (hand
                && (stack.hasFoil()
                || stack.has(DataComponents.BANNER_PATTERNS)
                || !BedrockPlayerSkins.options(state.skin).rendering().getOrDefault("enable_attachables", true))) continue;
            final var context = Map.<String, Object>of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "item_slot", slotName(slot)
            );
            // Copied per slot so each stack's get_animation_frame does not leak into later slots.
            final var itemQueries = new HashMap<>(queries);
            itemQueries.put("get_animation_frame", BedrockFirstPersonItemRendering.animationFrame(stack));
            final var variables = Map.of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "is_enchanted", stack.hasFoil() ? 1.0F : 0.0F
            );
            ItemIdentity identity;
            try {
                identity = identify(
                    stack,
                    packs,
                    selectors.computeIfAbsent(entity, avatar -> new BedrockAttachableSelection()),
                    properties,
                    new BedrockActorAnimation.Frame(itemQueries, variables, context)
                );
            } catch (final IOException | RuntimeException invalid) {
                // Set.add returns false for a name already present, so repeated failures for the
                // same item are not logged again.
                if (FAILED_SELECTIONS.add(stack.getItem().toString())) {
                    ViaFabricPlusBedrock.impl().logger().warn("Could not select equipped attachable for {}", stack.getItem(), invalid);
                }
                // A failed selection is treated like an unidentified item, and the slot is passed
                // to the cache with a null identity.
                identity = null;
            }
            // Effectively final copy so the supplier lambda below can capture it.
            final var selectedIdentity = identity;
            // Non-default or missing identities are passed as null; the supplier resolves the
            // cached Resource and wraps it with controllers and playback, returning null when the
            // load failed.
            final var entry = equipment.update(
                slot,
                identity == null || !identity.variant().equals("default") ? null : identity,
                state.ageInTicks,
                () -> {
                    final var resource = RESOURCES.computeIfAbsent(
                        selectedIdentity.identifier(),
                        s -> load(
                            selectedIdentity.identifier(),
                            packs
                        )
                    ).orElse(null);
                    return resource == null
                        ? null
                        : new Equipped(
                            resource,
                            new BedrockPlayerControllers(
                                resource.definition,
                                packs.getRenderControllers().renderControllers()
                            ),
                            resource.animation == null ? null : resource.animation.playback()
                        );
                }
            );
            if (entry == null) continue;
            final var equipped = entry.value();
            try {
                // Elapsed time is measured by the cache entry from state.ageInTicks, and it drives
                // both animation sampling and controller selection.
                final var elapsed = entry.elapsed(state.ageInTicks);
                // Without animation playback the bone pose is empty; otherwise it is sampled with
                // the same per-slot frame used for identification.
                final var pose = equipped.playback == null
                    ? Map.<String, BedrockBoneAnimation.Transform>of()
                    : equipped.playback.sample(
                        elapsed,
                        new BedrockActorAnimation.Frame(itemQueries, variables, context),
                        false,
                        null
                    );
                // Without playback, controllers choose surfaces from properties, queries and
                // variables; with playback, the playback chooses the render controllers.
                final var selection = equipped.playback == null
                    ? equipped.controllers.select(
                        elapsed,
                        properties,
                        itemQueries,
                        variables,
                        context
                    )
                    : equipped.playback.renderControllers(equipped.controllers);
                final var slotSurfaces = new ArrayList<Surface>();
                // All-or-nothing per slot: one unsupported surface drops every surface of that
                // slot, so vanilla equipment for that slot is left visible.
                var supported = true;
                for (final var selected : selection.surfaces()) {
                    final var controller = packs.getRenderControllers()
                        .renderControllers()
                        .get(selected.controller());
                    // Only controllers whose materials map has the single key "*" are handled; any
                    // other material mapping marks the slot unsupported.
                    if (controller == null
                        || !controller.materialsMap().keySet().equals(Set.of("*"))) {
                        supported = false;
                        break;
                    }
                    // The newline separator keeps geometry and texture apart in one key; models,
                    // held bindings and failures are all cached per key.
                    final var modelKey = selected.geometry() + '\n' + selected.texture();
                    // A key that failed materialization earlier is rejected at once instead of
                    // being rebuilt each frame.
                    if (equipped.resource.unsupportedModels.contains(modelKey)) {
                        supported = false;
                        break;
                    }
                    var geometry = packs.getModels().entityModels().get(selected.geometry());
                    final var spriteGeometry = TEXTURE_MESHES.get(selected.geometry());
                    // Texture-mesh geometry is built from the texture's pixels only while no model
                    // is cached for this key; after that the cached model is reused.
                    if (spriteGeometry != null && !equipped.resource.models.containsKey(modelKey)) {
                        try {
                            geometry = BedrockTextureMeshes.materialize(
                                spriteGeometry,
                                texturePixels(
                                    selected.texture(),
                                    packs
                                ),
                                selected.texture(),
                                equipped.resource.definition.getTextures()
                            );
                        } catch (final IllegalArgumentException invalid) {
                            // Recorded so later frames skip this geometry and texture pair until
                            // clear().
                            equipped.resource.unsupportedModels.add(modelKey);
                            supported = false;
                            break;
                        }
                    }
                    final var texture = texture(selected.texture(), packs);
                    // Surfaces whose material has no alpha-test definition are unsupported.
                    final var material = materials.alphaTest(selected.material()).orElse(null);
                    // Also rejects a geometry whose parents all have no cubes, but only before a
                    // model is cached, and a texture that could not be registered.
                    if (geometry == null
                        || (!equipped.resource.models.containsKey(modelKey)
                            && geometry.getParents().stream().allMatch(parent -> parent.getCubes().isEmpty()))
                        || texture == null
                        || material == null) {
                        supported = false;
                        break;
                    }
                    // Geometries without explicit bindings get an empty map; otherwise the binding
                    // targets are resolved by the controllers or by the playback, matching how the
                    // surfaces were chosen.
                    final var binding = BINDINGS.get(selected.geometry());
                    final var bindings = binding == null
                        ? Map.<String, String>of()
                        : equipped.playback == null
                        ? equipped.controllers.bindings(binding)
                        : equipped.playback.bindings(binding);
                    // Held items must bind to owner bones that exist in the player's skin
                    // geometry, or the hand slot is dropped; the resolver is cached per model key.
                    if (hand) {
                        var heldBindings = equipped.resource.heldBindings.get(modelKey);
                        if (heldBindings == null) {
                            heldBindings = new BedrockHeldAttachableBindings(geometry);
                            equipped.resource.heldBindings.put(modelKey, heldBindings);
                        }
                        final var ownerBones = heldBindings.ownerBones(bindings);
                        if (ownerBones.isEmpty()
                            || !BedrockPlayerSkins.hasBindingBones(state, ownerBones.get())) {
                            supported = false;
                            break;
                        }
                    }
                    // One Model per geometry and texture key, shared by every avatar wearing this
                    // attachable.
                    var model = equipped.resource.models.get(modelKey);
                    if (model == null) {
                        model = model(geometry);
                        equipped.resource.models.put(modelKey, model);
                    }
                    slotSurfaces.add(new Surface(
                        slot,
                        model,
                        texture,
                        selected,
                        pose,
                        bindings,
                        renderType(
                            texture,
                            selected,
                            material
                        )
                    ));
                }
                // Surfaces are added only when every surface of the slot passed the checks above.
                if (supported) result.addAll(slotSurfaces);
            } catch (final IOException | RuntimeException invalid) {
                // The failed flag limits logging to once per equipped entry; the slot still yields
                // nothing on every later failure.
                if (!equipped.failed) {
                    ViaFabricPlusBedrock.impl().logger().warn("Could not evaluate equipped attachable {}", identity.identifier(), invalid);
                }
                equipped.failed = true;
            }
        }
        // In third person, each slot that produced surfaces has its vanilla equipment blanked in
        // the render state so it is not drawn as well; repeated surfaces for a slot just blank it
        // again.
        if (!firstPerson) {
            for (final var surface : result) {
                switch (surface.slot()) {
                    case HEAD -> {
                        state.headItem.clear();
                        state.headEquipment = ItemStack.EMPTY;
                    }
                    case CHEST -> state.chestEquipment = ItemStack.EMPTY;
                    case LEGS -> state.legsEquipment = ItemStack.EMPTY;
                    case FEET -> state.feetEquipment = ItemStack.EMPTY;
                    case MAINHAND, OFFHAND -> {
                        // Maps the slot to a screen side: MAINHAND with a right main arm gives
                        // right, and OFFHAND with a left main arm also gives right, since both
                        // comparisons are false.
                        final var right = (surface.slot() == EquipmentSlot.MAINHAND) == (entity.getMainArm() == HumanoidArm.RIGHT);
                        if (right) state.rightHandItemState.clear();
                        else state.leftHandItemState.clear();
                    }
                    // Surfaces only get slots from SLOTS, so the cases above cover every slot that
                    // can reach here.
                    default -> throw new IllegalStateException(
                        "Unsupported equipped attachable slot: " + surface.slot()
                    );
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * True when any geometry of the attachable has a binding path to the owner; resolvers are
     * cached in heldBindings under the bare geometry identifier, which is a different key form
     * from extract()'s geometry-plus-texture keys.
     */
    private static boolean hasHeldGeometry(final Resource resource, final ResourcePackStorage packs) {
        for (final var identifier : resource.definition.getGeometries().values()) {
            final var binding = BINDINGS.get(identifier);
            final var heldBindings = resource.heldBindings.computeIfAbsent(
                identifier,
                s -> new BedrockHeldAttachableBindings(
                    packs.getModels().entityModels().get(identifier),
                    textureMeshBones(identifier)
                )
            );
            if (heldBindings.hasBindingPath(binding == null ? Set.of() : binding.bones())) return true;
        }
        return false;
    }

    /**
     * Names of bones whose texture_meshes array is non-empty; an empty set when the geometry has
     * no texture-mesh entry.
     */
    private static Set<String> textureMeshBones(final String identifier) {
        final var geometry = TEXTURE_MESHES.get(identifier);
        if (geometry == null) return Set.of();
        final var bones = new HashSet<String>();
        for (final var value : geometry.getAsJsonArray("bones")) {
            final var bone = value.getAsJsonObject();
            if (bone.has("texture_meshes") && !bone.getAsJsonArray("texture_meshes").isEmpty()) {
                bones.add(bone.get("name").getAsString());
            }
        }
        return Set.copyOf(bones);
    }

    /**
     * Packs are read bottom to top, so a higher pack's geometry with the same identifier replaces
     * a lower one's bindings. Both the "minecraft:geometry" array format and top-level "geometry."
     * keys are read. A bad file is logged and skipped.
     */
    private static void explicitBindings(final ResourcePackStorage packs) {
        for (final var pack : packs.getPackStackBottomToTop()) {
            for (final var path : pack.content().getFilesDeep("models/entity/", ".json")) {
                try {
                    final var document = pack.content().getJson(path);
                    if (document.has("minecraft:geometry")) {
                        for (final var value : document.getAsJsonArray("minecraft:geometry")) {
                            final var geometry = value.getAsJsonObject();
                            binding(geometry.getAsJsonObject("description").get("identifier").getAsString(), geometry);
                        }
                    } else {
                        for (final var entry : document.entrySet()) {
                            if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                                binding(entry.getKey(), entry.getValue().getAsJsonObject());
                            }
                        }
                    }
                } catch (final RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger().warn("Could not inspect attachable geometry bindings {}", path, invalid);
                }
            }
        }
    }

    /**
     * The geometry is re-parsed from its text because BedrockAttachableBindings takes a
     * com.google.gson object, while pack JSON uses the ViaVersion-bundled gson types.
     */
    private static void binding(final String identifier, final JsonObject geometry) {
        try {
            BINDINGS.put(identifier, new BedrockAttachableBindings(
                JsonParser.parseString(geometry.toString()).getAsJsonObject()
            ));
            // Removed first, so a higher pack whose geometry has no texture meshes clears an entry
            // left by a lower pack.
            TEXTURE_MESHES.remove(identifier);
            if (geometry.has("bones")
                && geometry.getAsJsonArray("bones").asList().stream()
                .anyMatch(value -> value.getAsJsonObject().has("texture_meshes"))) {
                // Deep copy, so the cached JSON is a separate tree from the pack document it was
                // read from.
                TEXTURE_MESHES.put(identifier, geometry.deepCopy());
            }
        } catch (final IOException invalid) {
            // Rethrown as a RuntimeException, which explicitBindings() catches per file.
            throw new IllegalArgumentException("Invalid native binding", invalid);
        }
    }

    /**
     * Bedrock names for the hand slots; armor slots use their vanilla names, e.g. HEAD gives
     * "head".
     */
    private static String slotName(final EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> "main_hand";
            case OFFHAND -> "off_hand";
            default -> slot.getName();
        };
    }

    /**
     * Empty or null stacks have no attachable. Items carrying native Bedrock metadata go through
     * the avatar's selector and are always the "default" variant; other items are matched by item
     * model.
     */
    private static ItemIdentity identify(
        final ItemStack stack,
        final ResourcePackStorage packs,
        final BedrockAttachableSelection selector,
        final Map<String, Object> properties,
        final BedrockActorAnimation.Frame frame
    ) throws IOException {
        if (stack == null || stack.isEmpty()) return null;
        final var nativeData = stack.get(DataComponents.CUSTOM_DATA);
        final var nativeIdentifier = BedrockItemMetadata.get(nativeData).identifier();
        if (nativeIdentifier != null) {
            final var definition = selector.select(
                packs.getAttachables(),
                nativeIdentifier,
                properties,
                frame
            );
            return definition == null ? null : new ItemIdentity(definition.identifier(), "default");
        }
        final var model = stack.get(DataComponents.ITEM_MODEL);
        final var data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return identify(
            model,
            data == null ? List.of() : data.strings(),
            packs.getAttachables().attachables().keySet()
        );
    }

    /**
     * Matches item models of the form viabedrock:attachables/<safe identifier>. If two candidates
     * map to the same safe path, the result is null rather than an arbitrary pick. The variant is
     * the first custom model data string, or "default" when there are none.
     */
    static ItemIdentity identify(
        final Identifier model,
        final List<String> variants,
        final Set<String> identifiers
    ) {
        if (model == null
            || !model.getNamespace().equals("viabedrock")
            || !model.getPath().startsWith("attachables/")) return null;
        String identifier = null;
        for (final var candidate : identifiers) {
            if (!model.getPath().equals("attachables/" + StringUtil.makeIdentifierValueSafe(candidate))) continue;
            if (identifier != null) return null;
            identifier = candidate;
        }
        return identifier == null
            ? null
            : new ItemIdentity(identifier, variants.isEmpty() ? "default" : variants.getFirst());
    }

    /**
     * An unknown identifier makes get() return null and throw a RuntimeException, which ends here
     * like a failed read, with a warning and an empty result.
     */
    private static Optional<Resource> load(final String identifier, final ResourcePackStorage packs) {
        try {
            final var definition = packs.getAttachables().attachables().get(identifier).attachableData();
            return Optional.of(new Resource(
                definition,
                BedrockActorAnimation.serverAttachable(packs, identifier)
            ));
        } catch (final IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not load equipped attachable {}", identifier, invalid);
            return Optional.empty();
        }
    }

    /**
     * The animated model is built once; each draw reapplies the pose, the owner-bone binding and
     * the surface visibility from its Draw before rendering.
     */
    private static Model<Draw> model(final BedrockGeometryModel geometry) {
        final var animated = BedrockGeometry.animatedModel(geometry, Map.of());
        return new Model<>(animated.model().root(), RenderTypes::entityCutout) {
            @Override
            public void setupAnim(final Draw draw) {
                animated.pose(draw.pose());
                animated.bind(draw.deformations(), draw.ownerBones(), draw.bindings());
                animated.visibility(draw.selection().visibility());
            }
        };
    }

    /**
     * Searches from the top pack down, so the highest pack providing the image wins; null when
     * none does.
     */
    private static BufferedImage texturePixels(final String path, final ResourcePackStorage packs) {
        for (final var pack : packs.getPackStackTopToBottom()) {
            final var image = pack.content().getShortnameImage(path);
            if (image != null) return image.getImage();
        }
        return null;
    }

    /**
     * Only successful registrations are cached, so a missing or oversized image is looked up again
     * on later calls. The first pack holding the image decides: a zero-sized or over-4096 image
     * returns null without trying lower packs.
     */
    private static Identifier texture(final String path, final ResourcePackStorage packs) {
        final var cached = TEXTURES.get(path);
        if (cached != null) return cached;
        for (final var pack : packs.getPackStackTopToBottom()) {
            final var image = pack.content().getShortnameImage(path);
            if (image == null) continue;
            final var pixels = image.getImage();
            if (pixels == null
                || pixels.getWidth() < 1
                || pixels.getHeight() < 1
                || pixels.getWidth() > 4096
                || pixels.getHeight() > 4096) return null;
            final var nativeImage = new NativeImage(pixels.getWidth(), pixels.getHeight(), false);
            for (int y = 0; y < pixels.getHeight(); y++) {
                for (int x = 0; x < pixels.getWidth(); x++) {
                    // For example ARGB 0xFF112233 becomes 0xFF332211: green and alpha stay, 0x33
                    // moves up to bits 16-23 and 0x11 moves down to bits 0-7.
                    final var argb = pixels.getRGB(x, y);
                    // ARGB to ABGR: swap the red and blue channels
                    nativeImage.setPixelABGR(
                        x,
                        y,
                        (argb & 0xFF00FF00)
                            | ((argb & 0x000000FF) << 16)
                            | ((argb >>> 16) & 0x000000FF)
                    );
                }
            }
            // Numbered by cache size, so the first texture is attachables/0, and numbering
            // restarts after clear() empties the map.
            final var id = Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "attachables/" + TEXTURES.size()
            );
            // Registered with the texture manager and released again in clear().
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, nativeImage));
            TEXTURES.put(path, id);
            return id;
        }
        return null;
    }

    /**
     * Cached per texture, material, lighting flags, light multiplier, UV transform and the current
     * nether-lighting mode, so a change in nether lighting yields a separate render type.
     */
    private static RenderType renderType(
        final Identifier texture,
        final BedrockPlayerControllers.Surface selection,
        final BedrockActorMaterialDefinitions.AlphaTest material
    ) {
        final var key = new MaterialKey(
            texture,
            material,
            selection.ignoreLighting(),
            selection.lightMultiplier(),
            selection.uv(),
            BedrockActorRenderTypes.usesNetherLighting()
        );
        return RENDER_TYPES.computeIfAbsent(key, value -> {
            final var uv = value.uv();
            return BedrockActorRenderTypes.create(
                value.texture(),
                value.material().cull(),
                value.ignoreLighting(),
                value.material().emissive(),
                value.multiplier(),
                new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()),
                value.nether()
            );
        });
    }

    /**
     * Textures are released before TEXTURES is emptied, since their ids are only held in that map.
     * Nulling currentPacks makes the next resources() call reload materials and bindings.
     */
    public static void clear() {
        EQUIPPED.clear();
        SELECTORS.clear();
        RESOURCES.clear();
        if (!TEXTURES.isEmpty()) TEXTURES.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        RENDER_TYPES.clear();
        BINDINGS.clear();
        TEXTURE_MESHES.clear();
        FIRST_PERSON.clear();
        FAILED_SELECTIONS.clear();
        TEXTURES.clear();
        currentPacks = null;
        currentLevel = null;
        materials = null;
    }

    /**
     * Render-state holder for the surfaces produced by extract().
     */
    public interface State {
        List<Surface> bedrockAttachables();

        void bedrockAttachables(List<Surface> surfaces);
    }

    /**
     * Only the "default" variant is rendered or used for parent setup.
     */
    record ItemIdentity(String identifier, String variant) {}

    /**
     * One drawable piece of an attachable: a shared model with its texture, selected surface,
     * sampled pose, bindings and cached render type.
     */
    public record Surface(
        EquipmentSlot slot,
        Model<Draw> model,
        Identifier texture,
        BedrockPlayerControllers.Surface selection,
        Map<String, BedrockBoneAnimation.Transform> pose,
        Map<String, String> bindings,
        RenderType renderType
    ) {
    }

    /**
     * Per-draw inputs read by the model's setupAnim, applied to the animated model before each
     * render.
     */
    public record Draw(
        Map<String, Matrix4f> deformations,
        Map<String, Matrix4f> ownerBones,
        Map<String, String> bindings,
        BedrockPlayerControllers.Surface selection,
        Map<String, BedrockBoneAnimation.Transform> pose
    ) {
    }

    /**
     * Record equality over all fields makes this the RENDER_TYPES cache key.
     */
    private record MaterialKey(
        Identifier texture,
        BedrockActorMaterialDefinitions.AlphaTest material,
        boolean ignoreLighting,
        float multiplier,
        BedrockPlayerControllers.Uv uv,
        boolean nether
    ) {
    }

    /**
     * Per-identifier data shared by every avatar, holding models, held bindings, parent setups and
     * failed model keys until clear().
     */
    private static final class Resource {
        private final BedrockAttachableData definition;
        private final BedrockActorAnimation animation;
        private final Map<String, Model<Draw>> models = new HashMap<>();
        private final Set<String> unsupportedModels = new HashSet<>();
        private final Map<String, BedrockHeldAttachableBindings> heldBindings = new HashMap<>();
        private final Map<String, BedrockActorAnimation.ParentSetup> parentSetup = new HashMap<>();

        private Resource(final BedrockAttachableData definition, final BedrockActorAnimation animation) {
            this.definition = definition;
            this.animation = animation;
        }
    }

    /**
     * Per-avatar, per-slot wrapper pairing a shared Resource with its own controllers and
     * playback; failed stops repeated evaluation warnings.
     */
    private static final class Equipped {
        private final Resource resource;
        private final BedrockPlayerControllers controllers;
        private final BedrockActorAnimation.Playback playback;
        private boolean failed;

        private Equipped(
            final Resource resource,
            final BedrockPlayerControllers controllers,
            final BedrockActorAnimation.Playback playback
        ) {
            this.resource = resource;
            this.controllers = controllers;
            this.playback = playback;
        }
    }
}
