/*
 * Adapts the local player's movement to Bedrock rules on Bedrock connections, sends a per-frame
 * movement prediction, and supports the physical replay. At the head of aiStep it samples swimming
 * and water state, resets the jump flag and item-use scale, and advances the sneaking scale. The
 * applyInput return hook then settles swimming and the next posture, which isMovingSlowly reads on
 * the following tick. After sendChanges, those fields go into a PlayerPrediction for the completed
 * frame. While PhysicalReplayContext is replaying, tick becomes a replay tick, UI side effects are
 * skipped, and recorded item-use state is swapped in. captureLocalPhysics registers the mutable
 * fields with restore callbacks.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.PlayerPredictionPayload;
import com.viaversion.viafabricplus.bedrock.input.VehiclePredictionPayload;
import com.viaversion.viafabricplus.bedrock.movement.BedrockClimbingPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalInput;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalItemUse;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.PlayerPosture;
import net.raphimc.viabedrock.api.model.PlayerPrediction;
import net.raphimc.viabedrock.api.model.SneakingInputState;
import net.raphimc.viabedrock.api.model.VehiclePrediction;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.raphimc.viabedrock.protocol.model.Position3f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayer extends AbstractClientPlayer implements IBedrockPlayerPosture, PhysicalStateAccess.Local {
    /**
     * Keys for captureLocalPhysics, which passes each of these 17 constants exactly once, paired
     * with a getter value and a restore callback.
     */
    private enum PhysicsField {
        PERMISSIONS,
        GAME_MODE,
        INPUT,
        POSTURE,
        WAS_SWIMMING,
        INPUT_IN_WATER,
        GROUND_JUMP,
        SNEAKING_INPUT,
        SNEAKING_SCALE,
        ITEM_USE_SCALE,
        CROUCHING,
        SPRINT_TRIGGER_TIME,
        JUMP_RIDING_TICKS,
        JUMP_RIDING_SCALE,
        AUTO_JUMP_ENABLED,
        AUTO_JUMP_TIME,
        WAS_FALL_FLYING
    }

    @Shadow
    public ClientInput input;

    /**
     * On Bedrock connections a synced data update does not start local item use; the vanilla call
     * runs only on other connections.
     */
    @WrapWithCondition(method = "onSyncedDataUpdated", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;startUsingItem(Lnet/minecraft/world/InteractionHand;)V"))
    private boolean retainNativeLocalUseStart(final LocalPlayer instance, final InteractionHand hand) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Counterpart of retainNativeLocalUseStart: on Bedrock connections a synced data update also
     * does not stop local item use.
     */
    @WrapWithCondition(method = "onSyncedDataUpdated", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;stopUsingItem()V"))
    private boolean retainNativeLocalUseStop(final LocalPlayer instance) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Sampled at the head of aiStep, before updateSwimmingBeforeTravel recomputes swimming, so it
     * holds the previous tick's swimming state.
     */
    @Unique
    private boolean viaFabricPlusBedrock$wasSwimming;
    /**
     * Water state sampled at the head of aiStep; read by the isMovingSlowly hook and sent as a
     * field of the prediction.
     */
    @Unique
    private boolean viaFabricPlusBedrock$inputInWater;
    /**
     * Cleared at the head of each aiStep and set only by jumpFromGround on Bedrock connections, so
     * it marks a jump made in this tick.
     */
    @Unique
    private boolean viaFabricPlusBedrock$groundJump;
    /**
     * Written at the end of applyInput and read by isMovingSlowly on the next tick, so input
     * slowdown uses the previous tick's posture.
     */
    @Unique
    private PlayerPosture viaFabricPlusBedrock$posture = PlayerPosture.STANDING;
    @Unique
    private final SneakingInputState viaFabricPlusBedrock$sneakingInput = new SneakingInputState();
    /**
     * Holds 0.3 until the first Bedrock aiStep advances the sneaking input; modifyInput uses it in
     * place of the sneaking speed attribute.
     */
    @Unique
    private float viaFabricPlusBedrock$sneakingScale = 0.3F;
    /**
     * Reset to 1 at each aiStep head; retainNativeNormalizedInput overwrites it only on Bedrock
     * connections.
     */
    @Unique
    private float viaFabricPlusBedrock$itemUseScale = 1F;

    @Shadow protected abstract boolean isSprintingPossible(boolean allowedInShallowWater);
    @Override
    public PlayerPosture viaFabricPlusBedrock$posture() {
        return viaFabricPlusBedrock$posture;
    }

    protected MixinLocalPlayer(final ClientLevel level, final GameProfile gameProfile) {
        super(level, gameProfile);
    }

    /**
     * Block-escape pushing is cancelled only when actor state exists and lacks
     * PUSH_TOWARDS_CLOSEST_SPACE; with no known actor state, vanilla pushing still runs.
     */
    @Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
    private void respectNativeBlockEscapeFlag(final double x, final double z, final CallbackInfo callbackInfo) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return;
        }
        final var actor = BedrockActorState.state(getUUID());
        if (actor != null && !actor.flags().contains(ActorFlags.PUSH_TOWARDS_CLOSEST_SPACE)) {
            callbackInfo.cancel();
        }
    }

    /**
     * On Bedrock the per-tick vanilla swimming update is skipped; updateSwimmingBeforeTravel calls
     * super.updateSwimming itself to reach the Java check.
     */
    @Override
    public void updateSwimming() {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            super.updateSwimming();
        }
    }

    /**
     * Corrections are replayed before the sampling below, so the sampled swimming and water state
     * reflect the corrected player.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void rememberPreviousSwimming(final CallbackInfo callbackInfo) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            BedrockMovementEffects.replayCorrections();
        }

        viaFabricPlusBedrock$wasSwimming = isSwimming();
        viaFabricPlusBedrock$inputInWater = isInWater();
        viaFabricPlusBedrock$groundJump = false;
        viaFabricPlusBedrock$itemUseScale = 1F;
        if (BedrockInputPermissions.isBedrockConnection()) {
            // The sneaking input advances from the previous tick's posture and the Swift Sneak
            // level on the leg slot item; its result is the scale modifyInput uses.
            final var swiftSneak = level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SWIFT_SNEAK);
            viaFabricPlusBedrock$sneakingScale = viaFabricPlusBedrock$sneakingInput.advance(
                viaFabricPlusBedrock$posture,
                EnchantmentHelper.getItemEnchantmentLevel(swiftSneak, getItemBySlot(EquipmentSlot.LEGS))
            );
        }
    }

    /**
     * While climbing physics applies, the jump is dropped entirely and groundJump keeps the false
     * set at the aiStep head.
     */
    @Override
    public void jumpFromGround() {
        if (BedrockClimbingPhysics.applies((LocalPlayer) (Object) this)) {
            return;
        }
        super.jumpFromGround();
        // Bedrock's input flag represents a native jump action, not Java's aggregate vertical impulse.
        viaFabricPlusBedrock$groundJump = BedrockInputPermissions.isBedrockConnection();
    }

    @ModifyReturnValue(method = "isMovingSlowly", at = @At("RETURN"))
    private boolean usePreviousNativePostureForInput(final boolean live) {
        // On Bedrock connections the previous tick's native posture decides whether movement input is slowed.
        return BedrockInputPermissions.isBedrockConnection()
            ? viaFabricPlusBedrock$posture.slowsMovementInput(
            input.keyPresses.shift(),
            getAbilities().flying,
            viaFabricPlusBedrock$inputInWater
        )
            : live;
    }

    /**
     * Used in place of the attribute value read inside modifyInput, so Swift Sneak affects input
     * only through the sneaking input state.
     */
    @ModifyExpressionValue(method = "modifyInput", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getAttributeValue(Lnet/minecraft/core/Holder;)D"))
    private double useNativeSneakingScale(final double javaScale) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return javaScale;
        }
        // Bedrock's sneaking scale replaces Java's sneaking speed attribute.
        return viaFabricPlusBedrock$sneakingScale;
    }

    @ModifyReturnValue(method = "itemUseSpeedMultiplier", at = @At("RETURN"))
    private float applyItemUseAfterNativePosture(final float javaScale) {
        // The item-use slowdown is applied in retainNativeNormalizedInput instead.
        return BedrockInputPermissions.isBedrockConnection() ? 1F : javaScale;
    }

    /**
     * Passengers and players not using an item keep a scale of 1. Example: a use speed multiplier
     * of 0.2 turns input (0.7, 0.7) into (0.14, 0.14), with no square-movement adjustment.
     */
    @WrapOperation(method = "modifyInput", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;modifyInputSpeedForSquareMovement(Lnet/minecraft/world/phys/Vec2;)Lnet/minecraft/world/phys/Vec2;"))
    private Vec2 retainNativeNormalizedInput(final Vec2 input, final Operation<Vec2> original) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return original.call(input);
        }
        // Vanilla normalizes before item slowdown; Bedrock scales the normalized vector and does not square-normalize.
        viaFabricPlusBedrock$itemUseScale = isUsingItem() && !isPassenger()
            ? getUseItem().getOrDefault(DataComponents.USE_EFFECTS, UseEffects.DEFAULT).speedMultiplier()
            : 1F;
        return input.scale(viaFabricPlusBedrock$itemUseScale);
    }

    @ModifyExpressionValue(method = "shouldStopSwimSprinting", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;hasForwardImpulse()Z"))
    private boolean retainSprintUntilSwimmingStops(final boolean hasForwardImpulse) {
        // Bedrock keeps the sprint action while the player remains swimming; Java forces sprint off once forward input stops.
        return hasForwardImpulse || BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Order matters: swimming is decided first, then narrowed by three exit rules, then fed into
     * the posture step, whose result is written back last.
     */
    @Inject(method = "applyInput", at = @At("RETURN"))
    private void updateSwimmingBeforeTravel(final CallbackInfo callbackInfo) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            // Keeps swimming while there is no room to stand, otherwise uses Java's swimming check.
            final var space = BedrockPlayerPosture.space(this);
            if (viaFabricPlusBedrock$wasSwimming && !space.standing()) {
                setSwimming(true);
            } else {
                super.updateSwimming();
            }

            // Stops swimming without forward input, at the surface when the look angle does not allow staying,
            // and on entry when swimming may not start.
            final boolean breathingInAir = level().getBlockState(BlockPos.containing(getEyePosition(0F))).isAir();
            // Without forward input swimming always ends, whichever earlier branch set it.
            if (!input.hasForwardImpulse()) {
                setSwimming(false);
            } else if (
                viaFabricPlusBedrock$wasSwimming && breathingInAir
                    && !BedrockFluidPhysics.canRemainSwimmingAtSurface(getLookAngle())
                    && space.standing()
            ) {
                setSwimming(false);
            } else if (!viaFabricPlusBedrock$wasSwimming && isSwimming()) {
                final boolean airAboveBodyCenter = level().getBlockState(BedrockFluidPhysics.aboveBodyCenter(getBoundingBox())).isAir();
                if (!BedrockFluidPhysics.canStartSwimming(getLookAngle().y, breathingInAir, airAboveBodyCenter)) {
                    setSwimming(false);
                }
            }

            // Advances the posture from the current swimming state and this tick's input.
            viaFabricPlusBedrock$posture = new PlayerPosture(
                isSwimming(),
                viaFabricPlusBedrock$posture.crawling(),
                viaFabricPlusBedrock$posture.sneaking()
            ).next(space, new PlayerPosture.Input(
                input.keyPresses.shift(),
                getAbilities().flying,
                isPassenger() || isSpectator() || isFallFlying() || isAutoSpinAttack(),
                isInWater(),
                xxa * xxa + zza * zza,
                true
            ));
            // The posture's swimming and sneaking are copied onto the entity, so the rest of the
            // tick sees the posture's decision rather than the checks above.
            setSwimming(viaFabricPlusBedrock$posture.swimming());
            setShiftKeyDown(viaFabricPlusBedrock$posture.sneaking());
        }
    }

    /**
     * Each setDeltaMovement call inside aiStep is skipped while Bedrock flight physics applies to
     * the player.
     */
    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V"))
    private boolean replaceJavaVerticalFlightInput(final LocalPlayer player, final Vec3 motion) {
        // Java's vertical flight motion is skipped; applyNativeFlightInput applies Bedrock's instead.
        return !BedrockFlightPhysics.applies(player);
    }

    /**
     * Runs just before the superclass aiStep, after the skipped Java flight motion, so Bedrock's
     * vertical flight input lands before travel.
     */
    @Inject(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;aiStep()V"))
    private void applyNativeFlightInput(final CallbackInfo callbackInfo) {
        BedrockFlightPhysics.applyInput((LocalPlayer) (Object) this);
    }

    /**
     * Only on Bedrock connections once the client has loaded. The corrected position is
     * synchronized even when no frame completed, meaning completeFrame returned a negative value,
     * or the payload cannot be sent.
     */
    @Inject(method = "sendChanges", at = @At("RETURN"))
    private void sendBedrockPrediction(final CallbackInfo callbackInfo) {
        final LocalPlayer player = (LocalPlayer) (Object) this;
        if (!BedrockInputPermissions.isBedrockConnection() || !player.connection.hasClientLoaded()) {
            return;
        }
        final long frame = BedrockMovementEffects.completeFrame();
        BedrockPhysicalReplay.synchronizeCorrectedPosition(player);
        if (frame < 0 || !ClientPlayNetworking.canSend(PlayerPredictionPayload.TYPE)) {
            return;
        }
        final Vec3 motion = player.getDeltaMovement();
        ClientPlayNetworking.send(new PlayerPredictionPayload(new PlayerPrediction(
            frame,
            new Position3f((float) player.getX(), (float) player.getY(), (float) player.getZ()),
            new Position3f((float) motion.x, (float) motion.y, (float) motion.z),
            viaFabricPlusBedrock$posture,
            player.horizontalCollision,
            player.verticalCollision,
            viaFabricPlusBedrock$groundJump,
            viaFabricPlusBedrock$inputInWater,
            viaFabricPlusBedrock$itemUseScale
        )));
        // The vehicle prediction shares the player's frame number and is sent only when capture
        // returns one.
        final VehiclePrediction vehicle = BedrockVehiclePredictions.capture(player, frame);
        if (vehicle != null) {
            ClientPlayNetworking.send(new VehiclePredictionPayload(vehicle));
        }
    }

    /**
     * Allows sprinting in water while not swimming on Bedrock connections.
     */
    @Redirect(
        method = {"shouldStopRunSprinting", "canStartSprinting"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isSprintingPossible(Z)Z")
    )
    private boolean allowNonSwimWaterSprinting(final LocalPlayer instance, final boolean allowedInShallowWater) {
        // On Bedrock connections, true is always passed for allowedInShallowWater, whatever
        // vanilla asked for.
        return isSprintingPossible(allowedInShallowWater || BedrockInputPermissions.isBedrockConnection());
    }

    /**
     * Wraps the whole move so the physical replay can track the local player's movement.
     */
    @WrapMethod(method = "move")
    private void retainCompleteLocalWorldMovement(final MoverType moverType, final Vec3 movement, final Operation<Void> original) {
        // The whole vanilla move runs inside BedrockPhysicalReplay.motion, which receives the
        // original call as a callback.
        BedrockPhysicalReplay.motion((LocalPlayer) (Object) this, () -> original.call(moverType, movement));
    }

    /**
     * Outside replay, the live item-use state is recorded (when recording) before aiStep runs.
     * During replay, the recorded state is swapped in for the call and the live state is restored
     * in finally, even if aiStep throws.
     */
    @WrapMethod(method = "aiStep")
    private void useRecordedItemMovementState(final Operation<Void> original) {
        if (!PhysicalReplayContext.replaying()) {
            if (PhysicalReplayContext.recording()) {
                PhysicalReplayContext.recordItemUse(
                    (LocalPlayer) (Object) this,
                    new PhysicalItemUse(
                        startedUsingItem,
                        usingItemHand,
                        useItemRemaining,
                        (byte) (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 3),
                        useItem
                    )
                );
            }
            original.call();
            return;
        }

        final PhysicalItemUse historical = PhysicalReplayContext.itemUse((LocalPlayer) (Object) this);
        final boolean active = startedUsingItem;
        final InteractionHand hand = usingItemHand;
        final int remaining = useItemRemaining;
        final ItemStack item = useItem;
        // Only the low two bits of the living entity flags belong to item use; the & 3 mask keeps
        // the others out of the saved value.
        final byte flags = (byte) (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 3);
        startedUsingItem = historical.active();
        usingItemHand = historical.hand();
        useItemRemaining = historical.remaining();
        useItem = historical.item();
        // Keeps the upper flag bits and replaces the low two. Example: current 0b0101 with
        // recorded 0b10 gives (0b0101 & ~3) | 0b10 = 0b0110.
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (entityData.get(DATA_LIVING_ENTITY_FLAGS) & ~3 | historical.flags()));
        try {
            original.call();
        } finally {
            startedUsingItem = active;
            usingItemHand = hand;
            useItemRemaining = remaining;
            useItem = item;
            entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (entityData.get(DATA_LIVING_ENTITY_FLAGS) & ~3 | flags));
        }
    }

    /**
     * During replay the whole tick is replaced by replayPlayerTick and the vanilla tick body is
     * cancelled.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void replayOnlyPlayerPhysics(final CallbackInfo callbackInfo) {
        if (PhysicalReplayContext.replaying()) {
            ((PhysicalStateAccess.Player) this).replayPlayerTick();
            callbackInfo.cancel();
        }
    }

    /**
     * During replay the superclass aiStep is replaced by replayPlayerAiStep; otherwise the
     * original runs unchanged.
     */
    @WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;aiStep()V"))
    private void retainPhysicalAiWithoutInventoryOrPickup(final LocalPlayer player, final Operation<Void> original) {
        if (PhysicalReplayContext.replaying()) {
            ((PhysicalStateAccess.Player) player).replayPlayerAiStep();
        } else {
            original.call(player);
        }
    }

    /**
     * PhysicalReplayContext.poll decides whether input comes from the live tick, passed in as a
     * callback, or from recorded input.
     */
    @WrapOperation(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;tick()V"))
    private void pollRecordedPhysicalInput(final ClientInput input, final Operation<Void> original) {
        PhysicalReplayContext.poll(input, () -> original.call(input));
    }

    /**
     * This hook and the three below skip portal effects, portal cooldown, spinning effect and
     * tutorial input while replaying, so a replayed tick does not repeat them.
     */
    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;handlePortalTransitionEffect(Z)V"))
    private boolean avoidReplayingPortalUi(final LocalPlayer player, final boolean immediateRespawn) {
        return !PhysicalReplayContext.replaying();
    }

    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;processPortalCooldown()V"))
    private boolean retainSinglePortalCooldownTick(final LocalPlayer player) {
        return !PhysicalReplayContext.replaying();
    }

    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;tickSpinningEffect()V"))
    private boolean avoidReplayingScreenRotation(final LocalPlayer player) {
        return !PhysicalReplayContext.replaying();
    }

    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/tutorial/Tutorial;onInput(Lnet/minecraft/client/player/ClientInput;)V"))
    private boolean avoidReplayingTutorialInput(final Tutorial tutorial, final ClientInput input) {
        return !PhysicalReplayContext.replaying();
    }

    /**
     * While replaying, the player controls the camera only if the replay context maps the current
     * camera entity to this player.
     */
    @ModifyReturnValue(method = "isControlledCamera", at = @At("RETURN"))
    private boolean useHistoricalCameraOwnership(final boolean live) {
        return PhysicalReplayContext.replaying()
            ? PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == this
            : live;
    }

    /**
     * Capture order follows the PhysicsField order; each restore lambda writes back the captured
     * value.
     */
    @Override
    public void captureLocalPhysics(final PhysicalState.Builder state) {
        state.capture(PhysicsField.PERMISSIONS, BedrockInputPermissions.current(), PhysicalReplayContext::restorePermissions);
        state.capture(PhysicsField.GAME_MODE, Minecraft.getInstance().gameMode.getPlayerMode(), PhysicalReplayContext::restoreGameMode);
        // Input is snapshotted into a PhysicalInput, and on restore it is written back into the
        // same ClientInput instance.
        state.capture(PhysicsField.INPUT, PhysicalInput.capture(input), physicalInput -> physicalInput.restore(input));
        state.capture(PhysicsField.POSTURE, viaFabricPlusBedrock$posture, value -> viaFabricPlusBedrock$posture = value);
        state.capture(PhysicsField.WAS_SWIMMING, viaFabricPlusBedrock$wasSwimming, value -> viaFabricPlusBedrock$wasSwimming = value);
        state.capture(PhysicsField.INPUT_IN_WATER, viaFabricPlusBedrock$inputInWater, value -> viaFabricPlusBedrock$inputInWater = value);
        state.capture(PhysicsField.GROUND_JUMP, viaFabricPlusBedrock$groundJump, value -> viaFabricPlusBedrock$groundJump = value);
        // The sneaking input state is final, so it is captured as a snapshot and restored in place
        // rather than reassigned.
        state.capture(PhysicsField.SNEAKING_INPUT, viaFabricPlusBedrock$sneakingInput.snapshot(), viaFabricPlusBedrock$sneakingInput::restore);
        state.capture(PhysicsField.SNEAKING_SCALE, viaFabricPlusBedrock$sneakingScale, value -> viaFabricPlusBedrock$sneakingScale = value);
        state.capture(PhysicsField.ITEM_USE_SCALE, viaFabricPlusBedrock$itemUseScale, value -> viaFabricPlusBedrock$itemUseScale = value);
        state.capture(PhysicsField.CROUCHING, crouching, value -> crouching = value);
        state.capture(PhysicsField.SPRINT_TRIGGER_TIME, sprintTriggerTime, value -> sprintTriggerTime = value);
        state.capture(PhysicsField.JUMP_RIDING_TICKS, jumpRidingTicks, value -> jumpRidingTicks = value);
        state.capture(PhysicsField.JUMP_RIDING_SCALE, jumpRidingScale, value -> jumpRidingScale = value);
        state.capture(PhysicsField.AUTO_JUMP_ENABLED, autoJumpEnabled, value -> autoJumpEnabled = value);
        state.capture(PhysicsField.AUTO_JUMP_TIME, autoJumpTime, value -> autoJumpTime = value);
        state.capture(PhysicsField.WAS_FALL_FLYING, wasFallFlying, value -> wasFallFlying = value);
    }

    /**
     * Vanilla private fields shadowed so captureLocalPhysics can save and restore them.
     */
    @Shadow
    private boolean crouching;
    @Shadow
    private int sprintTriggerTime;
    @Shadow
    private int jumpRidingTicks;
    @Shadow
    private float jumpRidingScale;
    @Shadow
    private boolean autoJumpEnabled;
    @Shadow
    private int autoJumpTime;
    @Shadow
    private boolean wasFallFlying;
    /**
     * Together with usingItemHand, swapped to the recorded values around a replayed aiStep.
     */
    @Shadow
    private boolean startedUsingItem;
    @Shadow
    private InteractionHand usingItemHand;
}
