/*
 * Records one entity's physical state together with the identity facts needed later to confirm
 * that the same live entity still stands behind it, and that an incoming correction or motion
 * command targets it. capture fills a PhysicalState builder through per-type access interfaces and
 * stores correction values. relationships records only the entity's relationships and marks the
 * state non-physical. The accepts methods gate commands on identity, native lifetime and vehicle
 * control. valid re-checks the live entity, and restore sets the replay context before pushing the
 * stored state back.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.ActorMotionCommand;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.PlayerCorrection;
import net.raphimc.viabedrock.protocol.model.Position2f;
import net.raphimc.viabedrock.protocol.model.Position3f;

public record PhysicalActorState(
    Entity actor,
    ClientLevel level,
    int id,
    UUID uuid,
    UUID nativeLifetime,
    NativeActorMessage.Snapshot metadata,
    boolean physical,
    CorrectionValues correction,
    PhysicalState state
) {

    /**
     * Captures the actor's full physical state together with the values needed to compare corrections.
     */
    public static PhysicalActorState capture(final Entity actor) {
        final PhysicalState.Builder builder = PhysicalState.builder(actor);
        BedrockMovementEffects.capturePhysicalValues(actor.getId(), builder);
        ((PhysicalStateAccess.Base) actor).captureBasePhysics(builder);
        // The type checks are independent, not exclusive, so a local player passes through the
        // Living, Player and Local captures in that order, each adding to the same builder.
        if (actor instanceof LivingEntity) {
            ((PhysicalStateAccess.Living) actor).captureLivingPhysics(builder);
        }
        if (actor instanceof AgeableMob) {
            ((PhysicalStateAccess.Age) actor).captureAgePhysics(builder);
        }
        if (actor instanceof Player) {
            ((PhysicalStateAccess.Player) actor).capturePlayerPhysics(builder);
        }
        if (actor instanceof LocalPlayer) {
            ((PhysicalStateAccess.Local) actor).captureLocalPhysics(builder);
        }
        if (actor instanceof AbstractBoat) {
            ((PhysicalStateAccess.Boat) actor).captureBoatPhysics(builder);
        }
        if (actor instanceof AbstractHorse) {
            ((PhysicalStateAccess.Horse) actor).captureHorsePhysics(builder);
        }
        // Lifetime and metadata come from the tracked native actor state at capture time, so valid
        // can later tell whether the same native actor still backs this entity.
        return new PhysicalActorState(
            actor,
            (ClientLevel) actor.level(),
            actor.getId(),
            actor.getUUID(),
            BedrockActorState.lifetime(actor.getUUID()),
            BedrockActorState.state(actor.getUUID()),
            true,
            CorrectionValues.capture(actor),
            builder.build()
        );
    }

    /**
     * Captures only the actor's relationships, without physical values or correction data.
     */
    public static PhysicalActorState relationships(final Entity actor) {
        final PhysicalState.Builder builder = PhysicalState.builder(actor);
        ((PhysicalStateAccess.Base) actor).captureRelationships(builder);
        // With physical false and correction null, this state can still be restored but never
        // accepts a command.
        return new PhysicalActorState(
            actor,
            (ClientLevel) actor.level(),
            actor.getId(),
            actor.getUUID(),
            BedrockActorState.lifetime(actor.getUUID()),
            BedrockActorState.state(actor.getUUID()),
            false,
            null,
            builder.build()
        );
    }

    /**
     * For a vehicle correction, the entity must have been locally authoritative with the local
     * player as its recorded controller. Otherwise the state must belong to the local player
     * itself, and that player must not have been riding. For example, a player captured as a
     * passenger rejects a non-vehicle correction.
     */
    public boolean accepts(final PlayerCorrection command, final LocalPlayer local) {
        return this.physical
            && valid(local)
            && this.id == command.entityId()
            && this.uuid.equals(command.uuid())
            && Objects.equals(this.nativeLifetime, command.lifetime())
            && this.correction != null
            && (command.vehicle() ? this.correction.authoritative && local.getUUID().equals(this.correction.controller) : this.actor == local && !this.correction.passenger);
    }

    /**
     * Same checks as the PlayerCorrection overload, except that a non-vehicle motion command is
     * accepted even if the local player was riding at capture.
     */
    public boolean accepts(final ActorMotionCommand command, final LocalPlayer local) {
        return this.physical
            && valid(local)
            && this.id == command.entityId()
            && this.uuid.equals(command.uuid())
            && Objects.equals(this.nativeLifetime, command.lifetime())
            && this.correction != null
            && (command.vehicle() ? this.correction.authoritative && local.getUUID().equals(this.correction.controller) : this.actor == local);
    }

    public record CorrectionValues(
        Position3f position,
        Position3f motion,
        boolean onGround,
        Position2f rotation,
        Float angular,
        boolean passenger,
        boolean authoritative,
        UUID controller
    ) {

        /**
         * Position, motion and rotation are narrowed to float to match the command's position
         * types. angular is set only for boats and is null otherwise.
         */
        private static CorrectionValues capture(final Entity actor) {
            final Vec3 velocity = actor.getDeltaMovement();
            return new CorrectionValues(
                new Position3f((float) actor.getX(), (float) actor.getY(), (float) actor.getZ()),
                new Position3f((float) velocity.x, (float) velocity.y, (float) velocity.z),
                actor.onGround(),
                new Position2f(actor.getXRot(), actor.getYRot()),
                actor instanceof AbstractBoat ? ((PhysicalStateAccess.Boat) actor).angularVelocity() : null,
                actor.isPassenger(),
                actor.isLocalInstanceAuthoritative(),
                actor.getControllingPassenger() == null ? null : actor.getControllingPassenger().getUUID()
            );
        }

        public boolean differs(final PlayerCorrection command) {
            // The comparison is delegated to the command, which receives every captured value.
            return command.differs(this.position, this.motion, this.onGround, this.rotation, this.angular);
        }

    }

    /**
     * The actor's replay context is set from its UUID and captured metadata before the stored
     * state is pushed back.
     */
    public void restore() {
        PhysicalReplayContext.actor(this.uuid, this.metadata);
        this.state.restore();
    }

    /**
     * Only the local player skips the lookup by id; any other entity must still be what the level
     * returns for its id. An entity whose live native lifetime differs from the captured one
     * fails.
     */
    public boolean valid(final LocalPlayer local) {
        return !this.actor.isRemoved()
            && this.actor.level() == this.level
            && this.actor.getId() == this.id
            && this.actor.getUUID().equals(this.uuid)
            && (this.actor == local || this.level.getEntity(this.id) == this.actor)
            && Objects.equals(BedrockActorState.liveLifetime(this.uuid), this.nativeLifetime);
    }

}
