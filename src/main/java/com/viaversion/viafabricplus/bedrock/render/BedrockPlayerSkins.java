/*
 * Keeps a per-player Bedrock skin appearance on the client and serves it to the world,
 * first-person, GUI and preview rendering paths. Network entry points hand skin data to the client
 * thread through Minecraft.execute, where install uploads body, head, cape and animated-layer
 * textures, parses classic or persona geometry, and stores an Appearance under the player UUID
 * plus a reverse entry from body texture id to UUID. Render-time callers find that Appearance
 * either by UUID or by the body texture of a PlayerSkin, then build cached models, sample
 * animation poses, evaluate server render controllers from resource packs and play sound and
 * particle cues at model locators. submitFirstPerson publishes a FirstPersonFrame that the other
 * first-person queries read only while its submission runs. rendererContext and clear drop caches,
 * and the epoch counter forces cached renderers to be rebuilt.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicAssets;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicOptions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleAttachment;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerAnimations;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.NativeSkinAssembler;
import net.raphimc.viabedrock.api.model.NativeSkinFragment;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.api.resourcepack.content.Content;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.data.DataValues;
import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class BedrockPlayerSkins {
    private static final Logger LOGGER = LogManager.getLogger("ViaFabricPlus Bedrock");
    /**
     * Inclusive bound on both width and height of every image that supportedImage accepts, so a
     * 1024x1024 image passes while 2048x64 or any zero-sized image is rejected.
     */
    private static final int MAX_TEXTURE_DIMENSION = 1024;
    /**
     * Cap on the number of entries in a persona geometry's "minecraft:geometry" array;
     * personaGeometry returns null for a larger array before it parses any model.
     */
    private static final int MAX_PERSONA_MODELS = 64;
    /**
     * One Appearance per player UUID; skin previews live in the same map under random UUIDs, so
     * every lookup by texture or UUID also finds previews.
     */
    private static final Map<UUID, Appearance> APPEARANCES = new HashMap<>();
    /**
     * Reverse index from an appearance's body texture id to its UUID, updated together with
     * APPEARANCES by install, Preview.close and clear, so PlayerSkin-based lookups resolve to the
     * owning appearance.
     */
    private static final Map<Identifier, UUID> PLAYER_BY_TEXTURE = new HashMap<>();
    /**
     * Assembler shared by all native fragments; the fragments it holds belong to skinConnection,
     * and it is emptied when the connection changes or a fragment throws.
     */
    private static final NativeSkinAssembler SKIN_ASSEMBLER = new NativeSkinAssembler();
    /**
     * Connection whose fragments the assembler is currently collecting; compared by identity in
     * accept.
     */
    private static @Nullable Connection skinConnection;
    /**
     * Context used to build renderers and a counter bumped on each rendererContext call; an
     * Appearance whose stored epoch differs from this counter rebuilds its renderer on next use.
     */
    private static volatile EntityRendererProvider.@Nullable Context rendererContext;
    private static volatile long rendererEpoch;
    /**
     * Frame for the first-person pass that is running right now; set by submitFirstPerson only for
     * the duration of its submission and restored to the prior value afterwards.
     */
    private static @Nullable FirstPersonFrame firstPersonFrame;
    /**
     * Identity-keyed memo for serverResources: the cached result is reused as long as the same
     * ResourcePackStorage object comes back from the player definition.
     */
    private static @Nullable ResourcePackStorage cachedServerPacks;
    private static @Nullable ServerResources cachedServerResources;

    private BedrockPlayerSkins() {
    }

    /**
     * Runs on the client thread; fragments from a connection that is no longer the active one are
     * dropped. The assembler returns a SkinData only once a fragment completes a skin, which is
     * then passed to the UUID overload, which schedules install as a further client task.
     */
    public static void accept(final Connection connection, final NativeSkinFragment fragment) {
        Minecraft.getInstance().execute(() -> {
            if (!isCurrent(connection)) {
                return;
            }
            // Switching to a new connection discards any half-assembled fragments from the old one
            // so they cannot merge with fragments of the new session.
            if (skinConnection != connection) {
                SKIN_ASSEMBLER.clear();
                skinConnection = connection;
            }
            try {
                final SkinData skin = SKIN_ASSEMBLER.accept(fragment);
                if (skin != null) {
                    // Fragments flagged as the local player are filed under the local game profile
                    // id rather than the UUID carried in the fragment.
                    final UUID id = fragment.localPlayer() ? Minecraft.getInstance().getConnection().getLocalGameProfile().id() : fragment.player();
                    accept(connection, id, skin);
                }
            } catch (final RuntimeException e) {
                // Discard the partially assembled skin.
                SKIN_ASSEMBLER.clear();
                ViaFabricPlusBedrock.impl().logger().warn("Could not receive native player skin", e);
            }
        });
    }

    /**
     * Rejects a null skin, a missing image or an image outside the size bounds before scheduling;
     * the install itself runs later on the client thread and only if the connection is still the
     * active one at that moment.
     */
    public static void accept(final Connection connection, final UUID playerUuid, final SkinData skin) {
        if (skin == null || skin.skinData() == null || !supportedImage(skin.skinData())) {
            return;
        }
        Minecraft.getInstance().execute(() -> {
            if (isCurrent(connection)) {
                install(playerUuid, skin);
            }
        });
    }

    /**
     * True only when the connection is open and is the same object the active packet listener
     * uses, so tasks queued for an earlier session are ignored after a reconnect.
     */
    private static boolean isCurrent(final Connection connection) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return connection.isConnected() && listener != null && listener.getConnection() == connection;
    }

    /**
     * Installs the skin under a fresh random UUID so a preview never replaces a real player's
     * appearance; the caller owns the returned Preview and must close it to free the textures.
     * Invalid images throw IllegalArgumentException, and a persona skin whose geometry fails to
     * parse throws IOException.
     */
    public static Preview preview(final SkinData skin) throws IOException {
        if (skin == null || skin.skinData() == null || !supportedImage(skin.skinData())) {
            throw new IllegalArgumentException("Invalid skin preview");
        }
        final UUID id = UUID.randomUUID();
        final PlayerSkin installed = install(id, skin);
        if (installed == null) {
            throw new IOException("The skin preview geometry is unsupported");
        }
        return new Preview(id, installed);
    }

    public record Preview(UUID id, PlayerSkin skin) implements AutoCloseable {
        /**
         * Replaces any running preview animation; previewModel samples it by the time elapsed
         * since this call and clears it once the playback reports stopped.
         */
        public void play(final BedrockBoneAnimation animation) {
            final Appearance appearance = APPEARANCES.get(id);
            if (appearance != null) {
                appearance.playback = new PreviewPlayback(animation, animation.playback(), System.nanoTime());
            }
        }

        /**
         * Only the explicit animation is cleared; actor-driven preview poses keep running.
         */
        public void stop() {
            final Appearance appearance = APPEARANCES.get(id);
            if (appearance != null) {
                appearance.playback = null;
            }
        }

        /**
         * Removes both map entries before releasing the textures; a second close finds no
         * appearance and does nothing.
         */
        @Override
        public void close() {
            final Appearance appearance = APPEARANCES.remove(id);
            if (appearance != null) {
                PLAYER_BY_TEXTURE.remove(appearance.bodyId);
                release(appearance);
            }
        }
    }

    /**
     * Builds and registers a full appearance. The previous appearance of the same UUID is removed
     * and its textures released first, because textureId yields the same ids for the same player
     * and kind, so the new uploads reuse those ids. Returns null only for a persona skin whose
     * geometry cannot be built.
     */
    private static PlayerSkin install(final UUID playerUuid, final SkinData skin) {
        final Appearance previous = APPEARANCES.remove(playerUuid);
        if (previous != null) {
            PLAYER_BY_TEXTURE.remove(previous.bodyId);
            release(previous);
        }
        final Geometry geometry = geometry(skin);
        // At this point the old appearance is already gone, so a failed persona skin leaves the
        // player with no Bedrock appearance at all; classic skins continue even with no geometry.
        if (skin.persona() && geometry == null) {
            return null;
        }
        final Identifier bodyId = textureId(playerUuid, "body");
        register(bodyId, skin.skinData());
        // javaHeadTexture may hand back the very same image object; in that case the head shares
        // the body texture id and no extra upload is made, otherwise the result is uploaded under
        // the "head" kind.
        final BufferedImage headImage = BedrockSkinImages.javaHeadTexture(skin.skinData(), geometry == null ? null : geometry.model());
        final Identifier headId = headImage == skin.skinData() ? bodyId : textureId(playerUuid, "head");
        if (!headId.equals(bodyId)) {
            register(headId, headImage);
        }
        // A cape is uploaded only when its image passes the same size checks as the body.
        final Identifier capeId = supportedImage(skin.capeData()) ? textureId(playerUuid, "cape") : null;
        if (capeId != null) {
            register(capeId, skin.capeData());
        }
        final List<AnimatedSurface> surfaces = new ArrayList<>();
        if (geometry != null) {
            // Each animated persona layer gets its own texture named after its animation type, for
            // example kind "animation_1" for the face; frame 0 is uploaded now and later frames
            // are pushed by update from renderer(skin, age) and previewSurfaces.
            for (final Surface surface : geometry.surfaces()) {
                final Identifier id = textureId(playerUuid, "animation_" + surface.animation().type());
                final BedrockSkinAnimation animation = new BedrockSkinAnimation(surface.animation(), surface.model());
                register(id, animation.frame(0));
                surfaces.add(new AnimatedSurface(surface, id, animation));
            }
        }
        // Slim arms are chosen when armSize is "slim" in any case or when the default geometry
        // name contains "slim", so "geometry.humanoid.customSlim" selects SLIM even if armSize is
        // empty.
        final boolean slim = "slim".equalsIgnoreCase(skin.armSize()) || geometryName(skin).toLowerCase(Locale.ROOT).contains("slim");
        final PlayerModelType modelType = slim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        final PlayerSkin playerSkin = PlayerSkin.insecure(
                new ClientAsset.ResourceTexture(bodyId, bodyId),
                capeId == null ? null : new ClientAsset.ResourceTexture(capeId, capeId),
                null,
                modelType
        );
        // When head and body share one texture the same PlayerSkin object serves both roles.
        final Appearance appearance = new Appearance(
                playerSkin,
                headId.equals(bodyId) ? playerSkin : PlayerSkin.insecure(new ClientAsset.ResourceTexture(headId, headId), null, null, modelType),
                headId,
                geometry,
                slim,
                bodyId,
                capeId,
                List.copyOf(surfaces),
                options(skin)
        );
        // The classic actor animations load asynchronously behind BedrockPlayerAnimations; a
        // failed load is only logged and the appearance is installed regardless.
        final CompletableFuture<BedrockActorAnimation> animations = BedrockClassicAssets.animations(appearance.options);
        appearance.animations = new BedrockPlayerAnimations(animations);
        animations.whenComplete((loaded, error) -> {
            if (error != null) {
                LOGGER.warn("Could not load native player animations", error);
            }
        });
        // Both maps are filled only after every texture and field is ready, so lookups never
        // observe a half-built appearance.
        APPEARANCES.put(playerUuid, appearance);
        PLAYER_BY_TEXTURE.put(bodyId, playerUuid);
        return playerSkin;
    }

    /**
     * Returns the installed body skin, or the supplied fallback when the UUID has no appearance.
     */
    public static PlayerSkin skin(final UUID playerUuid, final PlayerSkin fallback) {
        final Appearance appearance = APPEARANCES.get(playerUuid);
        return appearance == null ? fallback : appearance.skin;
    }

    /**
     * Same lookup as skin but yields the head skin, which differs from the body skin only when a
     * separate head texture was registered.
     */
    public static PlayerSkin headSkin(final UUID playerUuid, final PlayerSkin fallback) {
        final Appearance appearance = APPEARANCES.get(playerUuid);
        return appearance == null ? fallback : appearance.headSkin;
    }

    public static boolean hasInstalledSkins() {
        return !APPEARANCES.isEmpty();
    }

    /**
     * Resolves the options through the skin's body texture id; any skin that is null, lacks a body
     * or belongs to no installed appearance yields EMPTY.
     */
    public static BedrockClassicOptions options(final @Nullable PlayerSkin skin) {
        if (skin == null || skin.body() == null) {
            return BedrockClassicOptions.EMPTY;
        }
        final UUID id = PLAYER_BY_TEXTURE.get(skin.body().id());
        final Appearance appearance = id == null ? null : APPEARANCES.get(id);
        return appearance == null ? BedrockClassicOptions.EMPTY : appearance.options;
    }

    /**
     * Parses the skin resource patch JSON; a null or blank patch and any parse or read failure all
     * give EMPTY, the latter with a warning.
     */
    private static BedrockClassicOptions options(final SkinData skin) {
        if (skin.skinResourcePatch() == null || skin.skinResourcePatch().isBlank()) {
            return BedrockClassicOptions.EMPTY;
        }
        try {
            return BedrockClassicOptions.read(JsonParser.parseString(skin.skinResourcePatch()).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Failed to parse Bedrock skin options", e);
            return BedrockClassicOptions.EMPTY;
        }
    }

    /**
     * Returns the Bedrock renderer for a player, or null when there is no appearance, no usable
     * geometry or no renderer context yet. First it re-syncs the appearance's server-pack state if
     * the pack storage object or the presence of a server animation graph changed, then picks
     * geometry and rebuilds the cached renderer when missing or built under an older epoch.
     */
    public static @Nullable AvatarRenderer<?> renderer(final UUID playerUuid) {
        final Appearance appearance = APPEARANCES.get(playerUuid);
        final var nativeDefinition = serverDefinition();
        final ResourcePackStorage packs = nativeDefinition == null ? null : nativeDefinition.packs();
        final ServerResources resources = serverResources(nativeDefinition);
        // serverPlayer is true only when server packs actually override player animations,
        // controllers or the player client entity; graphActive is true whenever a player
        // definition resolved at all.
        final boolean serverPlayer = resources != null && resources.override();
        final boolean graphActive = resources != null;
        // On a change every server-derived cache is dropped and the costume textures released, so
        // costumes from an earlier pack set are never reused.
        if (appearance != null && (appearance.serverPacks != packs || appearance.serverGraphActive != graphActive)) {
            appearance.releaseServerTextures();
            appearance.serverPacks = packs;
            appearance.serverMaterials = serverPlayer
                    ? BedrockActorMaterialDefinitions.load(packs)
                    : null;
            appearance.serverGraphActive = graphActive;
            appearance.serverControllers = null;
            appearance.serverSelection = null;
            appearance.serverActor = null;
            appearance.renderer = null;
            if (serverPlayer) {
                // resources is non-null only when the storage held a "minecraft:player" entity, so
                // packs and this definition are present whenever serverPlayer is true.
                final var definition = packs.getEntities().get("minecraft:player");
                appearance.serverControllers = new BedrockPlayerControllers(
                        definition.entityData(),
                        packs.getRenderControllers().renderControllers(),
                        resources.uvAnimations()
                );
            }
            // A loaded server graph playback takes precedence over the local body animation in
            // actor; a load failure is logged and leaves the local animations in charge.
            if (graphActive && resources.graph() != null) {
                try {
                    appearance.serverActor = nativeDefinition.animation(appearance.options).playback();
                } catch (final IOException invalid) {
                    LOGGER.warn("Could not load native skin animation aliases", invalid);
                }
            }
        }
        // For a classic skin without its own geometry, the standard humanoid model is used only
        // when something animates the body: a server override, a playing emote, or an actor
        // playback.
        final Geometry geometry = geometry(
                appearance,
                serverPlayer || BedrockEmotePlayback.playing(playerUuid) || actor(appearance) != null
        );
        if (appearance == null || geometry == null || rendererContext == null) {
            return null;
        }
        // Rebuilds when no renderer exists yet or when rendererContext has been called since, for
        // example stored epoch 3 against a current epoch of 4.
        if (appearance.renderer == null || appearance.rendererEpoch != rendererEpoch) {
            // Animated persona layers get their own player models over the same slim flag, drawn
            // with their animation textures.
            final List<BedrockPlayerRenderer.Surface> surfaces = appearance.surfaces.stream().map(surface -> new BedrockPlayerRenderer.Surface(
                    BedrockGeometry.playerModel(surface.geometry().model(), appearance.slim, surface.geometry().meshes()),
                    surface.texture()
            )).toList();
            appearance.renderer = new BedrockPlayerRenderer(rendererContext, BedrockGeometry.playerModel(geometry.model(), appearance.slim, geometry.meshes()), appearance.slim, surfaces);
            appearance.rendererEpoch = rendererEpoch;
        }
        return appearance.renderer;
    }

    /**
     * Looks up the "minecraft:player" entity definition in the current actor resources; null when
     * none resolves.
     */
    private static BedrockEntityResources.@Nullable Definition serverDefinition() {
        return BedrockEntityResources.get(BedrockActorResources.get(), "minecraft:player");
    }

    /**
     * Computes and caches per-pack-storage data: whether server packs override the player, their
     * UV animations and the server animation graph. A null storage or one without a player entity
     * caches and returns null.
     */
    private static @Nullable ServerResources serverResources(final BedrockEntityResources.@Nullable Definition definition) {
        final ResourcePackStorage packs = definition == null ? null : definition.packs();
        if (cachedServerPacks == packs) {
            return cachedServerResources;
        }
        cachedServerPacks = packs;
        cachedServerResources = null;
        if (packs == null || packs.getEntities() == null || packs.getEntities().get("minecraft:player") == null) {
            return null;
        }
        boolean override = false;
        // Only server packs count toward an override; a pack with any animation, animation
        // controller or render controller JSON, or an entity file whose client entity identifier
        // is "minecraft:player", sets it.
        for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
            if (!packs.isServerPack(pack)) {
                continue;
            }
            if (!pack.content().getFilesDeep("animations/", ".json").isEmpty()
                    || !pack.content().getFilesDeep("animation_controllers/", ".json").isEmpty()
                    || !pack.content().getFilesDeep("render_controllers/", ".json").isEmpty()) {
                override = true;
            }
            for (final String path : pack.content().getFilesDeep("entity/", ".json")) {
                final JsonObject entity = pack.content().getJson(path).getAsJsonObject("minecraft:client_entity");
                if (entity != null && "minecraft:player".equals(entity.getAsJsonObject("description").get("identifier").getAsString())) {
                    override = true;
                }
            }
        }
        // The graph is loaded even without an override, so graphActive can be true while
        // serverPlayer is false; a read failure is logged and leaves the graph null.
        BedrockActorAnimation graph = null;
        try {
            graph = definition.animation();
        } catch (final IOException e) {
            LOGGER.warn("Could not load the server's player animation graph", e);
        }
        // UV animations are collected only when the packs override the player; otherwise an empty
        // map is stored.
        cachedServerResources = new ServerResources(override ? uvAnimations(packs) : Map.of(), graph, override);
        return cachedServerResources;
    }

    private record ServerResources(
            Map<String, BedrockPlayerControllers.UvAnimation> uvAnimations,
            @Nullable BedrockActorAnimation graph,
            boolean override
    ) {
    }

    /**
     * Walks packs bottom to top so a higher pack's entry replaces a lower one under the same
     * controller name. A controller redefined without uv_anim removes the earlier entry, while an
     * entry whose offset or scale is not a two-element array leaves any earlier one untouched.
     * Returns an immutable copy.
     */
    private static Map<String, BedrockPlayerControllers.UvAnimation> uvAnimations(final ResourcePackStorage packs) {
        final Map<String, BedrockPlayerControllers.UvAnimation> result = new HashMap<>();
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep("render_controllers/", ".json")) {
                final JsonObject controllers = pack.content().getJson(path).getAsJsonObject("render_controllers");
                if (controllers == null) {
                    continue;
                }
                for (final Map.Entry<String, JsonElement> entry : controllers.entrySet()) {
                    // Each component is kept as a string, e.g. offset ["0", "query.x"], and is
                    // evaluated later by the controllers.
                    final JsonObject uv = entry.getValue().getAsJsonObject().getAsJsonObject("uv_anim");
                    if (uv == null) {
                        result.remove(entry.getKey());
                        continue;
                    }
                    final JsonArray offset = uv.getAsJsonArray("offset");
                    final JsonArray scale = uv.getAsJsonArray("scale");
                    if (offset != null && offset.size() == 2 && scale != null && scale.size() == 2) {
                        result.put(entry.getKey(), new BedrockPlayerControllers.UvAnimation(
                                offset.get(0).getAsString(), offset.get(1).getAsString(),
                                scale.get(0).getAsString(), scale.get(1).getAsString()
                        ));
                    }
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Finds an appearance from a PlayerSkin's body texture id; null for a null skin, missing body
     * or unknown texture.
     */
    private static @Nullable Appearance appearance(final @Nullable PlayerSkin skin) {
        final UUID id = skin == null || skin.body() == null ? null : PLAYER_BY_TEXTURE.get(skin.body().id());
        return id == null ? null : APPEARANCES.get(id);
    }

    /**
     * Evaluates the server render controllers for one render state. A GUI frame context keeps its
     * own selection, while world rendering caches the result on the appearance keyed by ageInTicks
     * and the actor snapshot object, so serverBodyVisible and costumes in the same frame share one
     * evaluation. Returns null when there are no controllers or evaluation fails.
     */
    private static BedrockPlayerControllers.@Nullable Selection serverSelection(final AvatarRenderState state) {
        final Appearance appearance = appearance(state.skin);
        if (appearance == null || appearance.serverControllers == null) {
            return null;
        }
        final UUID player = PLAYER_BY_TEXTURE.get(appearance.bodyId);
        final NativeActorMessage.Snapshot actor = BedrockActorState.state(player);
        final BedrockGuiActorContext gui = BedrockGuiActorContext.frame(state);
        if (gui != null && gui.selection() != null) {
            return gui.selection();
        }
        // selectionAge starts as NaN, which compares unequal to every age, so the first call
        // always evaluates; snapshots are matched by identity, so a new snapshot object forces
        // re-evaluation.
        if (gui == null && appearance.serverSelection != null
                && appearance.selectionAge == state.ageInTicks && appearance.selectionActor == actor) {
            return appearance.serverSelection;
        }
        try {
            final Map<String, Object> queries = new HashMap<>();
            queries.put("mark_variant", actor == null ? 0 : actor.markVariant());
            queries.put("variant", actor == null ? 0 : actor.variant());
            queries.put("is_sneaking", state.isCrouching);
            queries.put("is_gliding", state.isFallFlying);
            queries.put("is_swimming", state.isVisuallySwimming);
            queries.put("is_riding", state.isPassenger);
            queries.put("is_alive", true);
            queries.put("target_x_rotation", state.xRot);
            queries.put("head_x_rotation", BedrockPlayerQueries.headPitch(state.xRot));
            queries.put("target_y_rotation", gui == null ? state.yRot : gui.yaw());
            queries.put("modified_move_speed", state.walkAnimationSpeed);
            queries.put("modified_distance_moved", state.walkAnimationPos);
            if (gui != null) {
                queries.put("is_in_ui", true);
            }
            // Controller time is in seconds at 20 ticks per second, so an age of 40 ticks
            // evaluates at 2.0; gliding_speed_value is floored at 1.0.
            final BedrockPlayerControllers.Selection selection = appearance.serverControllers.select(
                    state.ageInTicks / 20.0F,
                    actor == null ? Map.of() : actor.properties(),
                    queries,
                    Map.of(
                            "is_first_person", 0.0F,
                            "is_paperdoll", 0.0F,
                            "map_face_icon", 0.0F,
                            "attack_time", state.swingAnimation,
                            "player_x_rotation", state.xRot,
                            "player_y_rotation", gui == null ? state.yRot : gui.yaw(),
                            "gliding_speed_value", Math.max(1.0F, state.speedValue)
                    )
            );
            // A GUI result is stored in the GUI context and never in the appearance cache, keeping
            // menu and world selections apart.
            if (gui != null) {
                gui.selection(selection);
            } else {
                appearance.serverSelection = selection;
                appearance.selectionAge = state.ageInTicks;
                appearance.selectionActor = actor;
            }
            return selection;
        } catch (final IOException | RuntimeException e) {
            if (!appearance.controllerError) {
                LOGGER.warn("Could not evaluate the server's player render controllers", e);
            }
            appearance.controllerError = true;
            return null;
        }
    }

    /**
     * The body stays visible when no selection exists, including after a controller error.
     */
    public static boolean serverBodyVisible(final AvatarRenderState state) {
        final BedrockPlayerControllers.Selection selection = serverSelection(state);
        return selection == null || selection.bodyVisible();
    }

    /**
     * Turns the selected controller surfaces into draw entries. Geometry comes from the server
     * pack's entity models, or for the two custom humanoid names from the skin's own geometry;
     * models are cached per geometry name, textures are cropped to the controller UV, and surfaces
     * missing geometry or texture are skipped with a one-time warning.
     */
    static List<CostumeSurface> costumes(final AvatarRenderState state) {
        final BedrockPlayerControllers.Selection selection = serverSelection(state);
        final Appearance appearance = appearance(state.skin);
        if (selection == null || appearance == null) {
            return List.of();
        }
        final List<CostumeSurface> surfaces = new ArrayList<>();
        for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
            // serverPacks is set whenever serverControllers is, since both come from the same
            // re-sync in renderer.
            final BedrockGeometryModel geometry = appearance.serverPacks.getModels().entityModels().get(surface.geometry());
            final boolean nativeBody = surface.geometry().equals("geometry.humanoid.custom")
                    || surface.geometry().equals("geometry.humanoid.customSlim");
            final Geometry skinGeometry = geometry == null && nativeBody ? geometry(appearance, true) : null;
            if (geometry == null && skinGeometry == null) {
                unresolvedCostume(appearance, "geometry", surface.geometry());
                continue;
            }
            final PlayerModel model = appearance.costumeModels.computeIfAbsent(
                    surface.geometry(),
                    s -> geometry == null
                            ? BedrockGeometry.playerModel(skinGeometry.model(), appearance.slim, skinGeometry.meshes())
                            : BedrockGeometry.playerModel(geometry, appearance.slim, Map.of())
            );
            final Identifier texture = costumeTexture(appearance, surface);
            if (texture == null) {
                unresolvedCostume(appearance, "texture", surface.texture());
                continue;
            }
            // A surface is drawn as cutout unless its material name contains "alphablend" or
            // "transfluent".
            surfaces.add(new CostumeSurface(model, texture, !surface.material().contains("alphablend") && !surface.material().contains("transfluent")));
        }
        return List.copyOf(surfaces);
    }

    /**
     * The kind:name pair is logged only the first time it is added for this appearance;
     * releaseServerTextures empties the set so a new pack set warns again.
     */
    private static void unresolvedCostume(final Appearance appearance, final String kind, final String name) {
        if (appearance.unresolvedCostumes.add(kind + ':' + name)) {
            LOGGER.warn("Unresolved server player costume {}: {}", kind, name);
        }
    }

    /**
     * Third-person costumes use the controller's UV crop.
     */
    private static @Nullable Identifier costumeTexture(final Appearance appearance, final BedrockPlayerControllers.Surface surface) {
        return costumeTexture(appearance, surface, true);
    }

    /**
     * Finds and uploads a costume texture. The cache key combines texture name with the UV or
     * "native" for uncropped use. Packs are searched top to bottom and the first pack holding the
     * image decides: an unsupported image or a crop outside the image returns null without trying
     * lower packs.
     */
    private static @Nullable Identifier costumeTexture(
            final Appearance appearance,
            final BedrockPlayerControllers.Surface surface,
            final boolean crop
    ) {
        final String key = surface.texture() + ':' + (crop ? surface.uv() : "native");
        final Identifier cached = appearance.costumeTextures.get(key);
        if (cached != null) {
            return cached;
        }
        for (final ResourcePack pack : appearance.serverPacks.getPackStackTopToBottom()) {
            final Content.LazyImage resource = pack.content().getShortnameImage(surface.texture());
            if (resource == null) {
                continue;
            }
            final BufferedImage image = resource.getImage();
            if (!supportedImage(image)) {
                return null;
            }
            final BedrockPlayerControllers.Uv uv = crop ? surface.uv() : BedrockPlayerControllers.Uv.IDENTITY;
            // Offsets and scales are fractions of the image size; a 64x32 image with offset (0.5,
            // 0) and scale (0.5, 1) gives x=32, y=0, width=32, height=32.
            final int x = Math.round(uv.offsetX() * image.getWidth());
            final int y = Math.round(uv.offsetY() * image.getHeight());
            final int width = Math.round(uv.scaleX() * image.getWidth());
            final int height = Math.round(uv.scaleY() * image.getHeight());
            if (x < 0 || y < 0 || width < 1 || height < 1
                    || x + width > image.getWidth() || y + height > image.getHeight()) {
                return null;
            }
            // The id is derived from the body path with slashes replaced and the current cache
            // size as a counter, so a body at "skins/<uuid>/body" gets
            // "costumes/skins_<uuid>_body/0", then "/1" for the next key.
            final Identifier id = Identifier.fromNamespaceAndPath(
                    "viafabricplus-bedrock",
                    "costumes/" + appearance.bodyId.getPath().replace('/', '_') + "/" + appearance.costumeTextures.size()
            );
            register(id, image.getSubimage(x, y, width, height));
            appearance.costumeTextures.put(key, id);
            return id;
        }
        return null;
    }

    /**
     * Draw entry for one third-person costume layer; cutout selects cutout rather than translucent
     * handling.
     */
    record CostumeSurface(PlayerModel model, Identifier texture, boolean cutout) {
    }

    /**
     * Returns the skin's own classic or persona geometry when present. Otherwise, only when the
     * caller needs an animatable body, it loads the standard "geometry.humanoid.custom" or its
     * Slim variant from the vanilla skin pack and keeps it on the appearance; if that model is not
     * found nothing is stored and the lookup repeats on the next call.
     */
    private static @Nullable Geometry geometry(final @Nullable Appearance appearance, final boolean animated) {
        if (appearance == null) {
            return null;
        }
        if (appearance.geometry != null) {
            return appearance.geometry;
        }
        if (!animated) {
            return null;
        }
        if (appearance.standardGeometry == null) {
            final JsonObject definitions = BedrockProtocol.MAPPINGS.getBedrockSkinPacks()
                    .get(DataValues.VANILLA_SKIN_PACK_KEY)
                    .content()
                    .getSortedJson("geometry.json");
            final String name = "geometry.humanoid.custom" + (appearance.slim ? "Slim" : "");
            final BedrockGeometryModel model = BedrockGeometryModel.fromJson(definitions).stream()
                    .filter(value -> value.getIdentifier().equals(name))
                    .findFirst()
                    .orElse(null);
            if (model != null) {
                appearance.standardGeometry = new Geometry(
                        model,
                        Map.of(),
                        List.of(),
                        BedrockModelLocators.read(definitions, name)
                );
            }
        }
        return appearance.standardGeometry;
    }

    /**
     * The server graph playback, when loaded, replaces the appearance's own body animation.
     */
    private static BedrockActorAnimation.@Nullable Playback actor(final @Nullable Appearance appearance) {
        if (appearance != null && appearance.serverActor != null) {
            return appearance.serverActor;
        }
        return appearance == null ? null : appearance.animations.body();
    }

    /**
     * In a GUI context the playback is routed through the GUI's wrapper; with no playback at all
     * the result is UNSPECIFIED.
     */
    public static BedrockActorAnimation.Visibility bodyVisibility(final UUID uuid) {
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        final BedrockActorAnimation.Playback playback = gui == null
                ? actor(APPEARANCES.get(uuid))
                : gui.playback(actor(APPEARANCES.get(uuid)));
        return playback == null ? BedrockActorAnimation.Visibility.UNSPECIFIED : playback.visibility();
    }

    /**
     * The first-person playback is derived from the current body playback and the
     * always-use-Java-hand setting.
     */
    private static BedrockActorAnimation.@Nullable Playback firstPersonActor(final @Nullable Appearance appearance) {
        return appearance == null
                ? null
                : appearance.animations.firstPerson(
                        actor(appearance),
                        ViaFabricPlusBedrock.impl().settings().alwaysUseJavaHand().isActive()
                );
    }

    /**
     * Computes the world pose for one avatar. Emotes are sampled first, with their sound and
     * particle names resolved through the actor's cues; only when no emote is playing and the
     * emote pose is empty does the actor playback run, driven by server animation commands and the
     * seconds since install. Effects are played for whichever pose is returned; events are off
     * while the game is paused.
     */
    public static Map<String, BedrockBoneAnimation.Transform> pose(
            final Avatar entity,
            final AvatarRenderState state,
            final float partialTick
    ) {
        final Appearance appearance = APPEARANCES.get(entity.getUUID());
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        if (gui != null) {
            // GUI rendering takes its own path so its time base and effects stay separate from the
            // world.
            return guiPose(gui, appearance, entity, state, partialTick);
        }
        final BedrockActorAnimation.Playback actor = actor(appearance);
        final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
        final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
        final boolean eventsEnabled = !Minecraft.getInstance().isPaused();
        final Map<String, Object> queries = new HashMap<>(actorQueries(entity, state, partialTick));
        // Geometry-derived queries are merged after the actor queries and overwrite any shared
        // names.
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) {
            queries.putAll(geometry.queries());
        }
        if (appearance != null) {
            // A frozen copy is kept so particle attachments evaluated later see the queries of
            // this frame.
            appearance.particleQueries = Map.copyOf(queries);
        }
        final Map<String, BedrockBoneAnimation.Transform> emote = BedrockEmotePlayback.sample(
                entity.getUUID(),
                entity.position(),
                queries,
                eventsEnabled,
                sound -> {
                    if (actor != null) {
                        final BedrockActorAnimation.SoundCue cue = actor.soundCue(sound);
                        if (cue != null) {
                            sounds.add(cue);
                        }
                    }
                },
                particle -> {
                    if (actor != null) {
                        final BedrockActorAnimation.ParticleCue cue = actor.particleCue(particle);
                        if (cue != null) {
                            particles.add(cue);
                        }
                    }
                }
        );
        // An emote that is still playing wins even if it produced an empty pose for this frame.
        if (!BedrockEmotePlayback.playing(entity.getUUID()) && emote.isEmpty()) {
            if (actor == null) {
                return Map.of();
            }
            actor.commands(BedrockActorState.animations(entity.getUUID()));
            final Map<String, Float> variables = actorVariables(entity, state, false);
            // The parent setup is computed from a second frame built from the same queries and
            // variables, then attached to the frame that is sampled.
            final Map<String, BedrockBoneAnimation.Transform> pose = actor.sample(
                    (System.nanoTime() - appearance.started) / 1_000_000_000.0F,
                    new BedrockActorAnimation.Frame(queries, variables).withParentSetup(BedrockPlayerAttachables.parentSetup(
                            entity,
                            state,
                            new BedrockActorAnimation.Frame(queries, variables),
                            false,
                            null,
                            null
                    )),
                    eventsEnabled,
                    sounds::add,
                    particles::add
            );
            playEffects(appearance, entity, state, pose, sounds, particles);
            return pose;
        }
        playEffects(appearance, entity, state, emote, sounds, particles);
        return emote;
    }

    /**
     * GUI variant of pose: same emote-then-actor order, but time comes from the GUI clock, events
     * are always enabled and cues go to the GUI context instead of being positioned in the world.
     */
    private static Map<String, BedrockBoneAnimation.Transform> guiPose(
            final BedrockGuiActorContext gui,
            final @Nullable Appearance appearance,
            final Avatar entity,
            final AvatarRenderState state,
            final float partialTick
    ) {
        final BedrockActorAnimation.Playback actor = gui.playback(actor(appearance));
        final Map<String, Object> queries = new HashMap<>(actorQueries(entity, state, partialTick));
        queries.put("is_in_ui", true);
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) {
            queries.putAll(geometry.queries());
        }
        final Map<String, BedrockBoneAnimation.Transform> emote = gui.emote().sample(
                entity.getUUID(),
                queries,
                sound -> {
                    if (actor != null) {
                        final BedrockActorAnimation.SoundCue cue = actor.soundCue(sound);
                        if (cue != null) {
                            gui.sound(cue);
                        }
                    }
                },
                particle -> {
                    if (actor != null) {
                        final BedrockActorAnimation.ParticleCue cue = actor.particleCue(particle);
                        if (cue != null) {
                            gui.particle(cue);
                        }
                    }
                }
        );
        if (!BedrockEmotePlayback.playing(entity.getUUID()) && emote.isEmpty()) {
            if (actor == null) {
                return Map.of();
            }
            actor.commands(BedrockActorState.animations(entity.getUUID()));
            final BedrockActorAnimation.Frame frame = new BedrockActorAnimation.Frame(queries, actorVariables(entity, state, false));
            return actor.sample(
                    gui.seconds(),
                    frame.withParentSetup(BedrockPlayerAttachables.parentSetup(entity, state, frame, false, null, null)),
                    true,
                    gui::sound,
                    gui::particle
            );
        }
        return emote;
    }

    /**
     * Builds the animation variables: item-use variables first, then fixed values put afterwards,
     * which replace any same-named entries. Holding flags are 1.0 or 0.0 from the rendered hand
     * stacks, all three swim amounts share state.swimAmount, and gliding_speed_value is at least
     * 1.0.
     */
    private static Map<String, Float> actorVariables(
            final Avatar entity,
            final AvatarRenderState state,
            final boolean firstPerson
    ) {
        final Map<String, Float> variables = new HashMap<>();
        final ItemStack useItem = entity.getUseItem();
        final ItemStack carriedItem = entity.getMainHandItem();
        variables.putAll(new BedrockItemAnimation.Use(
                item(useItem, entity),
                item(carriedItem, entity),
                remainingUseTicks(entity),
                action(carriedItem.getUseAnimation())
        ).variables());
        variables.put("attack_time", state.swingAnimation);
        variables.put("player_x_rotation", state.xRot);
        // Inside a GUI the GUI yaw replaces the entity yaw.
        variables.put("player_y_rotation", BedrockGuiActorContext.current() == null
                ? state.yRot
                : BedrockGuiActorContext.current().yaw());
        variables.put("gliding_speed_value", Math.max(1.0F, state.speedValue));
        variables.put("is_holding_right", state.rightHandItemStack == null || state.rightHandItemStack.isEmpty() ? 0.0F : 1.0F);
        variables.put("is_holding_left", state.leftHandItemStack == null || state.leftHandItemStack.isEmpty() ? 0.0F : 1.0F);
        variables.put("swim_amount", state.swimAmount);
        variables.put("leftarmswim_amount", state.swimAmount);
        variables.put("rightarmswim_amount", state.swimAmount);
        variables.put("bob_animation", 1.0F);
        variables.put("is_first_person", firstPerson ? 1.0F : 0.0F);
        variables.put("is_paperdoll", 0.0F);
        variables.put("map_face_icon", 0.0F);
        return variables;
    }

    /**
     * Publishes the first-person frame only while submission runs and restores the earlier value
     * in finally, so nested calls or an exception leave the previous frame in place; a null frame
     * means the Java first-person rendering is used.
     */
    public static void submitFirstPerson(
            final float partialTick,
            final AvatarRenderState state,
            final FirstPersonHandsAndItemsRenderState items,
            final Runnable submission
    ) {
        final FirstPersonFrame previous = firstPersonFrame;
        try {
            firstPersonFrame = firstPersonFrame(state, items, partialTick);
            submission.run();
        } finally {
            firstPersonFrame = previous;
        }
    }

    /**
     * Builds the native first-person frame, or null when there is no local player, the held items
     * need the Java renderer, or the player has no first-person appearance. It samples a forked
     * first-person playback, applies server costumes or the skin's own models, filters attachables
     * whose bones are missing and computes the root matrix.
     */
    private static @Nullable FirstPersonFrame firstPersonFrame(
            final AvatarRenderState state,
            final FirstPersonHandsAndItemsRenderState items,
            final float partialTick
    ) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || BedrockFirstPersonItemRendering.usesJavaRenderer(items.mainHandItem, items.offHandItem, player.getUseItem())) {
            return null;
        }
        final Appearance appearance = firstPersonAppearance(state);
        if (appearance == null) {
            return null;
        }
        final BedrockActorAnimation.Playback source = firstPersonActor(appearance);
        // firstPersonAppearance only returns appearances with a playback, so source is non-null; a
        // new source is forked so first-person sampling keeps its own state apart from the world
        // playback.
        if (appearance.firstPersonSource != source) {
            appearance.firstPersonSource = source;
            appearance.firstPersonActor = source.fork();
        }
        final Map<String, Object> queries = new HashMap<>(actorQueries(player, state, partialTick));
        queries.put("is_first_person", true);
        queries.put("is_spectator", state.isSpectator);
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) {
            queries.putAll(geometry.queries());
        }
        // The frame carries both interpolation endpoints of each hand height so the binding can
        // blend them with partialTick.
        final BedrockActorAnimation.Frame frame = BedrockFirstPersonInput.bind(
                new BedrockActorAnimation.Frame(queries, actorVariables(player, state, true), Map.of("is_first_person", 1)),
                itemAnimation(player, items.mainHandItem, items.offHandItem),
                items.oldMainHandHeight,
                items.mainHandHeight,
                items.oldOffHandHeight,
                items.offHandHeight,
                partialTick
        );
        appearance.firstPersonActor.commands(BedrockActorState.animations(player.getUUID()));
        final Map<String, BedrockBoneAnimation.Transform> pose = appearance.firstPersonActor.sample(
                (System.nanoTime() - appearance.started) / 1_000_000_000.0F,
                frame.withParentSetup(BedrockPlayerAttachables.parentSetup(player, state, frame, true, items.mainHandItem, items.offHandItem)),
                false,
                null,
                null
        );
        // Camera sway is sampled only when view bobbing is enabled; otherwise a zero rotation is
        // used.
        final BedrockFirstPersonCamera.Rotation camera = Minecraft.getInstance().options.bobView().get()
                ? appearance.firstPersonCamera.sample(
                player.xRotO,
                player.getXRot(),
                player.yRotO,
                player.getYRot(),
                partialTick,
                System.nanoTime() / 1_000_000_000.0
        )
                : BedrockFirstPersonCamera.Rotation.ZERO;
        final BedrockBoneAnimation.Vector scale = appearance.firstPersonActor.scale();
        final NativeActorMessage.Snapshot nativeState = BedrockActorState.state(player.getUUID());
        // With server controllers present the costume draws and their combined visibility replace
        // the skin's own models and the playback's visibility.
        final HandSelection selection = appearance.serverControllers == null ? null : firstPersonCostumes(appearance, pose);
        final BedrockActorAnimation.Visibility visibility = selection == null
                ? appearance.firstPersonActor.visibility()
                : selection.visibility();
        // The skin's models are built once per appearance, body first and then each animated
        // layer; the body must stay first because submission treats index 0 as the bone owner.
        if (geometry != null && appearance.firstPersonModels == null) {
            final List<FirstPersonSurface> surfaces = new ArrayList<>();
            surfaces.add(new FirstPersonSurface(
                    BedrockGeometry.animatedModel(geometry.model(), geometry.meshes()),
                    appearance.bodyId
            ));
            for (final AnimatedSurface surface : appearance.surfaces) {
                surfaces.add(new FirstPersonSurface(
                        BedrockGeometry.animatedModel(surface.geometry().model(), surface.geometry().meshes()),
                        surface.texture()
                ));
            }
            appearance.firstPersonModels = List.copyOf(surfaces);
        }
        final List<FirstPersonSurface> draws = selection == null ? appearance.firstPersonModels : selection.surfaces();
        // Native drawing requires a visible player, a specified visibility and at least one draw.
        final boolean nativeDrawing = !state.isInvisible
                && visibility.specified()
                && draws != null
                && !draws.isEmpty();
        // Costume draws were already posed in prepareFirstPerson, so only the skin's own models
        // are posed here.
        if (nativeDrawing && selection == null) {
            for (final FirstPersonSurface surface : draws) {
                surface.model.pose(pose);
                surface.model.visibility(visibility);
            }
        }
        final List<BedrockPlayerAttachables.Surface> attachables = nativeDrawing
                ? BedrockPlayerAttachables.firstPerson(player, state, partialTick, items.mainHandItem, items.offHandItem, frame)
                : List.of();
        // An attachable whose bound bones, after normalization, are not all in the first draw's
        // bone matrices has its slot excluded, so firstPersonItemSubmitted reports false for that
        // hand.
        final Set<EquipmentSlot> unsupportedSlots = new HashSet<>();
        if (nativeDrawing) {
            for (final BedrockPlayerAttachables.Surface surface : attachables) {
                if (!draws.getFirst().model.boneMatrices().keySet().containsAll(surface.bindings().values().stream()
                        .map(BedrockAnimatedModel::normalize).toList())) {
                    unsupportedSlots.add(surface.slot());
                }
            }
        }
        // Without native drawing the frame keeps texture, visibility and camera but has no
        // surfaces, no attachables and a null root.
        return new FirstPersonFrame(
                appearance.bodyId,
                visibility,
                camera,
                nativeDrawing ? draws : List.of(),
                attachables.stream().filter(attachable -> !unsupportedSlots.contains(attachable.slot())).toList(),
                nativeDrawing
                        ? BedrockFirstPersonActor.root(
                                1.62001F,
                                player.getScale() / 16.0F,
                                new Vector3f(scale.x(), scale.y(), scale.z()),
                                false,
                                BedrockFirstPersonActor.global(
                                        player.deathTime,
                                        partialTick,
                                        nativeState == null ? "" : nativeState.name(),
                                        player.getBbHeight()
                                )
                        )
                        : null
        );
    }

    /**
     * Evaluates the server render controllers for the first-person playback and returns posed
     * draws with their visibility rules. Geometry, texture and material must each resolve or the
     * surface is skipped with a one-time warning; draws are cached by controller, geometry and
     * texture. An exception ends the loop, keeping the draws made so far.
     */
    private static HandSelection firstPersonCostumes(
            final Appearance appearance,
            final Map<String, BedrockBoneAnimation.Transform> pose
    ) {
        final List<FirstPersonSurface> draws = new ArrayList<>();
        final List<List<BedrockActorAnimation.PartVisibility>> controllers = new ArrayList<>();
        try {
            final BedrockPlayerControllers.Selection selection = appearance.firstPersonActor.renderControllers(appearance.serverControllers);
            for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
                final List<BedrockActorAnimation.PartVisibility> rules = surface.visibility().stream()
                        .map(rule -> new BedrockActorAnimation.PartVisibility(rule.compiled(), rule.visible()))
                        .toList();
                final BedrockActorAnimation.Visibility visibility = new BedrockActorAnimation.Visibility(true, List.of(rules));
                // Rules are recorded before the resolution checks, so the returned visibility also
                // includes rules of surfaces that were skipped.
                controllers.add(rules);
                final BedrockGeometryModel geometry = appearance.serverPacks.getModels().entityModels().get(surface.geometry());
                final boolean skinModel = surface.geometry().equals("geometry.humanoid.custom")
                        || surface.geometry().equals("geometry.humanoid.customSlim");
                final Geometry original = geometry == null && skinModel ? geometry(appearance, true) : null;
                if (geometry == null && original == null) {
                    unresolvedCostume(appearance, "geometry", surface.geometry());
                    continue;
                }
                // The native body uses the skin texture; other surfaces take the uncropped pack
                // image because the UV offset and scale go into the material.
                final Identifier texture = surface.nativeBody() ? appearance.bodyId : costumeTexture(appearance, surface, false);
                if (texture == null) {
                    unresolvedCostume(appearance, "texture", surface.texture());
                    continue;
                }
                // A surface whose material has no alpha-test definition in the server materials is
                // skipped.
                final BedrockActorMaterialDefinitions.AlphaTest material = appearance.serverMaterials.alphaTest(surface.material()).orElse(null);
                if (material == null) {
                    unresolvedCostume(appearance, "material", surface.material());
                    continue;
                }
                final BedrockPlayerControllers.Uv uv = surface.uv();
                final FirstPersonMaterial nativeMaterial = new FirstPersonMaterial(
                        material.cull(),
                        surface.ignoreLighting(),
                        material.emissive(),
                        surface.lightMultiplier(),
                        material.uvAnimation() ? new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()) : BedrockActorUvTransform.IDENTITY
                );
                final FirstPersonCostumeKey key = new FirstPersonCostumeKey(
                        surface.controller(),
                        surface.geometry(),
                        texture
                );
                final FirstPersonSurface draw = appearance.firstPersonCostumes.computeIfAbsent(key, mapKey -> new FirstPersonSurface(
                        geometry == null
                                ? BedrockGeometry.animatedModel(original.model(), original.meshes())
                                : BedrockGeometry.animatedModel(geometry, Map.of()),
                        texture
                ));
                prepareFirstPerson(draw, pose, visibility, nativeMaterial);
                draws.add(draw);
                // A native-body surface also draws each animated skin layer under the same
                // controller and geometry key, each with its own cached model.
                if (surface.nativeBody()) {
                    for (final AnimatedSurface layer : appearance.surfaces) {
                        final FirstPersonCostumeKey layerKey = new FirstPersonCostumeKey(
                                surface.controller(),
                                surface.geometry(),
                                layer.texture()
                        );
                        final FirstPersonSurface layerDraw = appearance.firstPersonCostumes
                                .computeIfAbsent(layerKey, mapKey -> new FirstPersonSurface(
                                        BedrockGeometry.animatedModel(layer.geometry().model(), layer.geometry().meshes()),
                                        layer.texture()
                                ));
                        prepareFirstPerson(layerDraw, pose, visibility, nativeMaterial);
                        draws.add(layerDraw);
                    }
                }
            }
        } catch (final IOException | RuntimeException invalid) {
            if (!appearance.controllerError) {
                LOGGER.warn("Could not evaluate first-person player render controllers", invalid);
            }
            appearance.controllerError = true;
        }
        return new HandSelection(List.copyOf(draws), new BedrockActorAnimation.Visibility(true, List.copyOf(controllers)));
    }

    /**
     * Poses a draw, applies its visibility, and sets its material, which drops cached render types
     * only when the material changed.
     */
    private static void prepareFirstPerson(
            final FirstPersonSurface surface,
            final Map<String, BedrockBoneAnimation.Transform> pose,
            final BedrockActorAnimation.Visibility visibility,
            final FirstPersonMaterial material
    ) {
        surface.model.pose(pose);
        surface.model.visibility(visibility);
        surface.material(material);
    }

    /**
     * Cache key for first-person costume draws; one draw per controller, geometry and texture
     * combination.
     */
    private record FirstPersonCostumeKey(String controller, String geometry, Identifier texture) {
    }

    private record HandSelection(List<FirstPersonSurface> surfaces, BedrockActorAnimation.Visibility visibility) {
    }

    /**
     * Draws the published frame: the root matrix is pushed, the first surface is submitted in
     * order 0 and every later surface and attachable in order 1. Attachables are deformed by the
     * first surface's deformations and bone matrices. The pose stack is popped in finally even if
     * a submission throws.
     */
    public static void submitFirstPersonActor(
            final PoseStack poses,
            final SubmitNodeCollector collector,
            final int packedLight
    ) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null || frame.surfaces.isEmpty()) {
            return;
        }
        poses.pushPose();
        try {
            poses.mulPose(frame.root);
            for (int index = 0; index < frame.surfaces.size(); index++) {
                final FirstPersonSurface surface = frame.surfaces.get(index);
                collector.order(index == 0 ? 0 : 1).submitModelPart(
                        surface.model.model().root(),
                        poses,
                        surface.material(),
                        BedrockActorRenderTypes.lightCoords(packedLight, surface.material.ignoreLighting()),
                        OverlayTexture.NO_OVERLAY,
                        null
                );
            }
            final BedrockAnimatedModel owner = frame.surfaces.getFirst().model;
            for (final BedrockPlayerAttachables.Surface surface : frame.attachables) {
                collector.order(1).submitModel(
                        surface.model(),
                        new BedrockPlayerAttachables.Draw(
                                owner.deformations(),
                                owner.boneMatrices(),
                                surface.bindings(),
                                surface.selection(),
                                surface.pose()
                        ),
                        poses,
                        surface.renderType(),
                        BedrockActorRenderTypes.lightCoords(packedLight, surface.selection().ignoreLighting()),
                        OverlayTexture.NO_OVERLAY,
                        0
                );
            }
        } finally {
            poses.popPose();
        }
    }

    /**
     * True only while a native frame with surfaces is published and one of its attachables
     * occupies the hand's equipment slot.
     */
    public static boolean firstPersonItemSubmitted(final InteractionHand hand) {
        if (firstPersonFrame == null || firstPersonFrame.surfaces.isEmpty()) {
            return false;
        }
        final EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        return firstPersonFrame.attachables.stream().anyMatch(surface -> surface.slot() == slot);
    }

    /**
     * True only while a native frame with at least one surface is published.
     */
    public static boolean firstPersonActorSubmitted() {
        return firstPersonFrame != null && !firstPersonFrame.surfaces.isEmpty();
    }

    /**
     * Returns the sampled camera pitch or yaw of the published frame, or the fallback when none is
     * published.
     */
    public static float firstPersonRotation(final boolean pitch, final float fallback) {
        final FirstPersonFrame frame = firstPersonFrame;
        return frame == null ? fallback : pitch ? frame.camera.pitch() : frame.camera.yaw();
    }

    /**
     * Applies the Bedrock walking view-bob matrix and returns true only when the local player
     * provides a walking animation and has a native first-person appearance; otherwise the pose
     * stack is untouched.
     */
    public static boolean firstPersonBobbing(
            final AvatarRenderState state,
            final PoseStack poses,
            final float partialTick
    ) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (!(player instanceof BedrockWalkingAnimation.Provider walking) || firstPersonAppearance(state) == null) {
            return false;
        }
        final BedrockWalkingAnimation animation = walking.bedrockWalkingAnimation();
        poses.mulPose(animation.viewBobbing.matrix(animation.sample(partialTick), partialTick));
        return true;
    }

    /**
     * Returns the native near plane and a field of view computed from the FOV effect setting,
     * water fog, health and death time; null when the player has no native first-person
     * appearance.
     */
    public static @Nullable FirstPersonProjection firstPersonProjection(
            final AvatarRenderState state,
            final FogType fog,
            final float partialTick
    ) {
        if (firstPersonAppearance(state) == null) {
            return null;
        }
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer player = client.player;
        final float fov = BedrockFirstPersonProjection.fieldOfView(
                client.options.fovEffectScale().get() > 0.0D,
                fog == FogType.WATER,
                player.getHealth() > 0.0F,
                player.deathTime,
                partialTick
        );
        return new FirstPersonProjection(BedrockFirstPersonProjection.NEAR_PLANE, fov);
    }

    public record FirstPersonProjection(float nearPlane, float fieldOfView) {
    }

    /**
     * False when the held items require the Java renderer; otherwise requires the player's current
     * skin body texture to belong to an appearance with a first-person playback.
     */
    public static boolean hasNativeFirstPersonAppearance(final LocalPlayer player) {
        if (BedrockFirstPersonItemRendering.usesJavaRenderer(player.getMainHandItem(), player.getOffhandItem(), player.getUseItem())) {
            return false;
        }
        final PlayerSkin skin = player.getSkin();
        return skin != null && skin.body() != null && firstPersonAppearance(player.getUUID(), skin.body().id()) != null;
    }

    /**
     * Resolves the local player's appearance from the render state's skin; null for missing state,
     * skin or body, or when the held items require the Java renderer.
     */
    private static @Nullable Appearance firstPersonAppearance(final AvatarRenderState state) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || state == null || state.skin == null || state.skin.body() == null) {
            return null;
        }
        if (BedrockFirstPersonItemRendering.usesJavaRenderer(player.getMainHandItem(), player.getOffhandItem(), player.getUseItem())) {
            return null;
        }
        return firstPersonAppearance(player.getUUID(), state.skin.body().id());
    }

    /**
     * The texture must be the appearance's own body id, so a skin that no longer matches the
     * installed appearance is not treated as native.
     */
    private static @Nullable Appearance firstPersonAppearance(final UUID uuid, final Identifier texture) {
        final Appearance appearance = APPEARANCES.get(uuid);
        return firstPersonActor(appearance) != null && texture.equals(appearance.bodyId) ? appearance : null;
    }

    /**
     * With no frame, or a frame for a different texture, the arm is visible and the sleeve follows
     * hasSleeve; otherwise the rightArm/leftArm and rightSleeve/leftSleeve rules decide, and a
     * sleeve needs both hasSleeve and its rule.
     */
    static HandVisibility firstPersonHand(final Identifier texture, final boolean right, final boolean hasSleeve) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null || !frame.texture.equals(texture)) {
            return new HandVisibility(true, hasSleeve);
        }
        return new HandVisibility(
                frame.visibility.visible(right ? "rightArm" : "leftArm"),
                hasSleeve && frame.visibility.visible(right ? "rightSleeve" : "leftSleeve")
        );
    }

    record HandVisibility(boolean arm, boolean sleeve) {
    }

    /**
     * One first-person draw: an animated model, its texture, a current material and render types
     * cached per nether-lighting flag.
     */
    private static final class FirstPersonSurface {
        private final BedrockAnimatedModel model;
        private final Identifier texture;
        private final Map<Boolean, RenderType> materials = new HashMap<>();
        private FirstPersonMaterial material = FirstPersonMaterial.DEFAULT;

        private FirstPersonSurface(final BedrockAnimatedModel model, final Identifier texture) {
            this.model = model;
            this.texture = texture;
        }

        /**
         * Changing to a different material empties the render type cache so both lighting variants
         * are rebuilt from the new material.
         */
        private void material(final FirstPersonMaterial material) {
            if (!this.material.equals(material)) {
                materials.clear();
            }
            this.material = material;
        }

        /**
         * The nether-lighting flag is read at call time, so at most two render types are cached
         * per material.
         */
        private RenderType material() {
            return materials.computeIfAbsent(BedrockActorRenderTypes.usesNetherLighting(), nether -> BedrockActorRenderTypes.create(
                    texture,
                    material.cull(),
                    material.ignoreLighting(),
                    material.emissive(),
                    material.multiplier(),
                    material.uv(),
                    nether
            ));
        }
    }

    /**
     * Material parameters for a first-person draw; DEFAULT has culling, ignore-lighting and
     * emissive off, multiplier 1.0 and an identity UV transform.
     */
    private record FirstPersonMaterial(
            boolean cull,
            boolean ignoreLighting,
            boolean emissive,
            float multiplier,
            BedrockActorUvTransform uv
    ) {
        private static final FirstPersonMaterial DEFAULT = new FirstPersonMaterial(
                false,
                false,
                false,
                1.0F,
                BedrockActorUvTransform.IDENTITY
        );
    }

    /**
     * Snapshot published by submitFirstPerson; root is null and surfaces empty when native drawing
     * is off.
     */
    private record FirstPersonFrame(
            Identifier texture,
            BedrockActorAnimation.Visibility visibility,
            BedrockFirstPersonCamera.Rotation camera,
            List<FirstPersonSurface> surfaces,
            List<BedrockPlayerAttachables.Surface> attachables,
            @Nullable Matrix4f root
    ) {
    }

    /**
     * Bone names are compared lowercase with underscores removed, so a binding "Right_Arm" matches
     * a bone named "rightarm"; names come from the model's getParents list. Without geometry only
     * an empty binding list passes.
     */
    static boolean hasBindingBones(final AvatarRenderState state, final Collection<String> bindings) {
        final Geometry geometry = geometry(appearance(state.skin), true);
        if (geometry == null) {
            return bindings.isEmpty();
        }
        final Set<String> names = geometry.model().getParents().stream()
                .map(bone -> bone.getName().toLowerCase(Locale.ROOT).replace("_", ""))
                .collect(Collectors.toSet());
        return bindings.stream().allMatch(name -> names.contains(name.toLowerCase(Locale.ROOT).replace("_", "")));
    }

    /**
     * Geometry-derived queries for the state's appearance, using the standard humanoid when the
     * skin has none; empty when nothing resolves.
     */
    static Map<String, Object> geometryQueries(final AvatarRenderState state) {
        final Geometry geometry = geometry(appearance(state.skin), true);
        return geometry == null ? Map.of() : geometry.queries();
    }

    /**
     * Builds the query map for one avatar and frame. Scalar queries are read now, while property,
     * has_property, spellcolor and position_delta are functions that capture this frame's values.
     * life_time is in seconds, e.g. 100 ticks gives 5.0. Returns an immutable copy.
     */
    static Map<String, Object> actorQueries(final Avatar entity, final AvatarRenderState state, final float partialTick) {
        final Map<String, Object> queries = new HashMap<>();
        if (BedrockGuiActorContext.current() != null) {
            queries.put("is_in_ui", true);
        }
        queries.put("life_time", state.ageInTicks / 20.0F);
        queries.put("frame_alpha", partialTick);
        queries.put("is_alive", entity.isAlive());
        final UUID actorId = entity.getUUID();
        final UUID lifetime = BedrockActorState.lifetime(actorId);
        queries.put("spellcolor", (BedrockActorAnimation.Query)
                arguments -> BedrockActorState.spellColor(actorId, lifetime));
        final NativeActorMessage.Snapshot nativeState = BedrockActorState.state(entity.getUUID());
        final Map<String, Object> properties = nativeState == null ? Map.of() : nativeState.properties();
        queries.put("mark_variant", nativeState == null ? 0 : nativeState.markVariant());
        queries.put("variant", nativeState == null ? 0 : nativeState.variant());
        // property returns 0 when called without arguments or for an unknown name; has_property
        // returns false without arguments.
        queries.put("property", (BedrockActorAnimation.Query)
                arguments -> arguments.isEmpty() ? 0 : properties.getOrDefault(String.valueOf(arguments.getFirst()), 0));
        queries.put("has_property", (BedrockActorAnimation.Query)
                arguments -> !arguments.isEmpty() && properties.containsKey(String.valueOf(arguments.getFirst())));
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("ground_speed", BedrockParticleQueries.groundSpeed(entity.getDeltaMovement()));
        queries.put("is_sneaking", state.isCrouching);
        queries.put("is_sleeping", entity.isSleeping());
        queries.put("is_riding", state.isPassenger);
        queries.put("is_swimming", state.isVisuallySwimming);
        queries.put("is_gliding", state.isFallFlying);
        queries.put("is_charging", BedrockActorState.isCharging(entity.getUUID()));
        queries.put("blocking", BedrockActorState.isBlocking(entity.getUUID(), entity.isBlocking()));
        queries.put("shield_blocking_bob", BedrockActorState.shieldBlockingBob(entity.getUUID(), partialTick));
        queries.put("target_x_rotation", state.xRot);
        queries.put("head_x_rotation", BedrockPlayerQueries.headPitch(state.xRot));
        queries.put("target_y_rotation", BedrockGuiActorContext.current() == null
                ? state.yRot
                : BedrockGuiActorContext.current().yaw());
        queries.put("body_y_rotation", state.bodyRot);
        queries.put("walk_distance", entity instanceof BedrockWalkingAnimation.Provider walking
                ? walking.bedrockWalkingAnimation().sample(partialTick) : 0.0F);
        queries.put("modified_distance_moved", state.walkAnimationPos);
        queries.put("modified_move_speed", state.walkAnimationSpeed);
        queries.put("sleep_rotation", state.bedOrientation == null ? 0.0F : state.bedOrientation.toYRot());
        // The cape flap is scaled and clamped, so capeFlap 16 gives 0.5 and 48 gives 1.0.
        queries.put("cape_flap_amount", Math.clamp(state.capeFlap / 32.0F, 0.0F, 1.0F));
        // The main hand is chosen by main arm, so a left-handed avatar reports its left-hand stack
        // as the main hand.
        final boolean mainRight = entity.getMainArm() == HumanoidArm.RIGHT;
        queries.putAll(itemAnimation(
                entity,
                mainRight ? state.rightHandItemStack : state.leftHandItemStack,
                mainRight ? state.leftHandItemStack : state.rightHandItemStack
        ).queries());
        queries.putAll(BedrockItemAnimation.equipmentQueries(Map.of(
                "slot.weapon.mainhand", item(entity.getMainHandItem(), entity),
                "slot.weapon.offhand", item(entity.getOffhandItem(), entity),
                "slot.armor.head", item(entity.getItemBySlot(EquipmentSlot.HEAD), entity),
                "slot.armor.chest", item(entity.getItemBySlot(EquipmentSlot.CHEST), entity),
                "slot.armor.legs", item(entity.getItemBySlot(EquipmentSlot.LEGS), entity),
                "slot.armor.feet", item(entity.getItemBySlot(EquipmentSlot.FEET), entity),
                "slot.armor.body", item(entity.getItemBySlot(EquipmentSlot.BODY), entity)
        )));
        queries.put("is_using_item", entity.isUsingItem());
        final double deltaX = entity.getX() - entity.xo;
        final double deltaY = entity.getY() - entity.yo;
        final double deltaZ = entity.getZ() - entity.zo;
        // The first argument selects the axis, 0 for x, 1 for y and 2 for z, as the change since
        // the previous tick; no argument means x and any other index gives 0.
        queries.put("position_delta", (BedrockActorAnimation.Query) arguments -> switch (arguments.isEmpty() ? 0 : ((Number) arguments.getFirst()).intValue()) {
            case 0 -> deltaX;
            case 1 -> deltaY;
            case 2 -> deltaZ;
            default -> 0.0D;
        });
        return Map.copyOf(queries);
    }

    /**
     * Plays the cues collected for a pose. The locator model is created on the first frame that
     * has cues and is then re-posed every frame, since attached particles read it later. Sounds
     * and detached particles are placed at their locator; attached particles receive a supplier
     * that recomputes their attachment.
     */
    private static void playEffects(
            final @Nullable Appearance appearance,
            final Avatar entity,
            final AvatarRenderState state,
            final Map<String, BedrockBoneAnimation.Transform> pose,
            final List<BedrockActorAnimation.SoundCue> sounds,
            final List<BedrockActorAnimation.ParticleCue> particles
    ) {
        if (appearance == null || (sounds.isEmpty() && particles.isEmpty() && appearance.soundModel == null)) {
            return;
        }
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null && appearance.soundModel == null) {
            appearance.soundModel = BedrockGeometry.animatedModel(geometry.model(), geometry.meshes());
        }
        if (appearance.soundModel != null) {
            appearance.soundModel.pose(pose);
        }
        for (final BedrockActorAnimation.SoundCue sound : sounds) {
            sound.play(effectPosition(appearance, geometry, entity, state.bodyRot, sound.locator()));
        }
        final Level world = entity.level();
        final UUID lifetime = BedrockActorState.lifetime(entity.getUUID());
        for (final BedrockActorAnimation.ParticleCue particle : particles) {
            if (particle.attached()) {
                // The supplier yields null, ending the attachment, when the client level changed,
                // the entity was removed without a recorded lifetime, or the recorded lifetime no
                // longer matches the current one.
                particle.play(Vec3.ZERO, () -> Minecraft.getInstance().level != world || entity.isRemoved() && lifetime == null || lifetime != null && !lifetime.equals(BedrockActorState.lifetime(entity.getUUID())) ? null : particleAttachment(appearance, geometry, entity, particle.locator()));
                continue;
            }
            particle.play(effectPosition(appearance, geometry, entity, state.bodyRot, particle.locator()), null);
        }
    }

    /**
     * Builds a particle attachment from the interpolated body position and yaw plus the locator's
     * world matrix when both locator and model exist. A removed entity uses the registry form
     * built from its last two positions and yaws.
     */
    private static BedrockParticleAttachment particleAttachment(
            final Appearance appearance,
            final @Nullable Geometry geometry,
            final Avatar entity,
            final String name
    ) {
        // Partial tick is read from the game clock at call time because this runs from the
        // particle supplier rather than during pose.
        final float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        final Vec3 position = entity.getPosition(partialTick);
        final BedrockModelLocators.Locator locator = geometry == null ? null : geometry.locators().get(name);
        final Matrix4f world = locator == null || appearance.soundModel == null
                ? null
                : appearance.soundModel.worldLocator(locator, position, yaw);
        if (entity.isRemoved()) {
            return BedrockParticleAttachment.registry(
                    new Vec3(entity.xo, entity.yo, entity.zo),
                    entity.position(),
                    entity.yBodyRotO,
                    entity.yBodyRot,
                    partialTick,
                    world
            );
        }
        return new BedrockParticleAttachment(
                position,
                yaw,
                world,
                entity.getBoundingBox(),
                BedrockParticleQueries.actor(
                        entity,
                        BedrockActorState.state(entity.getUUID()),
                        appearance.particleQueries
                )
        );
    }

    /**
     * Returns the entity position offset by the named locator, or the plain entity position when
     * the locator or model is missing.
     */
    private static Vec3 effectPosition(
            final Appearance appearance,
            final @Nullable Geometry geometry,
            final Avatar entity,
            final float bodyRot,
            final String name
    ) {
        Vec3 position = entity.position();
        final BedrockModelLocators.Locator locator = geometry == null ? null : geometry.locators().get(name);
        final Vector3f local = locator == null || appearance.soundModel == null
                ? null
                : appearance.soundModel.locator(locator);
        if (local != null) {
            // The locator is mirrored on x, flipped about y=24, divided by 16 and turned by 180
            // minus body yaw; locator (0, 24, 8) with bodyRot 0 becomes (0, 0, 0.5) and then (0,
            // 0, -0.5).
            local.set(-local.x, 24.0F - local.y, local.z)
                    .div(16.0F)
                    .rotateY((float) Math.toRadians(180.0F - bodyRot));
            position = position.add(local.x, local.y, local.z);
        }
        return position;
    }

    /**
     * Maps Java use animations to Bedrock item actions; any animation not listed becomes OTHER.
     */
    private static BedrockItemAnimation.Action action(final ItemUseAnimation animation) {
        return switch (animation) {
            case TRIDENT -> BedrockItemAnimation.Action.TRIDENT;
            case SPYGLASS -> BedrockItemAnimation.Action.SPYGLASS;
            case TOOT_HORN -> BedrockItemAnimation.Action.GOAT_HORN;
            case BRUSH -> BedrockItemAnimation.Action.BRUSH;
            default -> BedrockItemAnimation.Action.OTHER;
        };
    }

    /**
     * Null or empty stacks become EMPTY; other stacks combine the Bedrock identifier stored in
     * custom data with the Java registry path, use duration, crossbow charge and stored animation.
     */
    private static BedrockItemAnimation.Item item(final @Nullable ItemStack stack, final Avatar entity) {
        if (stack == null || stack.isEmpty()) {
            return BedrockItemAnimation.Item.EMPTY;
        }
        final BedrockItemMetadata metadata = BedrockItemMetadata.get(stack.get(DataComponents.CUSTOM_DATA));
        return BedrockItemAnimation.Item.fromIdentifiers(
                metadata.identifier(),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(),
                stack.getUseDuration(entity),
                CrossbowItem.isCharged(stack),
                metadata.animation()
        );
    }

    /**
     * Combines the real held items with the stacks currently rendered in each hand, which can
     * differ while items swap.
     */
    private static BedrockItemAnimation itemAnimation(
            final Avatar entity,
            final @Nullable ItemStack renderedMainHand,
            final @Nullable ItemStack renderedOffHand
    ) {
        return new BedrockItemAnimation(
                item(entity.getMainHandItem(), entity),
                item(entity.getOffhandItem(), entity),
                item(renderedMainHand, entity),
                item(renderedOffHand, entity),
                remainingUseTicks(entity)
        );
    }

    /**
     * Remaining use ticks derived from the item's maximum, its use duration, the entity's
     * remaining ticks and whether it is using an item.
     */
    private static int remainingUseTicks(final Avatar entity) {
        final ItemStack active = entity.getUseItem();
        return BedrockItemAnimation.remainingTicks(
                item(active, entity).maxUseTicks(),
                active.getUseDuration(entity),
                entity.getUseItemRemainingTicks(),
                entity.isUsingItem()
        );
    }

    /**
     * Looks up the renderer through the skin's body texture and, only when a renderer exists,
     * advances every animated layer texture to ageInTicks/20 seconds; a renderer implies an
     * appearance, so the appearance lookup is non-null there.
     */
    public static @Nullable AvatarRenderer<?> renderer(final @Nullable PlayerSkin skin, final float ageInTicks) {
        if (skin == null || skin.body() == null) {
            return null;
        }
        final UUID playerUuid = PLAYER_BY_TEXTURE.get(skin.body().id());
        if (playerUuid == null) {
            return null;
        }
        final AvatarRenderer<?> renderer = renderer(playerUuid);
        final Appearance appearance = APPEARANCES.get(playerUuid);
        if (renderer != null) {
            for (final AnimatedSurface surface : appearance.surfaces) {
                surface.animation().update(surface.texture(), ageInTicks / 20.0F);
            }
        }
        return renderer;
    }

    /**
     * Returns the posed preview model for a body texture, or null without appearance or geometry.
     * An actor playback is forked and sampled as a paperdoll; an explicit preview animation then
     * overrides that pose while it yields bones.
     */
    public static Model.@Nullable Simple previewModel(final Identifier texture) {
        final UUID id = PLAYER_BY_TEXTURE.get(texture);
        final Appearance appearance = id == null ? null : APPEARANCES.get(id);
        final BedrockActorAnimation.Playback actor = actor(appearance);
        final Geometry geometry = geometry(appearance, actor != null
                || appearance != null && appearance.playback != null);
        if (appearance == null || geometry == null) {
            return null;
        }
        if (appearance.previewModel == null) {
            appearance.previewModel = BedrockGeometry.animatedModel(geometry.model(), geometry.meshes());
        }
        // The pose is reset each call so a pose from an earlier call never lingers once its source
        // is gone.
        appearance.previewPose = Map.of();
        if (actor != null) {
            if (appearance.previewSource != actor) {
                appearance.previewSource = actor;
                appearance.previewActor = actor.fork();
            }
            final Map<String, Float> variables = Map.of(
                    "is_paperdoll", 1.0F,
                    "is_first_person", 0.0F,
                    "map_face_icon", 0.0F,
                    "gliding_speed_value", 1.0F
            );
            appearance.previewPose = appearance.previewActor.sample(
                    (System.nanoTime() - appearance.started) / 1_000_000_000.0F,
                    new BedrockActorAnimation.Frame(previewQueries(geometry), variables)
            );
        }
        if (appearance.playback != null) {
            final PreviewPlayback playback = appearance.playback;
            final float elapsed = (System.nanoTime() - playback.started) / 1_000_000_000.0F;
            final Map<String, BedrockBoneAnimation.Transform> pose = playback.sample.sample(elapsed, Map.of());
            // Once the animation reports stopped it is cleared and the sample taken this call is
            // not applied, leaving the actor pose in place.
            if (playback.sample.stopped()) {
                appearance.playback = null;
            } else if (!pose.isEmpty()) {
                appearance.previewPose = pose;
            }
        }
        appearance.previewModel.pose(appearance.previewPose);
        // Without a forked actor the model uses unspecified visibility.
        appearance.previewModel.visibility(appearance.previewActor == null
                ? BedrockActorAnimation.Visibility.UNSPECIFIED : appearance.previewActor.visibility());
        return appearance.previewModel.model();
    }

    /**
     * Preview queries add is_alive and the current partial tick to the geometry queries; returns
     * an immutable copy.
     */
    private static Map<String, Object> previewQueries(final Geometry geometry) {
        final Map<String, Object> queries = new HashMap<>(geometry.queries());
        queries.put("is_alive", true);
        queries.put("frame_alpha", Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        return Map.copyOf(queries);
    }

    /**
     * Returns preview models for the animated layers, built once per appearance. Layer textures
     * advance by seconds since install, and each layer takes the previewPose last set by
     * previewModel, so that method should run first for a current pose.
     */
    public static List<PreviewSurface> previewSurfaces(final Identifier texture) {
        final UUID id = PLAYER_BY_TEXTURE.get(texture);
        final Appearance appearance = id == null ? null : APPEARANCES.get(id);
        if (appearance == null || appearance.surfaces.isEmpty()) {
            return List.of();
        }
        if (appearance.previewSurfaces == null) {
            appearance.previewSurfaces = appearance.surfaces.stream().map(animated -> new PreviewSurface(
                    BedrockGeometry.animatedModel(animated.geometry().model(), animated.geometry().meshes()),
                    animated.texture()
            )).toList();
        }
        final float lifeTime = (System.nanoTime() - appearance.started) / 1_000_000_000.0F;
        for (final AnimatedSurface surface : appearance.surfaces) {
            surface.animation().update(surface.texture(), lifeTime);
        }
        for (final PreviewSurface surface : appearance.previewSurfaces) {
            surface.animatedModel().pose(appearance.previewPose);
        }
        return appearance.previewSurfaces;
    }

    public record PreviewSurface(BedrockAnimatedModel animatedModel, Identifier texture) {
        public Model.Simple model() {
            return animatedModel.model();
        }
    }

    private record PreviewPlayback(
            BedrockBoneAnimation animation,
            BedrockBoneAnimation.Playback sample,
            long started
    ) {
    }

    /**
     * Clears actor resources and attachables and bumps the epoch, so every cached renderer is
     * rebuilt against the new context on next use.
     */
    public static void rendererContext(final EntityRendererProvider.@Nullable Context context) {
        BedrockActorResources.clear();
        rendererContext = context;
        rendererEpoch++;
        BedrockPlayerAttachables.clear();
    }

    /**
     * Releases every appearance's textures and empties all maps, the assembler and the
     * server-resource memo; the renderer context and epoch are left unchanged.
     */
    public static void clear() {
        BedrockActorResources.clear();
        BedrockPlayerAttachables.clear();
        APPEARANCES.values().forEach(BedrockPlayerSkins::release);
        APPEARANCES.clear();
        PLAYER_BY_TEXTURE.clear();
        BedrockItemMetadata.clear();
        SKIN_ASSEMBLER.clear();
        skinConnection = null;
        cachedServerPacks = null;
        cachedServerResources = null;
    }

    /**
     * Frees the body texture, the head only when it is a separate id, the cape when present, each
     * animated layer and all server costume textures.
     */
    private static void release(final Appearance appearance) {
        final TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        textureManager.release(appearance.bodyId);
        if (!appearance.headId.equals(appearance.bodyId)) {
            textureManager.release(appearance.headId);
        }
        if (appearance.capeId != null) {
            textureManager.release(appearance.capeId);
        }
        for (final AnimatedSurface surface : appearance.surfaces) {
            textureManager.release(surface.texture());
        }
        appearance.releaseServerTextures();
    }

    /**
     * Yields ids such as "viafabricplus-bedrock:skins/<uuid>/body"; the same UUID and kind always
     * give the same id.
     */
    private static Identifier textureId(final UUID playerUuid, final String kind) {
        return Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "skins/" + playerUuid + "/" + kind);
    }

    /**
     * Null images and any side of zero or above the limit are rejected.
     */
    private static boolean supportedImage(final BufferedImage image) {
        return image != null && image.getWidth() > 0 && image.getHeight() > 0 && image.getWidth() <= MAX_TEXTURE_DIMENSION && image.getHeight() <= MAX_TEXTURE_DIMENSION;
    }

    /**
     * Copies the image pixel by pixel into a new NativeImage and registers it as a dynamic texture
     * under the id.
     */
    private static void register(final Identifier id, final BufferedImage image) {
        final NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // For example ARGB 0xFF112233 becomes ABGR 0xFF332211.
                final int argb = image.getRGB(x, y);
                // NativeImage expects ABGR, so the red and blue channels are swapped.
                final int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
                nativeImage.setPixelABGR(x, y, abgr);
            }
        }
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, nativeImage));
    }

    /**
     * Uses the "default" binding of the resource patch.
     */
    private static String geometryName(final SkinData skin) {
        return geometryName(skin.skinResourcePatch(), "default");
    }

    /**
     * Returns the string at geometry.<binding> in the patch; a missing geometry object, a missing,
     * non-string entry or any parse failure gives "".
     */
    static String geometryName(final String resourcePatch, final String binding) {
        try {
            final JsonObject geometry = com.viaversion.viaversion.libs.gson.JsonParser.parseString(resourcePatch).getAsJsonObject().getAsJsonObject("geometry");
            final JsonElement name = geometry.get(binding);
            return name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString() ? name.getAsString() : "";
        } catch (final RuntimeException e) {
            return "";
        }
    }

    /**
     * Persona skins bind type 1 to animated_face, 2 to animated_32x32 and 3 to animated_128x128;
     * other skins go through classicGeometry.
     */
    private static @Nullable Geometry geometry(final SkinData skin) {
        final String name = geometryName(skin);
        if (skin.persona()) {
            return personaGeometry(name, Map.of(
                    1, geometryName(skin.skinResourcePatch(), "animated_face"),
                    2, geometryName(skin.skinResourcePatch(), "animated_32x32"),
                    3, geometryName(skin.skinResourcePatch(), "animated_128x128")
            ), skin.geometryData(), skin.skinData(), skin.animations());
        }
        return classicGeometry(name, skin.geometryData());
    }

    /**
     * Picks the model whose identifier equals name, else the first model; returns null for blank
     * or JSON-null data, no models, or any parse failure, which is logged.
     */
    static @Nullable Geometry classicGeometry(final String name, final String geometryData) {
        if (geometryData == null || geometryData.isBlank()) {
            return null;
        }
        try {
            final JsonElement parsed = com.viaversion.viaversion.libs.gson.JsonParser.parseString(geometryData);
            if (parsed.isJsonNull()) {
                return null;
            }
            final JsonObject data = parsed.getAsJsonObject();
            final List<BedrockGeometryModel> models = BedrockGeometryModel.fromJson(data);
            final BedrockGeometryModel model = models.stream()
                    .filter(value -> value.getIdentifier().equals(name))
                    .findFirst()
                    .orElseGet(() -> models.isEmpty() ? null : models.getFirst());
            return model == null ? null : new Geometry(
                    model,
                    Map.of(),
                    List.of(),
                    BedrockModelLocators.read(data, model.getIdentifier()),
                    BedrockGeometryQueries.of(
                            model,
                            BedrockModelLocators.nativeOffsets(data, model.getIdentifier())
                    )
            );
        } catch (final RuntimeException e) {
            LOGGER.warn("Failed to parse Bedrock player geometry", e);
            return null;
        }
    }

    static @Nullable Geometry personaGeometry(
            final String name,
            final String faceName,
            final String geometryData,
            final BufferedImage skinImage,
            final List<SkinData.AnimationData> animations
    ) {
        // Binds only the face type; types 2 and 3 have no binding and fall back to prefix
        // matching.
        return personaGeometry(name, Map.of(1, faceName), geometryData, skinImage, animations);
    }

    /**
     * Validates and builds persona geometry. The body model must appear exactly once; each
     * animated type may match at most one model and must have exactly one animation when a model
     * matches. All six core parts must be covered by a surface and the body texture size must
     * equal the skin image; any violation or RuntimeException returns null.
     */
    static @Nullable Geometry personaGeometry(
            final String name,
            final Map<Integer, String> bindings,
            final String geometryData,
            final BufferedImage skinImage,
            final List<SkinData.AnimationData> animations
    ) {
        if (name.isBlank() || geometryData == null || geometryData.isBlank() || !supportedImage(skinImage)) {
            return null;
        }
        try {
            final JsonObject data = com.viaversion.viaversion.libs.gson.JsonParser.parseString(geometryData).getAsJsonObject();
            final JsonArray models = data.getAsJsonArray("minecraft:geometry");
            if (models == null || models.isEmpty() || models.size() > MAX_PERSONA_MODELS) {
                return null;
            }
            JsonObject body = null;
            final Map<Integer, JsonObject> animatedModels = new HashMap<>();
            for (final JsonElement entry : models) {
                final JsonObject model = entry.getAsJsonObject();
                final String identifier = model.getAsJsonObject("description").get("identifier").getAsString();
                if (name.equals(identifier)) {
                    if (body != null) {
                        return null;
                    }
                    body = model.deepCopy();
                    continue;
                }
                for (int type = 1; type <= 3; type++) {
                    final String binding = bindings.get(type);
                    final String prefix = type == 1 ? "geometry.animated_face_" : type == 2 ? "geometry.animated_32x32_" : "geometry.animated_128x128_";
                    // An explicit binding selects by exact identifier; a null binding, or an empty
                    // face binding, selects by prefix. For types 2 and 3 an empty binding matches
                    // only an empty identifier, so they select nothing.
                    final boolean selected = binding != null && (type != 1 || !binding.isEmpty()) ? binding.equals(identifier) : identifier.startsWith(prefix);
                    if (selected && animatedModels.put(type, model.deepCopy()) != null) {
                        return null;
                    }
                }
            }
            if (body == null) {
                return null;
            }
            final Map<Integer, SkinData.AnimationData> animationByType = new HashMap<>();
            for (final SkinData.AnimationData animation : animations) {
                // Animations of unknown types are skipped; duplicates of a known type are rejected.
                if (animation.type() >= 1 && animation.type() <= 3 && animationByType.put(animation.type(), animation) != null) {
                    return null;
                }
            }
            final Map<String, Boolean> coverage = new HashMap<>();
            final Map<String, JsonObject> bodyMeshes = normalizePersonaModel(body, coverage);
            final List<Surface> surfaces = new ArrayList<>();
            for (int type = 1; type <= 3; type++) {
                final JsonObject model = animatedModels.get(type);
                final SkinData.AnimationData typeAnimation = animationByType.get(type);
                if (model == null) {
                    // A missing model fails when a face animation exists without a face model or
                    // when a non-empty binding named a model that was not found.
                    if (type == 1 && typeAnimation != null || !bindings.getOrDefault(type, "").isEmpty()) {
                        return null;
                    }
                    continue;
                }
                if (typeAnimation == null) {
                    return null;
                }
                // The model JSON is adjusted to its animation before normalization and parsing.
                BedrockSkinAnimation.normalizeGeometry(model, typeAnimation);
                final Map<String, JsonObject> meshes = normalizePersonaModel(model, coverage);
                final BedrockGeometryModel parsed = parsePersonaModel(model);
                // The animation and player model are built only to check the data; their results
                // are discarded, and any exception they throw becomes a null result.
                new BedrockSkinAnimation(typeAnimation, parsed);
                BedrockGeometry.playerModel(parsed, false, meshes);
                surfaces.add(new Surface(parsed, Map.copyOf(meshes), typeAnimation));
            }
            // Coverage merges the body and all animated layers, so a part counts if any of them
            // draws something in it or below it.
            for (final String part : List.of("head", "body", "rightarm", "leftarm", "rightleg", "leftleg")) {
                if (!coverage.getOrDefault(part, false)) {
                    return null;
                }
            }
            final BedrockGeometryModel parsedBody = parsePersonaModel(body);
            // A 128x128 body model paired with a 64x64 skin image returns null.
            if (parsedBody.getTextureSize().getX() != skinImage.getWidth() || parsedBody.getTextureSize().getY() != skinImage.getHeight()) {
                return null;
            }
            BedrockGeometry.playerModel(parsedBody, false, bodyMeshes);
            return new Geometry(
                    parsedBody,
                    Map.copyOf(bodyMeshes),
                    List.copyOf(surfaces),
                    BedrockModelLocators.model(body),
                    BedrockGeometryQueries.of(
                            parsedBody,
                            BedrockModelLocators.nativeOffsets(body)
                    )
            );
        } catch (final RuntimeException e) {
            LOGGER.warn("Failed to parse Bedrock persona geometry", e);
            return null;
        }
    }

    /**
     * Normalizes a model's JSON in place: bones and cubes without pivot or rotation get zero
     * vectors, cubes without a pivot copy their bone's pivot, and poly meshes are collected by
     * bone name. Whether a bone draws anything is merged into the coverage of the bone and each
     * ancestor.
     */
    private static Map<String, JsonObject> normalizePersonaModel(final JsonObject model, final Map<String, Boolean> coverage) {
        final Map<String, JsonObject> meshes = new HashMap<>();
        final Map<String, JsonObject> bones = new HashMap<>();
        for (final JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            bones.put(bone.get("name").getAsString(), bone);
        }
        for (final JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            final String boneName = bone.get("name").getAsString();
            if (!bone.has("pivot")) {
                bone.add("pivot", zeroVector());
            }
            if (!bone.has("rotation")) {
                bone.add("rotation", zeroVector());
            }
            if (bone.has("poly_mesh")) {
                meshes.put(boneName, bone.getAsJsonObject("poly_mesh"));
            }
            if (bone.has("cubes")) {
                for (final JsonElement cubeEntry : bone.getAsJsonArray("cubes")) {
                    final JsonObject cube = cubeEntry.getAsJsonObject();
                    if (!cube.has("pivot")) {
                        cube.add("pivot", bone.getAsJsonArray("pivot").deepCopy());
                    }
                    if (!cube.has("rotation")) {
                        cube.add("rotation", zeroVector());
                    }
                }
            }

            final boolean hasSurface = bone.has("poly_mesh")
                    || bone.has("cubes") && !bone.getAsJsonArray("cubes").isEmpty();
            JsonObject ancestor = bone;
            // Part names are lowercased with underscores removed, so a cube in bone "hand" under
            // parent "right_arm" marks "rightarm" covered; the depth cap stops the walk on a
            // cyclic parent chain.
            for (int depth = 0; ancestor != null && depth <= bones.size(); depth++) {
                final String part = ancestor.get("name").getAsString().toLowerCase(Locale.ROOT).replace("_", "");
                coverage.merge(part, hasSurface, Boolean::logicalOr);
                ancestor = ancestor.has("parent") ? bones.get(ancestor.get("parent").getAsString()) : null;
            }
        }
        return meshes;
    }

    /**
     * Wraps a single model in a "minecraft:geometry" array so the library parser can read it, and
     * returns the one parsed model.
     */
    private static BedrockGeometryModel parsePersonaModel(final JsonObject model) {
        final JsonObject normalized = new JsonObject();
        final JsonArray selected = new JsonArray();
        selected.add(model);
        normalized.add("minecraft:geometry", selected);
        return BedrockGeometryModel.fromJson(normalized).getFirst();
    }

    private static JsonArray zeroVector() {
        final JsonArray vector = new JsonArray();
        vector.add(0);
        vector.add(0);
        vector.add(0);
        return vector;
    }

    /**
     * Parsed geometry with per-bone poly meshes, animated persona layers, named locators and
     * derived queries.
     */
    record Geometry(
            BedrockGeometryModel model,
            Map<String, JsonObject> meshes,
            List<Surface> surfaces,
            Map<String, BedrockModelLocators.Locator> locators,
            Map<String, Object> queries
    ) {
        /**
         * Derives the queries from the model alone, without native locator offsets.
         */
        Geometry(
                final BedrockGeometryModel model,
                final Map<String, JsonObject> meshes,
                final List<Surface> surfaces,
                final Map<String, BedrockModelLocators.Locator> locators
        ) {
            this(model, meshes, surfaces, locators, BedrockGeometryQueries.of(model));
        }

        /**
         * Returns the first layer with animation type 1, or null when there is none.
         */
        @Nullable Surface face() {
            return surfaces.stream()
                    .filter(surface -> surface.animation().type() == 1)
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * One animated persona layer: its parsed model, its poly meshes and its animation data.
     */
    record Surface(BedrockGeometryModel model, Map<String, JsonObject> meshes, SkinData.AnimationData animation) {
    }

    /**
     * An animated layer paired with its uploaded texture id and the animation that updates it.
     */
    private record AnimatedSurface(Surface geometry, Identifier texture, BedrockSkinAnimation animation) {
    }

    /**
     * Per-player state: fixed skin, texture ids and geometry set at install, lazily built models
     * and playback forks, and caches tied to the current server pack set that
     * releaseServerTextures resets.
     */
    private static final class Appearance {
        private final PlayerSkin skin;
        private final PlayerSkin headSkin;
        private final Identifier headId;
        private final long started = System.nanoTime();
        private final @Nullable Geometry geometry;
        private BedrockAnimatedModel soundModel;
        private Map<String, Object> particleQueries = Map.of();
        private Geometry standardGeometry;
        private BedrockPlayerAnimations animations;
        private BedrockActorAnimation.@Nullable Playback firstPersonSource;
        private BedrockActorAnimation.@Nullable Playback firstPersonActor;
        private BedrockActorAnimation.@Nullable Playback previewSource;
        private BedrockActorAnimation.@Nullable Playback previewActor;
        private @Nullable List<FirstPersonSurface> firstPersonModels;
        private final BedrockFirstPersonCamera firstPersonCamera = new BedrockFirstPersonCamera();
        private final boolean slim;
        private final Identifier bodyId;
        private final @Nullable Identifier capeId;
        private final BedrockClassicOptions options;
        private final List<AnimatedSurface> surfaces;
        private @Nullable AvatarRenderer<?> renderer;
        private BedrockAnimatedModel previewModel;
        private PreviewPlayback playback;
        private Map<String, BedrockBoneAnimation.Transform> previewPose = Map.of();
        private List<PreviewSurface> previewSurfaces;
        private long rendererEpoch;
        private @Nullable ResourcePackStorage serverPacks;
        private @Nullable BedrockActorMaterialDefinitions serverMaterials;
        private final Map<FirstPersonCostumeKey, FirstPersonSurface> firstPersonCostumes = new HashMap<>();
        private boolean serverGraphActive;
        private BedrockPlayerControllers serverControllers;
        private BedrockActorAnimation.@Nullable Playback serverActor;
        private BedrockPlayerControllers.@Nullable Selection serverSelection;
        /**
         * NaN compares unequal to every age, so the cached selection is never matched before its
         * first evaluation.
         */
        private float selectionAge = Float.NaN;
        private NativeActorMessage.@Nullable Snapshot selectionActor;
        private boolean controllerError;
        private final Map<String, PlayerModel> costumeModels = new HashMap<>();
        private final Map<String, Identifier> costumeTextures = new HashMap<>();
        private final Set<String> unresolvedCostumes = new HashSet<>();

        /**
         * Frees uploaded costume textures, drops costume models, first-person costume draws and
         * warning history, and re-enables the controller error warning.
         */
        private void releaseServerTextures() {
            costumeTextures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
            costumeTextures.clear();
            costumeModels.clear();
            firstPersonCostumes.clear();
            unresolvedCostumes.clear();
            controllerError = false;
        }

        private Appearance(
                final PlayerSkin skin,
                final PlayerSkin headSkin,
                final Identifier headId,
                final @Nullable Geometry geometry,
                final boolean slim,
                final Identifier bodyId,
                final @Nullable Identifier capeId,
                final List<AnimatedSurface> surfaces,
                final BedrockClassicOptions options
        ) {
            this.skin = skin;
            this.headSkin = headSkin;
            this.headId = headId;
            this.geometry = geometry;
            this.slim = slim;
            this.bodyId = bodyId;
            this.capeId = capeId;
            this.options = options;
            this.surfaces = surfaces;
        }
    }
}
