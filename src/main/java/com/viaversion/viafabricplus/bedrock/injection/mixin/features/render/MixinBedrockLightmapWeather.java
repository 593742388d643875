/*
 * Exposes the client level's thunder level and sky flash time through IBedrockLightmapWeather.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ClientLevel.class)
public abstract class MixinBedrockLightmapWeather extends Level implements IBedrockLightmapWeather {
    @Shadow private int skyFlashTime;

    /**
     * This constructor exists only because the class extends Level. Mixin classes are never
     * constructed themselves, so these placeholder arguments are never used.
     */
    private MixinBedrockLightmapWeather() {
        super(null, null, null, null, false, false, 0L, 0);
    }

    @Override
    public float viaFabricPlusBedrock$thunder() {
        return this.thunderLevel;
    }

    @Override
    public int viaFabricPlusBedrock$skyFlash() {
        return skyFlashTime;
    }
}
