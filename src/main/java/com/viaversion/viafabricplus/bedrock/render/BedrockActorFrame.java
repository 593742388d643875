/*
 * Holds the per-frame render inputs for one actor: elapsed seconds, body yaw and the offset to the
 * camera. input() turns them, plus an optional actor snapshot, into the Molang-style query map of
 * a BedrockActorAnimation.Frame. rotationToCamera turns the camera offset into an angle on
 * request.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolangColor;

import java.util.HashMap;
import java.util.Map;

import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public record BedrockActorFrame(float seconds, float bodyYaw, double cameraOffsetX, double cameraOffsetY, double cameraOffsetZ) {
    public BedrockActorAnimation.Frame input(final NativeActorMessage.Snapshot actor) {
        final Map<String, Object> queries = new HashMap<>();
        queries.put("body_y_rotation", bodyYaw);
        queries.put("life_time", seconds);
        // The query accepts exactly one numeric argument naming the axis. Any other argument list
        // yields 0.
        queries.put("rotation_to_camera", (BedrockActorAnimation.Query) args -> args.size() == 1 && args.getFirst() instanceof Number axis ? rotationToCamera(axis.intValue()) : 0F);
        // Without a snapshot only body_y_rotation, life_time and rotation_to_camera are defined.
        if (actor != null) {
            queries.put("variant", actor.variant());
            queries.put("mark_variant", actor.markVariant());
            // Asking with no argument, or for an unknown property name, yields 0 instead of
            // failing.
            queries.put("property", (BedrockActorAnimation.Query) args -> args.isEmpty() ? Float.valueOf(0F) : actor.properties().getOrDefault(String.valueOf(args.getFirst()), Float.valueOf(0F)));
            queries.put("has_property", (BedrockActorAnimation.Query) args -> !args.isEmpty() && actor.properties().containsKey(String.valueOf(args.getFirst())));
            queries.put("is_charging", actor.flags().contains(ActorFlags.CHARGING));
            queries.put("is_sneaking", actor.flags().contains(ActorFlags.SNEAKING));
            queries.put("is_riding", actor.flags().contains(ActorFlags.RIDING));
            queries.put("is_baby", actor.flags().contains(ActorFlags.BABY));
            queries.put("is_sitting", actor.flags().contains(ActorFlags.SITTING));
            queries.put("is_saddled", actor.flags().contains(ActorFlags.SADDLED));
            queries.put("has_dash_cooldown", actor.flags().contains(ActorFlags.HAS_DASH_COOLDOWN));
            // A missing spell colour maps to BedrockMolangColor.ZERO, not to an absent query.
            queries.put("spellcolor", actor.spellColor() == null ? BedrockMolangColor.ZERO : BedrockMolangColor.fromArgb(actor.spellColor().intValue()));
        }
        return new BedrockActorAnimation.Frame(queries, Map.of());
    }

    /**
     * Axis 1 gives a yaw and axis 0 a pitch from the normalised camera offset; other axes give 0.
     * For offset (1,0,0), axis 1 is atan2(0,1) − 90 = −90 and axis 0 is 0. For (0,0,1), axis 1 is
     * 90 − 90 = 0. For (0,1,0), axis 0 is −90.
     */
    public float rotationToCamera(final int axis) {
        if (axis < 0 || axis > 1) return 0F;
        final double length = Math.sqrt(cameraOffsetX * cameraOffsetX + cameraOffsetY * cameraOffsetY + cameraOffsetZ * cameraOffsetZ);
        // An offset shorter than 0.0001 counts as a zero vector, which avoids dividing by zero.
        // Axis 1 then returns −90 and axis 0 returns 0.
        final double x = length < 0.0001 ? 0.0 : cameraOffsetX / length;
        final double y = length < 0.0001 ? 0.0 : cameraOffsetY / length;
        final double z = length < 0.0001 ? 0.0 : cameraOffsetZ / length;
        return axis == 1 ? (float) Math.toDegrees(Math.atan2(z, x)) - 90F : (float) -Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }
}
