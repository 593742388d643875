/*
 * Sends the local player's chosen appearance to a Bedrock server as a skin packet, and tracks at
 * most one pending confirmation per connection. acknowledge() completes it with true when the
 * server echoes the same player UUID and skin id. Timeout, a newer request or a send failure
 * complete it with false instead. The skin is also applied locally right after sending, without
 * waiting for the echo.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.util.Pair;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.ServerboundBedrockPackets;
import net.raphimc.viabedrock.protocol.data.DataValues;
import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;
import net.raphimc.viabedrock.protocol.storage.PlayerListStorage;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;

public final class BedrockSkinChange {
    /**
     * Keyed by connection; a new request replaces and cancels the previous one for the same
     * connection.
     */
    private static final ConcurrentHashMap<UserConnection, Pending> PENDING = new ConcurrentHashMap<>();

    private BedrockSkinChange() {
    }

    /**
     * Returns null when no request can be made: the target is not the latest Bedrock version,
     * there is no connection, the client player is not yet spawned, or its Bedrock UUID is
     * unknown. Otherwise it returns a future that resolves to whether the server confirmed the
     * skin.
     */
    public static CompletableFuture<Boolean> request(final BedrockAppearanceStore.Appearance appearance) {
        if (!BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion())) {
            return null;
        }

        final UserConnection connection = ViaFabricPlus.api().userConnection();
        if (connection == null) {
            return null;
        }
        final EntityTracker entities = connection.get(EntityTracker.class);
        if (entities == null || entities.getClientPlayer() == null || !entities.getClientPlayer().isInitiallySpawned()) {
            return null;
        }
        final UUID bedrockUuid = bedrockPlayerUuid(connection.get(PlayerListStorage.class), entities.getClientPlayer().uniqueId());
        if (bedrockUuid == null) {
            return null;
        }

        final SkinData skin = skinData(appearance, geometryData(appearance));
        final CompletableFuture<Boolean> confirmation = new CompletableFuture<>();
        final Pending pending = new Pending(bedrockUuid, skin.skinId(), confirmation);
        final Pending previous = PENDING.put(connection, pending);
        // A superseded request is resolved false at once instead of waiting for its timeout.
        if (previous != null) {
            previous.confirmation().complete(false);
        }
        confirmation.completeOnTimeout(false, 10, TimeUnit.SECONDS);
        // The two-argument remove deletes the entry only if it is still this request, so a newer
        // pending request is never removed by an older one completing.
        confirmation.whenComplete((b, e) -> PENDING.remove(connection, pending));

        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_SKIN, connection);
        packet.write(BedrockTypes.UUID, bedrockUuid);
        packet.write(BedrockTypes.SKIN, skin);
        packet.write(BedrockTypes.STRING, "");
        packet.write(BedrockTypes.STRING, "");
        try {
            packet.sendToServer(BedrockProtocol.class);
        } catch (RuntimeException e) {
            PENDING.remove(connection, pending);
            confirmation.complete(false);
            throw e;
        }
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // The skin is applied locally only if the user connection has not changed since the packet
        // was sent.
        if (listener != null && ViaFabricPlus.api().userConnection() == connection) {
            BedrockPlayerSkins.accept(listener.getConnection(), entities.getClientPlayer().javaUuid(), skin);
        }
        return confirmation;
    }

    /**
     * Echoes for another player or another skin id are ignored. Completing a future that already
     * timed out has no effect.
     */
    public static void acknowledge(final UserConnection connection, final UUID playerUuid, final SkinData skin) {
        final Pending pending = PENDING.get(connection);
        if (pending != null && pending.playerUuid().equals(playerUuid) && pending.skinId().equals(skin.skinId())) {
            pending.confirmation().complete(true);
        }
    }

    private record Pending(UUID playerUuid, String skinId, CompletableFuture<Boolean> confirmation) {
    }

    /**
     * Maps the actor's unique id to its Bedrock UUID through the player list. Returns null if the
     * storage is missing or the player is not listed.
     */
    static UUID bedrockPlayerUuid(final PlayerListStorage players, final long actorUniqueId) {
        if (players == null) {
            return null;
        }
        final Pair<UUID, String> player = players.getPlayer(actorUniqueId);
        return player == null ? null : player.key();
    }

    /// The geometry a character is sent with besides its own: the vanilla skin pack's for a classic skin.
    static String geometryData(final BedrockAppearanceStore.Appearance appearance) {
        // A persona appearance sends an empty string instead.
        return appearance.persona() == null
            ? BedrockProtocol.MAPPINGS.getBedrockSkinPacks().get(DataValues.VANILLA_SKIN_PACK_KEY)
            .content().getSortedJson("geometry.json").toString()
            : "";
    }

    static SkinData skinData(final BedrockAppearanceStore.Appearance appearance, final String geometryData) {
        return appearance.skinData(geometryData);
    }
}
