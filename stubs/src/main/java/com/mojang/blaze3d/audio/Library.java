/*
 * Stand-in for Minecraft's Library (plain stand-in of the host, see README): the sound device's sources, split in a
 * pool for static sounds and one for streamed sounds, each with a fixed number of sources. No device is opened. A
 * subclass may make the sources (a test's, as the sound mixins extend them).
 */
package com.mojang.blaze3d.audio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Library {
    private final Map<Pool, Integer> limits = new EnumMap<>(Pool.class);
    private final Map<Pool, List<Channel>> active = new EnumMap<>(Pool.class);
    private int nextSource = 1;

    public Library(final int staticSources, final int streamingSources) {
        limits.put(Pool.STATIC, staticSources);
        limits.put(Pool.STREAMING, streamingSources);
        active.put(Pool.STATIC, new ArrayList<>());
        active.put(Pool.STREAMING, new ArrayList<>());
    }

    /// A fresh source from the pool, or null when all its sources are in use.
    public synchronized Channel acquireChannel(final Pool pool) {
        final List<Channel> channels = active.get(pool);
        if (channels.size() >= limits.get(pool)) {
            return null;
        }
        final Channel channel = createChannel(nextSource++);
        channels.add(channel);
        return channel;
    }

    /// A new source with the given number.
    protected Channel createChannel(final int source) {
        return new Channel(source);
    }

    public synchronized void releaseChannel(final Channel channel) {
        for (final List<Channel> channels : active.values()) {
            if (channels.remove(channel)) {
                channel.destroy();
                return;
            }
        }
    }

    /// The sources in use, static ones first.
    public synchronized List<Channel> channels() {
        final List<Channel> channels = new ArrayList<>(active.get(Pool.STATIC));
        channels.addAll(active.get(Pool.STREAMING));
        return channels;
    }

    public synchronized void cleanup() {
        for (final List<Channel> channels : active.values()) {
            channels.forEach(Channel::destroy);
            channels.clear();
        }
    }

    public enum Pool {
        STATIC, STREAMING
    }
}
