/*
 * Mirrors the server's aim assist state on the client and tells the server whether aim assist may
 * currently act. Incoming messages are moved onto the main client thread and stored in the shared
 * state object, but only while the connection they arrived on is still the active one. At the end
 * of every client tick, the current view's camera and the first-person setting produce an allowed
 * flag. A control payload goes out only when that flag or the view sequence differs from what was
 * last sent. clear resets the state and both sent markers.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.raphimc.viabedrock.api.model.CameraAimAssistActivation;
import net.raphimc.viabedrock.api.model.CameraAimAssistClientState;
import net.raphimc.viabedrock.api.model.CameraAimAssistMessage;
import net.raphimc.viabedrock.api.model.CameraAimAssistView;

public final class BedrockCameraAimAssist {
    /**
     * -1 stands for "nothing sent yet", so the first view seen after start or clear is compared
     * against no earlier report.
     */
    private static long sentView = -1;
    private static boolean sentAllowed;
    private static final CameraAimAssistClientState STATE = new CameraAimAssistClientState();

    private BedrockCameraAimAssist() {
    }

    public static void register() {
        // The serverbound payload type is registered here, before the tick handler can send a
        // control payload.
        PayloadTypeRegistry.serverboundPlay().register(CameraAimAssistControlPayload.TYPE, CameraAimAssistControlPayload.CODEC);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CameraAimAssistView view = STATE.view();
            if (client.player == null || client.getConnection() == null || view == null) {
                return;
            }

            final boolean allowed = CameraAimAssistActivation.allowed(view.camera(), client.options.getCameraType().isFirstPerson());
            // This compares against the last report so the server gets one payload per change, not
            // one per tick; e.g. sequence 3 and allowed true, unchanged for many ticks, sends
            // once.
            if (STATE.viewSequence() != sentView || allowed != sentAllowed) {
                ClientPlayNetworking.send(new CameraAimAssistControlPayload(new CameraAimAssistActivation.Control(STATE.viewSequence(), allowed)));
                sentView = STATE.viewSequence();
                sentAllowed = allowed;
            }
        });
    }

    public static void accept(final Connection connection, final CameraAimAssistMessage message) {
        // The generation is read on the calling thread, so a message queued before the state's
        // generation moved on is dropped when the task finally runs.
        final long generation = STATE.generation();
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // This also drops the message when its connection has closed or is no longer the
            // listener's connection, so a message from an earlier session cannot reach the state.
            if (STATE.generation() != generation || !connection.isConnected() || listener == null || listener.getConnection() != connection) {
                return;
            }
            STATE.accept(generation, message);
        });
    }

    public static CameraAimAssistView view() {
        return STATE.view();
    }

    public static CameraAimAssistMessage.Binding binding(final UUID actor) {
        return STATE.binding(actor, BedrockActorState::lifetime);
    }

    public static void clear() {
        STATE.clear();
        // The sent markers are reset with the state, so a later view is judged against "nothing
        // sent" rather than against the previous session's report.
        sentView = -1;
        sentAllowed = false;
    }
}
