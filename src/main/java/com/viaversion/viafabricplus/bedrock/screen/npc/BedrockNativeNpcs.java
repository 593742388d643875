/*
 * Shows server NPC dialogue and editor messages as at most one native scene per client. register
 * installs both payload codecs, a receiver for each payload on every new play connection, and a
 * disconnect hook. Both receivers end in accept, which on the client thread either closes the open
 * scene or replaces the static active controller with one built from the message. Controllers call
 * back into current, connected and close, so a stale controller or connection cannot answer the
 * server.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.raphimc.viabedrock.api.model.NativeNpcDialogueMessage;

public final class BedrockNativeNpcs {

    /**
     * The one controller allowed to answer, or null when no NPC scene is open; accept replaces it
     * and close clears it.
     */
    private static BedrockNpcController active;

    private BedrockNativeNpcs() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeNpcDialoguePayload.TYPE, NativeNpcDialoguePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeNpcEditorPayload.TYPE, NativeNpcEditorPayload.CODEC);
        // Each receiver is bound to its connection's listener, which becomes the owner that
        // connected later compares against.
        ClientPlayConnectionEvents.INIT.register(
                (listener, client) -> ClientPlayNetworking.registerReceiver(
                        NativeNpcEditorPayload.TYPE, (payload, context) -> accept(listener, payload.message())));
        ClientPlayConnectionEvents.INIT.register(
                (listener, client) -> ClientPlayNetworking.registerReceiver(
                        NativeNpcDialoguePayload.TYPE, (payload, context) -> accept(listener, payload.message())));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> disconnected(listener));
    }

    static boolean current(final BedrockNpcController controller) {
        return active == controller;
    }

    static boolean connected(final ClientPacketListener owner) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // A message queued for an old connection is dropped once the client has another listener
        // or the socket has closed.
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    static void disconnected(final ClientPacketListener owner) {
        if (active != null && active.ownedBy(owner)) close(active);
    }

    static void close(final BedrockNpcController controller) {
        // A late close from a replaced controller is ignored. Retiring before clearing stops the
        // old conversation from sending anything afterwards.
        if (active != controller) return;
        controller.retire();
        active = null;
        closeOwnedScreen(controller);
    }

    private static void closeOwnedScreen(final BedrockNpcController controller) {
        final Minecraft client = Minecraft.getInstance();
        // Only a NativeUiSceneScreen driven by this controller is closed, so any other screen
        // stays open.
        if (controller != null
                && client.gui.screen() instanceof NativeUiSceneScreen screen
                && screen.controlledBy(controller)) {
            client.setScreenAndShow(null);
        }
    }

    static void accept(final ClientPacketListener owner, final NativeNpcDialogueMessage message) {
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (!connected(owner)) return;
            // A message without a scene closes the matching open dialogue
            if (message.scene() == null) {
                if (active != null
                        && active.ownedBy(owner)
                        && active.identifier().equals(message.responseIdentifier())) {
                    close(active);
                }
                return;
            }

            // The previous controller is retired before parsing, so it cannot respond whether or
            // not the new scene is valid.
            final BedrockNpcController previous = active;
            if (previous != null) previous.retire();
            active = null;
            final BedrockNpcController next;
            try {
                next = new BedrockNpcController(owner, BedrockNpcScene.parse(message));
            } catch (final RuntimeException error) {
                // On a bad scene the old screen is closed and an exit reply is sent for the
                // rejected identifier, leaving active null.
                closeOwnedScreen(previous);
                BedrockNpcController.reject(owner, message.responseIdentifier());
                ViaFabricPlusBedrock.impl().logger().error("Invalid native NPC scene", error);
                return;
            }
            active = next;
            try {
                // If the screen cannot be built or shown, failed logs, sends the exit reply and
                // clears the new controller.
                client.setScreenAndShow(new NativeUiSceneScreen(next));
            } catch (final RuntimeException error) {
                next.failed(error);
            }
        });
    }
}
