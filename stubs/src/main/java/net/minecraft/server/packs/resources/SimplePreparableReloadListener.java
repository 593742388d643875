/*
 * Stand-in for Minecraft's SimplePreparableReloadListener (plain stand-in of the host, see README): prepares, then
 * applies, on the calling thread.
 */
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {

    protected abstract T prepare(ResourceManager resources, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resources, ProfilerFiller profiler);

    @Override
    public void reload(final ResourceManager resources) {
        apply(prepare(resources, ProfilerFiller.NONE), resources, ProfilerFiller.NONE);
    }
}
