/*
 * Lets a physical replay system save and restore a living entity's movement-related state, and
 * keeps certain side effects from running while a replay is in progress. captureLivingPhysics
 * records each value into a PhysicalState.Builder together with a callback that writes it back
 * into this entity, and hands the swing, walk and elytra animation objects their own capture. The
 * injections ask PhysicalReplayContext.replaying() and, during a replay, skip equipment ticking,
 * item-use updating and spin-attack touch damage. getItemBySlot can instead be answered with a
 * stack that the replay context supplies for this entity.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.viaversion.viafabricplus.bedrock.movement.replay.AttributePhysicsState;
import com.viaversion.viafabricplus.bedrock.movement.replay.EffectPhysicsState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ElytraAnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Implements PhysicalStateAccess.Living on LivingEntity, so callers can cast any living entity to
 * that interface to reach captureLivingPhysics.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingPhysicsState implements PhysicalStateAccess.Living {

    /**
     * The shadowed private fields are the entity's own storage; each restore lambda below assigns
     * straight into them and calls no setter.
     */
    @Shadow private boolean dead;
    @Shadow private boolean discardFriction;
    @Shadow private int hurtTime;
    @Shadow private int hurtDuration;
    @Shadow private int deathTime;
    @Shadow private int damageCooldownTime;
    @Shadow private int noActionTime;
    @Shadow private Optional<BlockPos> lastClimbablePos;
    @Shadow private float lastHurt;
    @Shadow private boolean jumping;
    @Shadow private float xxa;
    @Shadow private float yya;
    @Shadow private float zza;
    @Shadow private double lerpYHeadRot;
    @Shadow private int lerpHeadSteps;
    @Shadow private float speed;
    @Shadow private int noJumpDelay;
    @Shadow private int fallFlyTicks;
    /**
     * These references are final, so their contents are captured by casting each object to
     * PhysicalStateAccess.MotionAnimation instead of replacing the object.
     */
    @Shadow @Final public WalkAnimationState walkAnimation;
    @Shadow @Final public ElytraAnimationState elytraAnimationState;
    @Shadow private float yBodyRot;
    @Shadow private float yBodyRotO;
    @Shadow private float yHeadRot;
    @Shadow private float yHeadRotO;
    /**
     * Final map, so effect restore and applyChanges must change this map's entries in place rather
     * than swap in a new map.
     */
    @Shadow @Final private Map<Holder<MobEffect>, MobEffectInstance> activeEffects;
    @Shadow private int autoSpinAttackTicks;
    @Shadow @Final private LivingEntity.SwingState swingState;
    @Shadow private float swimAmount;
    @Shadow private float swimAmountO;
    /**
     * Byte of living-entity flags in synced entity data; only bit 4 is read and written by the
     * spin-flag capture.
     */
    @Shadow @Final protected static EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS;

    @Override
    public void captureLivingPhysics(PhysicalState.Builder state) {
        // The double cast through Object is needed because the mixin class is not declared as a
        // LivingEntity subtype at compile time.
        LivingEntity entity = (LivingEntity) (Object) this;
        ((PhysicalStateAccess.MotionAnimation) this.swingState).captureMotionAnimation(state);
        ((PhysicalStateAccess.MotionAnimation) this.walkAnimation).captureMotionAnimation(state);
        ((PhysicalStateAccess.MotionAnimation) this.elytraAnimationState).captureMotionAnimation(state);

        // Unlike the single-value captures further down, attributes also pass identity as the copy
        // step, Objects.equals as the comparison, and a lambda that gives the previous and next
        // snapshots to next.applyChanges against the live attribute map.
        state.capture(Field.ATTRIBUTES, AttributePhysicsState.capture(entity.getAttributes()),
                value -> value.restore(entity.getAttributes()), UnaryOperator.identity(), Objects::equals,
                (previous, next) -> next.applyChanges(previous, entity.getAttributes()));
        // Same pattern as attributes, with the snapshot and both restore paths working directly on
        // activeEffects.
        state.capture(Field.EFFECTS, EffectPhysicsState.capture(this.activeEffects),
                value -> value.restore(this.activeEffects), UnaryOperator.identity(), Objects::equals,
                (previous, next) -> next.applyChanges(previous, this.activeEffects));
        // Only the auto spin attack bit (4) of the living entity flags is captured and restored
        state.capture(Field.SPIN_FLAG,
                (byte) (entity.getEntityData().get(DATA_LIVING_ENTITY_FLAGS) & 4),
                value -> entity.getEntityData().set(DATA_LIVING_ENTITY_FLAGS,
                        (byte) ((entity.getEntityData().get(DATA_LIVING_ENTITY_FLAGS) & ~4) | value)));
        // immutable() makes sure the stored position cannot change if the entity's BlockPos is
        // later mutated; on restore an empty Optional clears the sleeping position, and a present
        // one sets it.
        state.capture(Field.SLEEPING_POSITION, entity.getSleepingPos().map(BlockPos::immutable), value -> {
            if (value.isPresent()) {
                entity.setSleepingPos(value.get());
            } else {
                entity.clearSleepingPos();
            }
        });
        // Health is read and written through getHealth and setHealth, not a shadowed field.
        state.capture(Field.HEALTH, entity.getHealth(), entity::setHealth);
        // Each remaining capture pairs the current field value with a lambda that assigns it back,
        // with no copy or comparison callbacks.
        state.capture(Field.DISCARD_FRICTION, this.discardFriction, value -> this.discardFriction = value);
        state.capture(Field.HURT_TIME, this.hurtTime, value -> this.hurtTime = value);
        state.capture(Field.HURT_DURATION, this.hurtDuration, value -> this.hurtDuration = value);
        state.capture(Field.DEATH_TIME, this.deathTime, value -> this.deathTime = value);
        state.capture(Field.DAMAGE_COOLDOWN_TIME, this.damageCooldownTime, value -> this.damageCooldownTime = value);
        state.capture(Field.DEAD, this.dead, value -> this.dead = value);
        state.capture(Field.NO_ACTION_TIME, this.noActionTime, value -> this.noActionTime = value);
        state.capture(Field.LAST_HURT, this.lastHurt, value -> this.lastHurt = value);
        state.capture(Field.JUMPING, this.jumping, value -> this.jumping = value);
        state.capture(Field.XXA, this.xxa, value -> this.xxa = value);
        state.capture(Field.YYA, this.yya, value -> this.yya = value);
        state.capture(Field.ZZA, this.zza, value -> this.zza = value);
        state.capture(Field.LERP_Y_HEAD_ROT, this.lerpYHeadRot, value -> this.lerpYHeadRot = value);
        state.capture(Field.LERP_HEAD_STEPS, this.lerpHeadSteps, value -> this.lerpHeadSteps = value);
        state.capture(Field.SPEED, this.speed, value -> this.speed = value);
        state.capture(Field.NO_JUMP_DELAY, this.noJumpDelay, value -> this.noJumpDelay = value);
        state.capture(Field.FALL_FLY_TICKS, this.fallFlyTicks, value -> this.fallFlyTicks = value);
        // The Optional itself is stored, so restoring puts back that same Optional instance.
        state.capture(Field.LAST_CLIMBABLE_POS, this.lastClimbablePos, value -> this.lastClimbablePos = value);
        state.capture(Field.AUTO_SPIN_ATTACK_TICKS, this.autoSpinAttackTicks,
                value -> this.autoSpinAttackTicks = value);
        state.capture(Field.SWIM_AMOUNT, this.swimAmount, value -> this.swimAmount = value);
        state.capture(Field.SWIM_AMOUNT_O, this.swimAmountO, value -> this.swimAmountO = value);
        state.capture(Field.Y_BODY_ROT, this.yBodyRot, value -> this.yBodyRot = value);
        state.capture(Field.Y_BODY_ROT_O, this.yBodyRotO, value -> this.yBodyRotO = value);
        state.capture(Field.Y_HEAD_ROT, this.yHeadRot, value -> this.yHeadRot = value);
        state.capture(Field.Y_HEAD_ROT_O, this.yHeadRotO, value -> this.yHeadRotO = value);
    }

    /**
     * Wraps the EntityEquipment.tick call in aiStep; returning false skips that call.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityEquipment;tick(Lnet/minecraft/world/entity/Entity;)V"
            )
    )
    private boolean retainSingleEquipmentTick(EntityEquipment equipment, Entity entity) {
        return !PhysicalReplayContext.replaying();
    }

    /**
     * Cancelling at HEAD skips the whole item-use update during a replay.
     */
    @Inject(method = "updatingUsingItem", at = @At("HEAD"), cancellable = true)
    private void retainSingleItemUseTick(CallbackInfo ci) {
        if (PhysicalReplayContext.replaying()) ci.cancel();
    }

    /**
     * Checked before vanilla code runs; the replay context is asked for an equipment stack for
     * this entity and slot.
     */
    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void readOwnedPhysicalEquipment(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack item = PhysicalReplayContext.equipment((LivingEntity) (Object) this, slot);
        // A null result lets vanilla getItemBySlot return the entity's own equipment; any non-null
        // stack replaces it.
        if (item != null) cir.setReturnValue(item);
    }

    /**
     * Wraps the doAutoAttackOnTouch call inside checkAutoSpinAttack; returning false skips it.
     */
    @WrapWithCondition(
            method = "checkAutoSpinAttack",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;doAutoAttackOnTouch(Lnet/minecraft/world/entity/LivingEntity;)V"
            )
    )
    private boolean retainSingleSpinAttackDamage(LivingEntity attacker, LivingEntity target) {
        // During a replay no touch damage is dealt from the spin attack; the rest of
        // checkAutoSpinAttack still runs.
        return !PhysicalReplayContext.replaying();
    }

    /**
     * Keys that identify each captured value in the builder; each of the thirty constants is used
     * by exactly one capture call, so capturing a new value needs a new constant.
     */
    private enum Field {
        ATTRIBUTES,
        EFFECTS,
        SPIN_FLAG,
        SLEEPING_POSITION,
        HEALTH,
        DISCARD_FRICTION,
        HURT_TIME,
        HURT_DURATION,
        DEATH_TIME,
        DAMAGE_COOLDOWN_TIME,
        DEAD,
        NO_ACTION_TIME,
        LAST_HURT,
        JUMPING,
        XXA,
        YYA,
        ZZA,
        LERP_Y_HEAD_ROT,
        LERP_HEAD_STEPS,
        SPEED,
        NO_JUMP_DELAY,
        FALL_FLY_TICKS,
        LAST_CLIMBABLE_POS,
        AUTO_SPIN_ATTACK_TICKS,
        SWIM_AMOUNT,
        SWIM_AMOUNT_O,
        Y_BODY_ROT,
        Y_BODY_ROT_O,
        Y_HEAD_ROT,
        Y_HEAD_ROT_O
    }

}
