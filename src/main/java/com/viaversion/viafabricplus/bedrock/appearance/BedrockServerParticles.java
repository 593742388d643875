/*
 * Plays Bedrock server particles on the Java client. There are two paths: fishing events, and
 * general particle playback messages. Fishing emissions are filtered by view range, and their
 * resource library and per-emission Molang environments are built on a virtual thread. They are
 * then played on the client thread, with vanilla fishing and splash particles used whenever
 * preparation or playback fails. General playback moves onto the client thread, optionally follows
 * an actor through a per-call attachment supplier, and on failure decodes an embedded Java
 * level-particles packet. Both paths drop their work silently once the level it was made for is no
 * longer current.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.MolangVariables;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.NativeFishingEvent;
import net.raphimc.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.raphimc.viabedrock.api.model.NativeParticleRange;
import net.raphimc.viabedrock.protocol.model.Position3f;

public final class BedrockServerParticles {
    /**
     * Shared by every fishing event. acquire() is called before a preparation thread starts, and
     * release() is called first thing in its completion callback. That callback also runs when the
     * thread cannot start or preparation throws, so each successful acquire is paired with one
     * release.
     */
    private static final BedrockParticlePending FISHING_RESOURCES = new BedrockParticlePending(32);

    private BedrockServerParticles() {
    }

    /**
     * Works out the emissions for a hook event, then plays them either natively or through vanilla
     * substitutes. The Bedrock path is asynchronous, so nothing is shown synchronously except when
     * the limiter refuses.
     */
    public static void fishingEvent(final FishingHook hook, final NativeFishingEvent message) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        // An entity id can be reused, so the hook must still be the entity registered under its
        // id; a removed or replaced hook is ignored.
        if (level == null || hook.isRemoved() || level.getEntity(hook.getId()) != hook) {
            return;
        }

        final Position3f floatingCenter = new Position3f(
            (float) hook.getX(),
            (float) hook.getY(),
            (float) hook.getZ()
        );
        // The bottom of the hook's bounding box serves as the water surface height when the
        // message derives its water position and particles.
        final float surfaceY = (float) hook.getBoundingBox().minY;
        final Position3f waterPosition = message.waterPosition(floatingCenter, surfaceY);
        final BlockState block = level.getBlockState(new BlockPos(
            Mth.floor(waterPosition.x()),
            Mth.floor(waterPosition.y()),
            Mth.floor(waterPosition.z())
        ));
        final boolean water = block.is(Blocks.WATER);
        // Only APPROACH events draw a random value; every other kind passes 0.
        final float random = message.kind() == NativeFishingEvent.Kind.APPROACH ? level.getRandom().nextFloat() : 0F;
        final Camera camera = minecraft.gameRenderer.mainCamera();
        final Vec3 cameraPosition = camera.position();
        // Before the camera is initialised this is null, and it is handed as such to the range
        // check.
        final Position3f renderedCamera = camera.isInitialized()
            ? new Position3f((float) cameraPosition.x(), (float) cameraPosition.y(), (float) cameraPosition.z())
            : null;
        // Only legacy emissions are range-filtered, against the render distance and the configured
        // particle view distance; non-legacy emissions are always kept.
        final List<NativeFishingEvent.Emission> effects = message
            .particles(floatingCenter, surfaceY, hook.getBbWidth(), random, water)
            .stream()
            .filter(effect -> !effect.legacy() || NativeParticleRange.contains(effect.origin(), renderedCamera,
                minecraft.options.renderDistance().get(),
                ViaFabricPlusBedrock.impl().settings().particleViewDistance().value(), false))
            .toList();
        // Returning here means no limiter slot is taken and no thread is started for an event with
        // nothing to show.
        if (effects.isEmpty()) {
            return;
        }
        // When the limiter refuses, the vanilla substitutes are spawned at once on the calling
        // thread instead of preparing resources.
        if (!FISHING_RESOURCES.acquire()) {
            for (final NativeFishingEvent.Emission effect : effects) {
                fishingFallback(effect, level);
            }
            return;
        }

        final ResourceManager manager = minecraft.getResourceManager();
        // The resource manager and generation captured here let the callback recognise results
        // prepared for resources that have since been replaced or cleared.
        final long generation = BedrockServerResources.generation();
        final CompletableFuture<FishingParticles> prepared = new CompletableFuture<>();
        // Runs on the client executor. The slot is released before the staleness check so that
        // discarded results still free it.
        prepared.whenCompleteAsync((particles, error) -> {
            FISHING_RESOURCES.release();
            // A stale result is dropped without any fallback, because the level or resources it
            // belongs to are gone.
            if (minecraft.level != level || minecraft.getResourceManager() != manager
                || BedrockServerResources.generation() != generation) {
                return;
            }
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().debug("Could not prepare fishing particle resources", error);
                for (final NativeFishingEvent.Emission effect : effects) {
                    fishingFallback(effect, level);
                }
                return;
            }
            // environments was built by mapping this same effects list in order, so index i
            // selects the environment for emission i.
            for (int index = 0; index < effects.size(); index++) {
                final NativeFishingEvent.Emission effect = effects.get(index);
                try {
                    BedrockParticlePlayback.play(
                        particles.resources(),
                        effect.identifier(),
                        particles.environments().get(index),
                        null,
                        position(effect.origin()),
                        null
                    ).whenComplete((started, failure) -> minecraft.execute(() -> {
                        if (failure != null || !Boolean.TRUE.equals(started)) {
                            fishingFallback(effect, level);
                        }
                    }));
                } catch (final RuntimeException unavailable) {
                    ViaFabricPlusBedrock.impl().logger().debug("Could not start fishing particle {}", effect, unavailable);
                    fishingFallback(effect, level);
                }
            }
        }, minecraft);
        try {
            // Loading the library and building environments can do I/O, so it runs on a virtual
            // thread rather than the client thread.
            Thread.ofVirtual().name("Bedrock fishing resources").start(() -> {
                try {
                    final BedrockResourceLibrary resources = BedrockServerResources.library(manager, BedrockBuiltinAssets.load());
                    final List<BedrockMolang> environments = effects.stream().map(effect -> {
                        final BedrockMolang environment = new BedrockMolang();
                        final Position3f direction = effect.direction();
                        // Exposes the emission's direction to Molang as variable.direction with x,
                        // y and z members. For example, direction (0, 0.1, 0) yields
                        // variable.direction.y = 0.1.
                        environment.variables(new MolangVariables(List.of(new MolangVariables.Member(
                            "variable.direction",
                            new MolangVariables.Members(List.of(
                                new MolangVariables.Member("x", new MolangVariables.Scalar(direction.x())),
                                new MolangVariables.Member("y", new MolangVariables.Scalar(direction.y())),
                                new MolangVariables.Member("z", new MolangVariables.Scalar(direction.z()))
                            ))
                        ))));
                        return environment;
                    }).toList();
                    prepared.complete(new FishingParticles(resources, environments));
                } catch (final IOException | RuntimeException unavailable) {
                    prepared.completeExceptionally(unavailable);
                }
            });
        } catch (final RuntimeException unavailable) {
            prepared.completeExceptionally(unavailable);
        }
    }

    private record FishingParticles(BedrockResourceLibrary resources, List<BedrockMolang> environments) {
    }

    /**
     * Only the wake and splash identifiers have vanilla equivalents; any other identifier is
     * dropped. The emission direction is passed as the particle velocity. The level check skips
     * emissions that belong to a world the client has left.
     */
    private static void fishingFallback(final NativeFishingEvent.Emission effect, final ClientLevel level) {
        if (Minecraft.getInstance().level != level) {
            return;
        }
        final SimpleParticleType particle = switch (effect.identifier()) {
            case "minecraft:water_wake_particle" -> ParticleTypes.FISHING;
            case "minecraft:water_splash_particle" -> ParticleTypes.SPLASH;
            default -> null;
        };
        if (particle != null) {
            final Position3f origin = effect.origin();
            final Position3f direction = effect.direction();
            level.addParticle(particle, origin.x(), origin.y(), origin.z(),
                direction.x(), direction.y(), direction.z());
        }
    }

    /**
     * Plays a server particle effect, either at a fixed point or attached to an actor. If native
     * playback does not start, the message's Java fallback packet is used instead.
     */
    public static void accept(final NativeParticlePlaybackMessage message) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The method can be called from any thread; all of its work, including the fallback, runs
        // on the client thread.
        if (!minecraft.isSameThread()) {
            minecraft.execute(() -> accept(message));
            return;
        }
        final ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        final Vec3 origin;
        final Supplier<BedrockParticleAttachment> attachment;
        if (message.actor() == null) {
            origin = position(message.origin());
            attachment = null;
        } else {
            final Entity actor = level.getEntity(message.actor().javaId());
            // The actor must match both the mapped Java id and its UUID, so a reused id never
            // receives another entity's effect.
            if (actor == null || !actor.getUUID().equals(message.actor().javaUuid()) || actor.isRemoved()) {
                return;
            }
            final Vec3 offset = position(message.effect().position());
            // The actor's lifetime is captured at message time. If the actor later reports a
            // different lifetime, the supplier stops returning an attachment. A null owner
            // disables that check.
            final UUID owner = BedrockActorState.lifetime(actor.getUUID());
            // For attached effects the world position comes entirely from the attachment plus
            // offset, so the origin is zero.
            origin = Vec3.ZERO;
            attachment = () -> {
                // Returning null signals that the actor is gone: the level changed, or the entity
                // was removed or replaced under its id.
                if (minecraft.level != level || actor.isRemoved() || level.getEntity(actor.getId()) != actor) {
                    return null;
                }
                final NativeActorMessage.Snapshot current = BedrockActorState.state(actor.getUUID());
                if (owner != null && (current == null || !owner.equals(current.lifetime()))) {
                    return null;
                }
                // Positions, rotation and bounding box are interpolated with the current partial
                // tick, so the effect follows the actor smoothly between ticks.
                final float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                return new BedrockParticleAttachment(
                    actor.getPosition(partialTick), actor.getYRot(partialTick), null,
                    actor.getInterpolatedBoundingBox(partialTick), queries(actor, current))
                    .withOffset(offset);
            };
        }
        try {
            final BedrockMolang environment = new BedrockMolang();
            environment.variables(message.variables());
            BedrockParticlePlayback.play(
                BedrockServerResources.library(), message.effect().identifier(), environment,
                null, origin, attachment).whenComplete((started, error) -> minecraft.execute(() -> {
                // A failed start falls back only while the same level is still loaded.
                if (minecraft.level == level && (error != null || !Boolean.TRUE.equals(started))) {
                    fallback(message, level);
                }
            }));
        } catch (final IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().debug("Could not prepare server particle {}", message.effect().identifier(), invalid);
            fallback(message, level);
        }
    }

    private static Vec3 position(final Position3f position) {
        return new Vec3(position.x(), position.y(), position.z());
    }

    /**
     * Adds four pose flags to the actor's Molang queries. is_gliding is false for entities that
     * are not living.
     */
    private static Map<String, Object> queries(final Entity actor, final NativeActorMessage.Snapshot state) {
        return BedrockParticleQueries.actor(actor, state, Map.of(
            "is_sneaking", actor.isShiftKeyDown(),
            "is_riding", actor.isPassenger(),
            "is_swimming", actor.isSwimming(),
            "is_gliding", actor instanceof LivingEntity living && living.isFallFlying()
        ));
    }

    private static void fallback(final NativeParticlePlaybackMessage message, final ClientLevel level) {
        final byte[] body = message.fallback();
        final Minecraft minecraft = Minecraft.getInstance();
        // An empty body means the message carries no Java fallback. The level and network
        // connection must still be the ones the effect was meant for.
        if (body.length == 0 || minecraft.level != level || minecraft.getConnection() == null) {
            return;
        }
        // For attached effects the actor is checked again, because it may have left between the
        // request and the failure.
        if (message.actor() != null) {
            final Entity actor = level.getEntity(message.actor().javaId());
            if (actor == null || actor.isRemoved() || !actor.getUUID().equals(message.actor().javaUuid())) {
                return;
            }
        }
        try {
            minecraft.getConnection().handleParticleEvent(decodeFallback(body, level.registryAccess()));
        } catch (final RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not decode Java particle fallback {}", message.effect().identifier(), invalid);
        }
    }

    /**
     * Decodes a Java level-particles packet from raw bytes using the given registries. Input that
     * has bytes left after the packet is rejected, so a body with one extra byte throws instead of
     * being accepted. The buffer is released in finally, whether decoding succeeds or throws.
     */
    static ClientboundLevelParticlesPacket decodeFallback(final byte[] body, final RegistryAccess registries) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), registries);
        try {
            final ClientboundLevelParticlesPacket packet = ClientboundLevelParticlesPacket.STREAM_CODEC.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing Java particle fallback data");
            }
            return packet;
        } finally {
            buffer.release();
        }
    }
}
