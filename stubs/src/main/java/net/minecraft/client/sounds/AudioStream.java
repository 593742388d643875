/*
 * Stand-in for Minecraft's AudioStream (plain stand-in of the host, see README): PCM audio read in chunks.
 */
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /// Up to the given number of bytes of PCM, whole frames; empty or null once the stream is exhausted.
    ByteBuffer read(int size) throws IOException;
}
