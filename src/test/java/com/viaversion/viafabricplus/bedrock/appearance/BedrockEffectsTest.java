package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockChannelAccess;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSoundEngine;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle.MixinBedrockParticleEngine;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle.MixinBedrockParticleRenderType;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockChannel;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockMiningAudio;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockSoundCaptions;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockSoundManager;
import com.viaversion.viafabricplus.bedrock.settings.CaptionPosition;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.raphimc.viabedrock.api.model.SoundPlaybackMessage;
import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.protocol.data.enums.java.LevelEvent;
import net.raphimc.viabedrock.protocol.model.Position3f;
import net.raphimc.viabedrock.protocol.model.SoundUpdate;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Bedrock particles, sounds, captions and the mining sound, from the server payloads through the stand-in host.
/// The host applies no mixin: the particle frame and caption hooks are called as the mixins would, and the sound
/// manager, engine, channel access and sources are ones that the sound mixins extend (MixedSoundManager down to
/// MixedChannel). The sources are real OpenAL sources on OpenAL Soft's null output device (openAl, as the game's sound
/// engine opens its device), so the mod's own OpenAL calls on them run.
class BedrockEffectsTest {
    /**
     * The partial tick is 1.0 whatever the argument.
     */
    private static final DeltaTracker FRAME = runsNormally -> 1.0F;
    /**
     * One particle from an emitter active for 1 s, whose creation event plays the level sound
     * "pop"; its size of 0 means nothing needs drawing.
     */
    private static final String POP_EFFECT = """
            {"format_version": "1.10.0", "particle_effect": {
              "description": {"identifier": "test:pop",
                "basic_render_parameters": {"material": "particles_alpha", "texture": "textures/particle/none"}},
              "events": {"pop": {"sound_effect": {"event_name": "pop"}}},
              "components": {
                "minecraft:emitter_rate_instant": {"num_particles": 1},
                "minecraft:emitter_lifetime_once": {"active_time": 1},
                "minecraft:emitter_lifetime_events": {"creation_event": "pop"},
                "minecraft:emitter_shape_point": {},
                "minecraft:particle_lifetime_expression": {"max_lifetime": 1},
                "minecraft:particle_appearance_billboard": {"size": [0, 0]}}}}
            """;
    /// A server pack's flat (not 3D) sound on the built-in sample, at half its pitch.
    private static final String CHIME = """
            {"format_version": "1.20.20", "sound_definitions": {"test.chime": {"category": "player",
              "sounds": [{"name": "sounds/random/pop", "is3D": false, "pitch": 0.5}]}}}
            """;

    private Minecraft client;
    private SoundManager hostSounds;
    private MixedSoundManager sounds;

    /// Opens OpenAL Soft's output device once, as the game's sound engine does (the tests' ALSOFT_DRIVERS=null makes it the
    /// null device, which needs no sound hardware) and makes its context current.
    @BeforeAll
    static void openAl() {
        // A null name opens the default device; ALC returns 0 when it fails.
        final long device = ALC10.alcOpenDevice((ByteBuffer) null);
        assertNotEquals(0L, device, "no OpenAL device");
        final ALCCapabilities capabilities = ALC.createCapabilities(device);
        assertTrue(ALC10.alcMakeContextCurrent(ALC10.alcCreateContext(device, (IntBuffer) null)));
        // AL capabilities are created from the device's ALC capabilities, after the context is
        // current, and must exist before any AL10 call in the tests.
        AL.createCapabilities(capabilities);
    }

    @BeforeEach
    void join() {
        client = TestClient.joinBedrock();
        hostSounds = client.getSoundManager();
        // The host's manager is kept so that restore can put it back.
        sounds = new MixedSoundManager();
        client.setSoundManager(sounds);
        // The listener takes the camera's place on a tick
        client.tick();
    }

