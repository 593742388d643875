/*
 * Draws entities that carry Bedrock native actor state or server-evaluated custom models, using
 * Bedrock geometry, textures, animations and effects in place of the vanilla look. Each frame,
 * prepare must run first: it decides whether this renderer takes the entity, samples animation
 * into a per-entity Actor, uploads textures and plays sound and particle cues. extractRenderState
 * then reads that Actor and turns each draw into a cached model and render type, and submit draws
 * them under the actor transform. The appearance, model, texture, locator and render type caches
 * are keyed by pack storage, and all of them are dropped when the accepted pack storage or the
 * level changes.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleAttachment;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockWorldActorAppearance;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.model.element.Parent;
import org.joml.Matrix4f;

public final class BedrockWorldActorRenderer extends EntityRenderer<Entity, BedrockWorldActorRenderer.State> {
    /**
     * Weak keys let an entity's actor data go away once nothing else references the entity.
     */
    private final Map<Entity, Actor> actors = new WeakHashMap<>();
    /**
     * An empty Optional records an appearance that failed to build, so construction is not retried
     * every frame for that pack storage.
     */
    private final Map<ResourcePackStorage, Optional<BedrockWorldActorAppearance>> appearances = new HashMap<>();
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    private final Map<TextureKey, Identifier> textures = new HashMap<>();
    private final Map<ResourcePackStorage, BedrockModelLocatorIndex> locators = new HashMap<>();
    private final Map<GeometryKey, BedrockAnimatedModel> effectModels = new HashMap<>();
    /**
     * The access-ordered LinkedHashMap (third argument true) works as an LRU cache: inserting a
     * 257th material evicts the least recently used render type, so at most 256 are kept.
     */
    private final Map<MaterialKey, RenderType> renderTypes = new LinkedHashMap<>(16, .75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<MaterialKey, RenderType> eldest) {
            return size() > 256;
        }
    };
    /**
     * The pack storage the caches were built for; prepare compares it by identity and calls clear
     * on any change.
     */
    private ResourcePackStorage accepted;
    /**
     * A shared appearance for custom-entity frames, built lazily and reset by clear.
     */
    private BedrockWorldActorAppearance customs;
    /**
     * Typed Object because it is only compared by identity against the entity's level.
     */
    private Object level;
    /**
     * A random UUID per renderer instance keeps its texture identifiers apart from any other
     * instance's; textures are numbered beneath it.
     */
    private final String textureRoot = "world_actors/" + UUID.randomUUID() + "/";

    public BedrockWorldActorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public void clear() {
        // Registered dynamic textures are released before their ids are forgotten, so the texture
        // manager does not keep them after the cache is gone.
        textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        textures.clear();
        models.clear();
        renderTypes.clear();
        actors.clear();
        appearances.clear();
        locators.clear();
        effectModels.clear();
        accepted = null;
        customs = null;
        level = null;
    }

    /**
     * Returns true only when this renderer will draw the entity this frame; extractRenderState
     * relies on that result.
     */
    public boolean prepare(Entity entity, EntityRenderer<Entity, ?> original) {
        final ResourcePackStorage accepted = BedrockActorResources.get();
        // A changed pack storage or level invalidates every cache, since all of them are keyed by
        // or derived from the old packs.
        if (this.accepted != accepted || level != entity.level()) {
            clear();
            this.accepted = accepted;
            level = entity.level();
        }
        final Actor previous = actors.get(entity);
        // The actor is marked inactive before any early return, so a rejected entity leaves
        // attached particles detached until a later call reactivates it.
        if (previous != null) previous.active = false;
        final NativeActorMessage.Snapshot snapshot = BedrockActorState.state(entity.getUUID());
        final CustomEntityRenderStore.RenderData custom = CustomEntityRenderStore.get(entity.getUUID());
        if (accepted == null || snapshot == null && custom == null || !entity.isAlive() || entity.isInvisible() || entity instanceof Avatar) return false;
        // Riding, sleeping, or any equipped item hands a living entity back to the vanilla
        // renderer; a non-living entity is only taken if it is an end crystal with no beam target.
        if (entity instanceof LivingEntity living) {
            if (living.isPassenger() || living.isSleeping()) return false;
            for (EquipmentSlot slot : EquipmentSlot.values()) if (!living.getItemBySlot(slot).isEmpty()) return false;
        } else if (!(entity instanceof EndCrystal crystal) || crystal.getBeamTarget() != null) return false;
        if (custom != null) return custom(entity, original, custom);
        BedrockEntityResources.Definition resources = BedrockEntityResources.get(accepted, snapshot.identifier());
        if (resources == null) return false;
        ResourcePackStorage packs = resources.packs();
        // Appearances are cached by the definition's own pack storage, which may differ from the
        // accepted one.
        BedrockWorldActorAppearance appearance = appearances.computeIfAbsent(packs, key -> {
            try {
                return Optional.of(new BedrockWorldActorAppearance(resources, snapshot.identifier()));
            } catch (IOException | RuntimeException unsupported) {
                return Optional.empty();
            }
        }).orElse(null);
        if (appearance == null) return false;
        Actor actor = actors.get(entity);
        // A fresh Actor, with new playback, is made when the entity is first seen, its packs
        // change, or the snapshot's lifetime id differs, and this restarts its animation state.
        if (actor == null || actor.packs != packs || !snapshot.lifetime().equals(actor.lifetime)) {
            actor = new Actor(packs, snapshot.lifetime(), appearance.playback());
            actors.put(entity, actor);
        }
        // A failed actor stays failed until the condition above replaces it.
        if (actor.failed) return false;
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Age is in ticks plus the partial tick; age / 20 gives seconds, so tickCount 40 with
        // partial 0.5 becomes 40.5 ticks, or 2.025 s.
        float age = entity.tickCount + partial;
        // A second call at the same age, as in a repeat render within one frame, reuses the
        // sampled frame and does not replay sound or particle cues.
        if (actor.age == age) return actor.active = actor.frame != null;
        actor.age = age;
        float yaw = entity instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        // The camera offset is measured from the interpolated entity position, not from its tick
        // position.
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(entity.getPosition(partial));
        BedrockActorAnimation.Frame input = new BedrockActorFrame(age / 20F, yaw, camera.x, camera.y, camera.z).input(snapshot);
        Map<String, Object> queries = actorQueries(entity, snapshot, partial, yaw, input.queries());
        try {
            // Pending animation commands for this entity are fed in before sampling so the sampled
            // frame reflects them.
            actor.playback.commands(BedrockActorState.animations(entity.getUUID()));
            // The shadow radius is borrowed from the vanilla renderer's render state for the same
            // entity.
            actor.shadowRadius = original.createRenderState(entity, partial).shadowRadius;
            // The last argument stops the playback from advancing while the game is paused.
            actor.frame = actor.playback.sample(age / 20F, new BedrockActorAnimation.Frame(queries, actorVariables(entity, partial)), !Minecraft.getInstance().isPaused());
            actor.yaw = yaw;
            actor.scale = snapshot.scale();
            // An immutable copy is kept because attached-particle suppliers read these queries on
            // later frames.
            actor.queries = Map.copyOf(queries);
            if (actor.frame == null) {
                actor.failed = true;
                return false;
            }
            // Textures are uploaded here because extractRenderState only looks them up.
            for (BedrockWorldActorAppearance.Draw draw : actor.frame.draws()) texture(packs, draw);
            actor.active = true;
            effects(entity, actor, entity.getPosition(partial));
            return true;
        } catch (IOException | RuntimeException unsupported) {
            actor.failed = true;
            actor.frame = null;
            return false;
        }
    }

    /// A custom entity is drawn from the models the server evaluated for it, unanimated, at its scale.
    private boolean custom(Entity entity, EntityRenderer<Entity, ?> original, CustomEntityRenderStore.RenderData custom) {
        Actor actor = actors.get(entity);
        // The frame is rebuilt only when a different RenderData instance arrives; each snapshot
        // stores a new instance, so this happens once per received snapshot.
        if (actor == null || actor.custom != custom) {
            actors.put(entity, actor = new Actor(accepted, null, null));
            actor.custom = custom;
            try {
                // Built once per accepted storage; clear sets it back to null.
                if (customs == null) customs = new BedrockWorldActorAppearance(accepted);
                actor.frame = customs.frame(custom.models());
                if (actor.frame != null) for (BedrockWorldActorAppearance.Draw draw : actor.frame.draws()) texture(accepted, draw);
            } catch (RuntimeException unsupported) {
                actor.frame = null;
            }
        }
        // A frame that could not be built makes the entity fall back every frame until new custom
        // data arrives.
        if (actor.frame == null) return false;
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        actor.yaw = entity instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        actor.scale = custom.scale();
        actor.shadowRadius = original.createRenderState(entity, partial).shadowRadius;
        return actor.active = true;
    }

    /**
     * Starts from the frame-derived queries and overrides them with live entity state.
     */
    static Map<String, Object> actorQueries(Entity entity, NativeActorMessage.Snapshot snapshot, float partial, float yaw, Map<String, Object> input) {
        Map<String, Object> queries = new HashMap<>(input);
        queries.put("is_alive", true);
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("is_in_lava", entity.isInLava());
        // Per-tick motion times 20 gives blocks per second, so 0.05 per tick becomes 1.0.
        queries.put("vertical_speed", (float) entity.getDeltaMovement().y * 20F);
        queries.put("is_in_ui", false);
        queries.put("is_first_person", false);
        // Needs exactly one argument naming a key present in the snapshot's properties; otherwise
        // it throws, and because sampling runs inside prepare's try block the actor is then marked
        // failed.
        queries.put("property", (BedrockActorAnimation.Query) args -> {
            if (args.size() != 1 || !snapshot.properties().containsKey(String.valueOf(args.getFirst()))) throw new IllegalArgumentException("Missing native entity property");
            return snapshot.properties().get(String.valueOf(args.getFirst()));
        });
        queries.put("position_delta", positionDeltaQuery(entity));
        if (entity instanceof LivingEntity living) {
            queries.put("target_x_rotation", Mth.rotLerp(partial, entity.xRotO, entity.getXRot()));
            // Head yaw is reported relative to the body yaw passed in.
            queries.put("target_y_rotation", Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot) - yaw);
            queries.put("modified_distance_moved", living.walkAnimation.position(partial));
            queries.put("modified_move_speed", living.walkAnimation.speed(partial));
            queries.put("ground_speed", BedrockParticleQueries.groundSpeed(entity.getDeltaMovement()));
            // These fixed answers match prepare, which rejects sleeping, riding and equipped
            // entities before queries are built.
            queries.put("is_sleeping", false);
            queries.put("is_riding", false);
            queries.put("is_using_item", false);
            queries.put("get_equipped_item_name", (BedrockActorAnimation.Query) list -> "");
            queries.put("is_item_name_any", (BedrockActorAnimation.Query) list -> false);
        } else if (entity instanceof EndCrystal crystal) queries.put("show_bottom", crystal.showsBottom());
        return queries;
    }

    /**
     * Sounds play at their locator position and unattached particles at a fixed position, once per
     * newly sampled frame; attached particles get a supplier the particle system calls later.
     */
    private void effects(Entity entity, Actor actor, Vec3 origin) {
        for (BedrockActorAnimation.SoundCue sound : actor.frame.sounds()) sound.play(effectPosition(actor, sound.locator(), origin));
        // A weak reference keeps the supplier from holding the entity alive.
        WeakReference<Entity> owner = new WeakReference<>(entity);
        // The pack storage is captured so the supplier can tell if the packs changed after
        // spawning.
        ResourcePackStorage generation = accepted;
        for (BedrockActorAnimation.ParticleCue particle : actor.frame.particles()) {
            final String locator = particle.locator();
            if (!particle.attached()) particle.play(effectPosition(actor, locator, origin), null);
            else particle.play(Vec3.ZERO, () -> {
                Entity current = owner.get();
                // The supplier returns null to detach the particle once the entity is gone, leaves
                // the client level, its actor is inactive, failed, or replaced, the packs change,
                // or its lifetime id changes.
                if (current == null || current.isRemoved() || current.level() != Minecraft.getInstance().level || !actor.active || actor.failed || actor.frame == null || BedrockActorResources.get() != generation || actors.get(current) != actor || !actor.lifetime.equals(BedrockActorState.lifetime(current.getUUID()))) return null;
                return new BedrockParticleAttachment(current.position(), actor.yaw, effectLocator(actor, locator, current.position()), current.getBoundingBox(), BedrockParticleQueries.actor(current, BedrockActorState.state(current.getUUID()), actor.queries));
            });
        }
    }

    private Vec3 effectPosition(Actor actor, String locator, Vec3 origin) {
        Matrix4f matrix = effectLocator(actor, locator, origin);
        // The translation column, m30 to m32, of the locator's world matrix gives the position;
        // with no resolvable locator the entity origin is used.
        return matrix == null ? origin : new Vec3(matrix.m30(), matrix.m31(), matrix.m32());
    }

    private Matrix4f effectLocator(Actor actor, String locator, Vec3 origin) {
        if (locator == null || locator.isBlank()) return null;
        BedrockModelLocatorIndex index = locators.computeIfAbsent(actor.packs, packs -> new BedrockModelLocatorIndex(() -> {
            var documents = new ArrayList<BedrockModelLocatorIndex.Document>();
            for (ResourcePack pack : packs.getPackStackBottomToTop()) {
                for (String file : pack.content().getFilesDeep("models/", ".json")) documents.add(new BedrockModelLocatorIndex.Document(file, () -> pack.content().getJson(file)));
            }
            return documents;
        }, (file, invalid) -> ViaFabricPlusBedrock.impl().logger().warn("Could not load actor locators from {}", file, invalid)));
        // The first draw whose geometry declares the locator wins; draws that lack it are skipped.
        for (BedrockWorldActorAppearance.Draw draw : actor.frame.draws()) {
            String geometry = draw.surface().geometry();
            BedrockModelLocators.Locator declaration = index.get(geometry, locator);
            if (declaration == null) continue;
            BedrockAnimatedModel model = effectModels.computeIfAbsent(new GeometryKey(actor.packs, geometry), key -> BedrockGeometry.actorModel(draw.geometry()));
            // The cached model is shared, so it is posed with this actor's current frame right
            // before the locator is read.
            model.pose(actor.frame.pose());
            return model.worldLocator(declaration, origin, actor.yaw, actor.scale, actor.frame.scale());
        }
        return null;
    }

    static Map<String, Float> actorVariables(Entity entity, float partial) {
        if (entity instanceof Shulker shulker) {
            // Only shulkers supply variables; the attach face is passed as its 3D data value
            // converted to float.
            return Map.of("shulker.peekamount", shulker.getClientPeekAmount(partial), "shulker.facingdirection", (float) shulker.getAttachFace().get3DDataValue());
        }
        return Map.of();
    }

    static BedrockActorAnimation.Query positionDeltaQuery(Entity entity) {
        double dx = entity.getX() - entity.xo;
        double dy = entity.getY() - entity.yo;
        double dz = entity.getZ() - entity.zo;
        // Uses the displacement since the previous tick, captured when the query is created:
        // argument 0, 1 or 2 picks x, y or z, and any other index or argument count gives 0; y
        // moving from 64.0 to 64.25 makes position_delta(1) return 0.25.
        return args -> args.size() != 1 ? 0.0 : switch (((Number) args.getFirst()).intValue()) {
            case 0 -> dx;
            case 1 -> dy;
            case 2 -> dz;
            default -> 0.0;
        };
    }

    @Override
    public void extractRenderState(Entity entity, State state, float partials) {
        super.extractRenderState(entity, state, partials);
        Actor actor = actors.get(entity);
        state.nativeShadowRadius = actor.shadowRadius;
        state.pose = actor.frame.pose();
        state.yaw = actor.yaw;
        state.scale = actor.scale;
        state.scriptScale = actor.frame.scale();
        // Sets the hurt overlay while a living entity's hurtTime is above zero.
        state.overlay = OverlayTexture.pack(0, entity instanceof LivingEntity living && living.hurtTime > 0);
        var draws = new ArrayList<Draw>();
        for (BedrockWorldActorAppearance.Draw draw : actor.frame.draws()) {
            BedrockPlayerControllers.Surface surface = draw.surface();
            // Bones are visible by default and each matching rule overrides the one before, so the
            // last match decides: a rule hiding head followed by one showing head leaves head
            // visible.
            Set<String> bones = draw.geometry().getParents().stream().map(Parent::getName).filter(name -> {
                boolean visible = true;
                for (var rule : surface.visibility()) if (rule.matches(name)) visible = rule.visible();
                return visible;
            }).collect(Collectors.toSet());
            // A model is cached per pack storage, geometry and visible bone set, so each
            // visibility combination gets its own model.
            Model<EntityRenderState> model = models.computeIfAbsent(new ModelKey(actor.packs, surface.geometry(), bones), key -> BedrockGeometry.entityModel(draw.geometry(), bones));
            BedrockPlayerControllers.Uv uv = surface.uv();
            // The texture id comes from the upload texture did during prepare for the same draw.
            MaterialKey material = new MaterialKey(
                    textures.get(new TextureKey(actor.packs, surface.texture())),
                    draw.material(),
                    surface.ignoreLighting(),
                    surface.lightMultiplier(),
                    new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()),
                    BedrockActorRenderTypes.usesNetherLighting()
            );
            // Equal material keys share one render type through record equality; the map's LRU
            // bound limits how many are kept.
            RenderType type = renderTypes.computeIfAbsent(material, key -> BedrockActorRenderTypes.create(
                    key.texture(),
                    key.material().cull(),
                    key.ignoreLighting(),
                    key.material().emissive(),
                    key.multiplier(),
                    key.uv(),
                    key.nether()
            ));
            draws.add(new Draw(model, type, surface.ignoreLighting()));
        }
        state.draws = List.copyOf(draws);
    }

    private void texture(ResourcePackStorage packs, BedrockWorldActorAppearance.Draw draw) {
        TextureKey key = new TextureKey(packs, draw.surface().texture());
        // Each texture path is uploaded once per pack storage.
        if (textures.containsKey(key)) return;
        BufferedImage image = draw.image();
        NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Converts ARGB to ABGR by keeping alpha and green and swapping red and blue:
                // 0x80FF2010 becomes 0x801020FF.
                pixels.setPixelABGR(x, y, argb & 0xFF00FF00 | (argb & 255) << 16 | argb >>> 16 & 255);
            }
        }
        // Ids are numbered by the count so far; clear releases them before the numbering starts
        // again at zero.
        Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", textureRoot + textures.size());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
        textures.put(key, id);
    }

    @Override
    protected float getShadowRadius(State state) {
        return state.nativeShadowRadius;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector submit, CameraRenderState camera) {
        // try/finally keeps the pose stack balanced even if a draw throws.
        pose.pushPose();
        try {
            BedrockEntityRenderer.applyActorTransform(pose, state.yaw, state.scale);
            // The script scale is applied about a pivot 1.5 units up in the actor-transformed
            // space: with scale 2 a point at y 1.5 stays put and one at y 0 moves to y -1.5.
            pose.translate(0F, 1.5F, 0F);
            pose.scale(state.scriptScale.x(), state.scriptScale.y(), state.scriptScale.z());
            pose.translate(0F, -1.5F, 0F);
            for (Draw draw : state.draws) submit.submitModel(
                    draw.model(),
                    state,
                    pose,
                    draw.type(),
                    BedrockActorRenderTypes.lightCoords(state.lightCoords, draw.ignoreLighting()),
                    state.overlay,
                    state.outlineColor
            );
        } finally {
            pose.popPose();
        }
        // The base renderer's own submission runs with the pose restored, so it is not affected by
        // the actor transform.
        super.submit(state, pose, submit, camera);
    }

    private record Draw(Model<EntityRenderState> model, RenderType type, boolean ignoreLighting) {}

    private record TextureKey(ResourcePackStorage packs, String path) {}

    private record GeometryKey(ResourcePackStorage packs, String geometry) {}

    /**
     * The visible bone set is part of the key because entityModel builds a model with only those
     * bones.
     */
    private record ModelKey(ResourcePackStorage packs, String geometry, Set<String> bones) {}

    /**
     * Holds every input to BedrockActorRenderTypes.create, so two draws with the same inputs share
     * one render type.
     */
    private record MaterialKey(
            Identifier texture,
            BedrockActorMaterialDefinitions.AlphaTest material,
            boolean ignoreLighting,
            float multiplier,
            BedrockActorUvTransform uv,
            boolean nether
    ) {}

    /**
     * Mutable animation and placement state for one entity, filled in by prepare or custom and
     * read by extractRenderState and the effect suppliers.
     */
    private static final class Actor {
        private final ResourcePackStorage packs;
        private final UUID lifetime;
        private final BedrockWorldActorAppearance.Playback playback;
        /**
         * age starts as NaN, so the first same-age check in prepare never matches, since NaN
         * equals nothing.
         */
        private float age = Float.NaN, yaw, scale, shadowRadius;
        private boolean failed, active;
        private BedrockWorldActorAppearance.Frame frame;
        private Map<String, Object> queries = Map.of();
        private CustomEntityRenderStore.RenderData custom;

        private Actor(ResourcePackStorage packs, UUID lifetime, BedrockWorldActorAppearance.Playback playback) {
            this.packs = packs;
            this.lifetime = lifetime;
            this.playback = playback;
        }
    }

    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        private float yaw, scale, nativeShadowRadius;
        private int overlay;
        private BedrockBoneAnimation.Vector scriptScale;
        private List<Draw> draws = List.of();

        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            // Bone visibility is already applied in each draw's model, so no extra visibility is
            // reported.
            return BedrockActorAnimation.Visibility.UNSPECIFIED;
        }
    }
}
