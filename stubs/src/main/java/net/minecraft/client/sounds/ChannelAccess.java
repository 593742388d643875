/*
 * Stand-in for Minecraft's ChannelAccess (plain stand-in of the host, see README): hands out the library's sources as
 * handles and runs every command on a source through its executor (the host's sound engine runs them at once).
 */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = ConcurrentHashMap.newKeySet();
    private final Library library;
    private final Executor executor;

    public ChannelAccess(final Library library, final Executor executor) {
        this.library = library;
        this.executor = executor;
    }

    /// A handle on a fresh source of the pool; completes with null when the pool has none left.
    public CompletableFuture<ChannelHandle> createHandle(final Library.Pool pool) {
        final CompletableFuture<ChannelHandle> result = new CompletableFuture<>();
        executor.execute(() -> {
            final Channel channel = library.acquireChannel(pool);
            if (channel == null) {
                result.complete(null);
                return;
            }
            final ChannelHandle handle = new ChannelHandle(channel);
            channels.add(handle);
            result.complete(handle);
        });
        return result;
    }

    /// Refreshes every source's stream and releases the sources that stopped.
    public void scheduleTick() {
        executor.execute(() -> channels.removeIf(handle -> {
            handle.channel.updateStream();
            if (handle.channel.stopped()) {
                handle.release();
                return true;
            }
            return false;
        }));
    }

    /// Releases every source.
    public void clear() {
        executor.execute(() -> {
            channels.forEach(ChannelHandle::release);
            channels.clear();
        });
    }

    /// The handles whose sources are in use.
    public List<ChannelHandle> handles() {
        return List.copyOf(channels);
    }

    public class ChannelHandle {
        private final Channel channel;
        private volatile boolean stopped;

        ChannelHandle(final Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public Channel channel() {
            return channel;
        }

        /// Runs the command on the source through the executor, unless the source was released.
        public void execute(final Consumer<Channel> command) {
            executor.execute(() -> {
                if (!stopped) {
                    command.accept(channel);
                }
            });
        }

        public void release() {
            if (!stopped) {
                stopped = true;
                library.releaseChannel(channel);
            }
        }
    }
}
