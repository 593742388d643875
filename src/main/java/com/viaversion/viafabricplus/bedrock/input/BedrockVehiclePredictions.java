/*
 * Connects vehicle prediction to the server on Bedrock connections. It registers an outgoing
 * prediction payload and an incoming context payload. The single session is started and ended with
 * each connection's handler, and stores the context the server sends; when it accepts a context,
 * the replay is told that control changed. `context` reads the stored context, and `capture`
 * samples a prediction for the ridden vehicle only after every connection and state guard passes.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.player.LocalPlayer;
import net.raphimc.viabedrock.api.model.VehiclePrediction;
import net.raphimc.viabedrock.api.model.VehiclePredictionContext;

import org.jetbrains.annotations.Nullable;

public final class BedrockVehiclePredictions {
    /**
     * One session serves every connection, so `begin`, `accept`, `context` and `end` all take the
     * handler to tell sessions apart.
     */
    private static final VehiclePredictionSession SESSION = new VehiclePredictionSession();

    private BedrockVehiclePredictions() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(VehiclePredictionPayload.TYPE, VehiclePredictionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VehiclePredictionContextPayload.TYPE, VehiclePredictionContextPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            SESSION.begin(handler);
            ClientPlayNetworking.registerReceiver(
                VehiclePredictionContextPayload.TYPE,
                (payload, context) -> {
                    // The replay is notified only when the payload belongs to this handler and the
                    // session reports that it accepted the context.
                    if (context.client().getConnection() == handler && SESSION.accept(handler, payload.context())) {
                        BedrockPhysicalReplay.controlChanged();
                    }
                }
            );
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SESSION.end(handler));
    }

    /**
     * May return null, since the session is looked up by the player's connection.
     */
    static @Nullable VehiclePredictionContext context(final LocalPlayer player) {
        return SESSION.context(player.connection);
    }

    public static @Nullable VehiclePrediction capture(final LocalPlayer player, final long frame) {
        // Any failed guard returns null. For example, a player who is not riding or a server that
        // never announced the prediction channel (so `canSend` is false) gets no sample.
        if (!BedrockInputPermissions.isBedrockConnection() ||
            !player.connection.hasClientLoaded() ||
            !player.connection.getConnection().isConnected() ||
            !ClientPlayNetworking.canSend(VehiclePredictionPayload.TYPE) ||
            !BedrockActorState.supportsUniqueIds() ||
            player.getVehicle() == null) {
            return null;
        }
        // The vehicle's rendered state is looked up by its UUID, which is why unique-id support is
        // required above; `frame` is passed through unchanged.
        return SESSION.sample(player.connection, player, BedrockActorState.state(player.getVehicle().getUUID()), frame);
    }
}
