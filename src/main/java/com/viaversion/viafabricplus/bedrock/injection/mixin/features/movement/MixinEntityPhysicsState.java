/*
 * Records nearly all per-tick physics state of an entity into a PhysicalState builder, each value
 * paired with a callback that writes it back, and routes movement-changing calls through
 * BedrockPhysicalReplay. captureBasePhysics covers counters, movement traces, pose and flags,
 * position and rotation history, collision results and cached positions. It also hands the same
 * builder to captureRelationships and to the fluid interaction mixin, so one builder ends up
 * holding entity, relationship and fluid state. Builder methods are chosen per field among
 * capture, captureLate, snapshot and snapshotLate. Portal handling is cancelled while
 * PhysicalReplayContext reports a replay.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalBoundingBox;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MixinEntityPhysicsState implements PhysicalStateAccess.Base {
    @Shadow private double xo;
    @Shadow private double yo;

    @Shadow private double zo;

    @Shadow private double xOld;

    @Shadow private double yOld;

    @Shadow private double zOld;

    @Shadow private float yRotO;
    @Shadow private float xRotO;
    @Shadow private boolean horizontalCollision;
    @Shadow private boolean verticalCollision;
    @Shadow private boolean verticalCollisionBelow;
    @Shadow private boolean minorHorizontalCollision;
    @Shadow private Vec3 stuckSpeedMultiplier;
    @Shadow private float moveDist;
    @Shadow private float flyDist;
    @Shadow private double fallDistance;
    @Shadow private float nextStep;
    @Shadow private boolean noPhysics;
    @Shadow private int tickCount;
    @Shadow private int remainingFireTicks;
    @Shadow private boolean wasTouchingWater;
    @Shadow private boolean wasEyeInWater;
    @Shadow private boolean firstTick;
    @Shadow private int boardingCooldown;
    @Shadow private long pistonDeltasGameTime;
    @Shadow private EntityDimensions dimensions;
    @Shadow private float eyeHeight;
    @Shadow private boolean isInPowderSnow;
    @Shadow private boolean wasInPowderSnow;
    @Shadow private Optional<BlockPos> mainSupportingBlockPos;
    @Shadow private boolean onGroundNoBlocks;
    @Shadow private Vec3 lastKnownSpeed;
    @Shadow private Vec3 lastKnownPosition;
    @Shadow private BlockState inBlockState;
    @Shadow private int invulnerableTime;
    @Shadow @Final private ArrayDeque<Entity.Movement> movementThisTick;
    @Shadow @Final private List<Entity.Movement> finalMovementsThisTick;
    @Shadow @Final private LongSet visitedBlocks;
    @Shadow private Entity vehicle;
    @Shadow private ImmutableList<Entity> passengers;
    @Shadow @Final private double[] pistonDeltas;
    @Shadow @Final private EntityFluidInteraction fluidInteraction;
    @Shadow
    protected abstract boolean getSharedFlag(int flag);

    @Shadow
    protected abstract void setSharedFlag(int flag, boolean value);

    @Override
    public void captureBasePhysics(PhysicalState.Builder state) {
        // The double cast is the usual mixin way to reach the target Entity, because this class is
        // not declared as a subtype of it.
        final Entity entity = (Entity) (Object) this;

        state.snapshotLate(Field.INVULNERABLE_TIME, invulnerableTime, value -> invulnerableTime = value);
        // Air and frozen ticks are read and written through the public accessors, not through
        // shadowed fields.
        state.capture(Field.AIR, entity.getAirSupply(), entity::setAirSupply);
        state.capture(Field.FROZEN, entity.getTicksFrozen(), entity::setTicksFrozen);
        // List.copyOf takes an immutable copy, so later changes to the deque do not leak into the
        // captured value; it throws if the deque holds a null. Restore clears and refills the
        // final collection in place, so its identity stays the same.
        state.capture(Field.MOVEMENT_TRACE, List.copyOf(movementThisTick), value -> {
            movementThisTick.clear();
            movementThisTick.addAll(value);
        });
        state.capture(Field.FINAL_MOVEMENTS, List.copyOf(finalMovementsThisTick), value -> {
            finalMovementsThisTick.clear();
            finalMovementsThisTick.addAll(value);
        });
        // Unlike the lists above, the live set is passed uncopied, together with
        // LongOpenHashSet::new and Objects::equals, so copying and comparison are left to the
        // builder.
        state.capture(Field.VISITED_BLOCKS, visitedBlocks, value -> {
            visitedBlocks.clear();
            visitedBlocks.addAll(value);
        }, LongOpenHashSet::new, Objects::equals);
        // Vehicle and passenger links are recorded in the same builder, before pose and flags.
        captureRelationships(state);
        state.capture(Field.POSE, entity.getPose(), entity::setPose);
        state.capture(Field.SHIFT, entity.isShiftKeyDown(), entity::setShiftKeyDown);
        state.capture(Field.SPRINT, entity.isSprinting(), entity::setSprinting);
        state.capture(Field.SWIMMING, entity.isSwimming(), entity::setSwimming);
        // Shared flag 7 is the fall flying flag
        state.capture(Field.FALL_FLYING, getSharedFlag(7), value -> setSharedFlag(7, value));
        state.capture(Field.NO_GRAVITY, entity.isNoGravity(), entity::setNoGravity);
        // setDeltaMovement, used to restore MOTION, is wrapped below, so restoring motion also
        // passes through BedrockPhysicalReplay.motion.
        state.snapshotLate(Field.POSITION, entity.position(), entity::setPos);
        state.snapshotLate(Field.MOTION, entity.getDeltaMovement(), entity::setDeltaMovement);
        state.captureLate(Field.Y_ROT, entity.getYRot(), entity::setYRot);
        state.captureLate(Field.X_ROT, entity.getXRot(), entity::setXRot);
        state.snapshotLate(Field.ON_GROUND, entity.onGround(), entity::setOnGround);
        // pistonDeltas is a final array, so each component is recorded on its own and written back
        // in place.
        state.snapshotLate(Field.PISTON_X, pistonDeltas[0], value -> pistonDeltas[0] = value);
        state.snapshotLate(Field.PISTON_Y, pistonDeltas[1], value -> pistonDeltas[1] = value);
        state.snapshotLate(Field.PISTON_Z, pistonDeltas[2], value -> pistonDeltas[2] = value);
        // The xo, yo, zo and xOld, yOld, zOld position history is written straight into the
        // fields, so no position setter runs on restore.
        state.snapshotLate(Field.XO, xo, value -> xo = value);
        state.snapshotLate(Field.YO, yo, value -> yo = value);
        state.snapshotLate(Field.ZO, zo, value -> zo = value);
        state.snapshotLate(Field.X_OLD, xOld, value -> xOld = value);
        state.snapshotLate(Field.Y_OLD, yOld, value -> yOld = value);
        state.snapshotLate(Field.Z_OLD, zOld, value -> zOld = value);
        state.snapshotLate(Field.Y_ROT_O, yRotO, value -> yRotO = value);
        state.snapshotLate(Field.X_ROT_O, xRotO, value -> xRotO = value);
        state.snapshotLate(Field.HORIZONTAL_COLLISION, horizontalCollision, value -> horizontalCollision = value);
        state.snapshotLate(Field.VERTICAL_COLLISION, verticalCollision, value -> verticalCollision = value);
        state.snapshotLate(Field.VERTICAL_COLLISION_BELOW, verticalCollisionBelow, value -> verticalCollisionBelow = value);
        state.snapshotLate(Field.MINOR_HORIZONTAL_COLLISION, minorHorizontalCollision, value -> minorHorizontalCollision = value);
        state.snapshotLate(Field.STUCK_SPEED_MULTIPLIER, stuckSpeedMultiplier, value -> stuckSpeedMultiplier = value);
        state.snapshotLate(Field.MOVE_DIST, moveDist, value -> moveDist = value);
        state.snapshotLate(Field.FLY_DIST, flyDist, value -> flyDist = value);
        state.snapshotLate(Field.FALL_DISTANCE, fallDistance, value -> fallDistance = value);
        state.snapshotLate(Field.NEXT_STEP, nextStep, value -> nextStep = value);
        state.snapshotLate(Field.NO_PHYSICS, noPhysics, value -> noPhysics = value);
        state.snapshotLate(Field.TICK_COUNT, tickCount, value -> tickCount = value);
        // Fire ticks and the two powder snow flags use plain capture while most neighbouring
        // fields use snapshotLate; moving a field to another builder method changes how the
        // builder treats it.
        state.capture(Field.REMAINING_FIRE_TICKS, remainingFireTicks, value -> remainingFireTicks = value);
        state.snapshotLate(Field.WAS_TOUCHING_WATER, wasTouchingWater, value -> wasTouchingWater = value);
        state.snapshotLate(Field.WAS_EYE_IN_WATER, wasEyeInWater, value -> wasEyeInWater = value);
        state.snapshotLate(Field.FIRST_TICK, firstTick, value -> firstTick = value);
        state.snapshotLate(Field.BOARDING_COOLDOWN, boardingCooldown, value -> boardingCooldown = value);
        state.snapshotLate(Field.PISTON_DELTAS_GAME_TIME, pistonDeltasGameTime, value -> pistonDeltasGameTime = value);
        // Dimensions and eye height are restored by direct assignment, so no bounding box or eye
        // recomputation runs; the box has its own BOX entry.
        state.captureLate(Field.DIMENSIONS, dimensions, value -> dimensions = value);
        state.captureLate(Field.EYE_HEIGHT, eyeHeight, value -> eyeHeight = value);
        state.capture(Field.IS_IN_POWDER_SNOW, isInPowderSnow, value -> isInPowderSnow = value);
        state.capture(Field.WAS_IN_POWDER_SNOW, wasInPowderSnow, value -> wasInPowderSnow = value);
        state.snapshotLate(Field.MAIN_SUPPORTING_BLOCK_POS, mainSupportingBlockPos, value -> mainSupportingBlockPos = value);
        state.snapshotLate(Field.ON_GROUND_NO_BLOCKS, onGroundNoBlocks, value -> onGroundNoBlocks = value);
        state.snapshotLate(Field.LAST_KNOWN_SPEED, lastKnownSpeed, value -> lastKnownSpeed = value);
        state.snapshotLate(Field.LAST_KNOWN_POSITION, lastKnownPosition, value -> lastKnownPosition = value);
        state.snapshotLate(Field.IN_BLOCK_STATE, inBlockState, value -> inBlockState = value);
        ((PhysicalStateAccess.Fluid) fluidInteraction).captureFluidPhysics(state);
        // The box is stored with the position it was taken at. The first callback restores the
        // recorded bounds unchanged. The second takes the previous and next values and applies
        // next moved to the entity's current position, so the box follows wherever the position is
        // at that moment.
        state.captureLate(Field.BOX, new PhysicalBoundingBox(entity.getBoundingBox(), entity.position()),
                value -> entity.setBoundingBox(value.bounds()),
                (previous, next) -> entity.setBoundingBox(next.at(entity.position())));
    }

    @Override
    public void captureRelationships(PhysicalState.Builder state) {
        // The vehicle is kept by reference, while passengers are copied into an immutable list and
        // restored as a fresh ImmutableList.
        state.snapshot(Field.VEHICLE, vehicle, value -> vehicle = value);
        state.snapshot(Field.PASSENGERS, List.copyOf(passengers), value -> passengers = ImmutableList.copyOf(value));
    }

    /**
     * Dismounting is handed to BedrockPhysicalReplay.dismount, and the original stopRiding runs
     * only when that callback is called.
     */
    @WrapMethod(method = "stopRiding")
    private void journalLocalDismount(Operation<Void> original) {
        BedrockPhysicalReplay.dismount((Entity) (Object) this, () -> original.call());
    }

    /**
     * While a replay is running, the whole portal handler is skipped at its head.
     */
    @Inject(method = "handlePortal", at = @At("HEAD"), cancellable = true)
    private void retainSinglePortalTick(CallbackInfo ci) {
        if (PhysicalReplayContext.replaying()) ci.cancel();
    }

    /**
     * Each of the movement-changing methods below is routed through BedrockPhysicalReplay.motion
     * in the same way. The original runs only through the supplied callback, called with the
     * arguments it was given.
     */
    @WrapMethod(method = "push(DDD)V")
    private void journalExternalPush(double x, double y, double z, Operation<Void> original) {
        BedrockPhysicalReplay.motion((Entity) (Object) this, () -> original.call(x, y, z));
    }

    @WrapMethod(method = "addDeltaMovement")
    private void journalExternalImpulse(Vec3 impulse, Operation<Void> original) {
        BedrockPhysicalReplay.motion((Entity) (Object) this, () -> original.call(impulse));
    }

    /**
     * lerpMotion is routed the same way as the other motion changes.
     */
    @WrapMethod(method = "lerpMotion")
    private void journalAuthoritativeMotion(Vec3 motion, Operation<Void> original) {
        BedrockPhysicalReplay.motion((Entity) (Object) this, () -> original.call(motion));
    }

    /**
     * Only the Vec3 overload is wrapped.
     */
    @WrapMethod(method = "setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V")
    private void journalExplicitMotion(Vec3 motion, Operation<Void> original) {
        BedrockPhysicalReplay.motion((Entity) (Object) this, () -> original.call(motion));
    }

    @WrapMethod(method = "move")
    private void journalWorldMovement(MoverType type, Vec3 motion, Operation<Void> original) {
        BedrockPhysicalReplay.motion((Entity) (Object) this, () -> original.call(type, motion));
    }

    /**
     * Keys for every value registered by this mixin, including the relationship entries written by
     * captureRelationships.
     */
    private enum Field {
        INVULNERABLE_TIME, AIR, FROZEN, MOVEMENT_TRACE, FINAL_MOVEMENTS, VISITED_BLOCKS, VEHICLE, PASSENGERS,
        POSITION, MOTION, Y_ROT, X_ROT, ON_GROUND, NO_GRAVITY, POSE, SHIFT, SPRINT, SWIMMING, FALL_FLYING,
        PISTON_X, PISTON_Y, PISTON_Z, XO, YO, ZO, X_OLD, Y_OLD, Z_OLD, Y_ROT_O, X_ROT_O,
        HORIZONTAL_COLLISION, VERTICAL_COLLISION, VERTICAL_COLLISION_BELOW, MINOR_HORIZONTAL_COLLISION,
        STUCK_SPEED_MULTIPLIER, MOVE_DIST, FLY_DIST, FALL_DISTANCE, NEXT_STEP, NO_PHYSICS, TICK_COUNT,
        REMAINING_FIRE_TICKS, WAS_TOUCHING_WATER, WAS_EYE_IN_WATER, FIRST_TICK, BOARDING_COOLDOWN,
        PISTON_DELTAS_GAME_TIME, DIMENSIONS, EYE_HEIGHT, IS_IN_POWDER_SNOW, WAS_IN_POWDER_SNOW,
        MAIN_SUPPORTING_BLOCK_POS, ON_GROUND_NO_BLOCKS, LAST_KNOWN_SPEED, LAST_KNOWN_POSITION,
        IN_BLOCK_STATE, BOX
    }
}
