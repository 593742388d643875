/*
 * Stand-in for Minecraft's Entity (plain stand-in of the host, see README): identity, position, rotation, motion,
 * size and bounding box, the synced flags, and the vehicle and its passengers. Moving translates without collision;
 * the host runs no physics of its own.
 */
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds entity state in plain fields and a SynchedEntityData with none of Minecraft's physics:
 * moving only translates, the size never changes with pose, and the fluid checks scan blocks on
 * every call.
 */
public class Entity {
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId();
    private static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = SynchedEntityData.defineId();
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId();
    private static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId();
    private static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.defineId();
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_SWIMMING = 4;
    private static final int FLAG_INVISIBLE = 5;
    private static int nextId;
    private final int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    private final Level level;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private final EntityDimensions dimensions;
    private Vec3 position = Vec3.ZERO;
    private Vec3 oldPosition = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float xRot;
    private float yRot;
    public float xRotO;
    public float yRotO;
    /// The position at the start of the current tick.
    public double xo;
    public double yo;
    public double zo;
    /// Ticks lived.
    public int tickCount;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    public boolean noPhysics;
    public boolean needsSync;
    public boolean syncPosition;
    public boolean syncVelocity;
    private Entity vehicle;
    private ImmutableList<Entity> passengers = ImmutableList.of();
    private boolean removed;
    /// The position at the end of the last tick, where rendering starts to ease from.
    public double xOld;
    public double yOld;
    public double zOld;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    /// How much of its motion a block that holds the entity back (a cobweb, a bush) lets through; zero when none does.
    private Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    public float moveDist;
    public float flyDist;
    private float nextStep;
    private int remainingFireTicks;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    protected boolean firstTick = true;
    private int boardingCooldown;
    private long pistonDeltasGameTime;
    private float eyeHeight;
    private boolean isInPowderSnow;
    private boolean wasInPowderSnow;
    private Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
    private boolean onGroundNoBlocks;
    private Vec3 lastKnownSpeed = Vec3.ZERO;
    private Vec3 lastKnownPosition;
    private BlockState inBlockState;
    public int invulnerableTime;
    /// The steps the entity moved this tick, and those kept once the tick is over.
    private final ArrayDeque<Movement> movementThisTick = new ArrayDeque<>();
    private final List<Movement> finalMovementsThisTick = new ArrayList<>();
    /// The blocks the entity passed through this tick, as packed positions.
    private final LongSet visitedBlocks = new LongOpenHashSet();
    private final double[] pistonDeltas = new double[3];
    private final EntityFluidInteraction fluidInteraction = new EntityFluidInteraction();

