/*
 * Stand-in for Minecraft's SoundBuffer (plain stand-in of the host, see README): a whole sound's PCM kept in memory;
 * no OpenAL buffer is ever made, discarding it only drops the data.
 */
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    private final AudioFormat format;
    private ByteBuffer data;

    public SoundBuffer(final ByteBuffer data, final AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    public AudioFormat format() {
        return format;
    }

    /// The PCM bytes left, or 0 once discarded.
    public int size() {
        return data == null ? 0 : data.remaining();
    }

    public boolean discarded() {
        return data == null;
    }

    public void discardAlBuffer() {
        data = null;
    }
}
