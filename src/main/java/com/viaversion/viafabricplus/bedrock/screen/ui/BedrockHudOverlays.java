/*
 * Keeps at most one parsed native UI scene for each HUD slot, filled from native HUD payloads. A
 * payload arrives through a per-connection receiver, moves to the client thread in accept, and
 * replaces its slot's Overlay in show. draw lays the scene out when needed and paints it, and tick
 * advances its animations. A resource reload discards cached images, and a disconnect drops every
 * scene. A parse, draw or animation failure removes only that slot, so the vanilla element shows
 * again.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Server-driven native UI scenes drawn over the HUD (root) or in place of the vanilla title and action bar.
 */
public final class BedrockHudOverlays {
    /**
     * This map is shared by every method here without locking; accept reaches it only through
     * client.execute, which puts payload writes on the client thread.
     */
    private static final Map<NativeHudPayload.Kind, Overlay> OVERLAYS = new EnumMap<>(NativeHudPayload.Kind.class);

    private BedrockHudOverlays() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeHudPayload.TYPE, NativeHudPayload.CODEC);
        // The receiver is registered again for each connection in INIT and captures that
        // connection's listener, which accept later compares with the live one.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
                NativeHudPayload.TYPE, (payload, context) -> accept(listener, payload)));
        // Disconnecting closes and drops every scene, so none carries over to the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    static void accept(final ClientPacketListener owner, final NativeHudPayload payload) {
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            final ClientPacketListener listener = client.getConnection();
            // A payload queued before a disconnect or reconnect is dropped, because the connection
            // it came on must still be the current one and still open.
            if (owner == null || listener != owner || !owner.getConnection().isConnected()) return;
            show(payload);
        });
    }

    /** Shows the payload's scene in its slot, replacing the previous one; an empty scene clears the slot. */
    static void show(final NativeHudPayload payload) {
        // Removing first means a scene that fails to parse leaves the slot empty instead of
        // keeping the old scene.
        remove(payload.kind());
        if (payload.scene().isEmpty()) return;
        try {
            OVERLAYS.put(payload.kind(), new Overlay(NativeUiScene.parse(payload.scene(), Set.of()).root()));
        } catch (final RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not show native HUD " + payload.kind() + "; the vanilla HUD stays", error);
        }
    }

    /**
     * Draws the current scene of the kind into the native UI viewport. True when a scene is shown; a scene that
     * fails to draw is dropped so the vanilla element shows again.
     */
    public static boolean draw(final NativeHudPayload.Kind kind, final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final Overlay overlay = OVERLAYS.get(kind);
        if (overlay == null) return false;
        final NativeUiViewport viewport = NativeUiViewport.current();
        // The pose is pushed and popped around the scene, so the HUD's transform is unchanged
        // afterwards even when drawing throws.
        graphics.pose().pushMatrix();
        try {
            // The scene is drawn in viewport units scaled by renderScale; for example, a 640-wide
            // viewport with renderScale 0.5 covers 320 GUI pixels.
            graphics.pose().scale(viewport.renderScale(), viewport.renderScale());
            overlay.draw(graphics, viewport.width(), viewport.height());
            return true;
        } catch (final RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not draw native HUD " + kind + "; showing the vanilla HUD", error);
            remove(kind);
            return false;
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /** Advances every scene's animations. */
    public static void tick() {
        // Iterating the enum rather than the map lets a failing overlay be removed inside the loop
        // without touching a map iterator.
        for (final NativeHudPayload.Kind kind : NativeHudPayload.Kind.values()) {
            final Overlay overlay = OVERLAYS.get(kind);
            if (overlay == null) continue;
            try {
                // draw also advances the animations, but ticking moves them forward on ticks as
                // well.
                overlay.lifecycle.advance(overlay.elapsed());
            } catch (final RuntimeException error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not animate native HUD " + kind, error);
                remove(kind);
            }
        }
    }

    public static void clear() {
        for (final NativeHudPayload.Kind kind : NativeHudPayload.Kind.values()) remove(kind);
    }

    /** Forgets what the scenes took from the resource packs, so it is read again on the next draw. */
    static void resourcesReloaded() {
        // Each overlay closes its renderer and images and clears its layout, so the next draw
        // rebuilds both.
        OVERLAYS.values().forEach(Overlay::reload);
    }

    private static void remove(final NativeHudPayload.Kind kind) {
        // Removing an overlay closes it, which frees its renderer and images.
        final Overlay overlay = OVERLAYS.remove(kind);
        if (overlay != null) overlay.close();
    }

    /**
     * One slot's scene together with its animation state. The layout is cached until the viewport
     * size, the animation layout revision or the image revision changes.
     */
    private static final class Overlay {
        private final NativeUiScene.Node scene;
        private final NativeUiAnimationLifecycle lifecycle;
        private final NativeUiAnimations animations;
        /**
         * Scroll offsets keyed by node identity. The same map is passed into every layout, so it
         * carries across relayouts.
         */
        private final Map<NativeUiScene.Node, Float> scroll = new IdentityHashMap<>();
        /**
         * The animation clock's origin; elapsed() counts from construction, so a replaced scene
         * starts its animations from zero.
         */
        private final long started = System.nanoTime();
        private NativeUiImages images = new NativeUiImages();
        private NativeUiRenderer renderer;
        private NativeUiLayout.Box root;
        /**
         * -1 never matches a real size, and root starts as null, so the first draw always runs a
         * layout.
         */
        private int width = -1;
        private int height = -1;
        private long layoutRevision = -1;
        private long imageRevision;

        Overlay(final NativeUiScene.Node scene) {
            this.scene = scene;
            this.lifecycle = new NativeUiAnimationLifecycle(scene);
            this.animations = lifecycle.animations();
        }

        long elapsed() {
            return System.nanoTime() - started;
        }

        void draw(final GuiGraphicsExtractor graphics, final int width, final int height) {
            final long now = elapsed();
            lifecycle.advance(now);
            // A layout runs again when, for example, the viewport goes from 320x240 to 400x240 or
            // an animation or image load bumps its revision; otherwise the cached box tree is
            // reused.
            if (root == null || width != this.width || height != this.height
                    || animations.layoutRevision() != layoutRevision || images.revision() != imageRevision) {
                layout(width, height);
            }
            // Opacity is read from the animations at the same instant that was just used to
            // advance them.
            for (final NativeUiPresentation.Draw draw : NativeUiPresentation.draws(root, box -> false, node -> animations.opacityAt(node, now))) {
                final NativeUiLayout.Box box = draw.box();
                if (draw.alpha() <= 0 || box.visibleBounds().width() <= 0 || box.visibleBounds().height() <= 0) continue;
                // Labels clip to their visible bounds and every other node clips to its box clip;
                // the scissor rectangle is rounded to whole pixels.
                final NativeUiLayout.Rect clip = box.node().type().equals("label") ? box.visibleBounds() : box.clip();
                graphics.enableScissor(Math.round(clip.x()), Math.round(clip.y()),
                        Math.round(clip.x() + clip.width()), Math.round(clip.y() + clip.height()));
                try {
                    renderer.draw(graphics, draw, animations);
                } finally {
                    // Disabling the scissor in finally keeps a failing renderer from leaving it
                    // on; the exception still reaches draw, which removes the overlay.
                    graphics.disableScissor();
                }
            }
        }

        private void layout(final int width, final int height) {
            // The renderer is created lazily with the current images, and close sets it to null,
            // so it is rebuilt after a reload.
            if (renderer == null) renderer = new NativeUiRenderer(Minecraft.getInstance().font, images);
            // The revision is read before prepare, so if prepare or layout bumps it, the stored
            // value differs and the next draw lays out again.
            imageRevision = images.revision();
            renderer.prepare(scene);
            // NativeUiSlider.apply processes the laid-out root before it is cached.
            root = NativeUiSlider.apply(new NativeUiLayout(renderer, animations).layout(scene, width, height, scroll));
            this.width = width;
            this.height = height;
            layoutRevision = animations.layoutRevision();
        }

        void reload() {
            close();
            // New images are needed because close released the old ones; setting root to null
            // forces a layout, which also creates a renderer bound to the new images.
            images = new NativeUiImages();
            root = null;
        }

        void close() {
            if (renderer != null) renderer.close();
            renderer = null;
            // The images are closed here but not replaced; only reload gives the overlay new
            // images.
            images.close();
        }
    }
}
