/*
 * Drives Bedrock actor messages from the server through the test client into the client-side
 * stores and render hooks, then checks what renderers, the crosshair filter, projectiles and
 * anchors read back. Each test gets a fresh Bedrock session from the field initializer, spawns
 * plain living entities into the client level, feeds payloads through client.receive, and reads
 * the results from static stores such as BedrockActorState, BedrockActorPicking and
 * CustomEntityRenderStore. Mixin handlers are invoked directly through TestClient.callMixin on
 * anonymous subclass instances. Messages tied to an actor carry its lifetime UUID, so an identity
 * snapshot is sent before the bounds, animation or picking messages that refer to it. Because the
 * stores outlive a test, the @AfterEach step disconnects and drops the server pack and renderer
 * context.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.MixinClasses;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockActorPickingFilter;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockEntityRenderDispatcher;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockProjectileOwners;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinLivingEntityRenderer;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeActorBoundsMessage;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.NativeActorPickingMessage;
import net.raphimc.viabedrock.api.model.NativeAnimationMessage;
import net.raphimc.viabedrock.api.model.NativeCustomEntityMessage;
import net.raphimc.viabedrock.api.model.NativeFishingEvent;
import net.raphimc.viabedrock.api.model.NativeProjectileOwnerMessage;
import net.raphimc.viabedrock.api.model.entity.CustomEntity;
import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.protocol.model.Position3f;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Server actor payloads through the start to what the renderers, the crosshair and the entities read; Bedrock
/// geometry built into Java models.
class BedrockActorsTest {
    /**
     * One entity type of 0.9 by 0.9 blocks for every entity spawned here, so the Java scale of an
     * actor the server says nothing about stays 1.0.
     */
    private static final EntityType<LivingEntity> PIG = new EntityType<>(EntityDimensions.scalable(0.9F, 0.9F));
    /**
     * One geometry with three bones, where head and saddle hang under body. The 64 by 32 texture
     * size matches the image written into the pack, and both the custom-entity test and the
     * geometry test parse this same text.
     */
    private static final String GEOMETRY = """
            {"format_version": "1.12.0", "minecraft:geometry": [{
              "description": {"identifier": "geometry.test", "texture_width": 64, "texture_height": 32},
              "bones": [
                {"name": "body", "pivot": [0, 12, 0], "cubes": [{"origin": [-4, 6, -3], "size": [8, 12, 6], "uv": [0, 0]}]},
                {"name": "head", "parent": "body", "pivot": [0, 18, -3], "cubes": [{"origin": [-3, 18, -9], "size": [6, 6, 6], "uv": [28, 0]}]},
                {"name": "saddle", "parent": "body", "pivot": [0, 18, 0], "cubes": [{"origin": [-4, 18, -3], "size": [8, 1, 6], "uv": [0, 18]}]}
              ]}]}
            """;

    /**
     * JUnit makes a new instance for each test, so this joins a new Bedrock session before every
     * test.
     */
    private final Minecraft client = TestClient.joinBedrock();

    @AfterEach
    void leave() {
        // Disconnecting first ends the connection-scoped state, as the picking test shows when
        // disconnect clears the proxy owner.
        client.disconnect();
        // Forget a test's server pack and the renderer context of its dispatcher reload
        client.reloadResourcePacks(List.of());
        BedrockPlayerSkins.rendererContext(null);
    }

    /**
     * Adds the entity to the client level so stores that resolve actors by UUID or entity id can
     * find it, and returns it so callers can use its id and UUID in messages.
     */
    private LivingEntity spawn(final double x, final double y, final double z) {
        final LivingEntity actor = new LivingEntity(PIG, client.level);
        actor.setPos(x, y, z);
        client.level.addEntity(actor);
        return actor;
    }

    /**
     * Builds an actor snapshot from the entity's UUID and id, plus the given lifetime, optional
     * unique id (null for none) and scale. Flags, maps and numbers are left empty or zero, and the
     * type is fixed to minecraft:pig.
     */
    private static NativeActorMessage.Snapshot actor(final Entity entity, final UUID lifetime, final Long uniqueId, final float scale) {
        return new NativeActorMessage.Snapshot(entity.getUUID(), lifetime, entity.getId(), uniqueId, scale, Set.of(), null, Map.of(), 0, 0,
                "minecraft:pig", false);
    }

    /// The scale LivingEntityRenderer.extractRenderState takes, as MixinLivingEntityRenderer wraps getScale.
    private static float renderedScale(final LivingEntity entity) {
        // Stands for the wrapped original getScale call, so the mixin can fall back to the
        // entity's Java scale when it holds no state for it.
        final Operation<Float> getScale = args -> ((LivingEntity) args[0]).getScale();
        // Invokes the handler by name with the entity and the original operation and casts its
        // Object result to float.
        return (float) TestClient.callMixin(MixinLivingEntityRenderer.class, "nativeActorScale", new MixinLivingEntityRenderer() { }, entity, getScale);
    }

    @Test
    void actorStateReachesTheRenderers() {
        final LivingEntity pig = spawn(0.0, 64.0, 0.0);
        // Gets no messages at all and so serves as the control for the Java fallback.
        final LivingEntity other = spawn(2.0, 64.0, 0.0);
        final UUID lifetime = UUID.randomUUID();
        // The bounds and animation messages that follow carry the same lifetime UUID as this
        // identity snapshot.
        client.receive(new NativeActorIdentityPayload(actor(pig, lifetime, 4242L, 2.5F)));
        client.receive(new NativeActorBoundsPayload(new NativeActorBoundsMessage(pig.getUUID(), lifetime, 0.9F, 1.3F)));
        client.receive(new NativeAnimationPayload(new NativeAnimationMessage(pig.getUUID(), lifetime,
                "controller.animation.pig.move", "walking", "", "", 0.2F)));

        // 2.5 is the scale field of the identity snapshot sent above.
        assertEquals(2.5F, renderedScale(pig));
        assertEquals(1.0F, renderedScale(other), "an actor the server told nothing keeps its Java scale");
        // The bounds message gave width 0.9 and height 1.3, and the height is read back.
        assertEquals(1.3F, BedrockActorState.bounds(pig.getUUID()).height());
        assertTrue(BedrockActorState.animations(pig.getUUID()).snapshot().controllers()
                .get("controller.animation.pig.move").containsKey("walking"));
        // actor_state_v3 names actors by their Bedrock unique id (portraits find their actor by it); v2 does not
        assertTrue(BedrockActorState.supportsUniqueIds());
        assertEquals(pig.getUUID(), BedrockActorState.uuidByUniqueId(4242L));
        // Sending the plain actor payload replaces the state: the scale becomes 0.5, unique-id
        // support turns off and the lookup of 4242 returns null.
        client.receive(new NativeActorPayload(actor(pig, lifetime, 4242L, 0.5F)));
        assertEquals(0.5F, renderedScale(pig));
        assertFalse(BedrockActorState.supportsUniqueIds());
        assertNull(BedrockActorState.uuidByUniqueId(4242L));
    }

    @Test
    void stateOfALeftConnectionIsDropped() {
        final LivingEntity pig = spawn(0.0, 64.0, 0.0);
        // Keeps the user connection of the first session so a message can be applied against it
        // after the client has moved on.
        final var left = client.getConnection().getConnection();
        // Rejoining makes a new connection current, so state addressed to the kept one should be
        // discarded.
        TestClient.joinBedrock();
        // A message the network handed on before the client left, run after it joined the next server
        BedrockActorState.accept(left, actor(pig, UUID.randomUUID(), null, 3.0F));
        CustomEntityRenderStore.accept(left, new NativeCustomEntityMessage.Snapshot(pig.getUUID(), "test:robot", 1.0F, List.of()));
        // Ticking gives work queued for the client thread a chance to run, so the null checks also
        // cover state applied late.
        client.tick();
        assertNull(BedrockActorState.state(pig.getUUID()));
        assertNull(CustomEntityRenderStore.get(pig.getUUID()));
    }

    @Test
    void pickingProxyStandsForItsActor() {
        final LivingEntity dragon = spawn(0.0, 64.0, 0.0);
        // The proxy sits at x 3, z 5, and the expected picking box is built around that position.
        final Entity proxy = spawn(3.0, 64.0, 5.0);
        final UUID lifetime = UUID.randomUUID();
        client.receive(new NativeActorIdentityPayload(actor(dragon, lifetime, null, 1.0F)));
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Snapshot(dragon.getUUID(), lifetime,
                List.of(new NativeActorPickingMessage.Part(proxy.getUUID(), 2.0F, 1.0F, 3.0F)))));

        // The box is centered on the proxy's x and z and rises from its feet: x 3 plus or minus 1,
        // z 5 plus or minus 0.5, y 64 to 67. The part's sizes 2, 1 and 3 therefore act as x
        // extent, z extent and height.
        assertEquals(new AABB(2.0, 64.0, 4.5, 4.0, 67.0, 5.5), BedrockActorPicking.bounds(proxy));
        assertSame(dragon, BedrockActorPicking.owner(proxy));
        // The crosshair takes the proxy for the actor, not the actor itself, and never the camera's own proxy
        final Predicate<Entity> vanilla = entity -> true;
        final Predicate<Entity> picks = pickFilter(vanilla, client.player);
        assertTrue(picks.test(proxy));
        assertFalse(picks.test(dragon));
        // With the dragon as the camera, its own proxy is refused.
        assertFalse(pickFilter(vanilla, dragon).test(proxy));
    }

    @SuppressWarnings("unchecked")
    private static Predicate<Entity> pickFilter(final Predicate<Entity> vanilla, final Entity camera) {
        // The handler returns the wrapped predicate as Object, hence the unchecked cast.
        return (Predicate<Entity>) TestClient.callMixin(MixinBedrockActorPickingFilter.class, "bedrockPickingProxies",
                new MixinBedrockActorPickingFilter() { }, vanilla, camera);
    }

    @Test
    void pickingFollowsTheActorsLifetime() {
        final LivingEntity dragon = spawn(0.0, 64.0, 0.0);
        final Entity proxy = spawn(3.0, 64.0, 5.0);
        final UUID lifetime = UUID.randomUUID();
        // One part list is reused for each snapshot so that only the lifetime differs between
        // cases.
        final List<NativeActorPickingMessage.Part> parts = List.of(new NativeActorPickingMessage.Part(proxy.getUUID(), 2.0F, 1.0F, 3.0F));
        client.receive(new NativeActorIdentityPayload(actor(dragon, lifetime, null, 1.0F)));

        // Parts of another lifetime of the actor, of the local player, or naming the local player as proxy are refused
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Snapshot(dragon.getUUID(), UUID.randomUUID(), parts)));
        // A snapshot with a lifetime other than the identity's leaves no box on the proxy.
        assertNull(BedrockActorPicking.bounds(proxy));
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Snapshot(dragon.getUUID(), lifetime,
                List.of(new NativeActorPickingMessage.Part(client.player.getUUID(), 2.0F, 1.0F, 3.0F)))));
        // A part naming the local player as proxy gives it no owner.
        assertNull(BedrockActorPicking.owner(client.player));

        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Snapshot(dragon.getUUID(), lifetime, parts)));
        // A removal carrying an unknown lifetime must not clear parts stored under the current
        // one.
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Remove(dragon.getUUID(), UUID.randomUUID())));
        assertSame(dragon, BedrockActorPicking.owner(proxy), "a removal of another lifetime leaves the parts");
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Remove(dragon.getUUID(), lifetime)));
        assertNull(BedrockActorPicking.bounds(proxy));

        // A new lifetime of the actor (it respawned) ends the old lifetime's parts
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Snapshot(dragon.getUUID(), lifetime, parts)));
        // A new identity snapshot with a fresh lifetime drops the parts stored under the old one.
        client.receive(new NativeActorIdentityPayload(actor(dragon, UUID.randomUUID(), null, 1.0F)));
        assertNull(BedrockActorPicking.bounds(proxy));
        // Once no proxy stands for it, the dragon itself is pickable again, unlike the earlier
        // case where the filter refused it.
        assertTrue(pickFilter(entity -> true, client.player).test(dragon));

        // Leaving the server forgets them
        final UUID next = UUID.randomUUID();
        // The new lifetime is announced by identity before its picking snapshot, so that snapshot
        // is accepted.
        client.receive(new NativeActorIdentityPayload(actor(dragon, next, null, 1.0F)));
        client.receive(new NativeActorPickingPayload(new NativeActorPickingMessage.Snapshot(dragon.getUUID(), next, parts)));
        assertSame(dragon, BedrockActorPicking.owner(proxy));
        client.disconnect();
        assertNull(BedrockActorPicking.owner(proxy));
    }

    /// An entity joins the client level, as MixinBedrockProjectileOwners follows ClientLevel.addEntity.
    private void add(final Entity entity) {
        // The entity must be in the level before the handler runs, matching a hook that follows
        // ClientLevel.addEntity.
        client.level.addEntity(entity);
        // The CallbackInfo is not cancellable and only stands in the handler's signature.
        TestClient.callMixin(MixinBedrockProjectileOwners.class, "actorSpawned", new MixinBedrockProjectileOwners() { },
                entity, new CallbackInfo("addEntity", false));
    }

    private static NativeProjectileOwnerMessage.Target target(final Entity entity) {
        // A target identified by entity id and UUID, with the local-player flag off.
        return new NativeProjectileOwnerMessage.Target(entity.getId(), entity.getUUID(), false);
    }

    @Test
    void projectileOwnerIsSetOnceBothActorsAreThere() {
        final FishingHook hook = new FishingHook(client.level);
        final RemotePlayer angler = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "Angler"));
        // The owner message arrives before either entity has joined, so it can only be applied
        // later.
        client.receive(new NativeProjectileOwnerPayload(new NativeProjectileOwnerMessage(target(hook), target(angler))));

        add(hook);
        assertNull(hook.getOwner(), "the owner has not joined yet");
        add(angler);
        // Owner assignment happens once the second named entity joins the level.
        assertSame(angler, hook.getOwner());
    }

    @Test
    void projectileOwnerIsConfirmedByUuidOrLocalPlayer() {
        final FishingHook hook = new FishingHook(client.level);
        // Here the hook has already joined before the message, so the owner is set on receipt.
        add(hook);
        // The local player is named by the flag alone
        client.receive(new NativeProjectileOwnerPayload(new NativeProjectileOwnerMessage(target(hook),
                new NativeProjectileOwnerMessage.Target(client.player.getId(), null, true))));
        assertSame(client.player, hook.getOwner());
        // Linking the hook to the local player's rod lets the takeover below show that the link is
        // cleared.
        client.player.fishing = hook;

        // Another player takes the hook over: it leaves the local player's rod
        final RemotePlayer angler = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "Angler"));
        add(angler);
        client.receive(new NativeProjectileOwnerPayload(new NativeProjectileOwnerMessage(target(hook), target(angler))));
        assertSame(angler, hook.getOwner());
        // The takeover by another player also unlinks the hook from the local player.
        assertNull(client.player.fishing);

        // An entity id now held by another actor than the one named is not the owner
        final RemotePlayer stranger = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "Stranger"));
        add(stranger);
        client.receive(new NativeProjectileOwnerPayload(new NativeProjectileOwnerMessage(target(hook),
                new NativeProjectileOwnerMessage.Target(stranger.getId(), UUID.randomUUID(), false))));
        // The id matches the stranger but the UUID does not, so the message is ignored and the
        // angler stays owner.
        assertSame(angler, hook.getOwner());
    }

    @Test
    void biteDipsTheBobberAndSplashes() {
        final FishingHook hook = new FishingHook(client.level);
        // The hook starts just under y 1 above the block at (0, 0, 2) and moves up at 0.05 per
        // tick.
        hook.setPos(0.5, 0.9, 2.5);
        hook.setDeltaMovement(0.0, 0.05, 0.0);
        client.level.addEntity(hook);
        // Flag 3 is the usual block-update plus client-notify combination for setBlock.
        client.level.setBlock(new BlockPos(0, 0, 2), Blocks.WATER.defaultBlockState(), 3);
        // The camera takes the player's view, near which particles show
        client.tick();

        client.receive(new NativeFishingEventPayload(new NativeFishingEvent(hook.getId(), hook.getUUID(), NativeFishingEvent.Kind.BITE, 0.0F, 0.0F)));
        // A bite subtracts 0.4 from the vertical velocity: 0.05 - 0.4 = -0.35.
        assertEquals(0.05 - 0.4, hook.getDeltaMovement().y, 1.0E-6);
        until(() -> client.particleEngine.particles().stream().anyMatch(particle -> particle.options() == ParticleTypes.SPLASH));

        // A nibble does not dip; an event for an id now held by another hook is dropped
        client.receive(new NativeFishingEventPayload(new NativeFishingEvent(hook.getId(), hook.getUUID(), NativeFishingEvent.Kind.NIBBLE, 0.0F, 0.0F)));
        // Same id but a random UUID, so this bite must not dip the hook again.
        client.receive(new NativeFishingEventPayload(new NativeFishingEvent(hook.getId(), UUID.randomUUID(), NativeFishingEvent.Kind.BITE, 0.0F, 0.0F)));
        // The velocity is still -0.35, so neither the nibble nor the mismatched bite changed it.
        assertEquals(0.05 - 0.4, hook.getDeltaMovement().y, 1.0E-6);
    }

    @Test
    void customEntityIsDrawnFromItsPayloadUntilRemoved() throws IOException {
        // Must run before the pack reload so render types made by the renderers carry the mixin.
        renderTypesWithTheirMixin();
        final LivingEntity robot = spawn(0.0, 64.0, 0.0);
        // The accepted pack holds the geometry and texture, as the translator serves them
        final BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        // Marks pixel (1, 2) so the texture uploaded from the pack can be recognized later.
        image.setRGB(1, 2, 0xFF123456);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final ByteArrayOutputStream library = new ByteArrayOutputStream();
        // A single layer holding the geometry and the PNG under the paths the payload and geometry
        // refer to.
        NativeActorLibrary.encode(List.of(new NativeActorLibrary.Layer(true, Map.of("models/entity/robot.geo.json",
                GEOMETRY.getBytes(StandardCharsets.UTF_8), "textures/entity/robot.png", png.toByteArray()))), library);
        // The library is served as viabedrock:actor_library.bin from a pack with the server
        // source.
        client.reloadResourcePacks(List.of(new PackResources(new PackLocationInfo("server", PackSource.SERVER),
                Map.of(Identifier.parse("viabedrock:actor_library.bin"), library.toByteArray()))));
        // The same dispatcher instance is passed to createBedrockRenderers here and to
        // renderer(...) below.
        final MixinBedrockEntityRenderDispatcher dispatcher = new MixinBedrockEntityRenderDispatcher() { };
        // Runs the reload handler with a renderer context so Bedrock renderers are built from the
        // pack just loaded.
        TestClient.callMixin(MixinBedrockEntityRenderDispatcher.class, "createBedrockRenderers", dispatcher, client.getResourceManager(),
                new CallbackInfo("onResourceManagerReload", false),
                new EntityRendererProvider.Context(client.getEntityRenderDispatcher(), client.getResourceManager(), client.font));
        // Kept so the test can check that the dispatcher hook falls back to it after removal.
        final EntityRenderer<?, ?> java = client.getEntityRenderDispatcher().getRenderer(robot);

        // The saddle bone has a material of its own (later patterns win)
        final Map<String, String> materials = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so the saddle pattern comes after "*" and
        // overrides it for that bone.
        materials.put("*", "entity_alphatest");
        materials.put("saddle", "entity_alphatest_one_sided");
        // The payload names geometry.test and the texture path without its .png suffix, with scale
        // 1.5.
        client.receive(new NativeCustomEntityPayload(new NativeCustomEntityMessage.Snapshot(robot.getUUID(), "test:robot", 1.5F,
                List.of(new CustomEntity.EvaluatedModel("geometry.test", List.of("textures/entity/robot"), materials)))));
        final BedrockWorldActorRenderer renderer = assertInstanceOf(BedrockWorldActorRenderer.class, renderer(dispatcher, robot, java));
        final SubmitNodeCollector.Recording drawn = new SubmitNodeCollector.Recording();
        // Render state at partial tick 0, and the submissions are collected by the recording
        // collector.
        renderer.submit(renderer.createRenderState(robot, 0.0F), new PoseStack(), drawn, new CameraRenderState());

        // The payload's geometry, in one draw per material, with the pack's texture, at the payload's scale
        assertEquals(2, drawn.models().size());
        final SubmitNodeCollector.ModelSubmission first = drawn.models().getFirst();
        final SubmitNodeCollector.ModelSubmission saddle = drawn.models().getLast();
        final ModelPart body = first.model().root().getChild("body");
        assertTrue(body.getChild("head").getChild("cube_0").visible);
        // The first draw hides the saddle, which belongs to the other material's draw.
        assertFalse(body.getChild("saddle").getChild("cube_0").visible);
        assertTrue(saddle.model().root().getChild("body").getChild("saddle").getChild("cube_0").visible);
        assertNotEquals(first.type(), saddle.type());
        // The texture identifier bound to Sampler0 of the first draw's render type.
        final Identifier texture = first.type().setup().textures().get("Sampler0");
        assertEquals(0xFF123456, client.getTextureManager().getTexture(texture).getPixels().getPixel(1, 2));
        // The pose's y scale carries the payload's 1.5.
        assertEquals(1.5F, first.pose().getScale(new Vector3f()).y(), 1.0E-5F);

        // Removed, the entity is drawn by its Java renderer again
        client.receive(new NativeCustomEntityPayload(new NativeCustomEntityMessage.Remove(robot.getUUID())));
        // After removal the handler leaves the callback's return value as the Java renderer.
        assertSame(java, renderer(dispatcher, robot, java));
    }

    /// Makes RenderType.create build render types as MixinBedrockActorRenderType extends them, as in the game (so it
    /// stays).
    private static void renderTypesWithTheirMixin() {
        RenderType.factory((name, setup) -> MixinClasses.create(RenderType.class, List.of(MixinBedrockActorRenderType.class), List.of(), name, setup));
    }

    /// The renderer EntityRenderDispatcher.getRenderer returns for the entity, as the dispatcher mixin picks it.
    private static EntityRenderer<?, ?> renderer(final MixinBedrockEntityRenderDispatcher dispatcher, final Entity entity,
                                                 final EntityRenderer<?, ?> java) {
        // Starts from the Java renderer as return value in a cancellable callback; the mixin may
        // replace it, and whatever remains is returned.
        final CallbackInfoReturnable<EntityRenderer<?, ?>> cir = new CallbackInfoReturnable<>("getRenderer", true, java);
        TestClient.callMixin(MixinBedrockEntityRenderDispatcher.class, "bedrockActorRenderer", dispatcher, entity, cir);
        return cir.getReturnValue();
    }

    /// A world actor's render state as BedrockWorldActorRenderer fills it: the pose and bone visibility of the frame.
    private static final class AnimatedState extends EntityRenderState implements BedrockAnimatedEntityState {
        private final Map<String, BedrockBoneAnimation.Transform> pose;
        private final BedrockActorAnimation.Visibility visibility;

        /**
         * Stores the pose map and visibility as given and hands them back unchanged from the
         * accessors.
         */
        AnimatedState(final Map<String, BedrockBoneAnimation.Transform> pose, final BedrockActorAnimation.Visibility visibility) {
            this.pose = pose;
            this.visibility = visibility;
        }

        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            return visibility;
        }
    }

    @Test
    void geometryBecomesAModelOfBonesAtTheirPivots() {
        // The parser returns one model per geometry entry, and this text has one.
        final BedrockGeometryModel geometry = BedrockGeometryModel.fromJson(GEOMETRY).getFirst();
        // The visible-bones set leaves saddle out.
        final Model<EntityRenderState> model = BedrockGeometry.entityModel(geometry, Set.of("body", "head"));
        final ModelPart body = model.root().getChild("body");
        final ModelPart head = body.getChild("head");
        final ModelPart saddle = body.getChild("saddle");
        // Java model space: y down from 24 pixels above the feet; a child sits at its pivot relative to its parent's
        assertEquals(List.of(0.0F, 12.0F, 0.0F), List.of(body.x, body.y, body.z));
        // The head pivot (0, 18, -3) minus the body pivot (0, 12, 0) gives (0, 6, -3), and with y
        // flipped that is (0, -6, -3). The body itself gets 24 - 12 = 12.
        assertEquals(List.of(0.0F, -6.0F, -3.0F), List.of(head.x, head.y, head.z));
        assertTrue(head.getChild("cube_0").visible);
        assertFalse(saddle.getChild("cube_0").visible, "a bone left out of the visible bones draws nothing");

        // The frame's pose moves bones by name; the animation's visibility hides more
        final BedrockBoneAnimation.Vector zero = new BedrockBoneAnimation.Vector(0.0F, 0.0F, 0.0F);
        // The pose moves the head 2 up, and the visibility rule hides bones matching "head".
        model.setupAnim(new AnimatedState(
                Map.of("head", new BedrockBoneAnimation.Transform(new BedrockBoneAnimation.Vector(0.0F, 2.0F, 0.0F), zero,
                        new BedrockBoneAnimation.Vector(1.0F, 1.0F, 1.0F), false)),
                new BedrockActorAnimation.Visibility(true, List.of(List.of(
                        new BedrockActorAnimation.PartVisibility(Pattern.compile("head"), false))))));
        // Starting from -6, moving 2 up in Bedrock space lowers Java y to -8.
        assertEquals(-8.0F, head.y);
        assertFalse(head.getChild("cube_0").visible);
        assertTrue(body.getChild("cube_0").visible);
        // The saddle stays hidden because it is still outside the visible-bones set.
        assertFalse(saddle.getChild("cube_0").visible);

        // The player model takes the limbs by name; a limb the geometry lacks stands where the Java player has it
        final var player = BedrockGeometry.playerModel(geometry, false, Map.of());
        assertTrue(player.head.hasChild("cube_0"));
        // The geometry has no arm bone, so the right arm stands at (-5, 2, 0).
        assertEquals(List.of(-5.0F, 2.0F, 0.0F), List.of(player.rightArm.x, player.rightArm.y, player.rightArm.z));
    }

    /// Ticks until the condition holds (the fishing particles' resources load off the client thread).
    private void until(final BooleanSupplier condition) {
        // Up to 2,500 ticks with 2 ms sleeps, so at least about five seconds before failing.
        for (int attempt = 0; attempt < 2_500; attempt++) {
            if (condition.getAsBoolean()) {
                return;
            }
            client.tick();
            try {
                Thread.sleep(2);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    @Test
    void trackedActorsAnchorTheirNameTagAndSeat() {
        // What MixinBedrockActorAnchors hands on as the translator tracks a horse and its rider
        final UserConnection user = ViaFabricPlus.api().userConnection();
        // The tracker is put on the user connection so the anchor classes can look up the rider's
        // mount through it.
        final EntityTracker tracker = new EntityTracker(user);
        user.put(tracker);
        final UUID horseId = UUID.randomUUID();
        final UUID riderId = UUID.randomUUID();
        // The third argument is the number later passed as the entity id in the anchor lookups: 10
        // for the horse, 11 for the rider.
        final net.raphimc.viabedrock.api.model.entity.Entity horse = new net.raphimc.viabedrock.api.model.entity.Entity(1L, 1L, 10, horseId);
        final net.raphimc.viabedrock.api.model.entity.Entity rider = new net.raphimc.viabedrock.api.model.entity.Entity(2L, 2L, 11, riderId);
        rider.setBoundingBoxDimensions(new net.raphimc.viabedrock.api.model.entity.Entity.Dimensions(Optional.of(0.6F), Optional.of(1.8F)));
        // 1L is the horse's first constructor value, and the seat offset is 1 up.
        rider.setMount(1L, new Position3f(0.0F, 1.0F, 0.0F));
        tracker.addEntity(horse);
        tracker.addEntity(rider);
        BedrockNameTagAnchors.update(user, rider);
        BedrockRidingAnchors.update(user, rider);

        // With the rider's box 1.8 high, the name tag attachment from a zero origin lies at y 2.0.
        assertEquals(2.0, BedrockNameTagAnchors.get(user, 11, riderId).attachment(Vec3.ZERO).y, 1.0E-6);
        // A lookup with the right id but another UUID finds nothing.
        assertNull(BedrockNameTagAnchors.get(user, 11, UUID.randomUUID()));
        // The rider's seat on the horse resolves to a position.
        assertTrue(BedrockRidingAnchors.ridingPosition(user, 11, riderId, horseId, Vec3.ZERO, 0.0F, Vec3.ZERO) != null);

        // Removing the rider must clear both anchors, as the following nulls check.
        BedrockNameTagAnchors.remove(user, rider);
        BedrockRidingAnchors.remove(user, rider);
        assertNull(BedrockNameTagAnchors.get(user, 11, riderId));
        assertNull(BedrockRidingAnchors.ridingPosition(user, 11, riderId, horseId, Vec3.ZERO, 0.0F, Vec3.ZERO));
    }
}
