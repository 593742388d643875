/*
 * Exposes one release operation that takes a sound channel handle and a Runnable callback.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.client.sounds.ChannelAccess;

public interface IBedrockChannelAccess {

    void viaFabricPlusBedrock$release(ChannelAccess.ChannelHandle channelHandle, Runnable commandStreamCallback);
}
