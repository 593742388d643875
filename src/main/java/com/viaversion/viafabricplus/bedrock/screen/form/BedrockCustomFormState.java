/*
 * Holds the editable state of a custom form scene. It parses a format-2 scene, keeps its own copy
 * of the form and one response value per content entry, and builds a displayable BedrockFormScene
 * from them through ServerFormUi each time scene() is called. The input methods change only the
 * values or the expanded set, and most check the entry's type from its input descriptor first.
 * Call scene() again to see a change. response() checks the values against the form and packs the
 * non-null ones into an NBT compound keyed by content index.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSlider;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.raphimc.viabedrock.api.resourcepack.ui.ServerFormUi;

final class BedrockCustomFormState implements NativeUiController.Inputs {
    private final ServerFormUi resolver;
    private final JsonObject form;
    private final JsonArray values;
    /**
     * Indices of entries currently shown opened. The resolver receives this set. expand() adds or
     * removes an index, and select() removes it.
     */
    private final Set<Integer> expanded = new HashSet<>();
    /**
     * One input descriptor per content index. It is null for entries the scene gave no input for,
     * and input(index) rejects those.
     */
    private final JsonObject[] inputs;

    BedrockCustomFormState(final String source) {
        final JsonObject scene = JsonParser.parseString(source).getAsJsonObject();
        // intValueExact throws on fractional or out-of-range numbers, so a format of 2.5 is
        // rejected rather than truncated to 2.
        if (scene.get("format").getAsBigDecimal().intValueExact() != 2) {
            throw new IllegalArgumentException("Unsupported custom form scene");
        }
        final JsonObject program = scene.getAsJsonObject("program");
        this.resolver = ServerFormUi.fromProgram(program);
        this.form = program.getAsJsonObject("form").deepCopy();
        final int count = this.form.getAsJsonArray("content").size();
        this.inputs = new JsonObject[count];
        this.values = new JsonArray();
        // Seed one null per content entry so values stays aligned by index with content, even for
        // entries that never get an input.
        for (int i = 0; i < count; i++) {
            this.values.add(JsonNull.INSTANCE);
        }
        for (final JsonElement entry : scene.getAsJsonArray("inputs")) {
            final JsonObject input = entry.getAsJsonObject();
            final int index = input.get("index").getAsBigDecimal().intValueExact();
            // A second descriptor for an index already filled is rejected instead of overwriting
            // the first.
            if (index < 0 || index >= count || this.inputs[index] != null) {
                throw new IllegalArgumentException("Invalid custom form input index");
            }
            this.inputs[index] = input.deepCopy();
            this.values.set(index, input.get("value").deepCopy());
        }
        // The returned array is unused here. Because the call runs before any scene is resolved,
        // anything it throws on fails construction.
        ServerFormUi.responseValues(this.form, this.values);
    }

    BedrockFormScene scene() {
        // Resolves from the current values and expansions on every call, so each edit needs a
        // fresh call. A null result means the resolver could not handle this state.
        final JsonObject resolved = this.resolver.resolve(this.form, this.values, this.expanded);
        if (resolved == null) {
            throw new IllegalArgumentException("Unsupported custom form state");
        }
        return BedrockFormScene.parse(resolved.toString());
    }

    String type(final int index) {
        return input(index).get("type").getAsString();
    }

    @Override
    public String text(final int index) {
        return this.values.get(index).getAsString();
    }

    @Override
    public String placeholder(final int index) {
        final JsonElement value = input(index).get("placeholder");
        return value == null ? "" : value.getAsString();
    }

    @Override
    public int maxLength(final int index) {
        final JsonElement value = input(index).get("max_length");
        // Falls back to a limit of 100 characters when the descriptor has no max_length.
        return value == null ? 100 : value.getAsInt();
    }

    @Override
    public boolean isSlider(final int index) {
        return this.type(index).equals("slider") || this.type(index).equals("step_slider");
    }

    @Override
    public boolean setText(final int index, final String value) {
        if (!this.type(index).equals("input")) {
            throw new IllegalArgumentException("Not a text input");
        }
        // An over-limit value is rejected, not truncated.
        if (value.length() > this.maxLength(index)) {
            throw new IllegalArgumentException("Custom form text exceeds input limit");
        }
        // Returns false for an unchanged value so the caller can tell nothing changed. text()
        // expects the stored value to be a string.
        if (this.text(index).equals(value)) {
            return false;
        }
        this.values.set(index, new JsonPrimitive(value));
        return true;
    }

    void toggle(final int index) {
        if (!this.type(index).equals("toggle")) {
            throw new IllegalArgumentException("Not a toggle input");
        }
        // Flips the stored boolean. getAsBoolean fails if the stored value is not a boolean.
        this.values.set(index, new JsonPrimitive(!this.values.get(index).getAsBoolean()));
    }

    void expand(final int index) {
        this.input(index);
        // remove returns false when the index is absent, so one call closes an open entry and
        // opens a closed one.
        if (!this.expanded.remove(index)) {
            this.expanded.add(index);
        }
    }

    void select(final int index, final int option) {
        final JsonObject input = this.input(index);
        // The option must index into the descriptor's options array. For example, with 3 options
        // only 0 to 2 pass.
        if (!Set.of("dropdown", "step_slider").contains(this.type(index)) || option < 0
            || option >= input.getAsJsonArray("options").size()
        ) {
            throw new IllegalArgumentException("Invalid custom form option");
        }
        this.values.set(index, new JsonPrimitive(option));
        // Picking an option also closes the entry if it was expanded.
        this.expanded.remove(index);
    }

    @Override
    public void slide(final int index, final double fraction) {
        if (!Double.isFinite(fraction)) {
            throw new IllegalArgumentException("Non-finite slider input");
        }
        final JsonObject input = this.input(index);
        // The fraction is clamped to 0..1 after non-finite input was rejected above.
        final double position = Math.clamp(fraction, 0.0, 1.0);
        if (this.type(index).equals("step_slider")) {
            this.select(index, NativeUiSlider.stepIndex((float) position, input.getAsJsonArray("options").size()));
        } else if (this.type(index).equals("slider")) {
            final float min = input.get("min").getAsFloat();
            final float max = input.get("max").getAsFloat();
            final float step = input.get("step").getAsFloat();
            // Snaps to the step grid. For min 0, max 10, step 2 and position 0.55: units = 10 ×
            // 0.55 / 2 = 2.75, rounded = floor(3.25) = 3, value = 6. With max 9, step 2 and
            // position 1: units 4.5 rounds to 5, giving 10, which the clamp lowers to 9.
            final float units = (max - min) * (float) position / step;
            final float rounded = (float) Math.floor(units + 0.5D);
            this.values.set(index, new JsonPrimitive(Math.clamp(min + rounded * step, min, max)));
        } else {
            throw new IllegalArgumentException("Not a slider input");
        }
    }

    @Override
    public void adjust(final int index, final int direction) {
        final JsonObject input = this.input(index);
        if (Set.of("dropdown", "step_slider").contains(this.type(index))) {
            // Moves the option index by direction, clamped to 0..size-1, and then reuses select
            // for its checks and to close the entry.
            this.select(index,
                Math.clamp(this.values.get(index).getAsInt() + direction, 0, input.getAsJsonArray("options").size() - 1)
            );
        } else if (this.type(index).equals("slider")) {
            // Moves the slider by direction times step, clamped to min..max. The current value is
            // not re-snapped to the grid first.
            this.values.set(index,
                new JsonPrimitive((float) Math.clamp(
                    this.values.get(index).getAsFloat() + direction * input.get("step").getAsFloat(),
                    input.get("min").getAsFloat(),
                    input.get("max").getAsFloat()
                ))
            );
        } else if (this.type(index).equals("toggle")) {
            // A toggle flips for any direction.
            this.toggle(index);
        }
    }

    CompoundTag response() {
        final JsonArray validated = ServerFormUi.responseValues(this.form, this.values);
        final CompoundTag payload = new CompoundTag();
        // Null values are skipped, so those indices have no key in the payload.
        for (int index = 0; index < validated.size(); index++) {
            final JsonElement value = validated.get(index);
            if (value.isJsonNull()) {
                continue;
            }
            final String key = String.valueOf(index);
            switch (this.type(index)) {
                case "toggle" -> payload.putBoolean(key, value.getAsBoolean());
                case "slider" -> payload.putFloat(key, value.getAsFloat());
                // These types are written as the string form of whatever primitive the validated
                // array holds.
                case "dropdown", "step_slider", "input" -> payload.putString(key, value.getAsString());
                default -> throw new IllegalArgumentException("Unsupported custom form response");
            }
        }
        return payload;
    }

    /**
     * Shared guard for descriptor access. It rejects negative, out-of-range and unfilled indices
     * with the same exception.
     */
    private JsonObject input(final int index) {
        if (index < 0 || index >= this.inputs.length || this.inputs[index] == null) {
            throw new IllegalArgumentException("Invalid custom form input");
        }
        return this.inputs[index];
    }
}
