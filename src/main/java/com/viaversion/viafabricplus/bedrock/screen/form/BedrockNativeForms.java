/*
 * Connects the two clientbound form payloads to the client and sends answers back. Each message is
 * handled on the client thread. Simple forms become a scene screen, falling back to
 * BedrockFallbackFormScreen. Custom forms build a BedrockCustomFormState, and on failure reply
 * with a fallback request. Every reply is a ServerboundCustomClickActionPacket with id
 * viabedrock:form/<formId> and an NBT payload, sent only while the packet listener that received
 * the form is the live connection.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeFormMessage;

public final class BedrockNativeForms {
    private BedrockNativeForms() {
    }

    public static void register() {
        // Payload types are registered once. Receivers are registered per connection in INIT so
        // each lambda captures that connection's listener as owner.
        PayloadTypeRegistry.clientboundPlay().register(NativeFormPayload.TYPE, NativeFormPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCustomFormPayload.TYPE, NativeCustomFormPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(
                NativeFormPayload.TYPE,
                (payload, context) -> accept(listener, payload.message())
            );
            ClientPlayNetworking.registerReceiver(
                NativeCustomFormPayload.TYPE,
                (payload, context) -> acceptCustom(listener, payload.message())
            );
        });
    }

    static void acceptCustom(final ClientPacketListener owner, final NativeFormMessage message) {
        final Minecraft client = Minecraft.getInstance();
        // Moves the work onto the client thread, where screens are set.
        client.execute(() -> {
            // Drops forms whose connection is no longer the current one.
            if (!current(owner)) {
                return;
            }
            try {
                // Building the state and resolving its first scene both happen inside the try, so
                // a failure in either leads to a fallback request.
                final BedrockCustomFormState state = new BedrockCustomFormState(message.scene());
                client.setScreenAndShow(new NativeUiSceneScreen(
                    new BedrockFormController(owner, message.formId(), state.scene(), state)
                ));
            } catch (final RuntimeException error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not render native custom form; requesting its ordinary controls", error);
                fallback(owner, message.formId());
            }
        });
    }

    static void fallback(final ClientPacketListener owner, final int formId) {
        final CompoundTag result = new CompoundTag();
        // A fallback reply carries only the flag fallback = true.
        result.putBoolean("fallback", true);
        respond(owner, formId, result);
    }

    static void accept(final ClientPacketListener owner, final NativeFormMessage message) {
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (!current(owner)) {
                return;
            }
            try {
                client.setScreenAndShow(new NativeUiSceneScreen(
                    new BedrockFormController(owner, message.formId(), BedrockFormScene.parse(message.scene()), null)
                ));
            } catch (final RuntimeException error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not render native form; opening its ordinary controls", error);
                // If the fallback itself is malformed, the error is only logged: no screen opens
                // and no answer is sent.
                try {
                    client.setScreenAndShow(new BedrockFallbackFormScreen(
                        owner,
                        message.formId(),
                        BedrockFormScene.fallback(message.scene())
                    ));
                } catch (final RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger().warn("Invalid native form fallback", invalid);
                }
            }
        });
    }

    static boolean current(final ClientPacketListener owner) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        // The owner must be the client's current connection and still connected, so a listener
        // left over from an earlier connection fails.
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    static void respond(final ClientPacketListener owner, final int formId, final int button) {
        if (!current(owner)) {
            return;
        }
        final CompoundTag result = new CompoundTag();
        // A negative button means exit. For example, -1 sends exit = true and 2 sends button_id =
        // 2.
        if (button < 0) {
            result.putBoolean("exit", true);
        } else {
            result.putInt("button_id", button);
        }
        respond(owner, formId, result);
    }

    static void respond(final ClientPacketListener owner, final int formId, final CompoundTag result) {
        if (!current(owner)) {
            return;
        }
        // The form id becomes the path, so formId 7 goes out as viabedrock:form/7.
        owner.send(new ServerboundCustomClickActionPacket(Identifier.fromNamespaceAndPath(
            "viabedrock",
            "form/" + formId
        ), Optional.of(result)));
    }

}
