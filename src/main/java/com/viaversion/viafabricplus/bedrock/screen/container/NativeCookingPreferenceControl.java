/*
 * Turns a UI scene toggle node into one furnace preference control (tab, filter or layout), then
 * turns change events on that control into new furnace options. Parsing rejects any toggle that is
 * not a pure preference: no boolean toggle_state, inventory or recipe bindings, an unknown group,
 * a missing index, or a global wildcard. options() checks that an event belongs to the control,
 * then rewrites the one field that control owns. snapshot() builds options from a cooking book's
 * current state.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

record NativeCookingPreferenceControl(Kind kind, int index) {

    static NativeCookingPreferenceControl parse(final NativeUiScene.Node node) {
        // Non-toggle nodes return null so callers can skip them, while a toggle that fails any
        // check below throws instead.
        if (!node.type().equals("toggle")) return null;
        final JsonElement state = node.properties().get("toggle_state");
        if (state == null || !state.isJsonPrimitive() || !state.getAsJsonPrimitive().isBoolean() || node.properties().has("inventory_slot") || node.properties().has("inventory_actions") || node.properties().has("recipe_actions") || node.properties().has("inventory_command")) {
            throw new IllegalArgumentException("Unbound native cooking preference");
        }
        final var kind = switch (node.string("toggle_name", "")) {
            case "navigation_tab" -> Kind.TAB;
            case "toggle.enable_filtering" -> Kind.FILTER;
            case "layout_toggle" -> Kind.LAYOUT;
            default -> throw new IllegalArgumentException("Unsupported native cooking toggle group");
        };
        final var toggle = NativeUiToggle.parse(node.properties());
        // Tabs need a forced index from 1 to 5 and layout toggles one from 1 to 2; for example, a
        // layout toggle with index 3 throws. A filter carries a checked flag rather than an index,
        // so it stores -1.
        if (kind != Kind.FILTER && (toggle.forcedIndex() < 1 || toggle.forcedIndex() > (kind == Kind.TAB ? 5 : 2))) {
            throw new IllegalArgumentException("Native preference has no authored selection index");
        }
        final var input = NativeUiInput.parse(node.properties());
        if (input.options().wildcard() && input.options().wildcardScope() == NativeUiInput.Scope.GLOBAL) {
            throw new IllegalArgumentException("Unsupported recursive native global wildcard");
        }
        return new NativeCookingPreferenceControl(kind, kind == Kind.FILTER ? -1 : toggle.forcedIndex());
    }

    FurnaceOptions options(final FurnaceOptions current, final boolean forcedLayout, final NativeUiToggle.Change change) {
        final var group = switch (this.kind) {
            case TAB -> "navigation_tab";
            case FILTER -> "toggle.enable_filtering";
            case LAYOUT -> "layout_toggle";
        };
        // The event's group must equal the symbol for this control's group name, and for tabs and
        // layout the index must match too; for example, a layout control parsed with index 2
        // rejects an event with index 1.
        if (change.group() != NativeUiInput.symbol(group) || (this.kind != Kind.FILTER && change.index() != this.index)) {
            throw new IllegalArgumentException("Native preference event differs from its control");
        }
        if (this.kind == Kind.LAYOUT && forcedLayout) {
            throw new IllegalArgumentException("Unsupported forced native layout preference");
        }
        // Only the field owned by this control's kind takes the event's value; the furnace type
        // and the other two fields come from current.
        return new FurnaceOptions(
                current.furnaceType(),
                this.kind == Kind.TAB ? change.index() : current.leftTab(),
                this.kind == Kind.FILTER ? change.checked() : current.filtering(),
                this.kind == Kind.LAYOUT ? change.index() : current.layout()
        );
    }

    static FurnaceOptions snapshot(final CookingUi.Family family, final CookingUi.Book book) {
        // Families map to furnace types 1, 2 and 3, the same furnaceType values that
        // NativeFurnacePreferenceState uses as keys.
        final int type = switch (family) {
            case FURNACE -> 1;
            case BLAST_FURNACE -> 2;
            case SMOKER -> 3;
        };
        return new FurnaceOptions(type, book.tab(), book.filtering(), book.effectiveLayout());
    }

    enum Kind {
        TAB,
        FILTER,
        LAYOUT
    }

}
