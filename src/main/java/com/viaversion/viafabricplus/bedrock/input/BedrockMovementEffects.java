/*
 * Keeps client-side Bedrock movement state per entity: a MovementEffectTimeline fed by
 * movement-effect payloads, plus underwater speeds and flight contexts keyed by entity id.
 * register wires up three clientbound payload types, per-connection receivers and tick hooks. At
 * the start of a tick with a loaded player on a Bedrock connection, it opens a timeline frame and
 * begins BedrockPhysicalReplay; at the end of each tick, it drops state for entities no longer
 * present. Connection init and disconnect reset the maps and the replay. capturePhysicalValues
 * hands all three stores to a PhysicalState builder, along with restore callbacks.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.raphimc.viabedrock.api.model.FlightMovementContext;
import net.raphimc.viabedrock.api.model.MovementEffectTimeline;

import org.jetbrains.annotations.Nullable;

public final class BedrockMovementEffects {
    /**
     * Keys under which each store's values are captured into a PhysicalState.Builder.
     */
    private enum PhysicalField {
        EFFECTS,
        UNDERWATER_SPEED,
        FLIGHT
    }
    private static final MovementEffectTimeline TIMELINE = new MovementEffectTimeline();
    /**
     * Held weakly and compared only by identity, to tell a re-init of the same Connection from a
     * new one.
     */
    private static WeakReference<Connection> clockOwner = new WeakReference<>(null);
    /**
     * The only listener whose disconnect may reset state; disconnects from any other listener are
     * ignored.
     */
    private static ClientPacketListener listenerOwner;
    private static final Map<Integer, Float> UNDERWATER_SPEEDS = new HashMap<>();
    private static final Map<Integer, FlightMovementContext> FLIGHT_CONTEXTS = new HashMap<>();

    private BedrockMovementEffects() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(
                MovementEffectPayload.TYPE,
                MovementEffectPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                UnderwaterMovementPayload.TYPE,
                UnderwaterMovementPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                FlightMovementPayload.TYPE,
                FlightMovementPayload.CODEC
        );

        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // If the same connection re-initialises, only the timeline history is reset; a
            // different connection gets a full clear.
            if (clockOwner.get() == listener.getConnection()) TIMELINE.resetHistory();
            else TIMELINE.clear();
            clockOwner = new WeakReference<>(listener.getConnection());
            listenerOwner = listener;
            BedrockPhysicalReplay.clear();
            UNDERWATER_SPEEDS.clear();
            FLIGHT_CONTEXTS.clear();
        });
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Frames advance only while the player has loaded in on a Bedrock connection, so
            // frameId stays put during loading and on other connections.
            if (client.player != null && client.player.connection.hasClientLoaded()
                && BedrockInputPermissions.isBedrockConnection()) {
                TIMELINE.beginFrame();
                BedrockPhysicalReplay.begin(client.player, TIMELINE.frameId());
            }
        });
        // Receivers are registered per connection at init, and each handler also checks that the
        // current connection is still the listener it was registered for, so payloads arriving for
        // an older listener are dropped.
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
                ClientPlayNetworking.registerReceiver(
                        MovementEffectPayload.TYPE,
                        (payload, context) -> {
                            if (context.client().getConnection() == listener) {
                                TIMELINE.accept(payload.effect());
                            }
                        }
                ));
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
                ClientPlayNetworking.registerReceiver(
                        UnderwaterMovementPayload.TYPE,
                        (payload, context) -> {
                            if (context.client().getConnection() == listener) {
                                UNDERWATER_SPEEDS.put(payload.attribute().entityId(), payload.attribute().speed());
                            }
                        }
                ));
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
                ClientPlayNetworking.registerReceiver(
                        FlightMovementPayload.TYPE,
                        (payload, context) -> {
                            if (context.client().getConnection() == listener) {
                                FLIGHT_CONTEXTS.put(payload.context().entityId(), payload.context());
                            }
                        }
                ));
        // Unlike a new connection at init, disconnect resets only the timeline history, not the
        // whole timeline.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            if (listenerOwner != listener) return;
            listenerOwner = null;
            BedrockPhysicalReplay.clear();
            TIMELINE.resetHistory();
            UNDERWATER_SPEEDS.clear();
            FLIGHT_CONTEXTS.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level != null) {
                // The local player counts as present even when the level lookup misses it; any
                // other id must resolve through client.level.
                java.util.function.IntPredicate present = id -> client.player != null && client.player.getId() == id || client.level.getEntity(id) != null;
                TIMELINE.retainEntities(present);
                UNDERWATER_SPEEDS.keySet().removeIf(id -> !present.test(id));
                FLIGHT_CONTEXTS.keySet().removeIf(id -> !present.test(id));
            }
        });
    }

    public static long frameId() { return TIMELINE.frameId(); }
    public static long pendingPhysicalFrame(java.util.function.IntPredicate predictedActor) {
        return TIMELINE.pendingPhysicalFrame(predictedActor);
    }
    public static void applyPhysicalCommands(long frame, java.util.function.IntPredicate predictedActor) {
        TIMELINE.applyPhysicalCommands(frame, predictedActor);
    }
    public static void finishPhysicalReplay(java.util.function.IntPredicate predictedActor) {
        TIMELINE.finishPhysicalReplay(predictedActor);
    }

    /**
     * Effects are snapshotted through the timeline's own capture/restore, while the two maps are
     * captured by value; restoring null removes the key, so an entity without an entry before
     * replay has none after.
     */
    public static void capturePhysicalValues(int entityId, PhysicalState.Builder state) {
        state.snapshot(PhysicalField.EFFECTS, TIMELINE.captureValues(entityId),
                value -> TIMELINE.restoreValues(entityId, value));
        state.capture(PhysicalField.UNDERWATER_SPEED, UNDERWATER_SPEEDS.get(entityId), value -> {
            if (value == null) UNDERWATER_SPEEDS.remove(entityId);
            else UNDERWATER_SPEEDS.put(entityId, value);
        });
        state.capture(PhysicalField.FLIGHT, FLIGHT_CONTEXTS.get(entityId), value -> {
            if (value == null) FLIGHT_CONTEXTS.remove(entityId);
            else FLIGHT_CONTEXTS.put(entityId, value);
        });
    }

    /**
     * Physical replay is completed for the current frame id before the timeline advances, so it
     * sees the same frame that START_CLIENT_TICK began.
     */
    public static long completeFrame() {
        BedrockPhysicalReplay.complete(TIMELINE.frameId());
        return TIMELINE.completeFrame();
    }

    /**
     * Package-private path that skips the replay guard in replayCorrections.
     */
    static void replayValuesWithoutRetainedPhysics() { TIMELINE.replayCorrections(); }
    public static void replayCorrections() {
        // Does nothing while replaying or while a physical replay is active, so corrections never
        // run in the middle of a replay.
        if (PhysicalReplayContext.replaying() || BedrockPhysicalReplay.active()) return;
        TIMELINE.replayCorrections();
    }

    public static boolean hasGlideBoost(int entityId) {
        // Boost checks use the last completed frame: frameId() - 1 passed through
        // PhysicalReplayContext.completedFrame.
        return TIMELINE.hasGlideBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1));
    }

    public static boolean hasDolphinBoost(int entityId) {
        return TIMELINE.hasDolphinBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1));
    }

    public static boolean hasGeyserBoost(int entityId) {
        return TIMELINE.hasGeyserBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1));
    }

    public static void predictGeyserBoost(int entityId) {
        // Prediction targets the frame after the last completed one; for example, with frameId 10
        // it is completedFrame(9) + 1.
        TIMELINE.predictGeyserBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1) + 1);
    }

    /**
     * Null when no underwater speed was received for this entity or when its entry was pruned at
     * the end of a tick.
     */
    public static @Nullable Float underwaterSpeed(int entityId) {
        return UNDERWATER_SPEEDS.get(entityId);
    }

    public static @Nullable FlightMovementContext flightContext(int entityId) {
        return FLIGHT_CONTEXTS.get(entityId);
    }
}
