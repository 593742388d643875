package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockGuiActorAppearance;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiActorRenderer;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.raphimc.viabedrock.api.model.NativeActorBoundsMessage;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public final class NativeUiActorPortraits {
    public static final String HORSE_RENDERER = "live_horse_renderer";
    public static final String ACTOR_RENDERER = "actor_portrait_renderer";
    public static final String PLAYER_RENDERER = "live_player_renderer";

    private final Map<String, BedrockGuiActorContext> contexts = new HashMap<>();
    private final Map<NativeUiScene.Node, String> paths = new IdentityHashMap<>();
    private Object level;

    public void clear() {
        contexts.values().forEach(BedrockGuiActorContext::close);
        contexts.clear();
        paths.clear();
        level = null;
    }

    public void prepare(final NativeUiScene.Node root) {
        paths.clear();
        path(root, "");

        final Set<String> retained = new HashSet<>(paths.values());
        contexts.entrySet().removeIf(entry -> {
            if (retained.contains(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
    }

    private void path(final NativeUiScene.Node node, final String parent) {
        final String path = parent + "/" + node.name();
        paths.put(node, path);

        final Map<String, Integer> occurrences = new HashMap<>();
        for (final NativeUiScene.Node child : node.children()) {
            final int occurrence = occurrences.merge(child.name(), 1, Integer::sum);
            path(child, path + "/" + occurrence);
        }
    }

    public static long uniqueId(final NativeUiScene.Node node) {
        if (node.string("renderer", "").equals(ACTOR_RENDERER)) {
            final JsonObject portrait = node.properties().getAsJsonObject("actor_portrait");
            if (portrait != null && portrait.has("unique_id")) {
                return portrait.get("unique_id").getAsBigDecimal().longValueExact();
            }
            throw new IllegalArgumentException("Native actor portrait has no identity");
        }

        final JsonObject bag = node.properties().getAsJsonObject("property_bag");
        final JsonElement value = bag == null ? null : bag.get("#entity_id");
        if (value == null) return -1;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String text = value.getAsString();
            // Parses like stoi: leading whitespace, an optional sign, then digits;
            // anything after the digits is ignored and text without digits is rejected.
            int start = 0;
            while (start < text.length() && " \t\n\r\f\u000b".indexOf(text.charAt(start)) >= 0) start++;
            int end = start;
            if (end < text.length() && (text.charAt(end) == '+' || text.charAt(end) == '-')) end++;
            final int digits = end;
            while (end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '9') end++;
            if (end == digits) throw new IllegalArgumentException("Invalid native portrait actor ID");
            return Long.parseLong(text.substring(start, end));
        }
        throw new IllegalArgumentException("Native portrait actor ID must be a string");
    }

    public static Camera camera(final NativeUiLayout.Rect rect, final int mode, final float mouseX, final float mouseY) {
        final float dx = mode == 1 ? (mouseX - rect.x() - rect.width() / 2.0F) / 40.0F : 3.0F;
        final float dy = mode == 1 ? (mouseY - rect.y() - rect.height() / 2.0F) / 40.0F : 1.0F;
        return new Camera((float) Math.atan(dy) * 20.0F, (float) -Math.atan(dx) * 20.0F, rect.width());
    }

    public static Vector3f playerTranslation(final Quaternionfc rotation, final float playerScale) {
        if (playerScale < 0 || !Float.isFinite(playerScale)) {
            throw new IllegalArgumentException("Invalid native portrait player scale");
        }
        return rotation.transform(new Vector3f(0, -1.4071876F * playerScale, 0)).add(0, 0, -5);
    }

    public static NativeUiLayout.Rect viewport(final NativeUiLayout.Rect clip, final int width, final int height) {
        final NativeUiLayout.Rect visible = clip.intersect(new NativeUiLayout.Rect(0, 0, width, height));
        final int left = Math.round(visible.x());
        final int top = Math.round(visible.y());
        return new NativeUiLayout.Rect(
                left,
                top,
                Math.round(visible.x() + visible.width()) - left,
                Math.round(visible.y() + visible.height()) - top
        );
    }

    public static Vector3f viewportTranslation(
            final NativeUiLayout.Rect control,
            final NativeUiLayout.Rect viewport,
            final Quaternionfc rotation,
            final float playerScale
    ) {
        if (control.width() <= 0 || !Float.isFinite(control.width())) {
            throw new IllegalArgumentException("Invalid native portrait control width");
        }
        return playerTranslation(rotation, playerScale).add(
                (control.x() + control.width() / 2 - viewport.x() - viewport.width() / 2) / control.width(),
                (viewport.y() + viewport.height() / 2 - control.y() - control.height() / 2) / control.width(),
                0
        );
    }

    public void draw(
            final GuiGraphicsExtractor gfx,
            final NativeUiLayout.Box box,
            final float mouseX,
            final float mouseY,
            final float partialTick
    ) {
        draw(gfx, box, mouseX, mouseY, partialTick, 1);
    }

    public void draw(
            final GuiGraphicsExtractor gfx,
            final NativeUiLayout.Box box,
            final float mouseX,
            final float mouseY,
            final float partialTick,
            final float opacity
    ) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            contexts.values().forEach(BedrockGuiActorContext::close);
            contexts.clear();
            level = mc.level;
        }

        final String key = paths.get(box.node());
        if (key == null) throw new IllegalStateException("Native portrait scene was not prepared");
        final boolean local = box.node().string("renderer", "").equals(PLAYER_RENDERER);
        if (!local && !BedrockActorState.supportsUniqueIds()) throw new IllegalArgumentException("Native portrait identity capability is unavailable");
        final UUID uuid = local ? mc.player == null ? null : mc.player.getUUID() : BedrockActorState.uuidByUniqueId(uniqueId(box.node()));
        if (uuid == null || mc.level == null) {
            retire(key);
            return;
        }
        final Entity entity = local ? mc.player : mc.level.getEntity(uuid);
        if (entity == null || entity.isRemoved()) {
            retire(key);
            return;
        }
        final NativeActorMessage.Snapshot snapshot = BedrockActorState.state(uuid);
        if (snapshot == null || local && !snapshot.localPlayer() || !local && snapshot.uniqueId() == null) {
            throw new IllegalArgumentException("Native portrait identity is unavailable");
        }
        BedrockGuiActorContext context = contexts.get(key);
        if (context == null || !context.owns(uuid, snapshot.lifetime())) {
            if (context != null) context.close();
            context = new BedrockGuiActorContext(uuid, snapshot.lifetime());
            contexts.put(key, context);
        }

        if (box.node().string("renderer", "").equals(ACTOR_RENDERER)) {
            actor(gfx, box, entity, snapshot, context, opacity);
            return;
        }

        if (!(entity instanceof final Avatar player)) {
            throw new IllegalArgumentException("Native portrait actor class is not verified");
        }

        if (local) {
            player(gfx, box, player, snapshot, context, mouseX, mouseY, partialTick);
            return;
        }

        final Camera camera = camera(box.bounds(), 1, mouseX, mouseY);
        if (camera.scale() <= 0) return;
        context.camera(camera.pitch(), camera.yaw());
        final EntityRenderState renderState = context.scoped(() -> mc.getEntityRenderDispatcher().extractEntity(player, partialTick));
        context.requireSupportedEffects();
        if (!(renderState instanceof final AvatarRenderState playerState)) {
            throw new IllegalArgumentException("Invalid native portrait player state");
        }

        final Quaternionf rotation = new Quaternionf().rotateX((float) Math.toRadians(camera.pitch()));

        final NativeUiLayout.Rect viewport = viewport(box.clip(), gfx.guiWidth(), gfx.guiHeight());
        if (viewport.width() <= 0 || viewport.height() <= 0) return;
        gfx.entity(
                playerState,
                camera.scale(),
                viewportTranslation(box.bounds(), viewport, rotation, playerState.scale),
                rotation,
                null,
                (int) viewport.x(),
                (int) viewport.y(),
                (int) (viewport.x() + viewport.width()),
                (int) (viewport.y() + viewport.height())
        );
    }

    private void player(
            final GuiGraphicsExtractor gfx,
            final NativeUiLayout.Box box,
            final Avatar player,
            final NativeActorMessage.Snapshot snapshot,
            final BedrockGuiActorContext context,
            final float mouseX,
            final float mouseY,
            final float partialTick
    ) {
        if (box.bounds().width() <= 0 || box.bounds().height() <= 0) return;
        final NativeUiLayout.Rect viewport = viewport(box.clip(), gfx.guiWidth(), gfx.guiHeight());
        if (viewport.width() <= 0 || viewport.height() <= 0) return;
        final Set<ActorFlags> flags = snapshot.flags();
        final NativeUiPlayerCamera camera = NativeUiPlayerCamera.resolve(
                box.bounds(),
                viewport,
                box.layer(),
                box.node().properties(),
                new NativeUiPlayerCamera.Cursor(mouseX, mouseY),
                new NativeUiPlayerCamera.Rotation(
                        player.getXRot(),
                        player.getYRot(),
                        player.yBodyRot,
                        player.yBodyRotO,
                        player.yHeadRot,
                        player.yHeadRotO
                ),
                flags.contains(ActorFlags.GLIDING),
                flags.contains(ActorFlags.SWIMMING),
                flags.contains(ActorFlags.CRAWLING)
        );
        context.pose(camera.pitch(), camera.yaw(), camera.bodyYaw(), camera.headYaw(), camera.modelTransform());
        final EntityRenderState renderState = context.scoped(() -> Minecraft.getInstance().getEntityRenderDispatcher()
                .extractEntity(player, partialTick));
        context.requireSupportedEffects();
        if (!(renderState instanceof final AvatarRenderState playerState)) throw new IllegalArgumentException("Invalid native player preview state");
        gfx.entity(
                playerState,
                camera.scale(),
                camera.translation(playerState.scale),
                new Quaternionf(),
                null,
                (int) viewport.x(),
                (int) viewport.y(),
                (int) (viewport.x() + viewport.width()),
                (int) (viewport.y() + viewport.height())
        );
    }

    private void actor(
            final GuiGraphicsExtractor gfx,
            final NativeUiLayout.Box box,
            final Entity entity,
            final NativeActorMessage.Snapshot snapshot,
            final BedrockGuiActorContext context,
            final float opacity
    ) {
        final NativeUiLayout.Rect viewport = viewport(box.clip(), gfx.guiWidth(), gfx.guiHeight());
        if (viewport.width() <= 0 || viewport.height() <= 0) return;
        final JsonObject portrait = box.node().properties().getAsJsonObject("actor_portrait");
        final JsonObject data = portrait.getAsJsonObject("actor_data");
        final JsonObject properties = box.node().properties().deepCopy();
        final JsonObject bag = properties.getAsJsonObject("property_bag");
        if (bag != null) bag.entrySet().forEach(entry -> properties.add(entry.getKey(), entry.getValue()));
        final String offsetType = portrait.has("offsets") ? portrait.get("offsets").getAsString() : "portrait_offsets";
        if (!offsetType.equals("portrait_offsets") && !offsetType.equals("picker_offsets")) {
            throw new IllegalArgumentException("Invalid native portrait offset type");
        }
        final JsonObject offsets = data.getAsJsonObject(offsetType);
        final NativeActorBoundsMessage nativeBounds = BedrockActorState.bounds(entity.getUUID());
        if (nativeBounds == null) throw new IllegalArgumentException("Native portrait bounding box is unavailable");
        final Minecraft mc = Minecraft.getInstance();
        final float automaticRotation = properties.has("rotate_mode") && properties.get("rotate_mode").getAsString().equals("auto")
                ? context.seconds() * 30
                : 0;
        final NativeUiActorCamera camera = NativeUiActorCamera.resolve(
                box.bounds(),
                viewport,
                box.layer(),
                NativeActorBoundsMessage.scaledDimension(nativeBounds.width(), snapshot.scale()),
                NativeActorBoundsMessage.scaledDimension(nativeBounds.height(), snapshot.scale()),
                NativeActorBoundsMessage.scaledDimension(nativeBounds.width(), snapshot.scale()),
                NativeUiViewport.current().scale(),
                properties,
                offsets,
                automaticRotation
        );
        context.camera(0, 0);
        try {
            final Object resources = BedrockGuiActorAppearance.resources();
            final BedrockGuiActorAppearance appearance = context.resource(resources, snapshot.identifier(), () -> {
                try {
                    return BedrockGuiActorAppearance.load(resources, snapshot.identifier());
                } catch (final IOException error) {
                    throw new UncheckedIOException(error);
                }
            });
            final int variant = portrait.get("variant").getAsBigDecimal().intValueExact();
            final BedrockGuiActorRenderer.State state = context.scoped(() -> {
                try {
                    final BedrockGuiActorAppearance.Frame frame = appearance.sample(
                            context.seconds(),
                            snapshot,
                            variant,
                            0,
                            0
                    );
                    return ((IBedrockGuiActorRenderer) mc.getEntityRenderDispatcher())
                            .stackanvil$guiActorRenderer()
                            .extract(appearance, frame, camera.modelTransform(), opacity);
                } catch (final IOException error) {
                    throw new UncheckedIOException(error);
                }
            });
            gfx.entity(
                    state,
                    camera.scale(),
                    camera.translation(),
                    new Quaternionf(),
                    null,
                    (int) viewport.x(),
                    (int) viewport.y(),
                    (int) (viewport.x() + viewport.width()),
                    (int) (viewport.y() + viewport.height())
            );
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private void retire(final String key) {
        final BedrockGuiActorContext context = contexts.remove(key);
        if (context != null) context.close();
    }

    public record Camera(float pitch, float yaw, float scale) {}
}
