/*
 * Works out how a player model is placed and posed inside a preview control, relative to the
 * viewport it is drawn in. resolve checks the control geometry and uses the smaller control side
 * as the scale. Without gliding, the angles come from the cursor's offset to the control centre,
 * but only when the property bag enables #look_at_cursor. While gliding, they come from the given
 * Rotation. The record carries the base translation and an unscaled model transform;
 * translation(playerScale) adds a scale-dependent offset rotated by that transform.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Camera placement and pose for the native player preview.
 */
public record NativeUiPlayerCamera(
        float scale,
        Vector3f translation,
        Matrix4f modelTransform,
        float pitch,
        float yaw,
        float bodyYaw,
        float headYaw
) {
    public static NativeUiPlayerCamera resolve(
            NativeUiLayout.Rect control,
            NativeUiLayout.Rect viewport,
            float layer,
            JsonObject properties,
            Cursor cursor,
            Rotation rotation,
            boolean gliding,
            boolean swimming,
            boolean crawling
    ) {
        // The negated comparisons also reject NaN sizes, and a single finite check on the sum
        // catches any infinite or NaN coordinate or layer.
        if (!(control.width() > 0.0f) || !(control.height() > 0.0f)
                || !Float.isFinite(control.x() + control.y() + control.width() + control.height() + layer)) {
            throw new IllegalArgumentException("Invalid native player preview geometry");
        }
        float centerX = control.x() + control.width() * 0.5f;
        float centerY = control.y() + control.height() * 0.5f;
        // Scale is the smaller side of the control; for example, a 60x100 control gives 60.
        float scale = Math.min(control.width(), control.height());
        float deltaX = looksAtCursor(properties) && cursor != null ? centerX - cursor.x : 0.0f;
        float deltaY = looksAtCursor(properties) && cursor != null ? centerY - cursor.y : 0.0f;
        // atan keeps the angles bounded. For example, a cursor 40 px left of centre gives deltaX
        // 40 and atan(1) ≈ 0.785, so yaw ≈ 31.4 and bodyYaw ≈ 15.7.
        float bodyAngle = (float) Math.atan(deltaX / 40.0f);
        float headAngle = (float) Math.atan(deltaY / 40.0f);
        float pitch = gliding ? rotation.pitch : headAngle * -20.0f;
        float yaw = gliding ? rotation.yaw : bodyAngle * 40.0f;
        float bodyYaw = gliding ? 0.0f : bodyAngle * 20.0f;
        // The previous values are added and then subtracted back, so the result is headYaw minus
        // bodyYaw, up to float rounding.
        float headYaw = gliding ? rotation.headYaw + rotation.previousHeadYaw - rotation.previousHeadYaw
                - (rotation.bodyYaw + rotation.previousBodyYaw - rotation.previousBodyYaw) : yaw;
        float yOffset;
        Matrix4f model;
        if (gliding) {
            // Gliding shrinks the model to 60% and applies a fixed tilt about X instead of the
            // pitch rotation.
            scale *= 0.6f;
            yOffset = 15.0f;
            model = new Matrix4f().rotationX(0.17453292f).scale(-scale, scale, 1.0f).rotateZ(Mth.PI);
        } else {
            yOffset = swimming || crawling ? -20.0f : 0.0f;
            model = new Matrix4f().scaling(-scale, scale, 1.0f).rotateZ(Mth.PI).rotateX(pitch * Mth.DEG_TO_RAD);
        }
        // Divides out the scale and flips Y, leaving only the rotation and mirroring of the model.
        Matrix4f correction = new Matrix4f().scaling(1.0f / scale, -1.0f / scale, 1.0f).mul(model);
        // The control centre's offset from the viewport centre, in scale units, with Y made
        // positive upward and yOffset subtracted. Depth grows 10 per layer; for example, layer 0
        // gives -990.
        Vector3f translation = new Vector3f(
                (centerX - viewport.x() - viewport.width() * 0.5f) / scale,
                (viewport.y() + viewport.height() * 0.5f - centerY - yOffset) / scale,
                (layer + 1.0f) * 10.0f - 1000.0f
        );
        return new NativeUiPlayerCamera(scale, translation, correction, pitch, yaw, bodyYaw, headYaw);
    }

    public Vector3f translation(float playerScale) {
        // Negative, NaN and infinite scales are rejected.
        if (playerScale < 0.0f || !Float.isFinite(playerScale)) {
            throw new IllegalArgumentException("Invalid native player preview scale");
        }
        // A fixed per-scale downward offset, rotated by the model transform and added to the base
        // translation.
        return modelTransform.transformDirection(new Vector3f(0.0f, -1.4071876f * playerScale, 0.0f)).add(translation);
    }

    static boolean looksAtCursor(JsonObject properties) {
        JsonObject bag = properties.getAsJsonObject("property_bag");
        // This is true only for a boolean true under property_bag; a missing bag, a missing key or
        // a non-boolean value all give false.
        JsonElement value = bag == null ? null : bag.get("#look_at_cursor");
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    public record Cursor(float x, float y) {
    }

    public record Rotation(
            float pitch,
            float yaw,
            float bodyYaw,
            float previousBodyYaw,
            float headYaw,
            float previousHeadYaw
    ) {
    }
}
