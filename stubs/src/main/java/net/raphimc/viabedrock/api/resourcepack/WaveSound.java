/*
 * Replacement of extended ViaBedrock's WaveSound, written from the mod's calls: decodes a RIFF/WAVE file (PCM of 8, 16,
 * 24 or 32 bits, or 32/64-bit IEEE float, one or two channels) into 16-bit signed little-endian PCM.
 */
package net.raphimc.viabedrock.api.resourcepack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WaveSound {
    private static final int RIFF = 0x46464952;
    private static final int WAVE = 0x45564157;
    private static final int FMT = 0x20746d66;
    private static final int DATA = 0x61746164;
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_FLOAT = 3;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;
    private static final int MAX_PCM_BYTES = 64 * 1024 * 1024;

    private WaveSound() {
    }

    /// Decoded audio: interleaved 16-bit little-endian samples, the sample rate, channels, and frames (samples per
    /// channel).
    public record Audio(byte[] pcm, int sampleRate, int channels, int frames) {
    }

    public static Audio read(final byte[] bytes) throws IOException {
        try {
            final ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 12 || data.getInt(0) != RIFF || data.getInt(8) != WAVE) {
                throw new IOException("Not a RIFF/WAVE file");
            }
            int format = -1;
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            int dataOffset = -1;
            int dataLength = 0;
            int cursor = 12;
            while (cursor + 8 <= bytes.length) {
                final int id = data.getInt(cursor);
                final long length = Integer.toUnsignedLong(data.getInt(cursor + 4));
                final int body = cursor + 8;
                if (length > bytes.length - body) {
                    if (id != DATA) {
                        throw new IOException("Truncated WAVE chunk");
                    }
                }
                final int available = (int) Math.min(length, bytes.length - body);
                if (id == FMT) {
                    if (available < 16) {
                        throw new IOException("Short WAVE format chunk");
                    }
                    format = Short.toUnsignedInt(data.getShort(body));
                    channels = Short.toUnsignedInt(data.getShort(body + 2));
                    sampleRate = data.getInt(body + 4);
                    bits = Short.toUnsignedInt(data.getShort(body + 14));
                    if (format == FORMAT_EXTENSIBLE) {
                        if (available < 26) {
                            throw new IOException("Short extensible WAVE format chunk");
                        }
                        format = Short.toUnsignedInt(data.getShort(body + 24));
                    }
                } else if (id == DATA) {
                    dataOffset = body;
                    dataLength = available;
                    break;
                }
                cursor = body + available + (available & 1);
            }
            if (format < 0 || dataOffset < 0) {
                throw new IOException("WAVE file without format or data");
            }
            if (channels < 1 || channels > 2 || sampleRate < 1000 || sampleRate > 192000) {
                throw new IOException("Unsupported WAVE dimensions");
            }
            final boolean floating = format == FORMAT_FLOAT;
            if (format != FORMAT_PCM && !floating
                    || !floating && bits != 8 && bits != 16 && bits != 24 && bits != 32
                    || floating && bits != 32 && bits != 64) {
                throw new IOException("Unsupported WAVE encoding " + format + "/" + bits);
            }
            final int sampleBytes = bits / 8;
            final int frames = dataLength / (sampleBytes * channels);
            final long outputBytes = (long) frames * channels * 2L;
            if (outputBytes > MAX_PCM_BYTES) {
                throw new IOException("WAVE file too long");
            }
            final ByteBuffer pcm = ByteBuffer.allocate((int) outputBytes).order(ByteOrder.LITTLE_ENDIAN);
            for (int sample = 0; sample < frames * channels; sample++) {
                final int at = dataOffset + sample * sampleBytes;
                pcm.putShort(convert(data, at, bits, floating));
            }
            return new Audio(pcm.array(), sampleRate, channels, frames);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid WAVE file", invalid);
        }
    }

    private static short convert(final ByteBuffer data, final int at, final int bits, final boolean floating) {
        if (floating) {
            final double value = bits == 32 ? data.getFloat(at) : data.getDouble(at);
            if (!Double.isFinite(value)) {
                return 0;
            }
            return (short) Math.clamp(Math.round(value * 32768.0), Short.MIN_VALUE, Short.MAX_VALUE);
        }
        return switch (bits) {
            case 8 -> (short) ((Byte.toUnsignedInt(data.get(at)) - 128) << 8);
            case 16 -> data.getShort(at);
            case 24 -> data.getShort(at + 1);
            default -> data.getShort(at + 2);
        };
    }
}
