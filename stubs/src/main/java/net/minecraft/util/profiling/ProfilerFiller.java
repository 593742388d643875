/*
 * Stand-in for Minecraft's ProfilerFiller (plain stand-in of the host, see README): profiling does nothing.
 */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller NONE = new ProfilerFiller() {
    };
}
