/*
 * Bootstraps the Bedrock side of the client mod when Fabric starts the client. onInitializeClient
 * records the object that impl() returns and registers the setting group. It then declares every
 * custom payload type with its codec, runs each feature's own register(), installs ViaBedrock
 * providers and raw clientbound handlers, and hooks a key mapping and a tick callback. Payload
 * receivers are attached again each time a play connection is initialised, and each one routes its
 * payload to a static feature class. The disconnect hook resets the per-server state that several
 * of those classes hold.
 */
package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockServerParticles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundPlayback;
import com.viaversion.viafabricplus.bedrock.appearance.NativeBlockIdentifiersPayload;
import com.viaversion.viafabricplus.bedrock.appearance.NativeParticlePlaybackPayload;
import com.viaversion.viafabricplus.bedrock.appearance.SoundPlaybackPayload;
import com.viaversion.viafabricplus.bedrock.appearance.ViaFabricPlusBuiltinResourcePackProvider;
import com.viaversion.viafabricplus.bedrock.appearance.ViaFabricPlusEmoteProvider;
import com.viaversion.viafabricplus.bedrock.appearance.ViaFabricPlusSkinProvider;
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
import com.viaversion.viafabricplus.bedrock.hud.BedrockHudVisibility;
import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;
import com.viaversion.viafabricplus.bedrock.hud.HudVisibilityPayload;
import com.viaversion.viafabricplus.bedrock.hud.LocatorBarPayload;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.InputPermissionsPayload;
import com.viaversion.viafabricplus.bedrock.input.PlayerPredictionPayload;
import com.viaversion.viafabricplus.bedrock.input.RawInputPayload;
import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;
import com.viaversion.viafabricplus.bedrock.inventory.CartographyPayload;
import com.viaversion.viafabricplus.bedrock.movement.replay.ActorSpatialPayload;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyPackets;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyTravel;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.BedrockFishingFeedback;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.bedrock.render.BedrockProjectileOwners;
import com.viaversion.viafabricplus.bedrock.render.CustomEntityRenderStore;
import com.viaversion.viafabricplus.bedrock.render.NativeActorBoundsPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorIdentityPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeActorPickingPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeAnimationPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeCustomEntityPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeFishingEventPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeProjectileOwnerPayload;
import com.viaversion.viafabricplus.bedrock.render.NativeSkinPayload;
import com.viaversion.viafabricplus.bedrock.screen.CommandBlockEditPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockFurnacePreferences;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockNativeForms;
import com.viaversion.viafabricplus.bedrock.screen.npc.BedrockNativeNpcs;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.settings.BedrockSettings;

import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.ViaBedrock;
import net.raphimc.viabedrock.protocol.ServerboundBedrockPackets;
import net.raphimc.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.raphimc.viabedrock.protocol.provider.EmoteProvider;
import net.raphimc.viabedrock.protocol.provider.SkinProvider;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fabric creates this as a client initializer and calls onInitializeClient. The fields below
 * belong to that instance, and static code reaches them through impl().
 */
public final class ViaFabricPlusBedrock implements ClientModInitializer {
    /**
     * Written in onInitializeClient and null before then, so impl() cannot serve code that runs
     * earlier.
     */
    private static ViaFabricPlusBedrock instance;
    private final Logger logger = LogManager.getLogger("ViaFabricPlus Bedrock");
    /**
     * Created with the initializer and handed to ViaFabricPlus as a setting group, so the object
     * ViaFabricPlus holds and the one settings() returns are the same.
     */
    private final BedrockSettings settings = new BedrockSettings();
    /**
     * Uses the public constructor, so its files live under the running client's game directory.
     * That directory is looked up only when a file is read or written, not here.
     */
    private final BedrockAppearanceStore appearances = new BedrockAppearanceStore();

    /**
     * Returns the object stored by onInitializeClient, or null if that has not run yet.
     */
    public static ViaFabricPlusBedrock impl() {
        return instance;
    }

    public Logger logger() {
        return logger;
    }

    public BedrockSettings settings() {
        return settings;
    }

    /// The characters chosen for each Bedrock account.
    public BedrockAppearanceStore appearances() {
        // Returns the one store created with this object, so every caller shares its synchronized
        // methods and its files.
        return appearances;
    }

    /// The signed-in Bedrock account, or empty.
    public AtomicReference<BedrockAuthManager> account() {
        // Delegates to the ViaFabricPlus API on each call instead of keeping the reference in a
        // field.
        return ViaFabricPlus.api().bedrockAccount();
    }

