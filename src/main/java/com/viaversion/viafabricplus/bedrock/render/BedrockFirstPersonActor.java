package com.viaversion.viafabricplus.bedrock.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Places the first-person Bedrock actor in view space: the camera sits at the actor's eyes, looking along -z.
final class BedrockFirstPersonActor {
    /// Height of the Java model origin above the feet, in model pixels.
    private static final float MODEL_ORIGIN = 24.0F;
    private static final float DEATH_TILT = 90.0F;

    private BedrockFirstPersonActor() {
    }

    /// The matrix from Java model space (the space model parts are drawn in: blocks after the parts' own 1/16, y down,
    /// origin 24 pixels above the feet) to view space.
    ///
    /// @param eyeHeight   eye height above the feet in blocks at scale 1
    /// @param unitScale   blocks per model pixel (the actor's scale / 16)
    /// @param scriptScale the actor's script scale, applied about the feet
    /// @param mirrored    draw the actor mirrored left to right
    /// @param global      the actor's whole-body transform (death tilt, upside-down name)
    static Matrix4f root(
            final float eyeHeight,
            final float unitScale,
            final Vector3f scriptScale,
            final boolean mirrored,
            final Global global
    ) {
        // unitScale is the actor's scale / 16, so this is the actor's scale again.
        final float scale = unitScale * 16.0F;
        // The camera sits at the eyes, so the feet are eyeHeight × scale below the view origin.
        final Matrix4f root = new Matrix4f().translation(0.0F, -eyeHeight * scale, 0.0F);
        // The whole-body transform is applied at the feet before scaling, so its offsets are not
        // scaled.
        global.apply(root);
        root.scale(scale).scale(scriptScale.x(), scriptScale.y(), scriptScale.z());
        if (mirrored) {
            root.scale(-1.0F, 1.0F, 1.0F);
        }
        // Raises by 24 / 16 = 1.5 blocks to the Java model origin, then flips x and y so parts
        // built y-down stand upright.
        return root.translate(0.0F, MODEL_ORIGIN / 16.0F, 0.0F).scale(-1.0F, -1.0F, 1.0F);
    }

    /// The whole-body transform of an actor at the given moment: a dying actor tips over onto its side during its
    /// first second of death, and an actor named "Dinnerbone" or "Grumm" (formatting codes aside) stands upside down.
    static Global global(final int deathTime, final float partialTick, final String nameTag, final float bbHeight) {
        float tilt = 0.0F;
        if (deathTime > 0) {
            // E.g. deathTime 11 with partialTick 0 gives sqrt(0.8) ≈ 0.89, about 80 degrees. The
            // tilt is full from 13.5 ticks on. The clamp keeps sqrt away from negative input.
            final float progress = (float) Math.sqrt(Math.max(0.0F, (deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            tilt = Math.min(progress, 1.0F) * DEATH_TILT;
        }
        // "§." drops each formatting code together with the character after it. A null name counts
        // as empty.
        final String name = nameTag == null ? "" : nameTag.replaceAll("§.", "").strip();
        return new Global(tilt, name.equals("Dinnerbone") || name.equals("Grumm"), bbHeight);
    }

    /// @param deathTilt  degrees the body is turned about its forward axis
    /// @param upsideDown the body stands on its head
    /// @param height     the actor's height in blocks, the upside-down body's new feet
    record Global(float deathTilt, boolean upsideDown, float height) {
        /// Applies the transform at the feet, in the actor's frame (forward -z, y up).
        void apply(final Matrix4f matrix) {
            if (deathTilt != 0.0F) {
                // The death tilt turns the body about its forward axis before any upside-down
                // flip.
                matrix.rotateZ((float) Math.toRadians(deathTilt));
            }
            if (upsideDown) {
                // After the half turn about z the feet sit height + 0.1 blocks up and the body
                // hangs down from there.
                matrix.translate(0.0F, height + 0.1F, 0.0F).rotateZ((float) Math.PI);
            }
        }
    }
}
