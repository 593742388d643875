/*
 * Reads an element's corner coordinate only when the element sets "viabedrock_extended_bounds" to
 * true.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/// Reads custom block coordinates for elements flagged with ViaBedrock's extended bounds.
public final class BedrockBlockModelBounds {
    private BedrockBlockModelBounds() {
    }

    /**
     * Returns null when the flag is missing or false; otherwise the array under `key` must hold
     * exactly three numbers, each finite and no larger than 1024 in magnitude, so [0, 1024, -1024]
     * is accepted and [0, 1025, 0] throws.
     */
    public static @Nullable Vector3f position(final JsonObject element, final String key) {
        if (!GsonHelper.getAsBoolean(element, "viabedrock_extended_bounds", false)) {
            return null;
        }
        final JsonArray coordinates = GsonHelper.getAsJsonArray(element, key);
        if (coordinates.size() != 3) {
            throw new JsonParseException("Expected three custom block coordinates");
        }

        final float[] values = new float[3];
        for (int axis = 0; axis < values.length; axis++) {
            values[axis] = GsonHelper.convertToFloat(coordinates.get(axis), key);
            if (!Float.isFinite(values[axis]) || Math.abs(values[axis]) > 1024) {
                throw new JsonParseException("Custom block geometry exceeds supported bounds");
            }
        }
        return new Vector3f(values);
    }
}
