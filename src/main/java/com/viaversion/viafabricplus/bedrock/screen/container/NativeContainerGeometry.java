/*
 * Turns a list of laid-out UI draws into hit-test regions for a native inventory screen, and
 * checks each node's authored button mappings along the way, throwing on any inconsistent layout.
 * The constructor builds an immutable front-to-back list of regions. hovered, recipe, preference
 * and closes all walk that list and answer from the first region that contains the point, so the
 * topmost control wins. Slot indices of every mapped node are recorded separately, so
 * requireAuthoredCoverage and requireComplete can check that the layout reaches the slots it must.
 * Cooking mode adds preference and navigation controls, plus stricter checks on globally scoped
 * inputs.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raphimc.viabedrock.api.model.NativeCookingAction;

final class NativeContainerGeometry {
    /**
     * The only keys a recipe_actions entry may carry; recipe() throws if an entry has any other
     * key.
     */
    private static final Set<String> RECIPE_MAPPING_FIELDS = Set.of("from_button_id", "to_button_id", "mapping_type", "ignored", "consume_event");

    private final List<ControlRegion> controls;
    /**
     * Slots claimed by a mapped node, filled before the visibility filter, so hidden or disabled
     * slot nodes still count for the coverage checks.
     */
    private final Set<Integer> registered = new HashSet<>();
    /**
     * Set when any cooking node is mapped for navigation, including nodes that end up with no
     * region because they are invisible.
     */
    private boolean navigation;

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount) {
        this(draws, slotCount, Map.of());
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions) {
        this(draws, slotCount, recipeActions, false);
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions, final boolean cooking) {
        // First pass over all draws: the targets of every GLOBAL-scope mapping and hover binding,
        // because validateActions on one node must see global targets declared by any other node.
        final Set<Integer> reinjected = new HashSet<>();
        if (cooking) {
            for (final NativeUiPresentation.Draw draw : draws) {
                final NativeUiInput input = NativeUiInput.parse(draw.box().node().properties());
                for (final NativeUiInput.Mapping mapping : input.mappings()) if (mapping.scope() == NativeUiInput.Scope.GLOBAL) reinjected.add(mapping.target());
                for (final NativeUiInput.HoverBinding mapping : input.hoverBindings()) if (mapping.scope() == NativeUiInput.Scope.GLOBAL) reinjected.add(mapping.target());
            }
        }
        final List<ControlRegion> regions = new ArrayList<>();
        for (final NativeUiPresentation.Draw draw : draws) {
            final NativeUiLayout.Box box = draw.box();
            final NativeUiScene.Node node = box.node();
            final RecipeControl recipe = recipe(node, draw.enabled(), recipeActions);
            final NativeCookingPreferenceControl preference = cooking ? NativeCookingPreferenceControl.parse(node) : null;
            final boolean navigation = cooking && NativeCookingNavigation.mapped(node);
            // Validation runs before the skip checks below, so nodes that produce no region still
            // have their button mappings checked.
            validateActions(node, recipe, cooking, reinjected);
            final boolean mappedSlot = node.properties().has("inventory_actions") && node.properties().has("inventory_slot");
            final boolean command = node.type().equals("button") && node.string("inventory_command", "").equals("close");
            if (mappedSlot && recipe != null) throw new IllegalArgumentException("Recipe control cannot also own an inventory slot");
            if (navigation && (mappedSlot || recipe != null)) throw new IllegalArgumentException("Native navigation cannot also own an inventory or recipe action");
            this.navigation |= navigation;
            // A node with no slot, close command, recipe, preference or navigation role gets no
            // region and therefore never hides controls beneath it.
            if (!mappedSlot && !command && recipe == null && preference == null && !navigation) continue;
            // Controls that are not slots carry -1, which hovered passes through and contains
            // rejects.
            final int slot = mappedSlot ? node.properties().get("inventory_slot").getAsInt() : -1;
            if (mappedSlot && (slot < 0 || slot >= slotCount)) throw new IllegalArgumentException("Invalid native inventory slot");
            // Registration happens before the visibility check on the next line, so a disabled
            // slot is still counted as authored.
            if (mappedSlot) this.registered.add(slot);
            // Disabled draws, draws with non-positive alpha and draws with zero visible width or
            // height are not hit-testable; the negated comparisons also reject NaN.
            if (!draw.enabled() || !(draw.alpha() > 0) || !(box.visibleBounds().width() > 0) || !(box.visibleBounds().height() > 0)) continue;
            regions.add(new ControlRegion(slot, closeInputs(node), recipe, preference, box.bounds(), box.clip(), box.layer()));
        }
        // Later draws come first. The sort is stable, so draws within one layer keep that order.
        // For example, A(layer 1), B(layer 2), C(layer 1) reverse to C, B, A and sort to B, C, A.
        final ArrayList<ControlRegion> frontToBack = new ArrayList<>(regions.reversed());
        frontToBack.sort(Comparator.comparingDouble(ControlRegion::layer).reversed());
        this.controls = List.copyOf(frontToBack);
    }

    /**
     * Collects the source inputs whose non-ignored "pressed" mappings target menu exit, but only
     * on a node whose inventory command is close; an empty source is dropped.
     */
    private static Set<String> closeInputs(final NativeUiScene.Node node) {
        if (!node.string("inventory_command", "").equals("close") || !node.properties().has("button_mappings")) return Set.of();
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            if (mapping.has("ignored") && mapping.get("ignored").getAsBoolean()) continue;
            if (!NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")) continue;
            if (!Set.of("button.menu_exit", "button.try_menu_exit").contains(NativeUiScene.string(mapping, "to_button_id", ""))) continue;
            inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
        }
        inputs.remove("");
        return Set.copyOf(inputs);
    }

    /**
     * Parses recipe_actions into a map from source input to cooking mode; returns null when the
     * node has none. The node must be a recipe_book button with a recipe_id and no slot of its
     * own. Each non-ignored entry must use only allowed keys, have string ids and a pressed type,
     * have consume_event true if present, and also appear in button_mappings. A mode is checked
     * against authority only when the draw is enabled.
     */
    private static RecipeControl recipe(final NativeUiScene.Node node, final boolean enabled, final Map<Integer, Set<String>> authority) {
        if (!node.properties().has("recipe_actions")) return null;
        if (!node.type().equals("button") || !node.string("collection", "").equals("recipe_book") || !node.properties().has("recipe_id") || node.properties().has("inventory_slot") || node.properties().has("inventory_actions")) throw new IllegalArgumentException("Recipe input has no distinct authored cell");
        // intValueExact throws ArithmeticException for a fractional id or one outside int range.
        final int id = node.properties().get("recipe_id").getAsBigDecimal().intValueExact();
        final Map<String, NativeCookingAction.Mode> inputs = new HashMap<>();
        for (final JsonElement value : node.properties().getAsJsonArray("recipe_actions")) {
            final JsonObject mapping = value.getAsJsonObject();
            if (mapping.has("ignored")) {
                if (!mapping.get("ignored").isJsonPrimitive() || !mapping.get("ignored").getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid native recipe mapping state");
                if (mapping.get("ignored").getAsBoolean()) continue;
            }
            if (!RECIPE_MAPPING_FIELDS.containsAll(mapping.keySet()) || !mappingString(mapping, "from_button_id") || !mappingString(mapping, "to_button_id") || !mappingString(mapping, "mapping_type") || mapping.has("consume_event") && (!mapping.get("consume_event").isJsonPrimitive() || !mapping.get("consume_event").getAsJsonPrimitive().isBoolean())) throw new IllegalArgumentException("Unsupported native recipe mapping attributes");
            // A target that matches no Mode's button ends with NoSuchElementException rather than
            // IllegalArgumentException.
            final NativeCookingAction.Mode mode = Arrays.stream(NativeCookingAction.Mode.values()).filter(candidate -> candidate.button().equals(NativeUiScene.string(mapping, "to_button_id", ""))).findFirst().orElseThrow();
            final String source = NativeUiScene.string(mapping, "from_button_id", "");
            // A source that also closes the menu is rejected, so one press cannot both pick a
            // recipe and exit.
            if (source.isEmpty() || !NativeUiScene.string(mapping, "mapping_type", "").equals("pressed") || mapping.has("consume_event") && !mapping.get("consume_event").getAsBoolean() || enabled && !authority.getOrDefault(id, Set.of()).contains(mode.button()) || closeInputs(node).contains(source) || !node.properties().getAsJsonArray("button_mappings").contains(mapping)) throw new IllegalArgumentException("Unsupported or unauthorized native recipe mapping");
            // Repeating the same source with the same mode is allowed; mapping it to a different
            // mode throws.
            final NativeCookingAction.Mode previous = inputs.putIfAbsent(source, mode);
            if (previous != null && previous != mode) throw new IllegalArgumentException("Ambiguous native recipe input");
        }
        // At least one source must be menu_select or menu_secondary_select; a negative id is
        // rejected only here, after all entries are parsed.
        if (id < 0 || inputs.keySet().stream().noneMatch(java.util.Set.of("button.menu_select", "button.menu_secondary_select")::contains)) throw new IllegalArgumentException("Native recipe has no supported pointer input");
        return new RecipeControl(id, Map.copyOf(inputs));
    }

    private static boolean mappingString(final JsonObject mapping, final String key) {
        return mapping.has(key) && mapping.get(key).isJsonPrimitive() && mapping.get(key).getAsJsonPrimitive().isString();
    }

    record RecipeControl(int id, Map<String, NativeCookingAction.Mode> inputs) {}

    /**
     * Builds the set of targets this button may map to from its roles: navigation targets, recipe
     * modes, slot hover for a cooking recipe, inventory action targets, and menu exit for close.
     * Throws if any non-ignored button_mappings entry targets something else. An entry with a
     * missing or empty to_button_id passes.
     */
    private static void validateActions(final NativeUiScene.Node node, final RecipeControl recipe, final boolean cooking, final Set<Integer> reinjected) {
        if (!node.type().equals("button") || !node.properties().has("button_mappings")) return;
        final Set<String> supported = new HashSet<>();
        if (cooking && NativeCookingNavigation.mapped(node)) supported.addAll(NativeCookingNavigation.TARGETS);
        if (recipe != null) recipe.inputs.values().forEach(mode -> supported.add(mode.button()));
        if (recipe != null && cooking) supported.add("button.container_slot_hovered");
        if (node.properties().has("inventory_actions")) {
            for (final JsonElement action : node.properties().getAsJsonArray("inventory_actions")) supported.add(action.getAsJsonObject().get("to_button_id").getAsString());
        }
        if (node.string("inventory_command", "").equals("close")) {
            supported.add("button.menu_exit");
            supported.add("button.try_menu_exit");
        }
        // In cooking mode, pointer targets (everything except navigation and slot hover) must not
        // be reached by a GLOBAL mapping or hover binding. They also must not be reached by a
        // mapping whose source is a globally reinjected target.
        if (cooking) {
            final Set<Integer> pointerTargets = new HashSet<>();
            for (final String target : supported) {
                if (!NativeCookingNavigation.TARGETS.contains(target) && !target.equals("button.container_slot_hovered")) pointerTargets.add(NativeUiInput.symbol(target));
            }
            final NativeUiInput input = NativeUiInput.parse(node.properties());
            if (input.mappings().stream().anyMatch(mapping -> pointerTargets.contains(mapping.target()) && (mapping.scope() == NativeUiInput.Scope.GLOBAL || reinjected.contains(mapping.source()))) || input.hoverBindings().stream().anyMatch(mapping -> pointerTargets.contains(mapping.target()) && mapping.scope() == NativeUiInput.Scope.GLOBAL)) throw new IllegalArgumentException("Unsupported native reinjected pointer action");
        }
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            final JsonElement ignored = mapping.get("ignored");
            // Only a true boolean skips an entry here; unlike recipe(), a malformed ignored value
            // is not rejected but treated as not ignored.
            if (ignored != null && ignored.isJsonPrimitive() && ignored.getAsJsonPrimitive().isBoolean() && ignored.getAsBoolean()) continue;
            final JsonElement action = mapping.get("to_button_id");
            if (action != null && !action.getAsString().isEmpty() && !supported.contains(action.getAsString())) throw new IllegalArgumentException("Unsupported native inventory button action");
        }
    }

    /**
     * Returns the slot of the topmost region under the point, so a recipe or close button drawn
     * over a slot yields -1 and hides it.
     */
    int hovered(final double x, final double y) {
        for (final ControlRegion region : this.controls) if (region.contains(x, y)) return region.slot;
        return -1;
    }

    RecipeControl recipe(final double x, final double y) {
        for (final ControlRegion region : this.controls) if (region.contains(x, y)) return region.recipe;
        return null;
    }

    NativeCookingPreferenceControl preference(final double x, final double y) {
        for (final ControlRegion region : this.controls) if (region.contains(x, y)) return region.preference;
        return null;
    }

    /**
     * True when navigation was seen on any node, or any visible region carries a preference
     * control.
     */
    boolean hasPreferences() {
        return this.navigation || this.controls.stream().anyMatch(region -> region.preference != null);
    }

    boolean hasLayoutPreferences() {
        return this.controls.stream().anyMatch(region -> region.preference != null && region.preference.kind() == NativeCookingPreferenceControl.Kind.LAYOUT);
    }

    /**
     * True only when this slot belongs to the topmost region under the point; a negative slot is
     * always false.
     */
    boolean contains(final int slot, final double x, final double y) {
        return slot >= 0 && hovered(x, y) == slot;
    }

    /**
     * Only the topmost region under the point decides; an input that closes a region underneath is
     * ignored.
     */
    boolean closes(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) if (region.contains(x, y)) return region.closeInputs.contains(input);
        return false;
    }

    /**
     * Throws if the set is empty, if any slot is outside 0..slotCount-1, or if any slot has no
     * mapped node.
     */
    void requireAuthoredCoverage(final Set<Integer> requiredSlots, final int slotCount) {
        if (requiredSlots.isEmpty()) throw new IllegalArgumentException("Native inventory has no actionable slots");
        for (final int slot : requiredSlots) {
            if (slot < 0 || slot >= slotCount) throw new IllegalArgumentException("Invalid authored inventory slot");
            if (!this.registered.contains(slot)) throw new IllegalArgumentException("Native inventory has an inaccessible authored slot");
        }
    }

    /**
     * Every slot from 0 to slotCount-1 must be registered; a slotCount of zero or less passes
     * trivially.
     */
    void requireComplete(final int slotCount) {
        for (int slot = 0; slot < slotCount; ++slot) {
            if (!this.registered.contains(slot)) throw new IllegalArgumentException("Native inventory has inaccessible slots");
        }
    }

    /**
     * The hit area is the intersection of bounds and clip; layer is used only for the
     * front-to-back ordering.
     */
    private record ControlRegion(int slot, Set<String> closeInputs, RecipeControl recipe, NativeCookingPreferenceControl preference, NativeUiLayout.Rect bounds, NativeUiLayout.Rect clip, float layer) {
        boolean contains(final double x, final double y) {
            return this.bounds.intersect(this.clip).contains(x, y);
        }
    }
}
