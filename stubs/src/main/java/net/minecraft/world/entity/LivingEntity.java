/*
 * Stand-in for Minecraft's LivingEntity (plain stand-in of the host, see README): an entity with attributes, health,
 * equipment, item use, movement input and a head rotation. A tick moves it by its motion.
 */
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = SynchedEntityData.defineId();
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId();
    private static final int FLAG_FALL_FLYING = 7;
    private static final double JUMP_POWER = 0.42;
    private final AttributeMap attributes = new AttributeMap();
    private final EntityEquipment equipment = new EntityEquipment();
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

    public ItemStack getItemInHand(final InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public boolean isUsingItem() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 1) != 0;
    }

    public ItemStack getUseItem() {
        return useItem;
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

    /// Lifts the vertical motion to the jump power.
    public void jumpFromGround() {
        final Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, Math.max(JUMP_POWER, motion.y), motion.z);
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    public void aiStep() {
        move(MoverType.SELF, getDeltaMovement());
    }

    /// An arm swing in progress.
    public static class SwingState {
    }

    /// What an arm swing looks like.
    public static class SwingDescription {
    }
}