    public Entity(final EntityType<?> type, final Level level) {
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = makeBoundingBox();
        this.eyeHeight = dimensions.eyeHeight();
        entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        entityData.define(DATA_AIR_SUPPLY_ID, 300);
        entityData.define(DATA_NO_GRAVITY, false);
        entityData.define(DATA_POSE, Pose.STANDING);
        entityData.define(DATA_TICKS_FROZEN, 0);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /// Moves the entity; the previous position is kept for interpolation.
    public void setPos(final double x, final double y, final double z) {
        oldPosition = position;
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(final Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    /**
     * Copies the old angles into the O fields and wraps nothing, while Minecraft takes each angle
     * modulo 360 and leaves the O fields alone.
     */
    public void setRot(final float yRot, final float xRot) {
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() {
        return position;
    }

    /**
     * Eases from the position before the last setPos call, not from xo, yo and zo as Minecraft
     * does, so several moves in one tick shift the start.
     */
    public Vec3 getPosition(final float partialTick) {
        return new Vec3(
                oldPosition.x + (position.x - oldPosition.x) * partialTick,
                oldPosition.y + (position.y - oldPosition.y) * partialTick,
                oldPosition.z + (position.z - oldPosition.z) * partialTick
        );
    }

    /**
     * Uses the type's fixed eye height, so crouching or swimming does not lower the eyes, unlike
     * Minecraft.
     */
    public Vec3 getEyePosition(final float partialTick) {
        return getPosition(partialTick).add(0.0, dimensions.eyeHeight(), 0.0);
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, dimensions.eyeHeight(), 0.0);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(final float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(final float yRot) {
        this.yRot = yRot;
    }

    public float getYRot(final float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }

    /// The unit vector the entity looks along.
    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    /// The unit vector the entity looks along, its rotation eased from last tick's by the partial tick.
    public Vec3 getViewVector(final float partialTick) {
        return calculateViewVector(xRotO + (xRot - xRotO) * partialTick, yRotO + (yRot - yRotO) * partialTick);
    }

    private static Vec3 calculateViewVector(final float xRot, final float yRot) {
        final float pitch = xRot * Mth.DEG_TO_RAD;
        final float yaw = -yRot * Mth.DEG_TO_RAD;
        final double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(final Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /// The server's motion for this entity.
    public void lerpMotion(final Vec3 motion) {
        setDeltaMovement(motion);
    }

    /// Translates the entity by the movement; the host checks no collisions.
    public void move(final MoverType type, final Vec3 movement) {
        setPos(position.add(movement.x, movement.y, movement.z));
    }

    /**
     * Stores only the start-of-tick position and rotation and counts the tick; none of the fire,
     * fluid or freezing updates of Minecraft's baseTick run.
     */
    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        xRotO = xRot;
        yRotO = yRot;
        tickCount++;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    /// The bounding box where the entity stands at the partial tick between its last and current position.
    public AABB getInterpolatedBoundingBox(final float partialTick) {
        return bb.move(getPosition(partialTick).subtract(position));
    }

    public void setBoundingBox(final AABB bb) {
        this.bb = bb;
    }

    private AABB makeBoundingBox() {
        final double half = dimensions.width() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + dimensions.height(), position.z + half);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    /**
     * A fixed 0.6 for every entity, where Minecraft's Entity gives 0 and living entities read
     * their step height attribute.
     */
    public float maxUpStep() {
        return 0.6F;
    }

    /**
     * Always false, so no entity collides with another; Minecraft checks that the other can be
     * collided with and shares no vehicle.
     */
    public boolean canCollideWith(final Entity other) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /// True when a block the bounding box touches holds water.
    public boolean isInWater() {
        // Scans every touched block on each call and ignores fluid height, while Minecraft returns
        // a flag its tick sets from fluid height.
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bb.minX + 0.001); x <= Mth.floor(bb.maxX - 0.001); x++) {
            for (int y = Mth.floor(bb.minY + 0.001); y <= Mth.floor(bb.maxY - 0.001); y++) {
                for (int z = Mth.floor(bb.minZ + 0.001); z <= Mth.floor(bb.maxZ - 0.001); z++) {
                    if (level.getBlockState(pos.set(x, y, z)).getFluidState().is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /// True when a block the bounding box touches holds lava.
    public boolean isInLava() {
        // As with water, any touched lava block counts, whatever its height, where Minecraft reads
        // a lava height kept by its tick.
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(bb.minX + 0.001); x <= Mth.floor(bb.maxX - 0.001); x++) {
            for (int y = Mth.floor(bb.minY + 0.001); y <= Mth.floor(bb.maxY - 0.001); y++) {
                for (int z = Mth.floor(bb.minZ + 0.001); z <= Mth.floor(bb.maxZ - 0.001); z++) {
                    if (level.getBlockState(pos.set(x, y, z)).getFluidState().is(FluidTags.LAVA)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /// Whether a pick ray starting inside this entity's box can hit it.
    public boolean canBePickedFromInside() {
        return false;
    }

    /// Where on this passenger its vehicle holds it, relative to its position: its feet.
    public Vec3 getVehicleAttachmentPoint(final Entity vehicle) {
        return Vec3.ZERO;
    }

    /**
     * Any touched water starts swimming here; Minecraft keeps this rule only for an entity already
     * swimming and, to start, needs its eyes under water.
     */
    public void updateSwimming() {
        setSwimming(isSprinting() && isInWater() && !isPassenger());
    }

    protected boolean getSharedFlag(final int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    protected void setSharedFlag(final int flag, final boolean value) {
        final byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(final boolean shiftKeyDown) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, shiftKeyDown);
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public void setSprinting(final boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    public void setSwimming(final boolean swimming) {
        setSharedFlag(FLAG_SWIMMING, swimming);
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(final boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(final boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    public boolean isCrouching() {
        return getPose() == Pose.CROUCHING;
    }

    /// Drawn swimming: in the swimming pose.
    public boolean isVisuallySwimming() {
        return getPose() == Pose.SWIMMING;
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(final Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public int getAirSupply() {
        return entityData.get(DATA_AIR_SUPPLY_ID);
    }

    public void setAirSupply(final int airSupply) {
        entityData.set(DATA_AIR_SUPPLY_ID, airSupply);
    }

    public int getTicksFrozen() {
        return entityData.get(DATA_TICKS_FROZEN);
    }

    public void setTicksFrozen(final int ticksFrozen) {
        entityData.set(DATA_TICKS_FROZEN, ticksFrozen);
    }

    /// Mounts the vehicle, leaving any previous one; false when already riding it or when it rides this entity.
    public boolean startRiding(final Entity vehicle, final boolean force, final boolean sendEvent) {
        // force and sendEvent are ignored, and none of Minecraft's canRide or canAddPassenger
        // checks run.
        if (vehicle == this.vehicle || vehicle == this || hasIndirectPassenger(vehicle)) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers = ImmutableList.<Entity>builder().addAll(vehicle.passengers).add(this).build();
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers = ImmutableList.copyOf(vehicle.passengers.stream().filter(passenger -> passenger != this).toList());
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (final Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean hasIndirectPassenger(final Entity entity) {
        for (final Entity passenger : passengers) {
            if (passenger == entity || passenger.hasIndirectPassenger(entity)) {
                return true;
            }
        }
        return false;
    }

    protected Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.getFirst();
    }

    /// The passenger steering this entity; none by default.
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /// Whether this client moves the entity: true through a controlling passenger this client moves.
    public boolean isLocalInstanceAuthoritative() {
        final LivingEntity controller = getControllingPassenger();
        return controller != null && controller.isLocalInstanceAuthoritative();
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /// One step of the entity's movement.
    public record Movement(Vec3 from, Vec3 to) {
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
