/*
 * Describes a toggle parsed from UI JSON properties and tracks each instance's checked and hover
 * state. State applies button and hover events by the definition's rules. It returns a Change with
 * the new value, or null when nothing changed. The caller must pass radio changes to the other
 * States through sibling, so that one toggle per group stays checked; non-radio toggles simply
 * flip.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.math.BigInteger;

import com.google.gson.JsonObject;

public record NativeUiToggle(boolean radio, boolean defaultChecked, boolean directional, boolean toggleOnHover,
                             int group, int onButton, int offButton, int forcedIndex, int defaultSelected) {
    public static NativeUiToggle parse(JsonObject properties) {
        return new NativeUiToggle(
                NativeUiScene.flag(properties, "radio_toggle_group", false),
                NativeUiScene.flag(properties, "toggle_default_state", false),
                NativeUiScene.flag(properties, "enable_directional_toggling", false),
                NativeUiScene.flag(properties, "toggle_on_hover", false),
                NativeUiInput.symbol(string(properties, "toggle_name")),
                NativeUiInput.symbol(string(properties, "toggle_on_button")),
                NativeUiInput.symbol(string(properties, "toggle_off_button")),
                integer(properties, "toggle_group_forced_index", -1),
                integer(properties, "toggle_group_default_selected", 0)
        );
    }

    private static String string(JsonObject properties, String key) {
        var value = properties.get(key);
        // Missing, non-primitive or non-string values become the empty string.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    private static int integer(JsonObject properties, String key, int fallback) {
        var value = properties.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        var encoded = value.getAsString();
        // Decimal and exponent forms are rejected up front, so a value like 1.5 or 2e3 falls back
        // instead of being read as an integer.
        if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) {
            return fallback;
        }
        try {
            var parsed = new BigInteger(encoded);
            return parsed.bitLength() <= Long.SIZE - 1 ? parsed.intValue() : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public int index(int collectionIndex) {
        // A non-negative forced index replaces the toggle's position in its collection.
        return forcedIndex >= 0 ? forcedIndex : collectionIndex;
    }

    public boolean initialChecked(int collectionIndex) {
        // For radio toggles the default comes from matching the group's default selection. For
        // example, with no forced index and default_selected 0, only the first toggle of the
        // collection starts checked.
        return radio ? index(collectionIndex) == defaultSelected : defaultChecked;
    }

    public static final class State {
        private final NativeUiToggle definition;
        private final int index;
        private boolean checked;
        private boolean hovered;

        public State(NativeUiToggle definition, int collectionIndex) {
            this.definition = definition;
            this.index = definition.index(collectionIndex);
            this.checked = definition.initialChecked(collectionIndex);
        }

        public boolean checked() {
            return this.checked;
        }

        /**
         * Sets the state from outside without producing a Change, so no sibling or controller
         * update follows.
         */
        public void bindChecked(boolean checked) {
            this.checked = checked;
        }

        public Change button(NativeUiInput.ButtonEvent event, boolean enabled) {
            // Disabled toggles and events that are not transitions are ignored.
            if (!enabled || !event.transition()) return null;
            if (event.target() == this.definition.onButton) {
                // The on button only acts on directional toggles that are currently off, and the
                // off button only on ones currently on. The on button is checked first, so it wins
                // if both names give the same symbol.
                if (!this.definition.directional || this.checked) return null;
                this.checked = true;
            } else if (event.target() == this.definition.offButton) {
                if (!this.definition.directional || !this.checked) return null;
                // An off button leaves a radio toggle checked; a radio choice is cleared only
                // through sibling.
                this.checked = this.definition.radio;
            } else {
                // Any other button checks a radio toggle and flips a plain one.
                this.checked = this.definition.radio || !this.checked;
            }
            return change(true);
        }

        public Change hover(boolean hovered) {
            if (this.hovered == hovered) return null;
            this.hovered = hovered;
            // Only entering hover toggles, and only when toggle_on_hover is set. The resulting
            // Change does not notify the controller, unlike button changes.
            if (!hovered || !this.definition.toggleOnHover) return null;
            this.checked = this.definition.radio || !this.checked;
            return change(false);
        }

        private Change change(boolean notifyController) {
            return new Change(this.definition.group, this.index, this.checked, notifyController, this.definition.radio);
        }

        public void sibling(Change change) {
            // Clears this toggle when another index in the same radio group changed; the toggle
            // that produced the change keeps its own state.
            if (change.radio && change.group == this.definition.group && change.index != this.index) {
                this.checked = false;
            }
        }
    }

    public record Change(int group, int index, boolean checked, boolean notifyController, boolean radio) {
    }
}
