/*
 * Plays Bedrock animation, level and server-requested sounds by decoding them on one background
 * thread and then, on the client thread, taking a channel from the engine's channel pool and
 * feeding it 16-bit PCM. Each play captures generation counters from a per-engine State, and each
 * later stage re-checks them, so work queued before a clear, an animation stop or a cancel is
 * dropped. Server requests are looked up by their server handle, so updates and stops can find
 * them. Updates that arrive before the channel starts are queued and replayed once it starts. tick
 * refreshes gains and reclaims stopped voices, returning their bytes to a 128 MiB PCM budget.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockChannelAccess;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSoundEngine;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockChannel;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound.MixinBedrockSoundManager;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.SoundListenerRange;
import net.raphimc.viabedrock.api.model.SoundPlaybackMessage;
import net.raphimc.viabedrock.protocol.model.Position3f;
import net.raphimc.viabedrock.protocol.model.SoundUpdate;

import org.jspecify.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/// Plays Bedrock animation and server sounds through Mojang's normal channel pool,
/// using OpenAL buffers filled with decoded PCM.
public final class BedrockSoundPlayback {
    /**
     * Upper bound on PCM bytes reserved at once by one engine State: 128 × 1024 × 1024 =
     * 134,217,728 bytes. Bytes are reserved before a channel is requested and given back on every
     * failure path, or by tick once the channel stops.
     */
    private static final long MAX_ACTIVE_PCM_BYTES = 128L * 1024 * 1024;
    /**
     * Bedrock category names mapped to vanilla sound sources for gain and pause exemptions; start
     * falls back to MASTER for unknown names, and "ui" also maps to MASTER.
     */
    private static final Map<String, SoundSource> CATEGORIES = Map.of(
        "ambient", SoundSource.AMBIENT,
        "block", SoundSource.BLOCKS,
        "hostile", SoundSource.HOSTILE,
        "neutral", SoundSource.NEUTRAL,
        "player", SoundSource.PLAYERS,
        "record", SoundSource.RECORDS,
        "weather", SoundSource.WEATHER,
        "music", SoundSource.MUSIC,
        "ui", SoundSource.MASTER
    );
    /**
     * One State per SoundEngine. play and pause create it lazily, and cleared removes it.
     */
    private static final Map<SoundEngine, State> STATES = new ConcurrentHashMap<>();
    /**
     * A single daemon thread, so decodes run one at a time in submission order and never keep the
     * JVM alive.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(Thread.ofPlatform()
        .daemon()
        .name("Bedrock sound decoder")
        .factory());

    private BedrockSoundPlayback() {
    }

    /**
     * Animation sound: the resolver picks a variant with ThreadLocalRandom and passes 2 and 1 in
     * the argument positions that playLevel fills with the level sound's volume and pitch.
     */
    static void play(final BedrockResourceLibrary resources, final String event, final Vec3 position) {
        play(event, position, () -> resources.soundEvent(event, bound -> ThreadLocalRandom.current()
            .nextInt(bound), 2, 1, false));
    }

    /**
     * The level sound is looked up, range-checked against the listener using its own volume, and
     * captioned on the calling thread. A missing sound or a source out of range is dropped before
     * anything is queued.
     */
    static void playLevel(final BedrockResourceLibrary resources, final String event, final Vec3 position) {
        final BedrockResourceLibrary.LevelSound sound = resources.levelSound(event, ThreadLocalRandom.current());
        if (sound == null) return;
        final Minecraft minecraft = Minecraft.getInstance();
        final SoundEngine engine = ((MixinBedrockSoundManager) minecraft.getSoundManager()).viaFabricPlusBedrock$engine();
        final ListenerTransform listener = engine.getListenerTransform();
        final Vec3 listenerPosition = listener.position();
        final Position3f source = new Position3f((float) position.x, (float) position.y, (float) position.z);
        if (!SoundListenerRange.passes(source, new Position3f((float) listenerPosition.x, (float) listenerPosition.y, (float) listenerPosition.z), sound.volume())) return;
        BedrockSoundCaptions.accept(resources, sound, source, listener);
        play(sound.name(), position, () -> resources.soundEvent(sound.name(), bound -> ThreadLocalRandom.current()
            .nextInt(bound), sound.volume(), sound.pitch(), false));
    }

    /**
     * Without a server request the play counts as animation work, so stop() can cancel it through
     * animationGeneration.
     */
    private static void play(final String event, final Vec3 position, final Resolver resolver) {
        play(event, position, resolver, null);
    }

    /**
     * Shared pipeline with three stages: the decoder thread resolves the PCM and reserves its
     * bytes, the client thread requests a channel handle, and the channel's executor starts
     * playback. The generation check is repeated at each hop because the state can change between
     * them.
     */
    private static void play(
        final String event,
        final Vec3 position,
        final Resolver resolver,
        final @Nullable ServerRequest request
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        final SoundEngine engine = ((MixinBedrockSoundManager) minecraft.getSoundManager()).viaFabricPlusBedrock$engine();
        final IBedrockSoundEngine access = (IBedrockSoundEngine) engine;
        // If the engine is not loaded, nothing is queued and no State is created.
        if (!access.viaFabricPlusBedrock$isLoaded()) return;
        // A server request is range-checked and captioned before it touches the State, so a sound
        // that is out of range leaves no entry behind.
        if (request != null) {
            final Vec3 listener = engine.getListenerTransform().position();
            if (!request.play.sound().passesListenerRange((float) listener.x, (float) listener.y, (float) listener.z)) return;
            BedrockSoundCaptions.accept(request.play, engine.getListenerTransform());
        }
        final State state = STATES.computeIfAbsent(engine, ignored -> new State());
        // An abandoned engine accepts no further sounds.
        if (state.abandoned) return;
        if (request != null) {
            request.musicGeneration = state.musicStops.get();
            state.requests.add(request);
            final Long id = request.play.sound().serverHandle();
            if (id != null) {
                // A second Play with the same server handle replaces the first, and the first is
                // cancelled. Because cancel uses the two-argument remove, it does not unmap the
                // new request.
                final ServerRequest replaced = state.handles.put(id, request);
                if (replaced != null) cancel(state, replaced);
            }
        }
        // At most 32 decodes may be queued or running. The 33rd increment is rolled back and its
        // request cancelled; for animation work cancel(null) does nothing.
        if (state.pending.incrementAndGet() > 32) {
            state.pending.decrementAndGet();
            cancel(state, request);
            return;
        }
        // Generations are captured now, so any clear or stop issued after this point marks this
        // work as stale.
        final long generation = state.generation.get();
        final long animationGeneration = state.animationGeneration.get();
        DECODER.execute(() -> {
            try {
                // Stale work is checked before resolving, so cancelled sounds are never decoded.
                if (!current(state, generation, animationGeneration, request)) return;
                final BedrockBuiltinAssets.Contents.ResolvedSound sound = resolver.resolve();
                if (sound == null
                    || request != null && request.musicGeneration != state.musicStops.get() && sound.event().category().equals("music")
                ) {
                    cancel(state, request);
                    return;
                }
                final int size = sound.audio().pcm().length;
                // Reserve the bytes atomically. For example, with 120 MiB already reserved, a 10
                // MiB sound gives 130 MiB, which is over the cap, so the reservation is rolled
                // back and the sound is dropped.
                if (state.bytes.addAndGet(size) > MAX_ACTIVE_PCM_BYTES) {
                    state.bytes.addAndGet(-size);
                    cancel(state, request);
                    return;
                }
                // The rest runs on the client thread. From here on, every exit must give back
                // size, because no Voice owns it yet.
                minecraft.execute(() -> {
                    if (!current(state, generation, animationGeneration, request)
                        || !access.viaFabricPlusBedrock$isLoaded()) {
                        state.bytes.addAndGet(-size);
                        return;
                    }
                    final ChannelAccess channels = access.viaFabricPlusBedrock$channels();
                    // Samples marked as streamed use the streaming pool; all others use the static
                    // pool.
                    channels.createHandle(sound.selection().sample().stream()
                        ? Library.Pool.STREAMING
                        : Library.Pool.STATIC).whenComplete((handle, error) -> {
                        // Allocation failed or yielded no handle: give back the reservation and
                        // cancel. A warning is logged only when there is an actual error.
                        if (error != null || handle == null) {
                            state.bytes.addAndGet(-size);
                            cancel(state, request);
                            if (error != null) {
                                ViaFabricPlusBedrock.impl()
                                    .logger()
                                    .warn("Could not allocate Bedrock animation sound channel", error);
                            }
                            return;
                        }
                        // The sound became stale while the channel was being allocated. The handle
                        // is released and the bytes are subtracted in the release callback.
                        if (!current(state, generation, animationGeneration, request)) {
                            ((IBedrockChannelAccess) channels).viaFabricPlusBedrock$release(
                                handle,
                                () -> state.bytes.addAndGet(-size)
                            );
                            return;
                        }
                        handle.execute(channel -> {
                            // Checked again on the channel's own executor, because a stop or
                            // cancel may have landed between allocation and this task.
                            if (!current(state, generation, animationGeneration, request)) {
                                ((IBedrockChannelAccess) channels).viaFabricPlusBedrock$release(
                                    handle,
                                    () -> state.bytes.addAndGet(-size)
                                );
                                return;
                            }
                            start(state, handle, channel, sound, position, access, request);
                        });
                    });
                });
            } catch (final Exception error) {
                // Catches resolver failures, including IOException. The finally block lowers
                // pending when the decode task ends, so pending counts queued decodes only, not
                // playing sounds.
                cancel(state, request);
                ViaFabricPlusBedrock.impl()
                    .logger()
                    .warn("Could not load Bedrock animation sound {}", event, error);
            } finally {
                state.pending.decrementAndGet();
            }
        });
    }

    /**
     * Entry point for server sound messages. A Play position arrives in eighths of a block, so x =
     * 20 becomes 2.5.
     */
    public static void accept(final SoundPlaybackMessage message) {
        if (message instanceof final SoundPlaybackMessage.Play play) {
            final BlockPosition position = play.sound().positionEighths();
            play(play.sound().name(), new Vec3(position.x() / 8.0, position.y() / 8.0, position.z() / 8.0), () -> BedrockServerSounds.resolve(play), new ServerRequest(play));
        } else if (message instanceof final SoundPlaybackMessage.Update update) {
            // An Update is looked up by server handle in every engine's State. Stop cancels
            // immediately, and any other event is applied or queued.
            STATES.values().forEach(state -> {
                final ServerRequest request = state.handles.get(update.handle());
                if (request == null) return;
                if (update.event() instanceof SoundUpdate.Stop) {
                    cancel(state, request);
                    return;
                }
                // The same lock is taken in start while it sets handle and drains commands, so an
                // event is either queued before the drain or run on the live channel, never lost.
                // Up to 256 events may be queued; the 257th cancels the request.
                synchronized (request) {
                    if (request.cancelled) return;
                    if (request.handle == null) {
                        if (request.commands.size() >= 256) cancel(state, request);
                        else request.commands.addLast(update.event());
                    } else request.handle.execute(channel -> {
                        if (!request.cancelled) apply(state, request, channel, update.event());
                    });
                }
            });
        } else if (message instanceof final SoundPlaybackMessage.Stop stop) STATES.values().forEach(state -> {
            if (stop.music()) state.musicStops.incrementAndGet();
            state.requests.forEach(request -> {
                if (stop.all()
                    || request.play.sound().name().equals(stop.name())
                    || stop.music() && (request.play.category() == SoundSource.MUSIC.ordinal()
                    || request.sound != null && request.sound.event().category().equals("music"))
                ) cancel(state, request);
            });
        });
    }

    /**
     * Cancels every server request in every State and clears captions and server resources;
     * animation voices keep playing.
     */
    public static void stopServer() {
        BedrockSoundCaptions.clear();
        STATES.values().forEach(state -> state.requests.forEach(request -> cancel(state, request)));
        BedrockServerResources.clear();
    }

    /**
     * Both kinds of work need the engine generation to match. Animation work also needs
     * animationGeneration to match, while server work only needs to be uncancelled, which is why
     * stop() leaves server sounds alone.
     */
    private static boolean current(
        final State state, final long generation, final long animationGeneration,
        final @Nullable ServerRequest request
    ) {
        return state.generation.get() == generation
            && (request == null ? state.animationGeneration.get() == animationGeneration : !request.cancelled);
    }

    /**
     * Marks the request cancelled, unregisters it, and stops its channel if it has one. Reserved
     * bytes are not returned here; tick reclaims them once the handle reports stopped. A null
     * request is ignored.
     */
    private static void cancel(final State state, final @Nullable ServerRequest request) {
        if (request == null) return;
        request.cancelled = true;
        state.requests.remove(request);
        if (request.play.sound().serverHandle() != null) state.handles.remove(request.play.sound().serverHandle(), request);
        if (request.handle != null) request.handle.execute(Channel::stop);
    }

    /**
     * Runs on the request's channel executor. Every branch that returns normally ends by
     * recomputing the gain, so envelope changes take effect at once.
     */
    private static void apply(
        final State state,
        final ServerRequest request,
        final Channel channel,
        final SoundUpdate.Event event
    ) {
        try {
            // Fades are timed against System.nanoTime, and tick re-reads the envelope on every
            // pass.
            if (event instanceof final SoundUpdate.Volume volume) request.envelope.set(volume.volume());
            else if (event instanceof final SoundUpdate.Fade fade) request.envelope.fade(fade.duration(), fade.targetVolume(), System.nanoTime());
            else if (event instanceof final SoundUpdate.Pitch pitch) {
                // Non-finite or non-positive pitch is ignored. Otherwise it scales the sample's
                // pitch: 2.0 × 0.8 gives 1.6.
                if (!Float.isFinite(pitch.pitch()) || pitch.pitch() <= 0) return;
                channel.setPitch(pitch.pitch() * request.sound.selection().sample().pitch());
            } else if (event instanceof SoundUpdate.Pause) {
                request.paused = true;
                channel.pause();
            } else if (event instanceof SoundUpdate.Resume) {
                request.paused = false;
                // Unpause only if the engine is not paused or this category is exempt from the
                // engine pause.
                if (!state.paused || state.pauseExceptions.contains(request.voice.category)) channel.unpause();
            } else if (event instanceof final SoundUpdate.Seek seek) {
                // A seek rebuilds the stream. It reads the current sample offset to keep the
                // remaining loop count, stops the channel, drops processed buffers, and starts a
                // new stream at the given second in the same format. It then re-pauses if either
                // the request or the engine is paused.
                if (!Float.isFinite(seek.seconds()) || seek.seconds() < 0) return;
                final int loops = request.stream.remainingLoops(AL10.alGetSourcei(request.voice.source, AL11.AL_SAMPLE_OFFSET));
                final BedrockSoundBank.Audio audio = request.sound.audio();
                channel.stop();
                ((MixinBedrockChannel) channel).viaFabricPlusBedrock$removeProcessedBuffers();
                request.stream.close();
                request.stream = new BedrockPcmStream(audio.pcm(), request.stream.getFormat(), loops, seek.seconds());
                channel.attachBufferStream(request.stream);
                channel.play();
                if (request.paused || state.paused && !state.pauseExceptions.contains(request.voice.category)) channel.pause();
            }
            volume(channel, request.voice, (IBedrockSoundEngine) ((MixinBedrockSoundManager) Minecraft.getInstance().getSoundManager())
                .viaFabricPlusBedrock$engine());
        } catch (final RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not apply server sound control", invalid);
        }
    }

    /**
     * Per-Play bookkeeping. handle, sound, voice and stream are filled in by start under the
     * request's lock, and commands is guarded by the same lock.
     */
    private static final class ServerRequest {
        /**
         * Keeps the original Play message, whose sound carries the handle, name, volume, loop
         * count and start position used later.
         */
        private final SoundPlaybackMessage.Play play;
        private final BedrockSoundEnvelope envelope;
        private final ArrayDeque<SoundUpdate.Event> commands = new ArrayDeque<>();
        private volatile boolean cancelled;
        private volatile boolean paused;
        private long musicGeneration;
        private volatile ChannelAccess.ChannelHandle handle;
        private volatile BedrockBuiltinAssets.Contents.@Nullable ResolvedSound sound;
        private Voice voice;
        private BedrockPcmStream stream;

        /**
         * The envelope starts at the Play's own volume, so Volume and Fade updates adjust from
         * that level.
         */
        private ServerRequest(final SoundPlaybackMessage.Play play) {
            this.play = play;
            this.envelope = new BedrockSoundEnvelope(play.sound().volume());
        }
    }

    /**
     * Deferred lookup run on the decoder thread. A null result means nothing to play, and the
     * request is cancelled.
     */
    @FunctionalInterface
    private interface Resolver {
        BedrockBuiltinAssets.Contents.@Nullable ResolvedSound resolve() throws IOException;
    }

    /**
     * Runs on the channel's executor. It attaches PCM, sets pitch, position and attenuation,
     * registers the Voice, and starts playback. On failure it undoes everything and returns the
     * reserved bytes through the handle release.
     */
    private static void start(
        final State state,
        final ChannelAccess.ChannelHandle handle,
        final Channel channel,
        final BedrockBuiltinAssets.Contents.ResolvedSound sound,
        final Vec3 position,
        final IBedrockSoundEngine engine,
        final @Nullable ServerRequest request
    ) {
        final BedrockSoundBank.Audio audio = sound.audio();
        final BedrockSoundEvent.Selection selection = sound.selection();
        final SoundSource category = sound.event().group(CATEGORIES, SoundSource.MASTER);
        // 16-bit signed little-endian samples, so a stereo frame is 4 bytes.
        final AudioFormat format = new AudioFormat(audio.sampleRate(), 16, audio.channels(), true, false);
        SoundBuffer buffer = null;
        try {
            if (request != null) {
                // Server sounds use a loopable stream that starts at the requested position, or at
                // 0 when none was given.
                request.stream = new BedrockPcmStream(
                    audio.pcm(),
                    format,
                    request.play.sound().loopCount(),
                    request.play.sound().playbackPosition() == null ? 0.0F : request.play.sound().playbackPosition().floatValue()
                );
                channel.attachBufferStream(request.stream);
            } else if (selection.sample().stream()) {
                channel.attachBufferStream(new PcmStream(audio.pcm(), format));
            } else {
                // A static sample is copied into a direct buffer for a SoundBuffer. Its AL buffer
                // is freed later by tick, cleared or the failure path.
                final ByteBuffer pcm = ByteBuffer.allocateDirect(audio.pcm().length);
                pcm.put(audio.pcm()).flip();
                buffer = new SoundBuffer(pcm, format);
                channel.attachStaticBuffer(buffer);
            }
            channel.setPitch(selection.pitch());
            // Channel looping stays off; server loop counts are handled inside the PCM stream.
            channel.setLooping(false);
            // A non-positional sound is made listener-relative at the origin with attenuation
            // disabled, so it plays at the listener at full level.
            channel.setRelative(!selection.positional());
            channel.setSelfPosition(selection.positional() ? position : Vec3.ZERO);
            final int source = ((MixinBedrockChannel) channel).viaFabricPlusBedrock$source();
            if (selection.positional()) {
                // Inverse rolloff (the default) maps to clamped inverse distance and anything else
                // to clamped linear. The event's minimum and maximum become the reference and
                // maximum distances.
                final BedrockSoundEvent.Attenuation attenuation = sound.event().attenuation(BedrockSoundEvent.Rolloff.INVERSE);
                AL10.alSourcei(
                    source,
                    AL10.AL_DISTANCE_MODEL,
                    attenuation.rolloff() == BedrockSoundEvent.Rolloff.INVERSE
                        ? AL10.AL_INVERSE_DISTANCE_CLAMPED
                        : AL11.AL_LINEAR_DISTANCE_CLAMPED
                );
                AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, attenuation.minimum());
                AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, attenuation.maximum());
                AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1f);
            } else channel.disableAttenuation();
            final Voice voice = new Voice(buffer, audio.pcm().length, category, selection.volume(), source, request);
            // The voice is registered before play, so tick can reclaim it even if it stops at
            // once.
            state.voices.put(handle, voice);
            channel.play();
            if (request != null) {
                // Publishes the channel to the request and replays queued updates in arrival
                // order. If the request was cancelled during setup, the channel is stopped and
                // tick reclaims it.
                synchronized (request) {
                    request.voice = voice;
                    request.sound = sound;
                    request.handle = handle;
                    if (request.cancelled) channel.stop();
                    else while (!request.commands.isEmpty()) apply(state, request, channel, request.commands.removeFirst());
                }
            }
            volume(channel, voice, engine);
            // A pause is applied after start, so a sound started during an engine pause or a
            // server pause stays silent.
            if (state.paused && !state.pauseExceptions.contains(category) || request != null && request.paused) channel.pause();
        } catch (final RuntimeException error) {
            // The voice is unregistered first so tick cannot also return its bytes; the release
            // callback then frees the buffer and returns the reservation once.
            state.voices.remove(handle);
            cancel(state, request);
            final SoundBuffer failedBuffer = buffer;
            ((IBedrockChannelAccess) engine.viaFabricPlusBedrock$channels()).viaFabricPlusBedrock$release(handle, () -> {
                if (failedBuffer != null) failedBuffer.discardAlBuffer();
                state.bytes.addAndGet(-audio.pcm().length);
            });
            ViaFabricPlusBedrock.impl().logger().warn("Could not start Bedrock animation sound", error);
        }
    }

    /**
     * Animation voices use their fixed selection volume. Server voices multiply the current
     * envelope value by the sample volume, and both are then scaled by the category gain: 0.5 ×
     * 0.8 = 0.4. With the gain-clamp extension, AL_MAX_GAIN rises to the gain so values above 1
     * are not clipped.
     */
    private static void volume(final Channel channel, final Voice voice, final IBedrockSoundEngine engine) {
        final float raw = voice.request == null
            ? voice.volume
            : voice.request.envelope.volume(System.nanoTime()) * voice.request.sound.selection().sample().volume();
        final float gain = raw * engine.viaFabricPlusBedrock$categoryGain(1, voice.category);
        AL10.alSourcef(
            voice.source,
            AL10.AL_MAX_GAIN,
            AL.getCapabilities().AL_SOFT_gain_clamp_ex ? Math.max(1, gain) : 1
        );
        channel.setVolume(gain);
    }

    /**
     * Called per engine. Stopped handles are removed through the two-argument remove, so only one
     * pass reclaims them: the buffer is freed, the bytes are returned, and the request is
     * cancelled. Live voices get their gain refreshed, which drives fades.
     */
    public static void tick(final SoundEngine engine) {
        final State state = STATES.get(engine);
        if (state == null) return;
        final IBedrockSoundEngine access = (IBedrockSoundEngine) engine;
        state.voices.forEach((handle, voice) -> {
            if (handle.isStopped()) {
                if (state.voices.remove(handle, voice)) {
                    if (voice.buffer != null) voice.buffer.discardAlBuffer();
                    state.bytes.addAndGet(-voice.bytes);
                    cancel(state, voice.request);
                }
            } else handle.execute(channel -> volume(channel, voice, access));
        });
    }

    /**
     * Drops the State entirely and bumps its generation so that work still queued against it is
     * discarded. It cancels requests and frees static buffers; the byte counter leaves with the
     * State.
     */
    public static void cleared(final SoundEngine engine) {
        final State state = STATES.remove(engine);
        if (state == null) return;
        state.generation.incrementAndGet();
        state.requests.forEach(request -> cancel(state, request));
        BedrockServerResources.clear();
        state.voices.values().forEach(voice -> {
            if (voice.buffer != null) voice.buffer.discardAlBuffer();
        });
        state.voices.clear();
    }

    /**
     * Keeps a State marked abandoned so later plays return early. Requests are flagged cancelled
     * and all maps are emptied; this method issues no channel stop or buffer discard.
     */
    public static void abandoned(final SoundEngine engine) {
        final State state = STATES.computeIfAbsent(engine, ignored -> new State());
        state.abandoned = true;
        state.generation.incrementAndGet();
        state.requests.forEach(request -> request.cancelled = true);
        state.requests.clear();
        state.handles.clear();
        BedrockServerResources.clear();
        state.voices.clear();
    }

    /// Stops only animation voices; server-requested voices keep playing.
    public static void stop() {
        // Bumping animationGeneration also drops animation sounds that are still decoding or
        // waiting for a channel.
        STATES.values().forEach(state -> {
            state.animationGeneration.incrementAndGet();
            state.voices.forEach((handle, voice) -> {
                if (voice.request == null) handle.execute(Channel::stop);
            });
        });
    }

    /**
     * Records the pause and its exempt categories in State for later starts, resumes and seeks,
     * then pauses each voice whose category is not exempt.
     */
    public static void pause(final SoundEngine engine, final SoundSource[] exceptions) {
        final State state = STATES.computeIfAbsent(engine, ignored -> new State());
        state.paused = true;
        state.pauseExceptions = Set.copyOf(Arrays.asList(exceptions));
        state.voices.forEach((handle, voice) -> {
            if (!state.pauseExceptions.contains(voice.category)) handle.execute(Channel::pause);
        });
    }

    /**
     * Clears the engine pause and re-applies pause to requests the server paused; this method does
     * not unpause any channel itself.
     */
    public static void resume(final SoundEngine engine) {
        final State state = STATES.get(engine);
        if (state != null) {
            state.paused = false;
            state.pauseExceptions = Set.of();
        }
        if (state != null) state.requests.forEach(request -> {
            if (request.paused && request.handle != null) request.handle.execute(Channel::pause);
        });
    }

    private static final class State {
        /**
         * Engine generation, bumped by cleared and abandoned to make all queued work stale.
         */
        private final AtomicLong generation = new AtomicLong();
        /**
         * Bumped by stop() to make queued animation work stale.
         */
        private final AtomicLong animationGeneration = new AtomicLong();
        /**
         * Count of music stops, compared against each request's snapshot.
         */
        private final AtomicLong musicStops = new AtomicLong();
        /**
         * PCM bytes currently reserved, checked against MAX_ACTIVE_PCM_BYTES.
         */
        private final AtomicLong bytes = new AtomicLong();
        private final Set<ServerRequest> requests = ConcurrentHashMap.newKeySet();
        /**
         * Server handle to request; updates look requests up here.
         */
        private final Map<Long, ServerRequest> handles = new ConcurrentHashMap<>();
        private final AtomicInteger pending = new AtomicInteger();
        /**
         * Playing channel to its Voice; tick walks this map to reclaim stopped channels.
         */
        private final Map<ChannelAccess.ChannelHandle, Voice> voices = new ConcurrentHashMap<>();
        private volatile boolean paused;
        private volatile boolean abandoned;
        private volatile Set<SoundSource> pauseExceptions = Set.of();
    }

    /**
     * What tick and volume need per channel: the static buffer to free (null for streams), the
     * bytes to return, the gain category, the fixed animation volume, the OpenAL source id, and
     * the server request if there is one.
     */
    private record Voice(
        @org.jspecify.annotations.Nullable SoundBuffer buffer,
        int bytes,
        SoundSource category,
        float volume,
        int source,
        @Nullable ServerRequest request
    ) {
    }

    /// Streams in-memory PCM in whole frames until it is exhausted or closed.
    private static final class PcmStream implements AudioStream {
        private final AudioFormat format;
        private byte @org.jspecify.annotations.Nullable [] pcm;
        private int cursor;

        private PcmStream(final byte[] pcm, final AudioFormat format) {
            this.pcm = pcm;
            this.format = format;
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public ByteBuffer read(final int requested) {
            if (requested < 0) throw new IllegalArgumentException("Negative PCM buffer size");
            final int frames = requested / format.getFrameSize();
            final int count = pcm == null ? 0 : Math.min(frames * format.getFrameSize(), pcm.length - cursor);
            final ByteBuffer bytes = ByteBuffer.allocateDirect(count);
            if (count > 0) {
                bytes.put(pcm, cursor, count);
                cursor += count;
            }
            return bytes.flip();
        }

        @Override
        public void close() {
            // Releasing the array makes later reads return empty buffers.
            pcm = null;
        }
    }
}
