/*
 * Keeps one process-wide NativeActorStates store of Bedrock actor snapshots, bounds, movement
 * sources and animation controllers, fed by messages from the connection. Every incoming message
 * is deferred to the client thread through Minecraft.execute. It is applied only if clear() has
 * not run since the message arrived and the same connection is still active, so updates from a
 * closed session are dropped. Snapshot reads through state() go via PhysicalReplayContext;
 * liveLifetime, stateByRuntimeId and the other direct lookups read the live store, and
 * beforePhysics does nothing while a replay runs.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolangColor;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.raphimc.viabedrock.api.model.ActorSpatialCommand;
import net.raphimc.viabedrock.api.model.NativeActorBoundsMessage;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.NativeActorStates;
import net.raphimc.viabedrock.api.model.NativeAnimationControllers;
import net.raphimc.viabedrock.api.model.NativeAnimationMessage;
import net.raphimc.viabedrock.api.model.NativeMovementSources;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.raphimc.viabedrock.protocol.model.Position3f;

public final class BedrockActorState {

    private static final NativeActorStates ACTORS = new NativeActorStates();
    /**
     * Incremented by clear(); it is volatile because accept reads it when a message arrives and
     * the queued client-thread task reads it again.
     */
    private static volatile long generation;
    /**
     * Reflects only the most recent snapshot message: true when that snapshot carried a unique id.
     */
    private static boolean uniqueIdsAvailable;

    private BedrockActorState() {
    }

    public static void accept(final Connection connection, final NativeActorMessage message) {
        accept(connection, localPlayer -> apply(message, localPlayer));
    }

    public static void accept(final Connection connection, final NativeActorBoundsMessage message) {
        accept(connection, localPlayer -> apply(message, localPlayer));
    }

    public static void accept(final Connection connection, final ActorSpatialCommand message) {
        accept(connection, localPlayer -> apply(message, localPlayer));
    }

    static void apply(final ActorSpatialCommand message, final UUID localPlayer) {
        ACTORS.apply(message, localPlayer);
    }

    static void apply(final NativeActorBoundsMessage message, final UUID localPlayer) {
        ACTORS.apply(message, localPlayer);
    }

    public static NativeMovementSources movement(final UUID uuid) {
        return ACTORS.movement(uuid);
    }

    public static void beforePhysics(final ClientLevel level) {
        if (PhysicalReplayContext.replaying()) return;
        // The UUID check skips entries whose entity id now belongs to a different entity, and
        // removed entities are skipped too; the sampled Y is raised by the command's origin offset
        // before the position is passed to the movement sources.
        ACTORS.forEachMovement((uuid, sources) -> {
            final Entity actor = level.getEntity(sources.command().entityId());
            if (actor != null && !actor.isRemoved() && actor.getUUID().equals(uuid)) {
                sources.beforePhysics(new Position3f((float) actor.getX(), (float) actor.getY() + sources.command().originOffset(), (float) actor.getZ()));
            }
        });
    }

    public static NativeActorBoundsMessage bounds(final UUID uuid) {
        return ACTORS.bounds(uuid);
    }

    public static void accept(final Connection connection, final NativeAnimationMessage message) {
        accept(connection, localPlayer -> ACTORS.apply(message, localPlayer));
    }

    private static void accept(final Connection connection, final Consumer<UUID> update) {
        // Captured on the calling thread so the queued task can tell whether clear() ran in
        // between.
        final long receivedGeneration = generation;
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // Drops the update if the store was cleared, the connection closed, or the active
            // packet listener now belongs to another connection; otherwise the local player's
            // profile id becomes the update's UUID argument.
            if (generation == receivedGeneration && connection.isConnected() && listener != null && listener.getConnection() == connection) {
                update.accept(listener.getLocalGameProfile().id());
            }
        });
    }

    static void apply(final NativeActorMessage message, final UUID localPlayer) {
        if (message instanceof NativeActorMessage.Snapshot snapshot) uniqueIdsAvailable = snapshot.uniqueId() != null;
        ACTORS.apply(message, localPlayer);
    }

    public static NativeActorMessage.Snapshot state(final UUID uuid) {
        // The live lookup is passed as a supplier to PhysicalReplayContext.actor, which decides
        // what is returned; lifetime, isCharging, isBlocking and spellColor all read through this
        // method.
        return PhysicalReplayContext.actor(uuid, () -> ACTORS.get(uuid));
    }

    public static NativeActorMessage.Snapshot stateByRuntimeId(final long runtimeId) {
        return ACTORS.getByRuntimeId(runtimeId);
    }

    public static boolean supportsUniqueIds() {
        return uniqueIdsAvailable;
    }

    public static UUID uuidByUniqueId(final long uniqueId) {
        return ACTORS.uuidByUniqueId(uniqueId);
    }

    public static UUID lifetime(final UUID uuid) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state == null ? null : state.lifetime();
    }

    public static UUID liveLifetime(final UUID uuid) {
        // Reads the live store directly, bypassing the replay context that lifetime() goes
        // through.
        final NativeActorMessage.Snapshot state = ACTORS.get(uuid);
        return state == null ? null : state.lifetime();
    }

    public static NativeAnimationControllers animations(final UUID uuid) {
        return ACTORS.animations(uuid);
    }

    public static boolean isCharging(final UUID uuid) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state != null && state.flags().contains(ActorFlags.CHARGING);
    }

    public static boolean isBlocking(final UUID uuid, final boolean javaBlocking) {
        final NativeActorMessage.Snapshot state = state(uuid);
        // Without a snapshot the Java-side blocking state is returned; with one, only the Bedrock
        // BLOCKING flag counts.
        return state == null ? javaBlocking : state.flags().contains(ActorFlags.BLOCKING);
    }

    public static void tick() {
        ACTORS.tick();
    }

    public static float shieldBlockingBob(final UUID uuid, final float frameAlpha) {
        return ACTORS.shieldBlockingBob(uuid, frameAlpha);
    }

    public static BedrockMolangColor spellColor(final UUID uuid, final UUID lifetime) {
        final NativeActorMessage.Snapshot state = state(uuid);
        // Returns ZERO unless a snapshot exists, its lifetime equals the given lifetime, and it
        // carries a spell color.
        return state != null && state.lifetime().equals(lifetime) && state.spellColor() != null
                ? BedrockMolangColor.fromArgb(state.spellColor())
                : BedrockMolangColor.ZERO;
    }

    public static void clear() {
        // The generation is bumped first so that tasks already queued by accept are discarded
        // instead of being applied to the emptied store.
        generation++;
        ACTORS.clear();
        uniqueIdsAvailable = false;
    }
}
