/*
 * Feeds server-sent player corrections and actor motion into the physical replay, and turns
 * teleport IDs or vehicle move packets into matching corrections. `register` sets this up once.
 * Each play connection start clears the shared tracker and installs receivers that act only for
 * that connection's handler and only while the connection is Bedrock. `consumePlayer` and
 * `consumeVehicle` look up a pending correction in the tracker and pass it through `submit`. A
 * disconnect clears the tracker.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.PlayerCorrection;
import net.raphimc.viabedrock.api.model.PlayerCorrectionTracker;
import net.raphimc.viabedrock.protocol.model.Position3f;

public final class BedrockPlayerCorrections {
    /**
     * Static and shared by all connections, so it is cleared at each connection start and
     * disconnect to keep one session's corrections out of the next.
     */
    private static final PlayerCorrectionTracker TRACKER = new PlayerCorrectionTracker();

    private BedrockPlayerCorrections() {
    }

    public static void register() {
        // Types are registered before any receiver for them, which Fabric needs in order to decode
        // the incoming bytes.
        PayloadTypeRegistry.clientboundPlay().register(PlayerCorrectionPayload.TYPE, PlayerCorrectionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActorMotionPayload.TYPE, ActorMotionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            TRACKER.clear();
            ClientPlayNetworking.registerReceiver(ActorMotionPayload.TYPE, (payload, context) -> {
                // The lambda captures the handler from its own INIT, so payloads that arrive after
                // a newer connection has replaced it are dropped.
                if (context.client().getConnection() == handler && BedrockInputPermissions.isBedrockConnection()) {
                    BedrockPhysicalReplay.motion(payload.command());
                }
            });
            ClientPlayNetworking.registerReceiver(PlayerCorrectionPayload.TYPE, (payload, context) -> {
                if (context.client().getConnection() == handler && BedrockInputPermissions.isBedrockConnection()) {
                    TRACKER.accept(payload.correction());
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // With no current connection the tracker is cleared. Otherwise it is cleared only when
            // the disconnecting handler is the current one, so a stale disconnect cannot wipe a
            // newer session.
            if (client.getConnection() == null || client.getConnection() == handler) {
                TRACKER.clear();
            }
        });
    }

    public static boolean consumePlayer(int teleportId) {
        return submit(TRACKER.consumePlayer(teleportId));
    }

    public static boolean consumeVehicle(ClientboundMoveVehiclePacket packet) {
        final PositionAndRotation target = packet.movingTo();
        // The position is narrowed from double to float to build the tracker's key, so the lookup
        // works at float precision.
        final Vec3 position = target.position();
        return submit(TRACKER.consumeVehicle(
            new Position3f((float) position.x, (float) position.y, (float) position.z),
            target.yRot(),
            target.xRot()
        ));
    }

    /**
     * Returns true only when a correction exists on a Bedrock connection and has been handed to
     * the replay. Off Bedrock it clears the tracker, so stale entries cannot be applied later.
     */
    private static boolean submit(final PlayerCorrection correction) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            TRACKER.clear();
            return false;
        }
        if (correction == null) return false;
        BedrockPhysicalReplay.correct(correction);
        return true;
    }
}
