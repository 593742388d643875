/*
 * Plays Bedrock particle effects in the client world. play first resolves an effect's graph of
 * child effects. Each effect's JSON and texture are decoded on one background thread, and the
 * finished asset is handed back through Minecraft.execute, which starts an emitter. Emitters share
 * a static list that extract advances each frame by wall-clock time before turning their particles
 * into camera-facing quads for the render state. A generation counter, bumped by stop, makes loads
 * begun earlier discard their results, and stop also frees textures and empties every cache.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle.MixinBedrockParticleRenderType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.ParticleGroupRenderState;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.util.Fnv1;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BedrockParticlePlayback {
    /**
     * Shared particle budget across all emitters; available() reports this minus the summed
     * emitter sizes.
     */
    private static final int MAX_PARTICLES = 16_384;
    /**
     * Budget for decoded particle images (64 MiB), charged in load at 8 bytes per pixel.
     */
    private static final long MAX_IMAGE_BYTES = 64L << 20;
    /**
     * Incremented by stop; every load captures it and gives up if it has changed by the time the
     * result arrives.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Bytes currently reserved for particle images, added in load and given back on failure,
     * cancellation or stop.
     */
    private static final AtomicLong IMAGE_BYTES = new AtomicLong();
    /**
     * Each play request takes a slot here before its graph resolves; when none is free, play
     * returns false at once.
     */
    private static final BedrockParticlePending PENDING = new BedrockParticlePending(32);
    /**
     * One daemon thread, so decodes run one at a time and never keep the JVM alive.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Bedrock particle decoder").factory());
    /**
     * One shared future per library and effect name; failed futures stay cached until stop clears
     * the map.
     */
    private static final Map<Key, CompletableFuture<Loaded>> ASSETS = new HashMap<>();
    private static final Map<Key, CompletableFuture<Void>> GRAPHS = new HashMap<>();
    private static final List<Playing> EMITTERS = new ArrayList<>();
    private static final BedrockParticleCounts COUNTS = new BedrockParticleCounts();
    /**
     * Gives each registered texture a unique path; stop does not reset it, so paths are not
     * reused.
     */
    private static long textureSequence;
    /**
     * nanoTime of the previous extract; 0 means there is no previous frame, so the next frame
     * advances by zero.
     */
    private static long previousClock;
    /**
     * Level seen by the last extract; a different level triggers stop.
     */
    private static ClientLevel level;

    private BedrockParticlePlayback() {
    }

    /**
     * Returns a future that tells whether a root emitter was started. It is false at once when
     * there is no level, 512 emitters are playing, no pending slot is free, or a new key would
     * exceed 128 graphs. Otherwise it completes once the effect graph has resolved.
     */
    static CompletableFuture<Boolean> play(BedrockResourceLibrary resources, String event, BedrockMolang environment, BedrockMolang.Program initialization, Vec3 origin, Supplier<BedrockParticleAttachment> attachment) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || EMITTERS.size() >= 512) {
            return CompletableFuture.completedFuture(false);
        }
        if (!PENDING.acquire()) {
            return CompletableFuture.completedFuture(false);
        }
        Key key = new Key(resources, event);
        // An event that already has a graph reuses it even at the cap; a refused new key releases
        // its slot because no callback will.
        if (!GRAPHS.containsKey(key) && GRAPHS.size() >= 128) {
            PENDING.release();
            return CompletableFuture.completedFuture(false);
        }
        long generation = GENERATION.get();
        ClientLevel requestedLevel = minecraft.level;
        // The graph asks asset for each effect name and follows that effect's child effects, all
        // tied to the generation captured here.
        CompletableFuture<Void> graph = GRAPHS.computeIfAbsent(key, unused -> BedrockParticleGraph.load(event, 128, name -> asset(new Key(resources, name), generation).thenApply(loaded -> loaded.effect.childEffects()), minecraft::execute));
        CompletableFuture<Boolean> started = new CompletableFuture<>();
        // The start check runs on the client thread through PENDING.complete, so the maps and
        // EMITTERS are only touched there.
        graph.whenComplete((ignored, error) -> minecraft.execute(() -> PENDING.complete(started, () -> {
            Loaded loaded = loaded(key);
            // The graph future carries no value, so the root asset is fetched again from ASSETS; a
            // failed load yields null and the result is false.
            return error == null && generation == GENERATION.get() && minecraft.level == requestedLevel
                && loaded != null
                && start(key, loaded, environment, initialization, BedrockParticleAttachment.Matrix.translation(origin), attachment, 0, null, null);
        })));
        return started;
    }

    /**
     * Returns the cached future for the key, or reserves a new entry and schedules its decode.
     * Requests from an outdated generation, or beyond 128 cached assets, fail without caching
     * anything.
     */
    private static CompletableFuture<Loaded> asset(Key key, long generation) {
        if (generation != GENERATION.get()) {
            return CompletableFuture.failedFuture(new IOException("Particle resource load was cancelled"));
        }
        CompletableFuture<Loaded> existing = ASSETS.get(key);
        if (existing != null) {
            return existing;
        }
        if (ASSETS.size() >= 128) {
            return CompletableFuture.failedFuture(new IOException("Particle resource load was cancelled or exceeds its limit"));
        }
        CompletableFuture<Loaded> result = new CompletableFuture<>();
        // The entry is stored before the decode is queued, so a second request for the same effect
        // shares this future instead of decoding twice.
        ASSETS.put(key, result);
        DECODER.execute(() -> load(key, generation, result));
        return result;
    }

    /**
     * Non-blocking lookup that returns null while the asset is missing, still loading, failed or
     * cancelled.
     */
    private static Loaded loaded(Key key) {
        CompletableFuture<Loaded> future = ASSETS.get(key);
        return future != null && future.isDone() && !future.isCompletedExceptionally() && !future.isCancelled() ? future.getNow(null) : null;
    }

    /**
     * Starts a new emitter or reuses a manual child, then sets its query context. Chains deeper
     * than 16 are refused, which bounds recursion through child effects. On a RuntimeException,
     * only an emitter created by this call is undone: it is removed from the list and counts, its
     * children are retired and it is dropped from the parent's manual children.
     */
    private static boolean start(Key key, Loaded loaded, BedrockMolang environment, BedrockMolang.Program initialization, BedrockParticleAttachment.Matrix transform, Supplier<BedrockParticleAttachment> attachment, int depth, BedrockParticleEvents.Request manual, Playing parent) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || depth > 16) {
            return false;
        }
        Playing created = null;
        try {
            BedrockParticleAttachment sampledAttachment = attachment == null ? null : attachment.get();
            // An attachment supplier that yields null means its target is gone, so nothing starts.
            if (!valid(transform.origin()) || attachment != null && sampledAttachment == null) {
                return false;
            }
            Playing playing;
            if (manual == null) {
                playing = created = create(key, loaded, environment, initialization, transform, attachment, depth, parent);
            } else {
                // For manual spawns the parent may hand back an existing child that is still in
                // EMITTERS, so repeated requests feed one emitter.
                BedrockParticleChildren.Resolution<Playing> result = parent.manualChildren.acquire(key, EMITTERS::contains, () -> create(key, loaded, environment, initialization, transform, attachment, depth, parent));
                playing = result.child();
                if (result.created()) {
                    created = playing;
                }
            }
            if (playing == null) {
                return false;
            }
            playing.emitter.queryContext(sampledAttachment, minecraft.gameRenderer.mainCamera().position());
            // Root emitters had their initialization evaluated in create on the shared
            // environment; children run it through their own emitter here.
            if (parent != null) {
                playing.emitter.initialize(initialization);
            }
            if (manual != null) {
                // Manual children emit one burst at the requested position and velocity, limited
                // by the particles still available.
                playing.emitter.emit(manual.position(), manual.velocity(), available());
            }
            return true;
        } catch (RuntimeException invalid) {
            if (created != null) {
                EMITTERS.remove(created);
                COUNTS.removed(loaded.effect.identifier);
                retire(created);
                if (manual != null) {
                    parent.manualChildren.discard(key, created);
                }
            }
            ViaFabricPlusBedrock.impl().logger().warn("Could not initialize Bedrock particle {}", key.event, invalid);
            return false;
        }
    }

    /**
     * Returns null when the effect has not finished loading or 512 emitters are playing, so a
     * child whose asset is still pending is skipped, not queued.
     */
    private static Playing create(Key key, Loaded loaded, BedrockMolang environment, BedrockMolang.Program initialization, BedrockParticleAttachment.Matrix transform, Supplier<BedrockParticleAttachment> attachment, int depth, Playing parent) {
        if (loaded == null || EMITTERS.size() >= 512) {
            return null;
        }
        if (parent == null) {
            environment.evaluate(initialization, 0.0f);
        }
        BedrockParticleEffect.Emitter emitter = loaded.effect.emitter(environment, ThreadLocalRandom.current(), transform, BedrockNativeBlocks.world(), COUNTS.queries(loaded.effect.identifier));
        Playing playing = new Playing(key, loaded, emitter, attachment, depth);
        // Events raised by this emitter come back through dispatch with this Playing as parent.
        emitter.dispatcher(action -> dispatch(playing, action));
        EMITTERS.add(playing);
        COUNTS.created(loaded.effect.identifier);
        return playing;
    }

    /**
     * Expires every manual child of the emitter that is still playing, so children do not outlive
     * a retired parent.
     */
    private static void retire(Playing playing) {
        playing.manualChildren.retire(EMITTERS::contains, child -> child.emitter.expire());
    }

    /**
     * Example: two emitters holding 10000 and 4000 particles leave 16384 - 14000 = 2384.
     */
    private static int available() {
        int population = 0;
        for (Playing playing : EMITTERS) {
            population += playing.emitter.size();
        }
        return MAX_PARTICLES - population;
    }

    /**
     * Particle requests start child effects; sound events play only when their position is finite.
     */
    private static void dispatch(Playing parent, BedrockParticleEvents.Action action) {
        switch (action) {
            case BedrockParticleEvents.Request particle -> child(parent, particle);
            case BedrockParticleEvents.Sound sound -> {
                Vector3f position = sound.position();
                Vec3 origin = new Vec3(position.x, position.y, position.z);
                if (valid(origin)) {
                    BedrockSoundPlayback.playLevel(parent.key.resources, sound.event(), origin);
                }
            }
        }
    }

    /**
     * Spawns a child effect for an event. Only EMITTER_BOUND children with a live parent
     * attachment follow the parent: they re-sample it on every call, shifted by an offset fixed at
     * spawn time. Any other child gets a fixed transform. Each child gets a fresh, empty Molang
     * environment and its depth is the parent's plus one.
     */
    private static void child(Playing parent, BedrockParticleEvents.Request request) {
        BedrockParticleEvents.Spawn spawn = request.spawn();
        boolean manual = spawn.kind().manual();
        BedrockParticleAttachment sampledAttachment = parent.attachment == null ? null : parent.attachment.get();
        boolean bound = spawn.kind() == BedrockParticleEvents.Kind.EMITTER_BOUND && sampledAttachment != null;
        BedrockParticleAttachment.Matrix transform = request.emitterTransform(bound ? sampledAttachment : null, parent.emitter.baseOrigin());
        Vec3 offset = bound ? sampledAttachment.childOffset(parent.emitter.baseOrigin()) : Vec3.ZERO;
        Supplier<BedrockParticleAttachment> attachment = bound ? () -> {
            BedrockParticleAttachment sampled = parent.attachment.get();
            return sampled == null ? null : sampled.withOffset(offset);
        } : null;
        Key key = new Key(parent.key.resources, spawn.effect());
        Loaded loaded = loaded(key);
        start(key, loaded, new BedrockMolang(), spawn.initialization(), transform, attachment, parent.depth + 1, manual ? request : null, parent);
    }

    /**
     * Runs on the decoder thread. It parses the effect, logs its diagnostics and decodes its
     * texture, then hands texture registration to the client thread. bytes records the reservation
     * this thread still owns so the catch block can return it.
     */
    private static void load(Key key, long generation, CompletableFuture<Loaded> result) {
        long bytes = 0;
        try {
            JsonObject document = key.resources.particle(key.event);
            if (document == null) {
                throw new IOException("Missing particle effect: " + key.event);
            }
            BedrockParticleEffect effect = BedrockParticleEffect.read(document);
            for (String diagnostic : effect.diagnostics()) {
                ViaFabricPlusBedrock.impl().logger().warn("Bedrock particle {}: {}", key.event, diagnostic);
            }
            Optional<BufferedImage> decoded = BedrockParticleTexture.read(effect, key.resources);
            // An effect without a texture completes without Rendering; it still simulates but
            // draws no quads.
            if (decoded.isEmpty()) {
                Minecraft.getInstance().execute(() -> {
                    if (generation != GENERATION.get()) {
                        result.completeExceptionally(new IOException("Particle resource load was cancelled"));
                    } else {
                        result.complete(new Loaded(effect, Optional.empty()));
                    }
                });
                return;
            }
            BufferedImage image = decoded.orElseThrow();
            // Example: a 256×256 image reserves 256·256·8 = 524288 bytes, so 128 such images use
            // the full 64 MiB budget.
            bytes = (long) image.getWidth() * image.getHeight() * 8;
            // The amount is added before the check so the counter never under-reports; on overflow
            // it is taken back and bytes zeroed so the catch block does not subtract it twice.
            if (IMAGE_BYTES.addAndGet(bytes) > MAX_IMAGE_BYTES) {
                IMAGE_BYTES.addAndGet(-bytes);
                bytes = 0;
                throw new IOException("Particle images exceed the memory limit");
            }
            long reserved = bytes;
            Minecraft.getInstance().execute(() -> {
                // stop may have run since the decode, so the generation is checked again on the
                // client thread and the reservation returned, because no Rendering will hold it.
                if (generation != GENERATION.get()) {
                    IMAGE_BYTES.addAndGet(-reserved);
                    result.completeExceptionally(new IOException("Particle resource load was cancelled"));
                    return;
                }
                Identifier texture = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "particles/" + textureSequence++);
                try {
                    register(texture, image);
                    RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(BedrockParticleRenderTypes.pipeline(effect.material))
                        .withTexture("Sampler0", texture)
                        .useLightmap();
                    // Materials that have order-independent-transparency pipelines also sort their
                    // geometry on upload.
                    BedrockParticleRenderTypes.oit(effect.material).ifPresent(oit -> setup.sortOnUpload().setOitPipelines(oit));
                    RenderType type = MixinBedrockParticleRenderType.viaFabricPlusBedrock$create("bedrock_particle", setup.createRenderSetup());
                    result.complete(new Loaded(effect, Optional.of(new Rendering(texture, type, reserved))));
                } catch (RuntimeException failure) {
                    // A failure after registration would otherwise leave the texture registered
                    // and the bytes reserved.
                    Minecraft.getInstance().getTextureManager().release(texture);
                    IMAGE_BYTES.addAndGet(-reserved);
                    result.completeExceptionally(failure);
                }
            });
        } catch (Exception invalid) {
            // bytes is nonzero only while this thread still holds a reservation.
            if (bytes != 0) {
                IMAGE_BYTES.addAndGet(-bytes);
            }
            result.completeExceptionally(invalid);
            ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock particle {}", key.event, invalid);
        }
    }

    /**
     * Clears server resources and bumps the generation before clearing anything, so loads still in
     * flight discard their results. The cleanup runs on the client thread, directly if already
     * there.
     */
    public static void stop() {
        BedrockServerResources.clear();
        GENERATION.incrementAndGet();
        Minecraft minecraft = Minecraft.getInstance();
        Runnable clear = () -> {
            for (CompletableFuture<Loaded> future : ASSETS.values()) {
                // Futures that are still pending give null here; their loads see the new
                // generation and return their own bytes.
                if (!future.isCompletedExceptionally() && !future.isCancelled()) {
                    Loaded loaded = future.getNow(null);
                    if (loaded != null) loaded.rendering.ifPresent(rendering -> {
                        minecraft.getTextureManager().release(rendering.texture);
                        IMAGE_BYTES.addAndGet(-rendering.bytes);
                    });
                }
            }
            ASSETS.clear();
            GRAPHS.clear();
            EMITTERS.clear();
            COUNTS.clear();
            previousClock = 0;
            level = null;
        };
        if (minecraft.isSameThread()) clear.run();
        else minecraft.execute(clear);
    }

    /**
     * Called once per frame. It advances every emitter by the elapsed time, then adds a render
     * group of visible quads to the state. A change of level stops all playback and skips the
     * frame.
     */
    public static void extract(ParticlesRenderState state, net.minecraft.client.renderer.culling.Frustum frustum, net.minecraft.client.Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        if (level != null && level != minecraft.level) {
            stop();
            return;
        }
        level = minecraft.level;
        long clock = System.nanoTime();
        // Elapsed time is zero on the first frame after a reset, while paused, or if the clock
        // appears to run backwards.
        long elapsed = previousClock == 0 || minecraft.isPaused() ? 0 : Math.max(0, clock - previousClock);
        previousClock = clock;
        List<Quad> quads = new ArrayList<>();
        Map<BlockPos, List<BedrockParticleCollision.Box>> collisionBoxes = new HashMap<>();
        // Collision lookups are cached per block cell for this frame only; after 4096 cells,
        // further results are computed but not stored.
        BedrockParticleCollision.Terrain terrain = (x, y, z) -> {
            BlockPos cell = new BlockPos(x, y, z);
            List<BedrockParticleCollision.Box> cached = collisionBoxes.get(cell);
            if (cached != null) {
                return cached;
            }
            List<BedrockParticleCollision.Box> boxes = new ArrayList<>();
            for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(null, new net.minecraft.world.phys.AABB(x, y, z, x + 1.0, y + 1.0, z + 1.0))) {
                for (net.minecraft.world.phys.AABB box : shape.toAabbs()) {
                    boxes.add(new BedrockParticleCollision.Box((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ));
                }
            }
            List<BedrockParticleCollision.Box> result = List.copyOf(boxes);
            if (collisionBoxes.size() < 4096) {
                collisionBoxes.put(cell, result);
            }
            return result;
        };
        // The camera rotation as a matrix, used to orient camera-facing particles.
        BedrockParticleAttachment.Matrix cameraMatrix = new BedrockParticleAttachment.Matrix(new Matrix4f().rotation(camera.rotation()).get(new float[16]));
        // The frame step is given callbacks for each emitter's effect identifier, liveness,
        // retirement, per-frame update and particle count.
        BedrockParticleFrames.advance(EMITTERS, COUNTS, emitter -> emitter.loaded.effect.identifier, emitter -> emitter.emitter.alive(), BedrockParticlePlayback::retire, emitter -> {
            BedrockParticleAttachment sampled = emitter.attachment == null ? null : emitter.attachment.get();
            // The interpolation turns wall time into an optional simulation step; when empty, the
            // emitter is not advanced this frame.
            OptionalLong update = emitter.interpolation.update(elapsed);
            if (update.isPresent()) {
                emitter.emitter.queryContext(sampled, camera.position());
                emitter.emitter.advance(update.getAsLong(), BedrockParticlePlayback::available, sampled, terrain);
            }
            for (String message : emitter.emitter.drainLogs()) {
                ViaFabricPlusBedrock.impl().logger().debug("Bedrock particle {}: {}", emitter.key.event, message);
            }
        }, emitter -> emitter.emitter.size());
        for (Playing emitter : EMITTERS) {
            BedrockParticleAttachment attachment = emitter.attachment == null ? null : emitter.attachment.get();
            emitter.emitter.queryContext(attachment, camera.position());
            List<BedrockParticleEffect.Visual> visuals = emitter.emitter.visuals(emitter.interpolation.render(emitter.emitter.shortLived()));
            // Effects without a texture add no quads.
            if (emitter.loaded.rendering.isEmpty()) {
                continue;
            }
            Rendering rendering = emitter.loaded.rendering.orElseThrow();
            for (BedrockParticleEffect.Visual visual : visuals) {
                Vec3 position = new Vec3(visual.position().x, visual.position().y, visual.position().z);
                double radius = Math.hypot(visual.width(), visual.height());
                // Skips particles with a non-finite position or UV, or with a zero diagonal or one
                // above 32768.
                if (valid(position) && Float.isFinite(visual.u0()) && Float.isFinite(visual.v0()) && Float.isFinite(visual.u1()) && Float.isFinite(visual.v1())
                        && !(radius <= 0) && !(radius > 32768)) {
                    // Vertices are built relative to the camera, which keeps their float
                    // coordinates small.
                    Vec3 relative = position.subtract(camera.position());
                    BedrockParticleFacing.Basis facing = BedrockParticleFacing.basis(visual.mode(), new Vector3f((float) relative.x, (float) relative.y, (float) relative.z), visual.direction(), cameraMatrix, visual.matrix()).rotate(visual.rotation());
                    if (!facing.finite()) {
                        continue;
                    }
                    Vector3f extent = facing.extent(visual.width(), visual.height());
                    // Culls with a box spanning the oriented extent around the particle's centre.
                    if (!frustum.isVisible(new net.minecraft.world.phys.AABB(
                        position.x - extent.x,
                        position.y - extent.y,
                        position.z - extent.z,
                        position.x + extent.x,
                        position.y + extent.y,
                        position.z + extent.z))) {
                        continue;
                    }
                    // Unlit effects use 15728880, the packed light value for block and sky light
                    // both at 15.
                    int light = emitter.loaded.effect.lighting ? LightCoordsUtil.getLightCoords(level, BlockPos.containing(position)) : 15728880;
                    quads.add(new Quad(rendering.type, (float) relative.x, (float) relative.y, (float) relative.z, facing, visual.width(), visual.height(), visual.u0(), visual.v0(), visual.u1(), visual.v1(), visual.color(), light));
                }
            }
        }
        if (quads.isEmpty()) {
            return;
        }
        // The render callback runs later, so it captures an immutable copy of the quad list.
        List<Quad> snapshot = List.copyOf(quads);
        ParticleGroupRenderState frame = (collector, frameState) -> {
            PoseStack poses = new PoseStack();
            for (Quad quad : snapshot) {
                collector.submitCustomGeometry(poses, quad.type, (pose, vertices) -> {
                    // Corners run (1,-1), (1,1), (-1,1), (-1,-1), scaled by width and height, so
                    // those act as half extents; u1 lies on the +x side and v1 on the bottom edge.
                    float[] x = {1, 1, -1, -1};
                    float[] y = {-1, 1, 1, -1};
                    float[] u = {quad.u1, quad.u1, quad.u0, quad.u0};
                    float[] v = {quad.v1, quad.v0, quad.v0, quad.v1};
                    for (int index = 0; index < 4; index++) {
                        Vector3f point = quad.facing.point(x[index] * quad.width, y[index] * quad.height);
                        vertices.addVertex(point.x + quad.x, point.y + quad.y, point.z + quad.z).setUv(u[index], v[index]).setColor(quad.color).setLight(quad.light);
                    }
                });
            }
        };
        state.add(frame);
    }

    /**
     * Null, or any NaN or infinite coordinate, counts as invalid.
     */
    private static boolean valid(Vec3 position) {
        return position != null && Double.isFinite(position.x) && Double.isFinite(position.y) && Double.isFinite(position.z);
    }

    /**
     * Copies the image into a NativeImage and registers it as a dynamic texture. If a
     * RuntimeException is thrown first, the native image is closed before it propagates.
     */
    private static void register(Identifier texture, BufferedImage image) {
        NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        try {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    // Swap the red and blue channels to convert ARGB into ABGR
                    pixels.setPixelABGR(x, y, (argb & 0xff00ff00) | ((argb & 0xff) << 16) | ((argb >>> 16) & 0xff));
                }
            }
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(texture::toString, pixels));
        } catch (RuntimeException invalid) {
            pixels.close();
            throw invalid;
        }
    }

    /**
     * Identifies an effect by its resource library and event name; nativeHash is the 64-bit FNV-1
     * hash of the name's UTF-8 bytes, which keys manual children.
     */
    private record Key(BedrockResourceLibrary resources, String event) {
        private long nativeHash() {
            return Fnv1.fnv1_64(event.getBytes(StandardCharsets.UTF_8));
        }
    }
    /**
     * bytes is the image reservation that stop returns when it releases the texture.
     */
    private record Rendering(Identifier texture, RenderType type, long bytes) {
    }
    /**
     * A parsed effect, with rendering data present only when it has a texture.
     */
    private record Loaded(BedrockParticleEffect effect, Optional<Rendering> rendering) {
    }

    /**
     * State of one running emitter; depth is 0 for a root and counts nested child spawns below it.
     */
    private static final class Playing {
        final Key key;
        final Loaded loaded;
        final BedrockParticleEffect.Emitter emitter;
        final Supplier<BedrockParticleAttachment> attachment;
        final int depth;
        final BedrockParticleInterpolation interpolation = new BedrockParticleInterpolation(BedrockParticleInterpolation.PC_FRAMES);
        /**
         * Manual children of this emitter, found by key so repeated manual spawns reuse a live
         * child.
         */
        final BedrockParticleChildren<Key, Playing> manualChildren = new BedrockParticleChildren<>(Key::nativeHash);

        Playing(Key key, Loaded loaded, BedrockParticleEffect.Emitter emitter, Supplier<BedrockParticleAttachment> attachment, int depth) {
            this.key = key;
            this.loaded = loaded;
            this.emitter = emitter;
            this.attachment = attachment;
            this.depth = depth;
        }
    }

    /**
     * One particle quad ready to draw, with its position relative to the camera.
     */
    private record Quad(
        RenderType type,
        float x,
        float y,
        float z,
        BedrockParticleFacing.Basis facing,
        float width,
        float height,
        float u0,
        float v0,
        float u1,
        float v1,
        int color,
        int light
    ) {
    }
}