    @Override
    public void onInitializeClient() {
        // Set first so that any code reached from the registrations below, or run later, gets this
        // object from impl().
        instance = this;
        ViaFabricPlus.api().registerSettingGroup(settings);

        // A custom payload type must be in Fabric's payload registry with its codec before a
        // receiver can be attached to it or it can be encoded. So every type is registered here,
        // once, before any connection opens. Each clientbound type registered in this method gets
        // exactly one receiver in the INIT hook below.
        PayloadTypeRegistry.clientboundPlay().register(CameraFadePayload.TYPE, CameraFadePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraFovPayload.TYPE, CameraFovPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraShakePayload.TYPE, CameraShakePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraPositionPayload.TYPE, CameraPositionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraTrackingPayload.TYPE, CameraTrackingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraSplinePayload.TYPE, CameraSplinePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraFollowPayload.TYPE, CameraFollowPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CameraAimAssistPayload.TYPE, CameraAimAssistPayload.CODEC);
        BedrockCameraAimAssist.register();

        PayloadTypeRegistry.clientboundPlay().register(HudVisibilityPayload.TYPE, HudVisibilityPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LocatorBarPayload.TYPE, LocatorBarPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(InputPermissionsPayload.TYPE, InputPermissionsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActorSpatialPayload.TYPE, ActorSpatialPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CartographyPayload.TYPE, CartographyPayload.CODEC);
        // These three are payloads the client encodes and sends. They go in the serverbound
        // registry and get no receiver below.
        PayloadTypeRegistry.serverboundPlay().register(RawInputPayload.TYPE, RawInputPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlayerPredictionPayload.TYPE, PlayerPredictionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CommandBlockEditPayload.TYPE, CommandBlockEditPayload.CODEC);
        BedrockMovementEffects.register();
        BedrockPlayerCorrections.register();
        BedrockVehiclePredictions.register();

        // Clientbound types for particles, sounds, block ids, actors, animations, picking,
        // projectile owners, fishing, custom entities and skins. Each is paired with a receiver in
        // the INIT hook.
        PayloadTypeRegistry.clientboundPlay().register(NativeParticlePlaybackPayload.TYPE, NativeParticlePlaybackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SoundPlaybackPayload.TYPE, SoundPlaybackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeBlockIdentifiersPayload.TYPE, NativeBlockIdentifiersPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorPayload.TYPE, NativeActorPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorIdentityPayload.TYPE, NativeActorIdentityPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorBoundsPayload.TYPE, NativeActorBoundsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeAnimationPayload.TYPE, NativeAnimationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorPickingPayload.TYPE, NativeActorPickingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeProjectileOwnerPayload.TYPE, NativeProjectileOwnerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeFishingEventPayload.TYPE, NativeFishingEventPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCustomEntityPayload.TYPE, NativeCustomEntityPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeSkinPayload.TYPE, NativeSkinPayload.CODEC);
        BedrockNativeContainers.register();
        BedrockFurnacePreferences.register();
        BedrockNativeForms.register();
        BedrockNativeNpcs.register();
        BedrockHudOverlays.register();
        // use() sets which implementation ViaBedrock's provider registry returns for each provider
        // class. Here the built-in resource pack, emote and skin providers become this mod's own.
        ViaBedrock.getProviders().use(BuiltinResourcePackProvider.class, new ViaFabricPlusBuiltinResourcePackProvider());
        ViaBedrock.getProviders().use(EmoteProvider.class, new ViaFabricPlusEmoteProvider());
        ViaBedrock.getProviders().use(SkinProvider.class, new ViaFabricPlusSkinProvider());
        // Every clientbound Bedrock packet wrapper is offered to BedrockPartyPackets as well as to
        // the skin handler below.
        ViaBedrock.registerClientboundHandler(BedrockPartyPackets::handle);
        // The server's echo of the player's own skin change confirms it (Bedrock's PlayerSkin packet has one id both ways)
        ViaBedrock.registerClientboundHandler(wrapper -> {
            // passthrough reads each value and writes it back to the wrapper, so the packet keeps
            // its UUID and skin for whatever handles it next. The reads must come in this order,
            // UUID then skin, as the values sit in the packet.
            if (wrapper.getId() == ServerboundBedrockPackets.PLAYER_SKIN.getId()) {
                BedrockSkinChange.acknowledge(wrapper.user(), wrapper.passthrough(BedrockTypes.UUID), wrapper.passthrough(BedrockTypes.SKIN));
            }
            return false;
        });
        // Registers the emote key through Fabric's key mapping helper, which adds it to the game's
        // key bindings.
        KeyMappingHelper.registerKeyMapping(BedrockEmotePlayback.KEY);
        // END_CLIENT_TICK fires on every client tick whether or not a server is joined. That is
        // why the party travel tick is registered once here rather than per connection.
        ClientTickEvents.END_CLIENT_TICK.register(BedrockPartyTravel::tick);

        // ClientPlayNetworking.registerReceiver binds a handler to the connection being set up. So
        // the receivers are registered again on every INIT, each time a play connection starts,
        // and they go away with that connection. The lambdas capture listener to hand its
        // connection to the features that need it.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(CameraFadePayload.TYPE, (payload, context) -> BedrockCameraFade.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraFovPayload.TYPE, (payload, context) -> BedrockCameraFov.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraShakePayload.TYPE, (payload, context) -> BedrockCameraShake.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraPositionPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            // Tracking, spline and follow payloads go to the same BedrockCameraPosition.accept as
            // plain position payloads. The disconnect hook makes one BedrockCameraPosition.clear()
            // call for all four.
            ClientPlayNetworking.registerReceiver(CameraTrackingPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraSplinePayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraFollowPayload.TYPE, (payload, context) -> BedrockCameraPosition.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(CameraAimAssistPayload.TYPE,
                    (payload, context) -> BedrockCameraAimAssist.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(HudVisibilityPayload.TYPE, (payload, context) -> BedrockHudVisibility.accept(payload.state()));
            ClientPlayNetworking.registerReceiver(LocatorBarPayload.TYPE,
                    (payload, context) -> BedrockLocatorBar.accept(listener.getConnection(), payload.snapshot()));
            ClientPlayNetworking.registerReceiver(InputPermissionsPayload.TYPE,
                    (payload, context) -> BedrockInputPermissions.accept(payload.permissions()));
            // Actor spatial updates go to the same BedrockActorState.accept as the four native
            // actor payloads further down, each with the listener's connection.
            ClientPlayNetworking.registerReceiver(ActorSpatialPayload.TYPE,
                    (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeParticlePlaybackPayload.TYPE, (payload, context) -> BedrockServerParticles.accept(payload.message()));
            ClientPlayNetworking.registerReceiver(SoundPlaybackPayload.TYPE, (payload, context) -> BedrockSoundPlayback.accept(payload.message()));
            ClientPlayNetworking.registerReceiver(NativeBlockIdentifiersPayload.TYPE,
                    (payload, context) -> BedrockNativeBlocks.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeActorPayload.TYPE,
                    (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeActorIdentityPayload.TYPE,
                    (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeActorBoundsPayload.TYPE,
                    (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeAnimationPayload.TYPE,
                    (payload, context) -> BedrockActorState.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeActorPickingPayload.TYPE,
                    (payload, context) -> BedrockActorPicking.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeProjectileOwnerPayload.TYPE,
                    (payload, context) -> BedrockProjectileOwners.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeFishingEventPayload.TYPE,
                    (payload, context) -> BedrockFishingFeedback.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeCustomEntityPayload.TYPE,
                    (payload, context) -> CustomEntityRenderStore.accept(listener.getConnection(), payload.message()));
            // The skin payload carries a fragment rather than a whole message, and it is handed on
            // as it arrives.
            ClientPlayNetworking.registerReceiver(NativeSkinPayload.TYPE,
                    (payload, context) -> BedrockPlayerSkins.accept(listener.getConnection(), payload.fragment()));
            // Like the camera, HUD and input payloads, cartography state is passed on without the
            // connection.
            ClientPlayNetworking.registerReceiver(CartographyPayload.TYPE, (payload, context) -> BedrockCartographyContext.accept(payload.state()));
        });
        // On leaving a server, this resets what the listed features kept from it. Server-started
        // sound playback is stopped rather than cleared. The receivers need no removal, since they
        // belonged to the closed connection.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            BedrockCameraFade.clear();
            BedrockCameraFov.clear();
            BedrockCameraShake.clear();
            BedrockCameraPosition.clear();
            BedrockCameraAimAssist.clear();
            BedrockHudVisibility.clear();
            BedrockLocatorBar.clear();
            BedrockSoundPlayback.stopServer();
            BedrockNativeBlocks.clear();
            BedrockCartographyContext.clear();
            BedrockActorPicking.clear();
        });
    }
}
