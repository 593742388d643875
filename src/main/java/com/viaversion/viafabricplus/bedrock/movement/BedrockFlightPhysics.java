package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.FlightMovementContext;

/// Bedrock's creative flight for the local player: the vertical push from the jump and sneak keys scaled by the
/// Bedrock vertical fly speed, the tick's movement input handed on to the end of the flight tick, swimming kept while
/// flying, and the swimming pitch control of a flying swimmer.
public final class BedrockFlightPhysics {
    /// Vertical push per tick of a held jump or sneak key at the default vertical fly speed.
    private static final double VERTICAL_PUSH = 0.15D;
    /// Bedrock's vertical fly speed when the server sent none.
    private static final float DEFAULT_VERTICAL_FLY_SPEED = 1.0F;
    /// Look direction (y of the look vector) below which a swimmer dives.
    private static final double DIVE_LOOK_Y = -0.2D;
    /// Share of the gap to the look direction that a diving swimmer's vertical motion closes per tick.
    private static final double DIVE_CONTROL = 0.085D;
    /// Share of the gap to the look direction that a swimmer's vertical motion closes per tick otherwise.
    private static final double SWIM_CONTROL = 0.06D;

    private BedrockFlightPhysics() {
    }

    /// Whether Bedrock's flight replaces Java's for the player: on a Bedrock connection, flying and not riding.
    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
                && player.getAbilities().flying
                && !player.isPassenger();
    }

    /// Applies the vertical flight input before the player's movement tick and hands the tick's movement input on to
    /// the end of the flight tick; does nothing when Bedrock's flight does not apply.
    public static void applyInput(final LocalPlayer player) {
        if (!applies(player)) {
            return;
        }

        // Jump and sneak held together cancel out. The value is +1, -1 or 0.
        final int vertical = (player.input.keyPresses.jump() ? 1 : 0) - (player.input.keyPresses.shift() ? 1 : 0);
        if (vertical != 0) {
            final Vec3 motion = player.getDeltaMovement();
            // Example: jump at a vertical fly speed of 2 adds 0.3 per tick, and sneak at the
            // default speed subtracts 0.15.
            player.setDeltaMovement(new Vec3(
                    motion.x,
                    motion.y + vertical * VERTICAL_PUSH * verticalFlySpeed(player),
                    motion.z
            ));
        }

        // The move input is handed on every tick that flight applies, even when no vertical key is
        // held.
        final Vec2 movement = player.input.getMoveVector();
        ((IBedrockFlightMotion) player).viaFabricPlusBedrock$prepareFlightInput(movement.x, movement.y);
    }

    /// Player.isSwimming's result: Java ends swimming while flying, Bedrock keeps the swimming flag of a flying (not
    /// spectating) local player.
    public static boolean retainSwimming(final Player player, final boolean swimming, final boolean superSwimming) {
        // Only a false result with the super-swimming flag set is reconsidered. A true result, or
        // a false super-swimming flag, passes through.
        if (swimming || !superSwimming) {
            return swimming;
        }
        return player instanceof LocalPlayer local && applies(local) && !player.isSpectator();
    }

    /// Whether the player jumps physically: the jump key of a Bedrock flyer lifts it instead.
    public static boolean isJumping(final Player player) {
        // Other players and players not under Bedrock flight keep the vanilla jump flag.
        return player.isJumping() && !(player instanceof LocalPlayer local && applies(local));
    }

    /// A flying swimmer's vertical motion follows its look direction, faster when diving, also at the surface.
    public static void applySwimmingControl(final LocalPlayer player) {
        final double lookY = player.getLookAngle().y;
        final double control = lookY < DIVE_LOOK_Y ? DIVE_CONTROL : SWIM_CONTROL;
        final Vec3 motion = player.getDeltaMovement();
        // Example: motion 0 while looking straight down (lookY -1) adds -0.085. Motion -0.5 while
        // looking level (lookY 0) adds 0.03.
        player.setDeltaMovement(new Vec3(motion.x, motion.y + (lookY - motion.y) * control, motion.z));
    }

    private static double verticalFlySpeed(final LocalPlayer player) {
        final FlightMovementContext context = BedrockMovementEffects.flightContext(player.getId());
        // A missing context or a non-finite speed falls back to 1. The sign is dropped, so a
        // negative speed never inverts the keys.
        return context == null || !Float.isFinite(context.verticalFlySpeed())
                ? DEFAULT_VERTICAL_FLY_SPEED
                : Math.abs(context.verticalFlySpeed());
    }
}
