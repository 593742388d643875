/*
 * Streams an in-memory PCM clip as an AudioStream, repeating it a fixed number of extra times or
 * forever when loops is -1. read() hands out direct buffers of whole frames from a cursor that
 * wraps over the clip, and queues each buffer's frame count. processed() retires those counts in
 * order as the caller reports buffers played. remainingLoops() works out the loops left from
 * retired frames plus a source offset. close() only stops later reads.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class BedrockPcmStream implements AudioStream {
    private final byte[] pcm;
    private final AudioFormat format;
    private final int frameCount;
    private final int loops;
    private final long end;
    private final ArrayDeque<Integer> queued = new ArrayDeque<>();
    private long cursor;
    private long processed;
    private boolean closed;

    BedrockPcmStream(final byte[] pcm, final AudioFormat format, final int loops, final float skipSeconds) {
        if (pcm.length == 0 || pcm.length % format.getFrameSize() != 0 || loops < -1 || !Float.isFinite(skipSeconds) || skipSeconds < 0F) {
            throw new IllegalArgumentException("Invalid sound playback bounds");
        }
        this.pcm = pcm;
        this.format = format;
        frameCount = pcm.length / format.getFrameSize();
        this.loops = loops;
        // end counts every frame to play, for example loops 2 with 100 frames gives 300.
        end = loops == -1 ? Long.MAX_VALUE : (loops + 1L) * frameCount;
        // The skip is capped at one clip, for example 0.5 seconds at 44100 Hz skips 22050 frames.
        // processed starts there too, so skipped frames count as already played.
        final long skippedFrames = Math.min(frameCount, (long) (skipSeconds * format.getSampleRate()));
        cursor = skippedFrames;
        processed = skippedFrames;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(final int bytes) {
        if (bytes < 0) {
            throw new IllegalArgumentException("Negative PCM buffer size");
        }
        // Byte requests round down to whole frames and are capped at the frames left, for example
        // 1000 bytes of 4-byte frames give 250. Null is returned at the end, after close, or when
        // fewer bytes than one frame are asked for.
        final int requested = (int) Math.min(bytes / format.getFrameSize(), end - cursor);
        final int frames = closed ? 0 : requested;
        if (frames == 0) {
            return null;
        }
        final ByteBuffer data = ByteBuffer.allocateDirect(frames * format.getFrameSize());
        // Copies up to the clip end and then wraps, for example 10 frames from cursor 95 of 100
        // copy 5 and then 5 from frame 0.
        for (int copied = 0; copied < frames; ) {
            final int frame = (int) (cursor % frameCount);
            final int chunk = Math.min(frames - copied, frameCount - frame);
            data.put(pcm, frame * format.getFrameSize(), chunk * format.getFrameSize());
            cursor += chunk;
            copied += chunk;
        }
        if (frames > 0) {
            queued.addLast(frames);
        }
        return data.flip();
    }

    /**
     * Retires the oldest queued buffers in read order, and throws if more buffers are reported
     * than were handed out.
     */
    public void processed(final int buffers) {
        for (int index = 0; index < buffers; index++) {
            final Integer frames = queued.pollFirst();
            if (frames == null) {
                throw new IllegalStateException("Unexpected processed PCM buffer");
            }
            processed += frames;
        }
    }

    int remainingLoops(final int sourceOffset) {
        // Negative offsets count as zero and the result never drops below zero, for example loops
        // 2, 100 frames, processed 150 and offset 20 give 2 - 1 = 1.
        return loops == -1 ? -1 : (int) Math.max(0L, loops - (processed + Math.max(0, sourceOffset)) / frameCount);
    }

    @Override
    public void close() {
        closed = true;
    }
}
