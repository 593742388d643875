/*
 * Swaps parts of LivingEntity movement for native Bedrock behaviour during a Bedrock connection.
 * These parts are climbing, geysers, creative-style flight, water acceleration and damping, elytra
 * gliding, item-use countdown, swim blending, fluid gravity and levitation. Most hooks act only
 * for the LocalPlayer, gated by BedrockInputPermissions.isBedrockConnection or a physics helper's
 * applies check, and otherwise fall through to the vanilla call. The swim blend, fluid gravity and
 * levitation hooks check only the connection, so they affect every living entity in a Bedrock
 * session. The climbing hooks work as a set: vertical motion is set before the move, vanilla's
 * post-collision climb check is skipped, then wall climbing is applied after gravity.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Definitions;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.movement.BedrockClimbingPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGeyserPhysics;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.GlideMovement;
import net.raphimc.viabedrock.api.model.WaterMovement;
import net.raphimc.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntity {

    @ModifyReturnValue(method = "handleOnClimbable", at = @At("RETURN"))
    private Vec3 applyNativeClimbingBeforeMovement(Vec3 javaMotion, Vec3 requestedMotion) {
        // Only the Y component is replaced, computed from the motion requested before the
        // climbable adjustment plus the jump and sneak inputs; X and Z keep vanilla's climbing
        // clamp.
        if ((Object) this instanceof LocalPlayer player && BedrockClimbingPhysics.applies(player)) {
            return new Vec3(
                    javaMotion.x,
                    BedrockClimbingPhysics.beforeMovement(
                            requestedMotion.y,
                            player.input.keyPresses.jump(),
                            player.isShiftKeyDown()
                    ),
                    javaMotion.z
            );
        }
        return javaMotion;
    }

    @WrapOperation(method = "handleRelativeFrictionAndCalculateMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;onClimbable()Z"))
    private boolean retainCollisionResolvedClimbingMotion(LivingEntity entity, Operation<Boolean> original) {
        // Reporting "not climbable" here skips vanilla's post-collision climb step, so the
        // collision-resolved Y from the native climbing path is kept.
        return !(entity instanceof LocalPlayer player && BedrockClimbingPhysics.applies(player)) && original.call(entity);
    }

    @Inject(method = "travelInAir", at = @At("RETURN"))
    private void applyNativeWallClimbingAfterGravity(Vec3 input, CallbackInfo ci) {
        // Runs after gravity so afterGravity sees the post-gravity Y and this tick's
        // horizontalCollision.
        if ((Object) this instanceof LocalPlayer player && BedrockClimbingPhysics.applies(player)) {
            final Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(
                    motion.x,
                    BedrockClimbingPhysics.afterGravity(motion.y, player.horizontalCollision),
                    motion.z
            );
        }
    }

    @Inject(method = "travel", at = @At("HEAD"))
    private void applyNativeGeyserTravel(Vec3 input, CallbackInfo ci) {
        // Runs at the start of travel, before any movement branch is chosen.
        if ((Object) this instanceof LocalPlayer player && BedrockInputPermissions.isBedrockConnection()) {
            BedrockGeyserPhysics.apply(player);
        }
    }

    /**
     * require and allow of 4 make the injection fail unless exactly four small-motion cutoff
     * comparisons in aiStep match.
     */
    @ModifyExpressionValue(
            method = "aiStep",
            at = @At("MIXINEXTRAS:EXPRESSION"),
            require = 4,
            allow = 4
    )
    @Definitions({
            @Definition(id = "abs", method = "Ljava/lang/Math;abs(D)D"),
            @Definition(id = "horizontalDistanceSqr", method = "Lnet/minecraft/world/phys/Vec3;horizontalDistanceSqr()D")
    })
    @Expression({
            "abs(?) < ?",
            "?.horizontalDistanceSqr() < ?"
    })
    private boolean deferNativeFlightMotionCutoff(boolean belowCutoff) {
        // Forcing false while native flight applies keeps tiny velocity components from being
        // zeroed. Any other entity keeps the original comparison.
        return belowCutoff && (!((Object) this instanceof LocalPlayer player) || !BedrockFlightPhysics.applies(player));
    }

    @ModifyExpressionValue(method = "aiStep", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;jumping:Z", opcode = Opcodes.GETFIELD), require = 1, allow = 1)
    private boolean clearPhysicalJumpWhileFlying(boolean jumping) {
        // The jumping read in aiStep becomes false while native flight applies, so vanilla's jump
        // handling does not run during flight.
        return jumping && (!((Object) this instanceof LocalPlayer player) || !BedrockFlightPhysics.applies(player));
    }

    @WrapOperation(method = "travelInAir", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;computeModifiedFriction(FF)F", ordinal = 0))
    private float retainNativeFlightBaseFriction(float friction, float modifier, Operation<Float> original) {
        // Only the first computeModifiedFriction call is affected; under native flight the
        // unmodified friction is used and the modifier ignored.
        return (Object) this instanceof LocalPlayer player && BedrockFlightPhysics.applies(player)
                ? friction
                : original.call(friction, modifier);
    }

    @WrapOperation(
            method = "travelInAir",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;handleRelativeFrictionAndCalculateMovement(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;"
            )
    )
    private Vec3 captureNativeFlightCollisionMotion(LivingEntity entity, Vec3 input, float friction, Operation<Vec3> original) {
        // The vanilla move always runs first, so the captured motion is the collision-resolved
        // result together with the friction used.
        final Vec3 motion = original.call(entity, input, friction);
        if (entity instanceof LocalPlayer player && BedrockFlightPhysics.applies(player)) {
            ((IBedrockFlightMotion) player).viaFabricPlusBedrock$captureFlightMotion(motion, friction);
        }
        return motion;
    }

    /**
     * Shadowed so the hooks below can query effects and water slowdown on this entity.
     */
    @Shadow @Nullable public abstract MobEffectInstance getEffect(Holder<MobEffect> effect);
    @Shadow protected abstract float getWaterSlowDown();

    @WrapOperation(
            method = "travelInWater",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"
            )
    )
    private void applyNativeWaterAcceleration(LivingEntity entity, float speed, Vec3 input, Operation<Void> original) {
        if (entity instanceof LocalPlayer player && BedrockInputPermissions.isBedrockConnection()) {
            final Float underwaterSpeed = BedrockMovementEffects.underwaterSpeed(player.getId());
            // A null underwater speed means no native water data for this player, so the vanilla
            // speed is used.
            if (underwaterSpeed != null) {
                final boolean boosted = player.isSwimming() && BedrockMovementEffects.hasDolphinBoost(player.getId());
                // The vanilla speed argument is discarded; WaterMovement.acceleration derives it
                // from the underwater speed, movement speed, Depth Strider level, ground state and
                // dolphin boost.
                original.call(
                        entity,
                        WaterMovement.acceleration(
                                underwaterSpeed,
                                player.getSpeed(),
                                depthStriderLevel(player),
                                player.onGround(),
                                boosted
                        ),
                        input
                );
                return;
            }
        }
        original.call(entity, speed, input);
    }

    @WrapOperation(
            method = "travelInWater",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/Vec3;multiply(DDD)Lnet/minecraft/world/phys/Vec3;"
            )
    )
    private Vec3 applyNativeWaterDamping(Vec3 motion, double x, double y, double z, Operation<Vec3> original) {
        // Uses the same underwaterSpeed gate as the acceleration hook, so native acceleration and
        // native damping switch on and off together.
        if ((Object) this instanceof LocalPlayer player
            && BedrockInputPermissions.isBedrockConnection()
            && BedrockMovementEffects.underwaterSpeed(player.getId()) != null) {
            final boolean boosted = player.isSwimming() && BedrockMovementEffects.hasDolphinBoost(player.getId());
            // The multiply factors x, y, z are ignored; damping comes entirely from
            // WaterMovement.damp.
            final Position3f result = WaterMovement.damp(
                    new Position3f((float) motion.x, (float) motion.y, (float) motion.z),
                    depthStriderLevel(player),
                    player.onGround(),
                    player.isSprinting(),
                    getWaterSlowDown(),
                    boosted
            );
            return new Vec3(result.x(), result.y(), result.z());
        }
        return original.call(motion, x, y, z);
    }

    /**
     * Reads the Depth Strider level of the boots; getOrThrow throws if the enchantment is absent
     * from the registry.
     */
    private static int depthStriderLevel(LocalPlayer player) {
        final Holder.Reference<Enchantment> enchantment = player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.DEPTH_STRIDER);
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, player.getItemBySlot(EquipmentSlot.FEET));
    }

    @Inject(method = "updateFallFlyingMovement", at = @At("HEAD"), cancellable = true)
    private void applyNativeGlideTravel(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        // Vanilla glide movement stays in place for other entities and for non-Bedrock
        // connections.
        if (!BedrockInputPermissions.isBedrockConnection() || !((Object) this instanceof LocalPlayer player)) return;

        // Any vertical motion above -0.5 resets fall distance to 1.0 before the native motion is
        // computed.
        if (movement.y > -0.5D) player.fallDistance = 1.0D;
        // Current and previous-tick rotations are both passed, with slow-falling and glide-boost
        // state.
        final Position3f nativeMotion = GlideMovement.calculate(
                new Position3f((float) movement.x, (float) movement.y, (float) movement.z),
                player.getXRot(),
                player.getYRot(),
                player.xRotO,
                player.yRotO,
                getEffect(MobEffects.SLOW_FALLING) != null,
                BedrockMovementEffects.hasGlideBoost(player.getId())
        );
        // Setting the return value cancels vanilla's glide calculation entirely.
        cir.setReturnValue(new Vec3(nativeMotion.x(), nativeMotion.y(), nativeMotion.z()));
    }

    @WrapOperation(
            method = "updateUsingItem",
            at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;useItemRemaining:I", opcode = Opcodes.PUTFIELD)
    )
    private void boundNativeItemUseDuration(LivingEntity entity, int remaining, Operation<Void> original) {
        // During a Bedrock connection the local player's remaining use time is clamped at zero.
        // For example, a countdown of 0 - 1 is stored as 0 instead of -1.
        original.call(
                entity,
                entity instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
                        ? Math.max(0, remaining)
                        : remaining
        );
    }

    /**
     * require = 2 means both 0.09F blend steps in updateSwimAmount must be found; both become
     * 0.1F.
     */
    @ModifyConstant(method = "updateSwimAmount", constant = @Constant(floatValue = 0.09F), require = 2)
    private float useNativeSwimmingBlendStep(float step) {
        return BedrockInputPermissions.isBedrockConnection() ? 0.1F : step;
    }

    @Redirect(method = "getFluidFallingAdjustedMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isSprinting()Z"))
    private boolean changeFluidGravityCondition(LivingEntity instance) {
        // Fluid gravity adjustment keys on swimming instead of sprinting for every living entity
        // during a Bedrock connection.
        return BedrockInputPermissions.isBedrockConnection() ? instance.isSwimming() : instance.isSprinting();
    }

    @Inject(method = "getFluidFallingAdjustedMovement", at = @At("HEAD"), cancellable = true)
    private void applyLevitationVelocity(double baseGravity, boolean isFalling, Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        final MobEffectInstance effect = getEffect(MobEffects.LEVITATION);
        if (BedrockInputPermissions.isBedrockConnection() && effect != null) {
            // Y moves 20% of the way toward (amplifier + 1) * 0.05 each call. Example: amplifier 0
            // gives target 0.05; with y = -0.1 the result is -0.1 + (0.05 + 0.1) * 0.2 = -0.07.
            cir.setReturnValue(new Vec3(
                    movement.x,
                    movement.y + (((effect.getAmplifier() + 1) * 0.05D) - movement.y) * 0.2D,
                    movement.z
            ));
        }
    }
}
