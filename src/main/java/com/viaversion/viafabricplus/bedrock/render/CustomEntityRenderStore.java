/*
 * Keeps the server-evaluated custom models for each entity UUID, which the actor renderer reads on
 * its custom path. Messages come in from the connection and are applied later on the client
 * thread. A generation counter, incremented by clear, lets queued messages from before a clear be
 * discarded.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.raphimc.viabedrock.api.model.NativeCustomEntityMessage;
import net.raphimc.viabedrock.api.model.entity.CustomEntity;

public final class CustomEntityRenderStore {
    /**
     * Entries are keyed by entity UUID and removed by a Remove message or by clear.
     */
    private static final Map<UUID, RenderData> MODELS = new ConcurrentHashMap<>();
    /**
     * volatile so the value captured in accept and the one checked on the client thread both see
     * increments from clear.
     */
    private static volatile long generation;

    private CustomEntityRenderStore() {
    }

    public static void accept(Connection connection, NativeCustomEntityMessage message) {
        final var receivedGeneration = generation;
        // Messages received before a clear or from another connection are dropped.
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // The connection must also still belong to the current packet listener, so messages
            // from a replaced connection are dropped.
            if (generation == receivedGeneration && connection.isConnected() && listener != null && listener.getConnection() == connection) {
                apply(message);
            }
        });
    }

    static void apply(NativeCustomEntityMessage message) {
        if (message instanceof NativeCustomEntityMessage.Snapshot snapshot) {
            // A new RenderData is stored for each snapshot; the renderer compares instances by
            // identity and rebuilds its frame only when the instance changes.
            MODELS.put(snapshot.uuid(), new RenderData(snapshot.identifier(), snapshot.scale(), snapshot.models()));
        } else if (message instanceof NativeCustomEntityMessage.Remove remove) {
            MODELS.remove(remove.uuid());
        }
    }

    public static RenderData get(UUID uuid) {
        return MODELS.get(uuid);
    }

    public static void clear() {
        // The increment happens before the map is cleared, so any message already scheduled fails
        // its generation check instead of refilling the map.
        generation++;
        MODELS.clear();
    }

    public record RenderData(String identifier, float scale, List<CustomEntity.EvaluatedModel> models) {
    }
}
