/*
 * Parses a Bedrock sound bank held in memory and returns its audio as interleaved 16-bit
 * little-endian PCM, along with its rate, channel count, frame count and loop range. read checks a
 * fixed header and works out where the audio section starts from three size fields. It then
 * unpacks an 8-byte sample header at offset 60 and walks a chain of tagged metadata entries that
 * may override channels, rate and loop points. Format 2 data is copied out unchanged, while format
 * 16 is decoded frame by frame through decodeFrame, which writes each channel straight into its
 * interleaved slots of one shared output buffer.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class BedrockSoundBank {

    /**
     * Cap on decoded PCM size (64 MiB), checked before the output array is allocated.
     */
    static final int MAX_PCM_BYTES = 64 * 1024 * 1024;
    /**
     * Indexed by the 4-bit rate field of the packed sample header; indices 11 to 15 are rejected.
     */
    private static final int[] RATES = {4000, 8000, 11000, 11025, 16000, 22050, 24000, 32000, 44100, 48000, 96000};
    /**
     * Coefficient pairs chosen per 32-sample group in decodeFrame, indexed modulo the table
     * length.
     */
    private static final int[][] COEFFICIENTS = {{0, 0}, {60, 0}, {122, 60}, {115, 52}, {98, 55}, {0, 0}, {0, 0}};
    /**
     * A 12-byte header (predictor nibbles, exponent nibbles, two history samples) plus 8 groups of
     * 16 nibble bytes: 12 + 128 = 140.
     */
    private static final int FADPCM_FRAME_BYTES = 140;
    /**
     * 8 groups of 4 words of 8 nibbles give 256 samples per frame and channel.
     */
    private static final int FADPCM_FRAME_SAMPLES = 256;

    private BedrockSoundBank() {}

    static Audio read(final byte[] data) throws IOException {
        if (data == null || data.length < 68 || data.length > 32 * 1024 * 1024) {
            throw new IOException("Missing or oversized Bedrock sound bank");
        }

        final ByteBuffer bank = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (bank.getInt(0) != 0x35425346 || bank.getInt(4) != 1 || bank.getInt(8) != 1) {
            throw new IOException("Unsupported Bedrock sound bank header");
        }

        // Read as unsigned so a size with the top bit set cannot turn negative and slip past the
        // layout check.
        final long metadataBytes = Integer.toUnsignedLong(bank.getInt(12));
        final long labelBytes = Integer.toUnsignedLong(bank.getInt(16));
        final long audioBytes = Integer.toUnsignedLong(bank.getInt(20));
        // The audio follows the 60-byte fixed header, the metadata and the labels; the sizes must
        // add up exactly to the input length.
        final long audioOffset = 60L + metadataBytes + labelBytes;
        if (metadataBytes < 8 || audioOffset + audioBytes != data.length || bank.getInt(32) != 0) {
            throw new IOException("Invalid Bedrock sound bank layout or flags");
        }

        final int format = bank.getInt(24);
        if (format != 2 && format != 16) {
            throw new IOException("Unsupported Bedrock sound bank codec: " + format);
        }

        // Bits from 0 upward: more-metadata flag, 4-bit rate index, 2-bit channel code, 27-bit
        // data offset, 30-bit frame count.
        final long packed = bank.getLong(60);
        // The offset counts 32-byte units, so a field of 3 places the sample data 96 bytes into
        // the audio section.
        final long dataBytes = ((packed >>> 7) & 0x7ff_ffffL) << 5;
        final int sampleFrames = (int) (packed >>> 34);
        int channels = switch ((int) ((packed >>> 5) & 0x3)) {
            case 0 -> 1;
            case 1 -> 2;
            default -> throw new IOException("Unsupported Bedrock sound channel count");
        };
        final int rateIndex = (int) ((packed >>> 1) & 0xf);
        if (rateIndex >= RATES.length) {
            throw new IOException("Invalid Bedrock sound sample rate");
        }

        int sampleRate = RATES[rateIndex];
        int loopStart = 0;
        int loopEnd = 0;
        // Each metadata entry is a 4-byte word and its value; bit 0 says another entry follows,
        // bits 1 to 24 give the value length, bits 25 to 31 the tag.
        boolean more = (packed & 1) != 0;
        int metadataCursor = 68;
        while (more) {
            // Bounds are computed in long against the end of the metadata region, so a large
            // length cannot overflow past the check.
            if (metadataCursor + 4L > 60L + metadataBytes) {
                throw new IOException("Truncated Bedrock sound metadata");
            }
            final int encoded = bank.getInt(metadataCursor);
            final int valueBytes = (encoded >>> 1) & 0xff_ffff;
            final int tag = encoded >>> 25;
            metadataCursor += 4;
            if (metadataCursor + (long) valueBytes > 60L + metadataBytes) {
                throw new IOException("Invalid Bedrock sound metadata length");
            }
            switch (tag) {
                case 1 -> { // Channel count override
                    if (valueBytes != 1) {
                        throw new IOException("Invalid sound channel metadata");
                    }
                    channels = Byte.toUnsignedInt(bank.get(metadataCursor));
                }
                case 2 -> { // Sample rate override
                    if (valueBytes != 4) {
                        throw new IOException("Invalid sound sample rate metadata");
                    }
                    sampleRate = bank.getInt(metadataCursor);
                }
                case 3 -> { // Loop range, end stored inclusive and made exclusive here
                    if (valueBytes != 8) {
                        throw new IOException("Invalid sound loop metadata");
                    }
                    final int start = bank.getInt(metadataCursor);
                    // A stored end of 99 becomes 100; the end may equal sampleFrames, but the
                    // range must not be empty.
                    final long end = Integer.toUnsignedLong(bank.getInt(metadataCursor + 4)) + 1;
                    if (start < 0 || end > sampleFrames || start >= end) {
                        throw new IOException("Invalid Bedrock sound loop range");
                    }
                    loopStart = start;
                    loopEnd = (int) end;
                }
                // Unknown tags are skipped using their declared length.
                default -> {
                }
            }
            metadataCursor += valueBytes;
            more = (encoded & 1) != 0;
        }

        // Computed in long before the dimension checks, so a huge frame count is rejected instead
        // of overflowing.
        final long pcmBytes = (long) sampleFrames * channels * 2L;
        if (sampleFrames <= 0 || channels < 1 || channels > 2
            || sampleRate < 1000 || sampleRate > 192_000
            || pcmBytes > MAX_PCM_BYTES || dataBytes > audioBytes) {
            throw new IOException("Invalid Bedrock sound dimensions");
        }

        byte[] pcm;
        final int compressedOffset = (int) (audioOffset + dataBytes);
        if (format == 2) {
            // Format 2 needs pcmBytes after the data offset; trailing bytes are ignored.
            if (pcmBytes > audioBytes - dataBytes) {
                throw new IOException("Truncated Bedrock PCM sound");
            }
            pcm = Arrays.copyOfRange(data, compressedOffset, compressedOffset + (int) pcmBytes);
        } else {
            // Rounds up: 300 sample frames need 2 frames per channel, which in stereo is 2 * 2 *
            // 140 = 560 bytes.
            final long frameCount = (sampleFrames + FADPCM_FRAME_SAMPLES - 1L) / FADPCM_FRAME_SAMPLES;
            if (frameCount * channels * (long) FADPCM_FRAME_BYTES > audioBytes - dataBytes) {
                throw new IOException("Truncated Bedrock FADPCM sound");
            }
            pcm = new byte[(int) pcmBytes];
            final ByteBuffer output = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            int blockOffset = compressedOffset;
            // Each 256-sample block stores one frame per channel in turn, so blockOffset advances
            // 140 bytes after every channel.
            for (int firstSample = 0; firstSample < sampleFrames; firstSample += FADPCM_FRAME_SAMPLES) {
                for (int channel = 0; channel < channels; channel++) {
                    decodeFrame(bank, blockOffset, output, firstSample, sampleFrames, channel, channels);
                    blockOffset += FADPCM_FRAME_BYTES;
                }
            }
        }
        return new Audio(pcm, sampleRate, channels, sampleFrames, loopStart, loopEnd);
    }

    /**
     * Decodes one frame of one channel into up to 256 sample frames from firstSample; samples past
     * sampleCount are not written but still feed the prediction history.
     */
    private static void decodeFrame(
        final ByteBuffer bank, final int offset, final ByteBuffer output,
        final int firstSample, final int sampleCount, final int channel, final int channels
    ) {
        final int predictors = bank.getInt(offset);
        final int exponents = bank.getInt(offset + 4);
        int previous1 = bank.getShort(offset + 8);
        int previous2 = bank.getShort(offset + 10);
        for (int directGroup = 0; directGroup < 8; directGroup++) {
            // Predictor nibbles above 6 wrap, so 9 selects pair 2.
            final int group = (predictors >>> (directGroup * 4) & 0xf) % COEFFICIENTS.length;
            final int[] coefficients = COEFFICIENTS[group];
            // Exponent nibbles 0 to 15 give shifts of 22 down to 7, so the shift is always
            // positive.
            final int shift = 22 - (exponents >>> (directGroup * 4) & 0xf);
            for (int word = 0; word < 4; word++) {
                final int nibbles = bank.getInt(offset + 12 + (directGroup * 16) + word * 4);
                for (int nibble = 0; nibble < 8; nibble++) {
                    final int nibbleValue = nibbles >>> (nibble * 4) & 0xf;
                    // The nibble is put in the top bits and shifted arithmetically, which
                    // sign-extends it: nibble 0xF with exponent 0 gives 0xF0000000 >> 22 = -64.
                    final int signedDelta = (nibbleValue << 28) >> shift;
                    // With pair {0, 0} a delta of -64 yields -64 >> 6 = -1.
                    final int predicted = (previous1 * coefficients[0] - previous2 * coefficients[1] + signedDelta) >> 6;
                    final int value = Math.clamp(predicted, -32768, 32767);
                    final int frame = firstSample + directGroup * 32 + word * 8 + nibble;
                    if (frame < sampleCount) {
                        // In stereo, frame 3 of channel 1 lands at byte (3 * 2 + 1) * 2 = 14.
                        output.putShort(((frame * channels) + channel) * 2, (short) value);
                    }
                    previous2 = previous1;
                    previous1 = value;
                }
            }
        }
    }

    /**
     * samples is the frame count per channel; loopEnd is exclusive, and both loop fields are zero
     * without a loop entry.
     */
    record Audio(byte[] pcm, int sampleRate, int channels, int samples, int loopStart, int loopEnd) {}
}
