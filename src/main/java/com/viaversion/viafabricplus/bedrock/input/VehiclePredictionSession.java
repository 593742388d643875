/*
 * Tracks the vehicle prediction context for one client packet listener and turns the state of a
 * locally driven boat or horse into per-frame prediction samples. begin binds the session to a
 * listener and end releases it, and both reset the stored context and the frame counter. accept
 * stores contexts only for the bound listener. sample produces output only while that same
 * listener owns the session and the stored context names a vehicle.
 */
package com.viaversion.viafabricplus.bedrock.input;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.VehiclePrediction;
import net.raphimc.viabedrock.api.model.VehiclePredictionContext;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.raphimc.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;

final class VehiclePredictionSession {
    private ClientPacketListener owner;
    private VehiclePredictionContext context;
    /**
     * -1 means no frame has been sampled yet, so frame 0 can still be the first accepted frame.
     */
    private long lastFrame = -1L;

    void begin(ClientPacketListener listener) {
        if (owner != listener) {
            owner = listener;
            context = null;
            lastFrame = -1L;
        }
    }

    void end(ClientPacketListener listener) {
        if (owner == listener) {
            owner = null;
            context = null;
            lastFrame = -1L;
        }
    }

    /**
     * A context is rejected if it comes from a different listener, or if its epoch is not newer
     * than the stored one while it differs from it; an equal context is simply stored again. For
     * example, with epoch 5 stored, a different epoch-4 context is dropped and false is returned.
     * The result is true only when the stored vehicle identity changes, such as going from no
     * context to one that names a vehicle.
     */
    boolean accept(ClientPacketListener listener, VehiclePredictionContext value) {
        if (owner != listener || context != null && value.epoch() <= context.epoch() && !value.equals(context)) {
            return false;
        }
        var changed = !Objects.equals(context == null ? null : context.vehicle(), value.vehicle());
        context = value;
        return changed;
    }

    @Nullable
    VehiclePredictionContext context(ClientPacketListener listener) {
        return owner == listener ? context : null;
    }

    @Nullable VehiclePrediction sample(ClientPacketListener listener, LocalPlayer player, NativeActorMessage.Snapshot actor, long frame) {
        // Frames must strictly increase, so no frame number is ever sampled twice.
        if (owner == null || owner != listener || context == null || context.vehicle() == null || frame < 0L || frame <= lastFrame || !player.isAlive() || player.isSpectator()) return null;
        var vehicle = player.getVehicle();
        // The vehicle must be a boat or horse that is the root vehicle, driven by this player,
        // simulated locally, alive, in the player's level and registered there under its own id.
        // The chunks under both the player and the vehicle must be loaded.
        if (!(vehicle instanceof AbstractBoat) && !(vehicle instanceof AbstractHorse) || vehicle != player.getRootVehicle() || vehicle.getControllingPassenger() != player || !vehicle.isLocalInstanceAuthoritative() || !vehicle.isAlive() || vehicle.level() != player.level() || player.level().getEntity(vehicle.getId()) != vehicle || !player.level().hasChunkAt(player.blockPosition()) || !player.level().hasChunkAt(vehicle.blockPosition())) return null;
        var identity = context.vehicle();
        // The live vehicle must match the context's Java id and UUID. The actor snapshot must
        // match its UUID, lifetime, runtime id and unique id, and a horse must also carry both the
        // tamed and saddled flags.
        if (vehicle.getId() != identity.javaId() || !vehicle.getUUID().equals(identity.javaUuid()) || actor == null || !actor.uuid().equals(identity.javaUuid()) || !actor.lifetime().equals(identity.lifetime()) || actor.runtimeId() != identity.runtimeId() || actor.uniqueId() == null || actor.uniqueId().longValue() != identity.uniqueId() || vehicle instanceof AbstractHorse && (!actor.flags().contains(ActorFlags.TAMED) || !actor.flags().contains(ActorFlags.SADDLED))) return null;
        var motion = vehicle.getDeltaMovement();
        var position = finitePosition(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        var velocity = finitePosition(motion.x, motion.y, motion.z);
        if (position == null || velocity == null || !player.level().hasChunkAt(BlockPos.containing(position.x(), position.y(), position.z()))) return null;
        // lastFrame moves only after every check passes, so a rejected frame leaves it unchanged
        // and the same frame number can still succeed later.
        lastFrame = frame;
        return new VehiclePrediction(frame, context, position, velocity);
    }

    /**
     * Narrows each component to float and returns null if any result is infinite or NaN; for
     * example, a double above Float.MAX_VALUE becomes infinity and is rejected.
     */
    private static @Nullable Position3f finitePosition(double x, double y, double z) {
        var fx = (float) x;
        var fy = (float) y;
        var fz = (float) z;
        return Float.isFinite(fx) && Float.isFinite(fy) && Float.isFinite(fz) ? new Position3f(fx, fy, fz) : null;
    }
}
