/*
 * Adds a release operation to ChannelAccess that runs on the access's own executor. The handle is
 * removed from the channel set and released as one task queued on that executor, and the callback
 * follows it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockChannelAccess;

import java.util.Set;
import java.util.concurrent.Executor;

import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ChannelAccess.class)
public abstract class MixinBedrockChannelAccess implements IBedrockChannelAccess {
    @Shadow
    @Final
    private Set<ChannelAccess.ChannelHandle> channels;

    @Shadow
    @Final
    private Executor executor;

    @Override
    public void viaFabricPlusBedrock$release(ChannelAccess.ChannelHandle handle, Runnable afterRelease) {
        this.executor.execute(() -> {
            try {
                // The handle is released only if it was still in the set, so releasing the same
                // handle twice does nothing the second time.
                if (this.channels.remove(handle)) {
                    handle.release();
                }
            } finally {
                // The finally block runs the callback even when release throws or the handle was
                // already gone.
                afterRelease.run();
            }
        });
    }
}
