/*
 * Stand-in for Minecraft's PacketProcessor (plain stand-in of the host, see README): the thread packets are handled on.
 */
package net.minecraft.network;

public class PacketProcessor {
    private final Thread thread;

    public PacketProcessor(final Thread thread) {
        this.thread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }
}
