/*
 * Changes vanilla player movement for the local player on Bedrock connections. The crawling pose,
 * swimming state, edge-fall check, posture fit, water-above sampling and swimming motion are
 * decided by Bedrock helpers instead of vanilla. Flight uses shared per-player state: during
 * travel, prepareFlightInput and captureFlightMotion fill the flight fields. The head of travel
 * clears the captured motion, and the second setDeltaMovement in travel consumes these fields
 * through FlightMovement.finish. The replay hooks rerun the tick and aiStep steps.
 * capturePlayerPhysics snapshots abilities, timers, food and the flight fields, each paired with a
 * setter so the values can be written back.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.movement.BedrockCollisionContacts;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.FlightMovement;
import net.raphimc.viabedrock.protocol.model.Position3f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class MixinPlayer extends Avatar implements IBedrockFlightMotion, PhysicalStateAccess.Player {

    /**
     * Motion handed in by captureFlightMotion. It is cleared at the start of every travel call, so
     * only a value captured during the current travel is finished.
     */
    @Unique private Vec3 viaFabricPlusBedrock$flightMotion;
    @Unique private float viaFabricPlusBedrock$flightFriction;
    /**
     * Input axes from prepareFlightInput, used only while the prepared flag is set. The flag is
     * reset after every pass through finishNativeFlightMovement, so input must be prepared again
     * for each travel.
     */
    @Unique private float viaFabricPlusBedrock$flightInputX;
    @Unique private float viaFabricPlusBedrock$flightInputZ;
    @Unique private boolean viaFabricPlusBedrock$flightInputPrepared;

    @Shadow protected int jumpTriggerTime;
    @Shadow protected boolean wasUnderwater;

    @Override
    public void viaFabricPlusBedrock$prepareFlightInput(final float inputX, final float inputZ) {
        this.viaFabricPlusBedrock$flightInputX = inputX;
        this.viaFabricPlusBedrock$flightInputZ = inputZ;
        this.viaFabricPlusBedrock$flightInputPrepared = true;
    }

    @Override
    public void viaFabricPlusBedrock$captureFlightMotion(final Vec3 motion, final float friction) {
        this.viaFabricPlusBedrock$flightMotion = motion;
        this.viaFabricPlusBedrock$flightFriction = friction;
    }

    @Inject(
        method = "travel",
        at = @At("HEAD")
    )
    private void beginNativeFlightTravel(final Vec3 input, final CallbackInfo ci) {
        // With the motion null, finishNativeFlightMovement applies the vanilla delta unless
        // captureFlightMotion runs later in this same travel.
        this.viaFabricPlusBedrock$flightMotion = null;
    }

    protected MixinPlayer(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }

    @ModifyReturnValue(
        method = "getDesiredPose",
        at = @At("RETURN")
    )
    private Pose retainNativeCrawlingPose(final Pose desiredPose) {
        // Remote players and non-Bedrock connections keep the vanilla pose.
        if (!((Object) this instanceof LocalPlayer) || !BedrockInputPermissions.isBedrockConnection()) {
            return desiredPose;
        }

        // Only standing or crouching results are replaced. They become SWIMMING when the Bedrock
        // posture is crawling, and other poses such as sleeping pass through.
        if (desiredPose == Pose.STANDING || desiredPose == Pose.CROUCHING) {
            return ((IBedrockPlayerPosture) this).viaFabricPlusBedrock$posture().crawling()
                ? Pose.SWIMMING
                : desiredPose;
        }
        return desiredPose;
    }

    @ModifyReturnValue(
        method = "isSwimming",
        at = @At("RETURN"),
        require = 1,
        allow = 1
    )
    private boolean retainSwimmingWhileFlying(final boolean swimming) {
        // Both Player's result and the inherited entity-level value are passed on, leaving the
        // final choice to BedrockFlightPhysics.
        return BedrockFlightPhysics.retainSwimming((Player) (Object) this, swimming, super.isSwimming());
    }

    @Inject(
        method = "canFallAtLeast",
        at = @At("HEAD"),
        cancellable = true
    )
    private void useNativeEdgeContacts(final double x, final double z, final double distance, final CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof LocalPlayer) || !BedrockInputPermissions.isBedrockConnection()) {
            return;
        }

        // Setting the return value cancels the vanilla check, so for the local Bedrock player only
        // BedrockCollisionContacts decides.
        cir.setReturnValue(BedrockCollisionContacts.canFallAtLeast((Player) (Object) this, x, z, distance));
    }

    @Shadow
    protected abstract boolean canPlayerFitWithinBlocksAndEntitiesWhen(final Pose pose);

    @Redirect(
        method = "updatePlayerPose",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;canPlayerFitWithinBlocksAndEntitiesWhen(Lnet/minecraft/world/entity/Pose;)Z"
        )
    )
    private boolean useNativePostureSpace(final Player player, final Pose pose) {
        // Only standing, crouching and swimming are tested with BedrockPlayerPosture.fits. Any
        // other pose, player or connection uses the vanilla fit test.
        return player instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
            && (pose == Pose.STANDING || pose == Pose.CROUCHING || pose == Pose.SWIMMING)
            ? BedrockPlayerPosture.fits(player, pose)
            : this.canPlayerFitWithinBlocksAndEntitiesWhen(pose);
    }

    /**
     * @reason On Bedrock connections the liquid check above the player samples the block 0.9 lower.
     */
    @Redirect(
        method = "travel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/core/BlockPos;containing(DDD)Lnet/minecraft/core/BlockPos;"
        )
    )
    private BlockPos modifyWaterAbovePosition(final double x, final double y, final double z) {
        // Example: at y 64.5, vanilla samples block y 64, while this samples containing(63.6),
        // which is block y 63.
        if (BedrockInputPermissions.isBedrockConnection()) {
            return BlockPos.containing(x, y - 0.9, z);
        } else {
            return BlockPos.containing(x, y, z);
        }
    }

    /**
     * @reason On Bedrock connections the first swimming motion update in travel is skipped while jumping.
     */
    @WrapWithCondition(
        method = "travel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V",
            ordinal = 0
        )
    )
    private boolean preventSwimmingMotionWhenJumping(final Player instance, final Vec3 movement) {
        // The first setDeltaMovement in travel is skipped only when the connection is Bedrock and
        // the player is jumping. Otherwise it runs as usual.
        return !BedrockInputPermissions.isBedrockConnection() || !BedrockFlightPhysics.isJumping(instance);
    }

    @Inject(
        method = "travel",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;getAbilities()Lnet/minecraft/world/entity/player/Abilities;")
    )
    private void suppressLiquidJumpDuringSwimmingTransition(final Vec3 input, final CallbackInfo ci) {
        // Runs just before travel reads the abilities. It acts only for a jumping player in water
        // on a Bedrock connection.
        if (!BedrockInputPermissions.isBedrockConnection() || !this.isInWater() || !BedrockFlightPhysics.isJumping((Player) (Object) this)) {
            return;
        }

        // The eye is sampled at partial tick 0 and the swim amount at partial tick 1, and both
        // feed shouldSuppressLiquidJump.
        final boolean headInWater = BedrockFluidPhysics.isHeadInWater(this.level(), this.getEyePosition(0.0F));
        if (BedrockFluidPhysics.shouldSuppressLiquidJump(this.getSwimAmount(1.0F), this.isSwimming(), headInWater)) {
            // Only vertical velocity is zeroed; horizontal motion is kept.
            this.setDeltaMovement(this.getDeltaMovement().x(), 0.0, this.getDeltaMovement().z());
        }
    }

    /**
     * @reason Decides the swimming check in travel on Bedrock connections, capping vertical swimming motion where needed.
     */
    @Redirect(
        method = "travel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;isSwimming()Z"
        )
    )
    private boolean preventSwimmingResurface(final Player instance) {
        // Non-Bedrock connections and players who are not swimming get the vanilla answer
        // unchanged.
        if (!BedrockInputPermissions.isBedrockConnection() || !instance.isSwimming()) {
            return instance.isSwimming();
        }

        if (!instance.isInWater()) {
            // A swimming player who is out of water is reported as not swimming, so travel skips
            // its swimming branch.
            return false;
        }

        if (instance instanceof LocalPlayer player && BedrockFlightPhysics.applies(player)) {
            // When Bedrock flight applies, swimming control is handled by BedrockFlightPhysics and
            // the vanilla swimming branch is skipped.
            BedrockFlightPhysics.applySwimmingControl(player);
            return false;
        }

        // Flying or jumping players keep the swimming branch without the vertical cap.
        if (instance.getAbilities().flying || instance.isJumping()) {
            return true;
        }

        // Checks whether the block containing the eye position (partial tick 0) is a liquid.
        final boolean breathingInLiquid = this.level().getBlockState(BlockPos.containing(this.getEyePosition(0.0F))).liquid();
        if (BedrockFluidPhysics.shouldCapSwimming(this.getLookAngle().y, breathingInLiquid)) {
            // When the cap applies, vertical motion is zeroed and the swimming branch is skipped.
            instance.setDeltaMovement(instance.getDeltaMovement().x(), 0.0, instance.getDeltaMovement().z());
            return false;
        }

        return true;
    }

    @Redirect(
        method = "travel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V",
            ordinal = 1
        )
    )
    private void finishNativeFlightMovement(final Player instance, final Vec3 movement) {
        // This is the second setDeltaMovement in travel. The vanilla movement is kept unless the
        // player is local, Bedrock flight applies, and both captured motion and prepared input
        // exist for this travel.
        if (!(instance instanceof LocalPlayer player)
            || !BedrockFlightPhysics.applies(player)
            || this.viaFabricPlusBedrock$flightMotion == null
            || !this.viaFabricPlusBedrock$flightInputPrepared) {
            instance.setDeltaMovement(movement);
            // The prepared flag is also cleared on the fallback path, so input is never carried
            // into a later travel.
            this.viaFabricPlusBedrock$flightInputPrepared = false;
            return;
        }

        final Vec3 motion = this.viaFabricPlusBedrock$flightMotion;
        // The captured motion is narrowed to floats and combined with the captured friction, the
        // input axes and the player's flight context. The float result becomes the new delta
        // movement.
        final Position3f result = FlightMovement.finish(
            new Position3f((float) motion.x, (float) motion.y, (float) motion.z),
            this.viaFabricPlusBedrock$flightFriction,
            this.viaFabricPlusBedrock$flightInputX,
            this.viaFabricPlusBedrock$flightInputZ,
            BedrockMovementEffects.flightContext(player.getId())
        );
        instance.setDeltaMovement(result.x(), result.y(), result.z());
        this.viaFabricPlusBedrock$flightInputPrepared = false;
    }

    @Shadow
    protected abstract boolean updateIsUnderwater();

    @Shadow
    protected abstract void updatePlayerPose();

    @Override
    public void replayPlayerTick() {
        final Player player = (Player) (Object) this;
        // noPhysics follows spectator mode. Spectators and passengers are then forced off the
        // ground before the inherited tick runs.
        this.noPhysics = player.isSpectator();
        if (player.isSpectator() || this.isPassenger()) {
            this.setOnGround(false);
        }
        // The underwater state is refreshed before super.tick, so the tick sees the current value.
        this.updateIsUnderwater();
        super.tick();
        // Horizontal position is clamped to plus or minus 2.9999999E7. For example, x 3.5E7
        // becomes 2.9999999E7 and setPos runs, while an in-range position skips setPos.
        final double x = Mth.clamp(this.getX(), -2.9999999E7, 2.9999999E7);
        final double z = Mth.clamp(this.getZ(), -2.9999999E7, 2.9999999E7);
        if (x != this.getX() || z != this.getZ()) {
            this.setPos(x, this.getY(), z);
        }
        // The pose is updated after movement and clamping, using the final position.
        this.updatePlayerPose();
    }

    @Override
    public void replayPlayerAiStep() {
        // The jump trigger countdown drops by one per replayed step and stops at zero.
        if (this.jumpTriggerTime > 0) {
            this.jumpTriggerTime--;
        }
        // Flying while not riding clears the fall distance before the inherited aiStep.
        if (((Player) (Object) this).getAbilities().flying && !this.isPassenger()) {
            this.resetFallDistance();
        }
        super.aiStep();
        // After aiStep, head yaw is aligned to body yaw and speed is taken from the movement speed
        // attribute.
        this.yHeadRot = this.getYRot();
        this.setSpeed((float) this.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    @Override
    public void capturePlayerPhysics(final PhysicalState.Builder state) {
        final Player player = (Player) (Object) this;
        final Abilities abilities = player.getAbilities();
        // Each value is stored under its PhysicsField key together with a setter that writes it
        // back onto the abilities or the player.
        state.capture(PhysicsField.FLYING, abilities.flying, value -> abilities.flying = value);
        state.capture(PhysicsField.MAY_FLY, abilities.mayfly, value -> abilities.mayfly = value);
        state.capture(PhysicsField.INVULNERABLE, abilities.invulnerable, value -> abilities.invulnerable = value);
        state.capture(PhysicsField.INSTANT_BUILD, abilities.instabuild, value -> abilities.instabuild = value);
        state.capture(PhysicsField.MAY_BUILD, abilities.mayBuild, value -> abilities.mayBuild = value);
        state.capture(PhysicsField.FLYING_SPEED, abilities.getFlyingSpeed(), abilities::setFlyingSpeed);
        state.capture(PhysicsField.WALKING_SPEED, abilities.getWalkingSpeed(), abilities::setWalkingSpeed);
        state.capture(PhysicsField.JUMP_TRIGGER, this.jumpTriggerTime, value -> this.jumpTriggerTime = value);
        state.capture(PhysicsField.WAS_UNDERWATER, this.wasUnderwater, value -> this.wasUnderwater = value);
        // Food level is restored through the food data's own setter.
        state.capture(PhysicsField.FOOD, player.getFoodData().getFoodLevel(), player.getFoodData()::setFoodLevel);
        // Flight motion may be null, for example after travel has cleared it. It is captured and
        // restored as is.
        state.capture(PhysicsField.FLIGHT_MOTION, this.viaFabricPlusBedrock$flightMotion, value -> this.viaFabricPlusBedrock$flightMotion = value);
        state.capture(PhysicsField.FLIGHT_FRICTION, this.viaFabricPlusBedrock$flightFriction, value -> this.viaFabricPlusBedrock$flightFriction = value);
        state.capture(PhysicsField.FLIGHT_INPUT_X, this.viaFabricPlusBedrock$flightInputX, value -> this.viaFabricPlusBedrock$flightInputX = value);
        state.capture(PhysicsField.FLIGHT_INPUT_Z, this.viaFabricPlusBedrock$flightInputZ, value -> this.viaFabricPlusBedrock$flightInputZ = value);
        state.capture(PhysicsField.FLIGHT_PREPARED, this.viaFabricPlusBedrock$flightInputPrepared, value -> this.viaFabricPlusBedrock$flightInputPrepared = value);
    }

    /**
     * Keys for capturePlayerPhysics, one per captured value, 15 in all.
     */
    private enum PhysicsField {
        FLYING, MAY_FLY, INVULNERABLE, INSTANT_BUILD, MAY_BUILD,
        FLYING_SPEED, WALKING_SPEED, JUMP_TRIGGER, WAS_UNDERWATER, FOOD,
        FLIGHT_MOTION, FLIGHT_FRICTION, FLIGHT_INPUT_X, FLIGHT_INPUT_Z, FLIGHT_PREPARED
    }
}
