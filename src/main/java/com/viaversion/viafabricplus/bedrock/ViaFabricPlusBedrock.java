package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraAimAssist;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraFade;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraFov;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;
import com.viaversion.viafabricplus.bedrock.camera.CameraAimAssistPayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraFadePayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraFollowPayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraFovPayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraPositionPayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraShakePayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraSplinePayload;
import com.viaversion.viafabricplus.bedrock.camera.CameraTrackingPayload;
import com.viaversion.viafabricplus.bedrock.settings.BedrockSettings;

import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ViaFabricPlusBedrock implements ClientModInitializer {
    private static ViaFabricPlusBedrock instance;
    private final Logger logger = LogManager.getLogger("ViaFabricPlus Bedrock");
    private final BedrockSettings settings = new BedrockSettings();

    public static ViaFabricPlusBedrock impl() {
        return instance;
    }

    public Logger logger() {
        return logger;
    }

    public BedrockSettings settings() {
        return settings;
    }

    /// The signed-in Bedrock account, or empty.
    public AtomicReference<BedrockAuthManager> account() {
        return ViaFabricPlus.api().bedrockAccount();
    }

    @Override
    public void onInitializeClient() {
        instance = this;
        ViaFabricPlus.api().registerSettingGroup(settings);

        PayloadTypeRegistry.clientboundPlay().register(CameraFadePayload.TYPE, CameraFadePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraFovPayload.TYPE, CameraFovPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraShakePayload.TYPE, CameraShakePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraPositionPayload.TYPE, CameraPositionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraTrackingPayload.TYPE, CameraTrackingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraSplinePayload.TYPE, CameraSplinePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraFollowPayload.TYPE, CameraFollowPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraAimAssistPayload.TYPE, CameraAimAssistPayload.CODEC);
        BedrockCameraAimAssist.register();

        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(CameraFadePayload.TYPE, (payload, context) -> BedrockCameraFade.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraFovPayload.TYPE, (payload, context) -> BedrockCameraFov.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraShakePayload.TYPE, (payload, context) -> BedrockCameraShake.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraPositionPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraTrackingPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraSplinePayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraFollowPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraAimAssistPayload.TYPE,
                    (payload, context) -> BedrockCameraAimAssist.accept(listener.getConnection(), payload.message()));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            BedrockCameraFade.clear();
            BedrockCameraFov.clear();
            BedrockCameraShake.clear();
            BedrockCameraPosition.clear();
            BedrockCameraAimAssist.clear();
        });
    }
}
