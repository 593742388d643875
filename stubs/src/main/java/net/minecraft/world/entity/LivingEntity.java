/*
 * Stand-in for Minecraft's LivingEntity (plain stand-in of the host, see README): an entity with attributes, health,
 * equipment, item use, effects, movement input, a head rotation, an arm swing (6 ticks) and a walking animation. A
 * tick moves it by its motion, advances the swing and the walking animation (by the distance moved) and eases each
 * effect's blend in.
 */
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = SynchedEntityData.defineId();
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId();
    private static final int FLAG_FALL_FLYING = 7;
    private static final double JUMP_POWER = 0.42;
    private final AttributeMap attributes = new AttributeMap();
    private static final int SWING_DURATION = 6;
    private final EntityEquipment equipment = new EntityEquipment();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int deathTime;
    public boolean swinging;
    public int swingTime;
    private float swingAnimation;
    private float swingAnimationO;
    public float xxa;
    public float zza;
    public float yHeadRot;
    public float yHeadRotO;
    public float yBodyRot;
    public float yBodyRotO;
    protected boolean jumping;
    protected int useItemRemaining;
    protected ItemStack useItem = ItemStack.EMPTY;
    private float speed;
    private float swimAmount;
    private float swimAmountO;
    private BlockPos sleepingPos;
    private boolean dead;
    private boolean discardFriction;
    private int hurtDuration;
    private int damageCooldownTime;
    private int noActionTime;
    private Optional<BlockPos> lastClimbablePos = Optional.empty();
    private float lastHurt;
    public float yya;
    private double lerpYHeadRot;
    private int lerpHeadSteps;
    private int noJumpDelay;
    private int fallFlyTicks;
    private int autoSpinAttackTicks;
    public final ElytraAnimationState elytraAnimationState = new ElytraAnimationState();
    private final SwingState swingState = new SwingState();

    public LivingEntity(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
        entityData.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        entityData.define(DATA_HEALTH_ID, (float) attributes.getValue(Attributes.MAX_HEALTH));
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public double getAttributeValue(final Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(final float health) {
        entityData.set(DATA_HEALTH_ID, health);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && getHealth() > 0.0F;
    }

    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        equipment.set(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /// The arm that holds the main hand's item.
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /// The size factor: the scale attribute.
    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    public boolean isSleeping() {
        return getSleepingPos().isPresent();
    }

    /// The way a sleeper's head points (the way its body faces), null when awake.
    public Direction getBedOrientation() {
        if (!isSleeping()) {
            return null;
        }
        final int quarter = Math.floorMod(Math.round(yBodyRot / 90.0F), 4);
        return new Direction[]{Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[quarter];
    }

    /// Starts swinging the arm of the hand (again, if a swing is under way past its middle).
    public void swing(final InteractionHand hand) {
        if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
        }
    }

    /// How far the arm swing is (0 to 1), at the partial tick.
    public float getSwingAnimation(final float partialTick) {
        float delta = swingAnimation - swingAnimationO;
        if (delta < 0.0F) {
            delta++;
        }
        return swingAnimationO + delta * partialTick;
    }

    /**
     * Replaces any instance of the same effect and always returns true; Minecraft merges the two
     * and reports whether anything changed.
     */
    public boolean addEffect(final MobEffectInstance effect) {
        final MobEffectInstance previous = activeEffects.put(effect.getEffect(), effect);
        if (previous != null) {
            effect.copyBlendState(previous);
        }
        return true;
    }

    public MobEffectInstance removeEffect(final Holder<MobEffect> effect) {
        return activeEffects.remove(effect);
    }

    public boolean hasEffect(final Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    /// The active instance of the effect, or null.
    public MobEffectInstance getEffect(final Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    /// How far the effect has blended in (0 to 1), 0 when not active.
    public float getEffectBlendFactor(final Holder<MobEffect> effect, final float partialTick) {
        final MobEffectInstance instance = activeEffects.get(effect);
        return instance == null ? 0.0F : instance.getBlendFactor(partialTick);
    }

    public ItemStack getItemInHand(final InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public boolean isUsingItem() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 1) != 0;
    }

    /// Whether the entity holds up a shield it is using.
    public boolean isBlocking() {
        return isUsingItem() && useItem.getUseAnimation() == ItemUseAnimation.BLOCK;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    /// The ticks of item use left, 0 when not using an item.
    public int getUseItemRemainingTicks() {
        return isUsingItem() ? useItemRemaining : 0;
    }

    public boolean isAutoSpinAttack() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 4) != 0;
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    /// True on a climbable block, unless spectating.
    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);
    }

    public boolean isJumping() {
        return jumping;
    }

    public void setJumping(final boolean jumping) {
        this.jumping = jumping;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    public float getSwimAmount(final float partialTick) {
        return swimAmountO + (swimAmount - swimAmountO) * partialTick;
    }

    public void setYHeadRot(final float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(final BlockPos pos) {
        this.sleepingPos = pos;
    }

    public void clearSleepingPos() {
        this.sleepingPos = null;
    }

    /// How much of its motion the entity keeps each tick in water.
    protected float getWaterSlowDown() {
        return 0.8F;
    }

    /// Lifts the vertical motion to the jump power.
    public void jumpFromGround() {
        final Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(JUMP_POWER, motion.y), motion.z);
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
        swingAnimationO = swingAnimation;
        if (swinging) {
            swingTime++;
            if (swingTime >= SWING_DURATION) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        swingAnimation = swingTime / (float) SWING_DURATION;
        final double moved = Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        walkAnimation.update((float) moved * 4.0F, 0.4F, 1.0F);
        activeEffects.values().forEach(MobEffectInstance::tickBlend);
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (!isAlive()) {
            deathTime++;
        }
    }

    /**
     * Moves by the motion unchanged; Minecraft's travel also applies gravity, friction and input.
     */
    public void aiStep() {
        move(MoverType.SELF, getDeltaMovement());
    }

    /// An arm swing in progress.
    public static class SwingState {
        private SwingDescription currentSwing;
        private int ticks;
        private float oldAnimation;
        private float animation;
    }

    /// What an arm swing looks like.
    public static class SwingDescription {
    }
}
