/*
 * Stand-in for Minecraft's Channel (plain stand-in of the host, see README): one sound source. It plays nothing and
 * needs no OpenAL context, but keeps the state a source would have: its number, what is attached (a static buffer or
 * a stream, read ahead in one-second buffers), the buffers queued and processed, playing/paused/stopped, gain, pitch,
 * position, looping, relative and attenuation. As no audio plays, a buffer only counts as processed once the source
 * has stopped (as OpenAL does on stop), and a playing source plays until it is stopped. A test may extend it as the
 * sound mixins do (their accessor and invoker reach the source number and the removal of processed buffers).
 */
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

public class Channel {
    private static final int QUEUED_STREAM_BUFFERS = 4;
    private final int source;
    private AudioStream stream;
    private final ArrayDeque<Integer> queued = new ArrayDeque<>();
    private int processed;
    private State state = State.INITIAL;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private Vec3 position = Vec3.ZERO;
    private boolean looping;
    private boolean relative;
    private boolean attenuated = true;

    protected Channel(final int source) {
        this.source = source;
    }

    public int source() {
        return source;
    }

    public State state() {
        return state;
    }

    /// The sizes in bytes of the buffers queued on the source, oldest first (processed ones included until removed).
    public List<Integer> queuedBuffers() {
        return List.copyOf(queued);
    }

    public float volume() {
        return volume;
    }

    public float pitch() {
        return pitch;
    }

    public Vec3 position() {
        return position;
    }

    public boolean looping() {
        return looping;
    }

    public boolean relative() {
        return relative;
    }

    public boolean attenuated() {
        return attenuated;
    }

    public void attachStaticBuffer(final SoundBuffer buffer) {
        if (buffer.discarded()) {
            throw new IllegalStateException("Sound buffer was discarded");
        }
        queued.addLast(buffer.size());
    }

    /// Attaches the stream and queues its first buffers, one second of audio each.
    public void attachBufferStream(final AudioStream stream) {
        this.stream = stream;
        pumpBuffers(QUEUED_STREAM_BUFFERS);
    }

    public void play() {
        state = queued.size() > processed ? State.PLAYING : State.STOPPED;
    }

    public void pause() {
        if (state == State.PLAYING) {
            state = State.PAUSED;
        }
    }

    public void unpause() {
        if (state == State.PAUSED) {
            state = State.PLAYING;
        }
    }

    /// Stops the source; every queued buffer is then processed.
    public void stop() {
        state = State.STOPPED;
        processed = queued.size();
    }

    public boolean playing() {
        return state == State.PLAYING;
    }

    public boolean stopped() {
        return state == State.STOPPED;
    }

    public void setPitch(final float pitch) {
        this.pitch = pitch;
    }

    public void setVolume(final float volume) {
        this.volume = volume;
    }

    public void setLooping(final boolean looping) {
        this.looping = looping;
    }

    public void setRelative(final boolean relative) {
        this.relative = relative;
    }

    public void setSelfPosition(final Vec3 position) {
        this.position = position;
    }

    public void disableAttenuation() {
        attenuated = false;
    }

    /// Drops the processed buffers and, while playing, reads as many new ones from the stream.
    public void updateStream() {
        final int removed = removeProcessedBuffers();
        if (stream != null && state == State.PLAYING) {
            pumpBuffers(removed);
        }
    }

    /// Releases the source: stopped, its stream closed, nothing queued.
    public void destroy() {
        stop();
        removeProcessedBuffers();
        if (stream != null) {
            try {
                stream.close();
            } catch (final IOException ignored) {
                // A stream that cannot close holds nothing the source still needs.
            }
            stream = null;
        }
    }

    protected int removeProcessedBuffers() {
        final int removed = processed;
        for (int i = 0; i < removed; i++) {
            queued.removeFirst();
        }
        processed = 0;
        return removed;
    }

    private void pumpBuffers(final int count) {
        final int bytesPerSecond = stream.getFormat().getFrameSize() * (int) stream.getFormat().getSampleRate();
        for (int i = 0; i < count; i++) {
            final ByteBuffer data;
            try {
                data = stream.read(bytesPerSecond);
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
            if (data == null || !data.hasRemaining()) {
                return;
            }
            queued.addLast(data.remaining());
        }
    }

    public enum State {
        INITIAL, PLAYING, PAUSED, STOPPED
    }
}
