/*
 * Builds the animation inputs for one first-person frame by merging actor and item data, then adds
 * interpolated arm heights, zeroed VR and target-rotation values, and arm offsets taken from the
 * default bone pivots.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemAnimation;

import java.util.HashMap;
import java.util.List;

final class BedrockFirstPersonInput {
    private BedrockFirstPersonInput() {
    }

    static BedrockActorAnimation.Frame bind(
            final BedrockActorAnimation.Frame actor,
            final BedrockItemAnimation items,
            final float mainPrevious,
            final float mainCurrent,
            final float offPrevious,
            final float offCurrent,
            final float alpha
    ) {
        final HashMap<String, Object> queries = new HashMap<>(actor.queries());
        // Item queries overwrite any actor query with the same key because they are added after
        // the copy.
        queries.putAll(items.queries());
        final HashMap<String, Float> variables = new HashMap<>(actor.variables());
        final HashMap<String, Object> context = new HashMap<>(actor.context());
        variables.put("is_using_vr", 0F);
        queries.put("target_x_rotation", 0F);
        queries.put("target_y_rotation", 0F);
        // Linear interpolation: a previous height of 0.2, a current height of 0.6 and an alpha of
        // 0.5 give 0.4. The offhand value is put into the context instead of the variables.
        variables.put("player_arm_height", mainPrevious + (mainCurrent - mainPrevious) * alpha);
        context.put("player_offhand_arm_height", offPrevious + (offCurrent - offPrevious) * alpha);
        // Only runs when the actor supplies this query. Each offset is 22 minus the value that the
        // query returns for the arm with argument 1, so a value of 24 gives -2.
        if (actor.queries().get("get_default_bone_pivot") instanceof final BedrockActorAnimation.Query defaultBonePivot) {
            variables.put("short_arm_offset_right", 22F - ((Number) defaultBonePivot.evaluate(List.of("rightarm", 1))).floatValue());
            variables.put("short_arm_offset_left", 22F - ((Number) defaultBonePivot.evaluate(List.of("leftarm", 1))).floatValue());
        }
        return new BedrockActorAnimation.Frame(queries, variables, context);
    }
}
