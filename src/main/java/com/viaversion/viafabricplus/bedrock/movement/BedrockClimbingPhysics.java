package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.player.LocalPlayer;

/// Bedrock's ladder, vine and scaffolding climbing for the local player: jumping climbs before the move, pushing into
/// the wall climbs after gravity, sneaking holds on and the descent is capped.
public final class BedrockClimbingPhysics {
    /// Vertical speed while climbing up, in blocks per tick.
    private static final double CLIMB_SPEED = 0.2D;
    /// Fastest descent on a climbable block, in blocks per tick.
    private static final double MAX_DESCENT = 0.15D;

    private BedrockClimbingPhysics() {
    }

    /// Whether Bedrock's climbing replaces Java's for the player: on a Bedrock connection, on a climbable block and
    /// not flying.
    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
                && !player.getAbilities().flying
                && player.onClimbable();
    }

    /// The vertical motion used for the move: the climbing speed while jumping, otherwise the motion with the descent
    /// capped, held at zero while sneaking.
    public static double beforeMovement(final double y, final boolean jump, final boolean shift) {
        // Jump wins over sneak, so holding both keys climbs.
        if (jump) {
            return CLIMB_SPEED;
        }
        // Example: a fall at -0.3 is capped to -0.15, and a rise at 0.1 is kept.
        final double capped = Math.max(y, -MAX_DESCENT);
        // Sneaking only stops a descent. Upward motion is kept.
        return shift && capped < 0.0D ? 0.0D : capped;
    }

    /// The vertical motion kept after gravity: the climbing speed while pushing into a wall, otherwise the motion with
    /// the descent capped.
    public static double afterGravity(final double y, final boolean horizontalCollision) {
        // Pushing into a wall climbs even while sneaking, because sneak is not checked after
        // gravity.
        return horizontalCollision ? CLIMB_SPEED : Math.max(y, -MAX_DESCENT);
    }
}