    @AfterEach
    void restore() {
        // Clears the Bedrock emitters a test left, so they do not carry into the next test.
        TestClient.callMixin(MixinBedrockParticleEngine.class, "clearBedrockParticles", new MixinBedrockParticleEngine() { },
                new CallbackInfo("clearParticles", false));
        client.setSoundManager(hostSounds);
        // Reloading with no packs drops the server packs a test loaded.
        client.reloadResourcePacks(List.of());
        // Resets the caption settings to the values captionShowsWithTheCaptionSettings expects as
        // defaults.
        ViaFabricPlusBedrock.impl().settings().captions().setValue(false);
        ViaFabricPlusBedrock.impl().settings().captionPosition().setValue(CaptionPosition.BOTTOM_RIGHT);
    }

    @Test
    void particlePayloadStartsAnEmitterThatAdvancesInTheFrames() throws IOException {
        ViaFabricPlusBedrock.impl().settings().captions().setValue(true);
        // A server effect without art (its built-in sound is the bundle's): a textured effect cannot start in the host,
        // see builtinTexturedEffectLoadsUpToItsRenderType
        client.reloadResourcePacks(List.of(serverPack("particles/pop.json", POP_EFFECT)));
        client.receive(new NativeParticlePlaybackPayload(particle("test:pop", new Position3f(2.0F, 1.0F, 0.0F), new byte[0])));

        // Each frame the particle engine's extract ends with the Bedrock emitters; the first step fires the creation
        // event, whose built-in level sound "pop" is captioned and taken to a source at the effect
        final MixinBedrockParticleEngine engine = new MixinBedrockParticleEngine() { };
        // Identity matrices give the frustum the extract call needs.
        final Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f());
        until(() -> {
            TestClient.callMixin(MixinBedrockParticleEngine.class, "extractBedrockParticles", engine, new ParticlesRenderState(), frustum,
                    client.gameRenderer.mainCamera(), 1.0F, new CallbackInfo("extract", false));
            // The source position matches the payload's origin, (2, 1, 0).
            return captions().texts.contains("Pop") && sources().contains(new Vec3(2.0, 1.0, 0.0));
        });
    }

    @Test
    void builtinTexturedEffectLoadsUpToItsRenderType() {
        // Boundary: the host stops where the effect's render type is made (MixinBedrockParticleRenderType's invoker is
        // not applied), after the built-in art was decoded and registered as a texture
        final AssertionError boundary = tickUntilThrown(() -> client.receive(new NativeParticlePlaybackPayload(
                particle("viafabricplus-bedrock:placeholder", new Position3f(0.0F, 1.0F, 2.0F), new byte[0]))));
        // The first stack frame shows where the host stopped: in the render type mixin's unapplied
        // invoker.
        assertEquals(MixinBedrockParticleRenderType.class.getName(), boundary.getStackTrace()[0].getClassName());
        final DynamicTexture texture = particleTexture();
        // The built-in art was decoded as 16 by 16 pixels.
        assertEquals(16, texture.getPixels().getWidth());
        assertEquals(16, texture.getPixels().getHeight());
    }

    @Test
    void builtinEmitterSpawnsFiresItsCreationEventAndRetires() throws IOException {
        final BedrockParticleEffect effect = BedrockParticleEffect.read(
                BedrockBuiltinAssets.load().library().particle("viafabricplus-bedrock:placeholder"));
        // A fixed seed keeps the emitter's random choices the same on every run.
        final BedrockParticleEffect.Emitter emitter = effect.emitter(new BedrockMolang(), new Random(1), new Vec3(0.0, 64.0, 0.0));
        final List<BedrockParticleEvents.Action> actions = new ArrayList<>();
        emitter.dispatcher(actions::add);

        // 50_000_000 ns is one 50 ms step.
        emitter.advance(50_000_000L, 100, null, null);
        assertEquals(1, emitter.size());
        assertEquals("pop", ((BedrockParticleEvents.Sound) actions.getFirst()).event());
        final BedrockParticleEffect.Visual visual = emitter.visuals(new BedrockParticleInterpolation.Frame(true, true, true, 1.0F, 1.0F)).getFirst();
        // The particle is 0.1 by 0.1 and spans the whole texture, with UVs running from 0 to 1.
        assertEquals(List.of(0.1F, 0.1F, 0.0F, 0.0F, 1.0F, 1.0F),
                List.of(visual.width(), visual.height(), visual.u0(), visual.v0(), visual.u1(), visual.v1()));

        // Past the emitter's 0.1 s and the particle's 0.5 s, in the 50 ms steps of the frames, with no further spawn
        for (int step = 0; step < 12; step++) {
            emitter.advance(50_000_000L, 100, null, null);
        }
        assertEquals(0, emitter.size());
        assertFalse(emitter.alive());
        // The creation event fired only once, at the first step.
        assertEquals(1, actions.size());
    }

    @Test
    void unstartableEffectsFallBackToTheJavaParticle() {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ClientboundLevelParticlesPacket.STREAM_CODEC.encode(buffer,
                new ClientboundLevelParticlesPacket(false, false, 3.0, 65.0, 3.0, 0.0F, 0.0F, 0.0F, 0.0F, 0, ParticleTypes.SPLASH));
        final byte[] fallback = ByteBufUtil.getBytes(buffer);

        // No effect named test:missing is loaded, so the fallback splash is spawned.
        client.receive(new NativeParticlePlaybackPayload(particle("test:missing", Position3f.ZERO, fallback)));
        final ParticleEngine.Spawned splash = new ParticleEngine.Spawned(ParticleTypes.SPLASH, new Vec3(3.0, 65.0, 3.0), Vec3.ZERO);
        until(() -> client.particleEngine.particles().contains(splash));

        // An effect on an actor the client does not know is dropped, fallback and all
        client.receive(new NativeParticlePlaybackPayload(new NativeParticlePlaybackMessage(
                new NativeParticlePlaybackMessage.Effect("test:missing", Position3f.ZERO), Position3f.ZERO,
                new NativeParticlePlaybackMessage.Actor(4242, UUID.randomUUID()), null, fallback)));
        // Still only the first splash: the second message was dropped along with its fallback.
        assertEquals(List.of(splash), client.particleEngine.particles());
    }

    @Test
    void soundPayloadPlaysUpdatesAndStopsItsOpenAlSource() throws IOException {
        client.reloadResourcePacks(List.of(serverPack("sounds/sound_definitions.json", CHIME)));
        // The play is handed to the receiver's code, the update comes as a payload before any tick, so that the update
        // waits for the sound's source (the source is taken on a tick after the decoder thread)
        BedrockSoundPlayback.accept(play("test.chime", 9L, new Vec3(2.0, 1.0, 0.0)));
        client.receive(new SoundPlaybackPayload(new SoundPlaybackMessage.Update(9L, new SoundUpdate.Pitch(2.0F))));
        // A handle appears only once a source has been taken for the sound.
        until(() -> !sounds.engine.channels.handed.isEmpty());

        final ChannelAccess.ChannelHandle handle = sounds.engine.channels.handed.getFirst();
        final MixedChannel channel = (MixedChannel) handle.channel();
        final int source = channel.source();
        // A flat sound sits on the listener, unattenuated
        assertTrue(channel.relative());
        assertFalse(channel.attenuated());
        // Played at the message's pitch times the sample's (1.5 x 0.5), its OpenAL number read through the accessor;
        // then the waiting update replaced the message's pitch and kept the sample's (2 x 0.5)
        assertEquals(List.of("pitch 0.75", "source", "play", "pitch 1.0"), channel.calls);
        assertEquals(1.0F, AL10.alGetSourcef(source, AL10.AL_PITCH));

        // A volume update on the playing sound reaches the source's gain
        client.receive(new SoundPlaybackPayload(new SoundPlaybackMessage.Update(9L, new SoundUpdate.Volume(0.5F))));
        assertEquals(0.5F, AL10.alGetSourcef(source, AL10.AL_GAIN));
        // None of the mod's OpenAL calls on the source raised an error.
        assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());

        // A stop stops the source; the engine's next tick releases it, and the OpenAL source with it
        client.receive(new SoundPlaybackPayload(new SoundPlaybackMessage.Update(9L, new SoundUpdate.Stop())));
        assertEquals(AL10.AL_STOPPED, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
        until(handle::isStopped);
        // The source no longer exists because MixedChannel.destroy deletes it.
        assertFalse(AL10.alIsSource(source));
    }

    @Test
    void onlyHeardAndUnstoppedSoundsTakeASource() {
        // Handed to the receiver's code one after another, with no tick between (a payload's delivery runs the queued
        // tasks), so that each stop comes before the sound's source could be taken
        // Beyond the 16 blocks a sound of volume 1 carries
        BedrockSoundPlayback.accept(play(null, new Vec3(40.0, 1.0, 0.0)));
        // Stopped by its server handle, then by its name, before its source is taken
        BedrockSoundPlayback.accept(play(1L, new Vec3(1.0, 1.0, 0.0)));
        BedrockSoundPlayback.accept(new SoundPlaybackMessage.Update(1L, new SoundUpdate.Stop()));
        BedrockSoundPlayback.accept(play(null, new Vec3(2.0, 1.0, 0.0)));
        BedrockSoundPlayback.accept(new SoundPlaybackMessage.Stop("random.pop", false, false));
        // A second sound on a server handle replaces the first
        BedrockSoundPlayback.accept(play(2L, new Vec3(3.0, 1.0, 0.0)));
        BedrockSoundPlayback.accept(play(2L, new Vec3(4.0, 1.0, 0.0)));

        until(() -> sources().contains(new Vec3(4.0, 1.0, 0.0)));
        // Only the last sound kept its source; every other one was stopped, unheard or replaced.
        assertEquals(List.of(new Vec3(4.0, 1.0, 0.0)), sources());
    }

    @Test
    void captionShowsWithTheCaptionSettings() {
        // A sound east of a player facing south is on the player's left
        final SoundPlaybackMessage.Play east = play(null, new Vec3(4.0, 1.0, 0.0));
        client.receive(new SoundPlaybackPayload(east));
        assertTrue(captions().texts.isEmpty(), "captions are off by default");

        ViaFabricPlusBedrock.impl().settings().captions().setValue(true);
        client.receive(new SoundPlaybackPayload(east));
        until(() -> captions().texts.contains("Pop"));
        final GuiGraphicsExtractor bottom = captions();
        assertTrue(bottom.texts.contains("<"));
        // Bottom right: the box ends 50 above the bottom and 50 left of the right edge
        assertEquals(240 - 50, bottom.fills.getFirst().y1());
        assertEquals(427 - 50, bottom.fills.getFirst().x1());

        ViaFabricPlusBedrock.impl().settings().captionPosition().setValue(CaptionPosition.TOP_RIGHT);
        assertEquals(50, captions().fills.getFirst().y0());

        // Leaving the server clears them
        TestClient.joinBedrock();
        assertTrue(captions().texts.isEmpty());
    }

    @Test
    void localBreakSoundIsLeftToTheServer() {
        final int destroy = LevelEvent.PARTICLES_DESTROY_BLOCK.getValue();
        assertEquals(LevelEvent.PARTICLES_DESTROY_BLOCK_NO_SOUND.getValue(), levelEvent(destroy, client.player));
        // Other actors, other events and Java servers keep the client's own sound
        assertEquals(destroy, levelEvent(destroy, null));
        assertEquals(1001, levelEvent(1001, client.player));
        assertEquals(destroy, BedrockMiningAudio.localEvent(destroy, false, true));
    }

    private static int levelEvent(final int event, final net.minecraft.world.entity.Entity source) {
        // The handler's return value is the level event to use instead.
        return (int) TestClient.callMixin(MixinBedrockMiningAudio.class, "avoidDoubleBreakSound", new MixinBedrockMiningAudio() { },
                event, source, event, new BlockPos(0, 64, 0), 0);
    }

    private static NativeParticlePlaybackMessage particle(final String effect, final Position3f origin, final byte[] fallback) {
        return new NativeParticlePlaybackMessage(new NativeParticlePlaybackMessage.Effect(effect, Position3f.ZERO), origin, null, null, fallback);
    }

    private static SoundPlaybackMessage.Play play(final Long handle, final Vec3 position) {
        return play("random.pop", handle, position);
    }

    private static SoundPlaybackMessage.Play play(final String name, final Long handle, final Vec3 position) {
        // Positions travel as whole eighths of a block, truncated, so 2.0 becomes 16. The volume
        // is 1.0 and the pitch 1.5.
        return new SoundPlaybackMessage.Play(new SoundPlaybackMessage.Sound(name,
                new BlockPosition((int) (position.x * 8), (int) (position.y * 8), (int) (position.z * 8)), 1.0F, 1.5F, handle, 0, null),
                SoundSource.PLAYERS.ordinal(), "");
    }

    /// A server resource pack as the translator serves it: the accepted packs' actor files in one library file.
    private static PackResources serverPack(final String path, final String content) throws IOException {
        final ByteArrayOutputStream library = new ByteArrayOutputStream();
        // The pack holds one library file that contains the single given path.
        NativeActorLibrary.encode(List.of(new NativeActorLibrary.Layer(true, Map.of(path, content.getBytes(StandardCharsets.UTF_8)))), library);
        return new PackResources(new PackLocationInfo("server", PackSource.SERVER),
                Map.of(Identifier.parse("viabedrock:actor_library.bin"), library.toByteArray()));
    }

    /// The HUD's captions this frame, drawn as MixinBedrockSoundCaptions does at the end of the HUD.
    private static GuiGraphicsExtractor captions() {
        // The GUI size; the caption boxes in the tests are measured against 427 by 240.
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        TestClient.callMixin(MixinBedrockSoundCaptions.class, "renderBedrockCaptions", new MixinBedrockSoundCaptions() { },
                graphics, FRAME, new CallbackInfo("extractRenderState", false));
        return graphics;
    }

    /// Where the sources handed out so far were placed.
    private List<Vec3> sources() {
        return sounds.engine.channels.handed.stream().map(handle -> handle.channel().position()).toList();
    }

    private DynamicTexture particleTexture() {
        // The texture's index is not known in advance, so the first 64 ids are probed.
        for (int index = 0; index < 64; index++) {
            final DynamicTexture texture = client.getTextureManager().getTexture(Identifier.parse("viafabricplus-bedrock:particles/" + index));
            if (texture != null) {
                return texture;
            }
        }
        // fail never returns; its generic return type only lets the call stand as this method's
        // result.
        return fail("no particle texture was registered");
    }

    /// Ticks (the host's client thread runs what the loader threads handed it) until the condition holds.
    private void until(final BooleanSupplier condition) {
        // At most 2,500 attempts with a 2 ms sleep each: at least 5 s before giving up.
        for (int attempt = 0; attempt < 2_500; attempt++) {
            if (condition.getAsBoolean()) {
                return;
            }
            client.tick();
            sleep();
        }
        fail("timed out");
    }

    /// Runs the first step, then ticks, until the client thread throws.
    private AssertionError tickUntilThrown(final Runnable first) {
        for (int attempt = 0; attempt < 2_500; attempt++) {
            try {
                // The first step runs once, on attempt 0; every later attempt only ticks. Only
                // AssertionError ends the loop; any other throwable propagates.
                if (attempt == 0) {
                    first.run();
                } else {
                    client.tick();
                }
            } catch (final AssertionError thrown) {
                return thrown;
            }
            sleep();
        }
        return fail("the host did not stop");
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /// The sound manager as MixinBedrockSoundManager extends it, over an engine as MixinBedrockSoundEngine extends it.
    private static final class MixedSoundManager extends SoundManager implements MixinBedrockSoundManager {
        private final MixedSoundEngine engine;

        MixedSoundManager() {
            // Chaining through the private constructor lets the same engine reach both super and
            // the field.
            this(new MixedSoundEngine());
        }

        private MixedSoundManager(final MixedSoundEngine engine) {
            super(engine);
            this.engine = engine;
        }

        @Override
        public SoundEngine viaFabricPlusBedrock$engine() {
            return engine;
        }
    }

    private static final class MixedSoundEngine extends SoundEngine implements IBedrockSoundEngine {
        private final MixedChannelAccess channels = new MixedChannelAccess(new MixedLibrary());

        /// The host's engine is loaded until an emergency shutdown, which no test makes.
        @Override
        public boolean viaFabricPlusBedrock$isLoaded() {
            return true;
        }

        @Override
        public ChannelAccess viaFabricPlusBedrock$channels() {
            return channels;
        }

        /// As the game's engine on a tick: refreshes the sources and releases the stopped ones.
        @Override
        public void tick(final boolean paused) {
            super.tick(paused);
            if (!paused) {
                // Released sources are freed only here, so a paused engine holds on to stopped
                // sources.
                channels.scheduleTick();
            }
        }

        /// Every category at full volume.
        @Override
        public float viaFabricPlusBedrock$categoryGain(final float gain, final SoundSource category) {
            return gain;
        }
    }

    /// The engine's channel access as MixinBedrockChannelAccess extends it; it keeps the handles it gave out.
    private static final class MixedChannelAccess extends ChannelAccess implements IBedrockChannelAccess {
        /**
         * Copy-on-write because handles are added from whatever thread completes the handle
         * future, while the test thread reads the list.
         */
        private final List<ChannelHandle> handed = new CopyOnWriteArrayList<>();

        MixedChannelAccess(final Library library) {
            // Runnable::run runs channel tasks at once on the calling thread, with no separate
            // sound thread.
            super(library, Runnable::run);
        }

        @Override
        public CompletableFuture<ChannelHandle> createHandle(final Library.Pool pool) {
            return super.createHandle(pool).thenApply(handle -> {
                // A null handle means no source was taken, so it is not recorded.
                if (handle != null) {
                    handed.add(handle);
                }
                return handle;
            });
        }

        @Override
        public void viaFabricPlusBedrock$release(final ChannelHandle handle, final Runnable afterRelease) {
            try {
                // finally runs afterRelease even when the release throws.
                handle.release();
            } finally {
                afterRelease.run();
            }
        }
    }

    /// The engine's sources, real OpenAL sources made as the sound mixins extend them.
    private static final class MixedLibrary extends Library {
        MixedLibrary() {
            super(28, 4);
        }

        @Override
        protected Channel createChannel(final int source) {
            // Each channel gets a newly generated OpenAL source, so the AL state the tests query
            // belongs to it.
            return new MixedChannel(AL10.alGenSources());
        }
    }

    /// A source as MixinBedrockChannel (its OpenAL number, the removal of processed buffers) and MixinBedrockPcmChannel
    /// (processed buffers handed on to a Bedrock PCM stream) extend it; it keeps the mod's calls that tell the job, and
    /// passes play, stop, pitch, volume and its release on to its OpenAL source as the game's source does.
    private static final class MixedChannel extends Channel implements MixinBedrockChannel {
        private final List<String> calls = new CopyOnWriteArrayList<>();
        private AudioStream stream;

        MixedChannel(final int source) {
            super(source);
        }

        @Override
        public int viaFabricPlusBedrock$source() {
            // Records the read so tests can see when the accessor was called among the pitch and
            // play calls.
            calls.add("source");
            return source();
        }

        @Override
        public int viaFabricPlusBedrock$removeProcessedBuffers() {
            return removeProcessedBuffers();
        }

        @Override
        protected int removeProcessedBuffers() {
            final int removed = super.removeProcessedBuffers();
            // Only a Bedrock PCM stream is told how many buffers were processed.
            if (stream instanceof final BedrockPcmStream pcm) {
                pcm.processed(removed);
            }
            return removed;
        }

        @Override
        public void attachBufferStream(final AudioStream stream) {
            this.stream = stream;
            super.attachBufferStream(stream);
        }

        @Override
        public void play() {
            calls.add("play");
            super.play();
            // Plays the real OpenAL source as well as updating the game's own state.
            AL10.alSourcePlay(source());
        }

        @Override
        public void setPitch(final float pitch) {
            calls.add("pitch " + pitch);
            super.setPitch(pitch);
            AL10.alSourcef(source(), AL10.AL_PITCH, pitch);
        }

        @Override
        public void setVolume(final float volume) {
            super.setVolume(volume);
            AL10.alSourcef(source(), AL10.AL_GAIN, volume);
        }

        @Override
        public void stop() {
            super.stop();
            AL10.alSourceStop(source());
        }

        @Override
        public void destroy() {
            super.destroy();
            // The OpenAL source is deleted after super.destroy, which is why alIsSource turns
            // false once the handle is released.
            AL10.alDeleteSources(source());
        }
    }
}
