/*
 * Keeps the furnace options for each play connection, exchanged with the server as one custom
 * payload type registered in both directions. On connection init the shared state is started for
 * the new listener, and a receiver applies incoming options to it. On disconnect that listener's
 * state is cleared. The public methods take a network Connection and resolve it to the active
 * listener first, so a stale or null connection reaches the state as a null listener. change only
 * sends while available holds, and it records the sent options locally as well.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

public final class BedrockFurnacePreferences {
    private static final NativeFurnacePreferenceState<ClientPacketListener> STATE = new NativeFurnacePreferenceState<>();

    private BedrockFurnacePreferences() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeFurnaceOptionsPayload.TYPE, NativeFurnaceOptionsPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeFurnaceOptionsPayload.TYPE, NativeFurnaceOptionsPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            STATE.begin(listener);
            ClientPlayNetworking.registerReceiver(NativeFurnaceOptionsPayload.TYPE,
                    (payload, context) -> client.execute(() -> {
                        if (client.getConnection() == listener) STATE.accept(listener, payload.options());
                    }));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> STATE.clear(listener));
    }

    public static FurnaceOptions options(Connection owner, int family) {
        return STATE.options(currentListener(owner), family);
    }

    public static long revision(Connection owner) {
        return STATE.revision(currentListener(owner));
    }

    public static boolean change(Connection owner, FurnaceOptions options) {
        ClientPacketListener listener = currentListener(owner);
        // The listener is resolved before the check, but it is only used after available confirms
        // it is non-null.
        if (!available(owner)) return false;
        ClientPlayNetworking.send(new NativeFurnaceOptionsPayload(options));
        // The sent options are recorded at once, so options and revision reflect the change
        // without needing a reply.
        STATE.accept(listener, options);
        return true;
    }

    static boolean available(Connection owner) {
        ClientPacketListener listener = currentListener(owner);
        // Requires a resolved listener, a non-negative revision from the state for it, and that
        // the payload type can currently be sent.
        return listener != null && STATE.revision(listener) >= 0 && ClientPlayNetworking.canSend(NativeFurnaceOptionsPayload.TYPE);
    }

    private static ClientPacketListener currentListener(Connection owner) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // Compares by identity, so a listener belonging to a different or replaced connection
        // yields null.
        return owner != null && listener != null && listener.getConnection() == owner ? listener : null;
    }
}
