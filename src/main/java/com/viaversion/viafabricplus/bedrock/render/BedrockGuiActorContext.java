/*
 * Holds the per-actor state used while a Bedrock actor is drawn in a GUI: view angles, an optional
 * model transform, a forked animation playback, cached resources and capped sound and particle
 * cues. A context is current on its thread only inside scoped(), and during that window
 * extracted() links each entity render state to it in a weak map so later render stages can find
 * it through frame(). pose() discards any selection and cues recorded before it. close() unlinks
 * the context from every render state and drops what it cached.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class BedrockGuiActorContext implements AutoCloseable {
    private static final ThreadLocal<BedrockGuiActorContext> CURRENT = new ThreadLocal<>();
    /**
     * Weak keys let an entry disappear once its render state is no longer referenced; the contexts
     * stored as values are held strongly.
     */
    private static final Map<EntityRenderState, BedrockGuiActorContext> FRAMES = new WeakHashMap<>();
    private final UUID actor, lifetime;
    private final Map<String, Object> resources = new HashMap<>();
    private Object resourceGeneration;
    private final BedrockEmotePlayback.GuiPlayback emote = new BedrockEmotePlayback.GuiPlayback();
    private final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
    private final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
    private BedrockActorAnimation.Playback source, playback;
    private BedrockPlayerControllers.Selection selection;
    private float pitch, yaw, bodyYaw, headYaw;
    private Matrix4f modelTransform; private long started = System.nanoTime();

    public BedrockGuiActorContext(UUID actor, UUID lifetime) { this.actor = actor; this.lifetime = lifetime; }

    /**
     * Mirrors Y and Z and compresses depth by the combined scale, e.g. widthScale 2 and guiScale 3
     * scale Z by -1/6.
     */
    public static void correctPose(PoseStack pose, float widthScale, int guiScale) {
        // The negated comparison also rejects NaN, which would pass a plain widthScale <= 0 test.
        if (!(widthScale > 0) || !Float.isFinite(widthScale) || guiScale < 1) throw new IllegalArgumentException("Invalid native GUI actor scale");
        pose.scale(1, -1, -1.0f / (widthScale * guiScale));
    }
    public void requireSupportedEffects() { if (!sounds.isEmpty() || !particles.isEmpty()) throw new IllegalArgumentException("Native GUI actor effects are not yet supported"); }
    /**
     * Removes by identity every frame entry that points at this context, so frame() stops
     * returning it for any state.
     */
    @Override public void close() { FRAMES.values().removeIf(state -> state == this); resources.clear(); resourceGeneration = null; source = null; playback = null; selection = null; modelTransform = null; sounds.clear(); particles.clear(); }
    /**
     * The actor must be non-null because equals is called on it, while a null lifetime matches
     * only a null lifetime.
     */
    public boolean owns(UUID actor, UUID lifetime) { return this.actor.equals(actor) && Objects.equals(this.lifetime, lifetime); }
    public static BedrockGuiActorContext current() { return CURRENT.get(); }
    public static BedrockGuiActorContext frame(EntityRenderState state) { return FRAMES.get(state); }
    /**
     * Restores whatever context was current before, so nested calls unwind correctly, and uses
     * remove() when none was set so no empty entry is left on the thread.
     */
    public <T> T scoped(Supplier<T> operation) { var previous = CURRENT.get(); try { CURRENT.set(this); return operation.get(); } finally { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); } }
    /**
     * Body and head share the yaw, so extracted() later writes a relative head rotation of zero.
     */
    public void camera(float pitch, float yaw) { pose(pitch, yaw, yaw, yaw, null); }
    /**
     * The transform is copied so later changes to the caller's matrix do not reach this context.
     */
    public void pose(float pitch, float yaw, float bodyYaw, float headYaw, Matrix4fc modelTransform) { this.pitch = pitch; this.yaw = yaw; this.bodyYaw = bodyYaw; this.headYaw = headYaw; this.modelTransform = modelTransform == null ? null : new Matrix4f(modelTransform); this.selection = null; this.sounds.clear(); this.particles.clear(); }
    public void transform(PoseStack pose) { if (modelTransform != null) pose.mulPose(modelTransform); }
    /**
     * Head yaw becomes relative to the body, e.g. bodyYaw 30 and headYaw 45 give yRot 15.
     */
    public static void extracted(AvatarRenderState state) { extracted((EntityRenderState) state); var context = current(); if (context != null) { state.xRot = context.pitch; state.yRot = context.headYaw - context.bodyYaw; state.bodyRot = context.bodyYaw; } }
    /**
     * Outside a scope the state is unlinked, so a reused render state is not tied to an older
     * context.
     */
    public static void extracted(EntityRenderState state) { var context = current(); if (context == null) FRAMES.remove(state); else FRAMES.put(state, context); }
    /**
     * A new fork is made and the clock reset only when a different source object is passed, so
     * seconds() counts from the latest fork.
     */
    public BedrockActorAnimation.Playback playback(BedrockActorAnimation.Playback source) { if (this.source != source) { this.source = source; playback = source == null ? null : source.fork(); started = System.nanoTime(); } return playback; }
    /**
     * A generation object that is not the same instance flushes every cached resource; the
     * unchecked cast relies on callers asking for the type they stored under that identifier.
     */
    public <T> T resource(Object generation, String identifier, Supplier<T> create) { if (generation != resourceGeneration) { resources.clear(); resourceGeneration = generation; } return (T) resources.computeIfAbsent(identifier, key -> create.get()); }
    public float yaw() { return yaw; } public float seconds() { return (System.nanoTime() - started) / 1e9f; } public BedrockEmotePlayback.GuiPlayback emote() { return emote; }
    /**
     * At most 128 cues are kept; further ones are dropped without error.
     */
    public void sound(BedrockActorAnimation.SoundCue sound) { if (sounds.size() < 128) sounds.add(sound); }
    public void particle(BedrockActorAnimation.ParticleCue particle) { if (particles.size() < 128) particles.add(particle); }
    /**
     * Returns a snapshot, so callers cannot change the queued cues.
     */
    public List<BedrockActorAnimation.SoundCue> sounds() { return List.copyOf(sounds); }
    public List<BedrockActorAnimation.ParticleCue> particles() { return List.copyOf(particles); }
    public BedrockPlayerControllers.Selection selection() { return selection; } public void selection(BedrockPlayerControllers.Selection selection) { this.selection = selection; }
}
