/*
 * Stand-in for Minecraft's PacketUtils (plain stand-in of the host, see README): the host handles packets only on the
 * client thread and refuses them elsewhere.
 */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketProcessor;

public final class PacketUtils {

    private PacketUtils() {
    }

    public static <T extends PacketListener> void ensureRunningOnSameThread(final Packet<T> packet, final T listener,
                                                                            final PacketProcessor processor) {
        if (!processor.isSameThread()) {
            throw new IllegalStateException("Packet " + packet.getClass().getSimpleName() + " handled off the client thread");
        }
    }
}
