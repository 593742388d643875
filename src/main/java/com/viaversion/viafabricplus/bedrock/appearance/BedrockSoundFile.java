/*
 * Decodes a Bedrock sound file into a BedrockSoundBank.Audio of 16-bit little-endian PCM, choosing
 * the decoder from the first four bytes: FSB5 banks go to BedrockSoundBank.read, RIFF files to
 * WaveSound and Ogg streams to vorbis. The Vorbis path first walks every Ogg page with pageEnd to
 * check the framing and take the total sample count from the final page. It sizes the PCM buffer
 * from that count and only then decodes with JOrbisAudioStream, requiring the buffer to end up
 * exactly full.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.sounds.JOrbisAudioStream;
import net.raphimc.viabedrock.api.resourcepack.WaveSound;

final class BedrockSoundFile {
    private BedrockSoundFile() {
    }

    static BedrockSoundBank.Audio read(final byte[] bytes) throws IOException {
        // Fewer than four bytes cannot hold the magic read at offset 0, and the upper cap is 32
        // MiB.
        if (bytes == null || bytes.length < 4 || bytes.length > 33554432) {
            throw new IOException("Missing or oversized Bedrock sound file");
        }
        final ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Magic numbers read little-endian: "FSB5", "OggS" and "RIFF"
        return switch (data.getInt(0)) {
            case 0x35425346 -> BedrockSoundBank.read(bytes);
            case 0x5367674f -> vorbis(bytes, data);
            case 0x46464952 -> {
                final WaveSound.Audio wave = WaveSound.read(bytes);
                yield new BedrockSoundBank.Audio(wave.pcm(), wave.sampleRate(), wave.channels(), wave.frames(), 0, 0);
            }
            default -> throw new IOException("Unsupported Bedrock sound file format");
        };
    }

    private static BedrockSoundBank.Audio vorbis(final byte[] bytes, final ByteBuffer data) throws IOException {
        final int first = pageEnd(data, 0);
        // The first packet starts after the 27-byte page header and its lacing table, one byte per
        // segment counted at offset 26, so a page with one segment puts it at offset 28.
        final int header = 27 + Byte.toUnsignedInt(data.get(26));
        // Identification packet: type 1 followed by "vorbis" and version 0
        if (data.get(5) != 2 || first - header < 30 || data.get(header) != 1
                || data.getInt(header + 1) != 0x62726f76 || data.getShort(header + 5) != 0x7369
                || data.getInt(header + 7) != 0 || (data.get(header + 29) & 1) == 0) {
            throw new IOException("Invalid Bedrock Vorbis identification header");
        }
        final int channels = Byte.toUnsignedInt(data.get(header + 11));
        final int rate = data.getInt(header + 12);
        // Low nibble and high nibble are the two block-size exponents, which must satisfy 6 <= low
        // <= high <= 13. For example, 0xB8 gives blocks of 2^8 = 256 and 2^11 = 2048 samples.
        final int blocks = Byte.toUnsignedInt(data.get(header + 28));
        if (channels < 1 || channels > 2 || rate < 1000 || rate > 192000
                || (blocks & 15) < 6 || blocks >>> 4 > 13 || (blocks & 15) > blocks >>> 4) {
            throw new IOException("Unsupported Bedrock Vorbis dimensions");
        }
        // Every later page must carry this serial and a sequence number one above the page before
        // it.
        final int serial = data.getInt(14);
        long samples = -1;
        int sequence = data.getInt(18);
        // Walk every page; the last page's granule position gives the total sample count
        for (int cursor = 0; cursor < bytes.length; sequence++) {
            final int end = pageEnd(data, cursor);
            final int flags = Byte.toUnsignedInt(data.get(cursor + 5));
            // Only flag bits 0 to 2 are allowed, bit 2 is accepted only on the first page, and bit
            // 4 is accepted only on the page that ends exactly at the buffer end.
            if (data.getInt(cursor + 14) != serial || data.getInt(cursor + 18) != sequence
                    || (flags & ~7) != 0 || cursor != 0 && (flags & 2) != 0
                    || (flags & 4) != 0 && end != bytes.length) {
                throw new IOException("Invalid Bedrock Vorbis page sequence");
            }
            if (end == bytes.length) {
                if ((flags & 4) == 0) {
                    throw new IOException("Truncated Bedrock Vorbis stream");
                }
                // The granule position at offset 6 of the final page is read as the total number
                // of samples per channel.
                samples = data.getLong(cursor + 6);
            }
            cursor = end;
        }
        final long size = samples * channels * 2L;
        // Bounding samples by division first keeps the long product from overflowing. For example,
        // 1000 stereo samples need 4000 bytes.
        if (samples <= 0 || samples > BedrockSoundBank.MAX_PCM_BYTES / (channels * 2) || size > BedrockSoundBank.MAX_PCM_BYTES) {
            throw new IOException("Invalid Bedrock Vorbis sample count");
        }
        final ByteBuffer pcm = ByteBuffer.allocate((int) size).order(ByteOrder.LITTLE_ENDIAN);
        try (JOrbisAudioStream stream = new JOrbisAudioStream(new ByteArrayInputStream(bytes))) {
            if (stream.getFormat().getChannels() != channels || stream.getFormat().getSampleRate() != rate) {
                throw new IOException("Inconsistent Bedrock Vorbis format");
            }
            // Each float is scaled by 32768 and clamped, so 1.0 becomes 32767. More samples than
            // counted overflow the buffer, and that runtime exception is wrapped below.
            while (stream.readChunk(sample -> {
                if (!Float.isFinite(sample)) {
                    throw new IllegalArgumentException("Non-finite Vorbis sample");
                }
                pcm.putShort((short) Math.clamp(Math.round(sample * 32768.0F), Short.MIN_VALUE, Short.MAX_VALUE));
            })) {
            }
            if (pcm.hasRemaining()) {
                throw new IOException("Incomplete Bedrock Vorbis samples");
            }
        } catch (final RuntimeException e) {
            throw new IOException("Invalid Bedrock Vorbis stream", e);
        }
        return new BedrockSoundBank.Audio(pcm.array(), rate, channels, (int) samples, 0, 0);
    }

    private static int pageEnd(final ByteBuffer data, final int cursor) throws IOException {
        // Widening to long keeps cursor + 27 from overflowing. The page must start with "OggS" and
        // version 0.
        if (cursor + 27L > data.limit() || data.getInt(cursor) != 0x5367674f || data.get(cursor + 4) != 0) {
            throw new IOException("Invalid Bedrock Ogg page header");
        }
        final int segments = Byte.toUnsignedInt(data.get(cursor + 26));
        int end = cursor + 27 + segments;
        if (end > data.limit()) {
            throw new IOException("Truncated Bedrock Ogg segment table");
        }
        for (int i = 0; i < segments; i++) {
            // Each lacing value, from 0 to 255, adds that many body bytes to the page.
            end += Byte.toUnsignedInt(data.get(cursor + 27 + i));
        }
        if (end > data.limit()) {
            throw new IOException("Truncated Bedrock Ogg page");
        }
        return end;
    }
}
