package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Camera placement for a native actor portrait: the actor's bounds fitted into the control, moved and scaled by the
 * actor's portrait or picker offsets.
 */
public record NativeUiActorCamera(float scale, Vector3f translation, Matrix4fc modelTransform) {
    /**
     * @param control         the portrait control, in native UI units
     * @param viewport        the visible part of the control the picture is drawn into
     * @param width           the actor's width in blocks
     * @param height          the actor's height in blocks
     * @param depth           the actor's depth in blocks
     * @param nativeScale     physical pixels per native UI unit
     * @param properties      the control's properties with its property bag merged in
     * @param offsets         {translate: [x, y, z] in UI units (y down), scale: [x, y, z] or a number}, or null
     * @param autoRotationDeg extra turn about the vertical axis, in degrees
     */
    public static NativeUiActorCamera resolve(
            NativeUiLayout.Rect control,
            NativeUiLayout.Rect viewport,
            float layer,
            float width,
            float height,
            float depth,
            int nativeScale,
            JsonObject properties,
            JsonObject offsets,
            float autoRotationDeg
    ) {
        // The !(x > 0) form also rejects NaN. Summing the values makes any NaN or infinity, or an
        // overflowing sum, non-finite, so a single check covers them all.
        if (!(control.width() > 0.0f) || !(control.height() > 0.0f)
                || !Float.isFinite(control.x() + control.y() + control.width() + control.height() + layer + autoRotationDeg)
                || !Float.isFinite(viewport.x() + viewport.y() + viewport.width() + viewport.height())
                || nativeScale < 1 || properties == null) {
            throw new IllegalArgumentException("Invalid native actor portrait geometry");
        }
        // Each side may be zero, but at least one must be positive. The fit below then has a
        // finite scale.
        if (!(width >= 0.0f) || !(height >= 0.0f) || !(depth >= 0.0f)
                || !Float.isFinite(width + height + depth) || Math.max(Math.max(width, depth), height) <= 0.0f) {
            throw new IllegalArgumentException("Invalid native actor portrait bounds");
        }
        // Fit the bounds; the larger horizontal side keeps a turning actor inside the control.
        float horizontal = Math.max(width, depth);
        // A zero side gives MAX_VALUE, so the other side decides. Example: control 40x60, actor
        // 0.6 x 0.6 x 1.8 gives min(66.7, 33.3) = 33.3 units per block.
        float scale = Math.min(
                horizontal > 0.0f ? control.width() / horizontal : Float.MAX_VALUE,
                height > 0.0f ? control.height() / height : Float.MAX_VALUE);
        Vector3f offsetTranslation = vector(offsets, "translate", 0.0f);
        Vector3f offsetScale = vector(offsets, "scale", 1.0f);

        float centerX = control.x() + control.width() * 0.5f;
        float centerY = control.y() + control.height() * 0.5f;
        // x and y move from the viewport center to the control center plus the offset, in blocks.
        // y flips because UI y points down. Layer 0 gives z -990, and layer 2 gives -970.
        Vector3f translation = new Vector3f(
                (centerX + offsetTranslation.x - viewport.x() - viewport.width() * 0.5f) / scale,
                (viewport.y() + viewport.height() * 0.5f - centerY - offsetTranslation.y) / scale,
                (layer + 1.0f) * 10.0f - 1000.0f
        );
        // Model space (pixels/16, y down, origin 1.5 blocks above the feet) to a standing actor facing the viewer,
        // centered on its bounds, scaled by the offsets; the depth is squeezed back to blocks so the actor stays
        // inside its layer.
        Matrix4f model = new Matrix4f()
                .scaling(1.0f, 1.0f, 1.0f / (scale * nativeScale))
                .scale(offsetScale)
                .translate(0.0f, -height * 0.5f, 0.0f)
                .rotateY((float) Math.toRadians(180.0f + autoRotationDeg))
                .scale(-1.0f, -1.0f, 1.0f)
                .translate(0.0f, -1.5f, 0.0f);
        return new NativeUiActorCamera(scale, translation, model);
    }

    /**
     * A number sets all three components, and a three-element array sets each one. Missing or JSON
     * null keeps the fallback; any other shape throws.
     */
    private static Vector3f vector(JsonObject offsets, String key, float fallback) {
        JsonElement value = offsets == null ? null : offsets.get(key);
        Vector3f result = new Vector3f(fallback);
        if (value == null || value.isJsonNull()) return result;
        if (value.isJsonPrimitive()) {
            result.set(value.getAsFloat());
        } else if (value.isJsonArray() && value.getAsJsonArray().size() == 3) {
            JsonArray array = value.getAsJsonArray();
            result.set(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        } else {
            throw new IllegalArgumentException("Invalid native actor portrait offsets");
        }
        // This catches values such as "NaN" or "Infinity", which getAsFloat parses without error.
        if (!result.isFinite()) throw new IllegalArgumentException("Invalid native actor portrait offsets");
        return result;
    }
}
