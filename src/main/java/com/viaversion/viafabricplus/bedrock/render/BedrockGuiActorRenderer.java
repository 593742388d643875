/*
 * Turns a Bedrock GUI actor appearance and one animation frame into an entity render state, then
 * submits that state as a list of model draws. extract() builds one draw per surface, caching
 * baked models by geometry and visibility rules and textures by path; both caches are dropped when
 * the appearance reports a different resource generation. Textures are copied pixel by pixel into
 * native images, registered with the texture manager under a per-renderer path and released by
 * clear(). submit() replays the draws under the state's model transform with its color and light.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockGuiActorAppearance;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class BedrockGuiActorRenderer extends EntityRenderer<Entity, BedrockGuiActorRenderer.State> {
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    private final Map<String, Identifier> textures = new HashMap<>();
    /**
     * The random root keeps identifiers from separate renderer instances apart; the numeric suffix
     * comes from the cache size.
     */
    private final String textureRoot = "gui_actors/" + UUID.randomUUID() + "/"; private Object generation;

    public BedrockGuiActorRenderer(EntityRendererProvider.Context context) { super(context); }
    public State createRenderState() { return new State(); }

    /**
     * Registered textures are released before the map is emptied, and the size-based identifier
     * suffix restarts at zero.
     */
    public void clear() { textures.values().forEach(Minecraft.getInstance().getTextureManager()::release); textures.clear(); models.clear(); generation = null; }

    /**
     * Opacity must lie in [0, 1]; NaN and infinities are rejected by the finiteness test.
     */
    public State extract(BedrockGuiActorAppearance appearance, BedrockGuiActorAppearance.Frame frame, Matrix4fc modelTransform, float opacity) throws IOException {
        if (!Float.isFinite(opacity) || opacity < 0 || opacity > 1) throw new IllegalArgumentException("Invalid native portrait opacity");
        // Generations are compared by identity, so a new generation object invalidates every
        // cached model and texture.
        if (generation != appearance.resourceGeneration()) { clear(); generation = appearance.resourceGeneration(); }
        // Scaling is pivoted at y = 1.5, e.g. scale 2 maps y = 0 to y = -1.5 and keeps y = 1.5
        // fixed; alpha is round(opacity * 255) over white, so 0.5 gives 0x80ffffff, and the fixed
        // light value makes brightness independent of any world position.
        var state = new State(); state.pose = frame.pose(); state.visibility = frame.visibility(); state.modelTransform.set(modelTransform).translate(0f, 1.5f, 0f).scale(frame.scale().x(), frame.scale().y(), frame.scale().z()).translate(0f, -1.5f, 0f); state.color = (Math.round(opacity * 255f) << 24) | 0x00ffffff; state.lightCoords = 0x00f000f0;
        var draws = new ArrayList<Draw>();
        for (var source : frame.draws().surfaces()) {
            var geometry = appearance.model(source.geometry()); var key = new ModelKey(source.geometry(), source.visibility());
            // The visibility rules are part of the key, so one geometry used with different rules
            // is baked once per rule list, containing only the bones those rules leave visible.
            var model = models.computeIfAbsent(key, ignored -> BedrockGeometry.entityModel(geometry, geometry.getParents().stream().map(bone -> bone.getName()).filter(name -> visible(source.visibility(), name)).collect(Collectors.toSet())));
            // Only alpha-test materials are accepted; any other material fails the whole extract
            // with an IOException.
            var material = appearance.materials().alphaTest(source.material()).orElseThrow(() -> new IOException("Unsupported native GUI actor material " + source.material()));
            var uv = source.uv(); var type = BedrockActorRenderTypes.createGui(texture(appearance, source.texture()), material.cull(), source.ignoreLighting(), material.emissive(), source.lightMultiplier(), new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()));
            draws.add(new Draw(model, type));
        }
        // Links the new state to the current GUI actor context, if any, so frame(state) can find
        // it later.
        state.draws = List.copyOf(draws); BedrockGuiActorContext.extracted(state); return state;
    }
    // Later matching rules override earlier ones; bones are visible by default.
    private static boolean visible(List<BedrockPlayerControllers.Visibility> rules, String name) { var value = true; for (var rule : rules) if (rule.matches(name)) value = rule.visible(); return value; }

    /**
     * The first request for a path decodes and registers the image; later requests return the
     * cached identifier.
     */
    private Identifier texture(BedrockGuiActorAppearance appearance, String path) throws IOException {
        var cached = textures.get(path); if (cached != null) return cached;
        var image = appearance.image(path); var pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        // ARGB to ABGR: swap the red and blue channels
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) { int argb = image.getRGB(x, y); pixels.setPixelABGR(x, y, (argb & 0xff00ff00) | ((argb & 0xff) << 16) | ((argb >>> 16) & 0xff)); }
        // The suffix is the cache size before insertion, so textures are numbered 0, 1, 2 and so
        // on.
        var id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", textureRoot + textures.size());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels)); textures.put(path, id); return id;
    }

    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        // The pop sits in finally so the pose stack stays balanced even if a submit throws.
        pose.pushPose(); try { pose.mulPose(state.modelTransform);
            for (var draw : state.draws) nodes.submitModel(draw.model(), state, pose, draw.type(), state.lightCoords, OverlayTexture.NO_OVERLAY, state.color, null, 0);
        } finally { pose.popPose(); }
    }
    /**
     * Carries the frame's bone pose and visibility for the animated-state interface plus the
     * prepared draws; color defaults to opaque white.
     */
    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of(); private BedrockActorAnimation.Visibility visibility = BedrockActorAnimation.Visibility.UNSPECIFIED; private final Matrix4f modelTransform = new Matrix4f(); private List<Draw> draws = List.of(); private int color = 0xffffffff;
        @Override public Map<String, BedrockBoneAnimation.Transform> pose() { return pose; } @Override public BedrockActorAnimation.Visibility visibility() { return visibility; }
    }
    /**
     * Record equality compares the rule list element by element, so equal rule lists share one
     * baked model.
     */
    private record ModelKey(String geometry, List<BedrockPlayerControllers.Visibility> visibility) {}
    private record Draw(Model<EntityRenderState> model, RenderType type) {}
}
