/*
 * Holds Molang programs for an actor's scale and samples them into an x, y, z vector, where a
 * uniform "scale" script, when present, replaces the three per-axis scripts.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;

record BedrockActorScale(
    BedrockMolang.Program uniform,
    BedrockMolang.Program x,
    BedrockMolang.Program y,
    BedrockMolang.Program z
) {
    static BedrockActorScale read(final JsonObject scripts) throws IOException {
        // The uniform program is left null unless the "scale" key exists, and sample uses that
        // null to choose between modes; the axis programs are parsed even from a missing element.
        return new BedrockActorScale(
            scripts != null && scripts.has("scale") ? BedrockMolang.Program.parse(scripts.get("scale"), 1) : null,
            BedrockMolang.Program.parse(scripts == null ? null : scripts.get("scaleX"), 1),
            BedrockMolang.Program.parse(scripts == null ? null : scripts.get("scaleY"), 1),
            BedrockMolang.Program.parse(scripts == null ? null : scripts.get("scaleZ"), 1)
        );
    }

    BedrockBoneAnimation.Vector sample(final BedrockMolang molang) {
        if (uniform != null) {
            // For example, a uniform script giving 2 yields the vector (2, 2, 2).
            final float scale = molang.evaluate(uniform, 1);
            return new BedrockBoneAnimation.Vector(scale, scale, scale);
        }
        // Axes are evaluated z, y, x so script side effects apply in that order.
        final float scaleZ = molang.evaluate(z, 1);
        final float scaleY = molang.evaluate(y, 1);
        final float scaleX = molang.evaluate(x, 1);
        return new BedrockBoneAnimation.Vector(scaleX, scaleY, scaleZ);
    }
}
