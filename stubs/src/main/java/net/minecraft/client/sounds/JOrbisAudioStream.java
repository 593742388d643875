/*
 * Stand-in for Minecraft's JOrbisAudioStream (plain stand-in of the host, see README). Decoding Vorbis audio would
 * outgrow its callers, so it reads only the Ogg container: the pages, the Vorbis identification header (channels,
 * sample rate) and the last page's granule position (samples per channel). The samples it yields are silence, as many
 * as the stream holds.
 */
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private static final int CAPTURE_PATTERN = 0x5367674f;
    private static final int CHUNK_FRAMES = 4096;
    private static final String VORBIS = "vorbis";
    private final AudioFormat format;
    private long framesLeft;

    public JOrbisAudioStream(final InputStream input) throws IOException {
        final byte[] bytes = input.readAllBytes();
        final ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int cursor = 0;
        int channels = 0;
        int rate = 0;
        long granule = -1;
        while (cursor < data.limit()) {
            if (cursor + 27 > data.limit() || data.getInt(cursor) != CAPTURE_PATTERN || data.get(cursor + 4) != 0) {
                throw new IOException("Invalid Ogg page");
            }
            final int body = cursor + 27 + Byte.toUnsignedInt(data.get(cursor + 26));
            if (body > data.limit()) {
                throw new IOException("Truncated Ogg segment table");
            }
            int end = body;
            for (int i = cursor + 27; i < body; i++) {
                end += Byte.toUnsignedInt(data.get(i));
            }
            if (end > data.limit()) {
                throw new IOException("Truncated Ogg page");
            }
            if (cursor == 0) {
                // Identification header: packet type 1, "vorbis", version, channels, sample rate
                if (end - body < 16 || data.get(body) != 1 || !VORBIS.equals(new String(bytes, body + 1, 6, StandardCharsets.US_ASCII))
                        || data.getInt(body + 7) != 0) {
                    throw new IOException("Missing Vorbis identification header");
                }
                channels = Byte.toUnsignedInt(data.get(body + 11));
                rate = data.getInt(body + 12);
            }
            final long position = data.getLong(cursor + 6);
            if (position != -1) {
                granule = position;
            }
            cursor = end;
        }
        if (channels < 1 || rate < 1 || granule < 0) {
            throw new IOException("Invalid Vorbis stream");
        }
        format = new AudioFormat(rate, 16, channels, true, false);
        framesLeft = granule;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    /// Hands the next chunk of samples (interleaved by channel) to the consumer; false once none are left.
    public boolean readChunk(final SampleConsumer output) throws IOException {
        final long frames = Math.min(CHUNK_FRAMES, framesLeft);
        if (frames <= 0) {
            return false;
        }
        for (long i = 0; i < frames * format.getChannels(); i++) {
            output.accept(0.0F);
        }
        framesLeft -= frames;
        return true;
    }

    @Override
    public ByteBuffer read(final int size) throws IOException {
        final long frames = Math.min(size / format.getFrameSize(), framesLeft);
        framesLeft -= frames;
        return ByteBuffer.allocateDirect((int) frames * format.getFrameSize());
    }

    @Override
    public void close() {
        framesLeft = 0;
    }

    @FunctionalInterface
    public interface SampleConsumer {
        void accept(float sample);
    }
}
