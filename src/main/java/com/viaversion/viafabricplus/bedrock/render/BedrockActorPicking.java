/*
 * Static entry points that connect network picking messages and game entities to one shared
 * BedrockActorPickingState. Messages are applied on the client thread. Bounds, owner and
 * pick-filter queries resolve proxy entities to their owning actor, checking each stored
 * snapshot's lifetime against BedrockActorState.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.raphimc.viabedrock.api.model.NativeActorPickingMessage;

public final class BedrockActorPicking {
    private static final BedrockActorPickingState STATE = new BedrockActorPickingState();

    private BedrockActorPicking() {
    }

    /**
     * The generation is read on the calling thread before the task is queued. If clear() runs in
     * between, the message is dropped. It is also dropped when the connection is gone or no longer
     * belongs to the current listener.
     */
    public static void accept(final Connection connection, final NativeActorPickingMessage message) {
        final long receivedGeneration = STATE.generation();
        Minecraft.getInstance().execute(() -> {
            final var listener = Minecraft.getInstance().getConnection();
            if (STATE.generation() != receivedGeneration || !connection.isConnected()
                    || listener == null || listener.getConnection() != connection) return;
            STATE.accept(receivedGeneration, message, BedrockActorState::lifetime,
                listener.getLocalGameProfile().id());
        });
    }

    /**
     * Returns null when the entity is not a live proxy part.
     */
    public static AABB bounds(final Entity proxy) {
        final var part = STATE.part(proxy.getUUID(), BedrockActorState::lifetime);
        return part == null ? null : bounds(proxy.getX(), proxy.getY(), proxy.getZ(), part);
    }

    static AABB bounds(final double x, final double y, final double z,
                       final NativeActorPickingMessage.Part part) {
        // The box is centred on x and z and rises from y. A part 2 wide on both axes and 1 high at
        // (0,64,0) spans (−1,64,−1) to (1,65,1).
        return new AABB(x - part.widthX() * 0.5D, y, z - part.widthZ() * 0.5D,
            x + part.widthX() * 0.5D, y + part.height(), z + part.widthZ() * 0.5D);
    }

    /**
     * Null when the proxy has no current owner snapshot or the owner is not in the proxy's level.
     */
    public static Entity owner(final Entity proxy) {
        final var snapshot = STATE.proxyOwner(proxy.getUUID(), BedrockActorState::lifetime);
        return snapshot == null ? null : proxy.level().getEntity(snapshot.owner());
    }

    /**
     * A proxy is judged by its owner: the vanilla predicate is applied to the owning entity,
     * looked up in the candidate's level. An owner that is missing or removed makes the candidate
     * ineligible.
     */
    public static Predicate<Entity> filter(final Predicate<Entity> vanilla, final Entity camera) {
        return candidate -> STATE.eligible(candidate.getUUID(), BedrockActorState::lifetime,
            camera.getUUID(), uuid -> {
                final Entity owner = candidate.getUUID().equals(uuid) ? candidate : candidate.level().getEntity(uuid);
                return owner != null && !owner.isRemoved() && vanilla.test(owner);
            });
    }

    public static void clear() {
        STATE.clear();
    }
}
