/*
 * Decides whether Bedrock-style cloud fog should be drawn this frame. active reads the live client
 * state: dimension, cloud setting, fluid at the camera, weather, blindness or darkness on the
 * camera entity, boss-bar fog and render distance. It passes these to supported, a pure check that
 * needs every condition to hold.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.raphimc.viabedrock.protocol.data.enums.Dimension;

import org.jetbrains.annotations.Nullable;

public final class BedrockCloudFog {

    private BedrockCloudFog() {
    }

    /**
     * Returns false when no Bedrock dimension is known. Because dimension returns null whenever
     * the level or player is missing, minecraft.level is non-null by the time it is read below.
     */
    public static boolean active(final Minecraft minecraft) {
        final Dimension dimension = BedrockLightmapExtractor.dimension(minecraft);
        if (dimension == null) return false;
        final Camera camera = minecraft.gameRenderer.mainCamera();
        final boolean obscured = camera.entity() instanceof LivingEntity entity
                && (entity.hasEffect(MobEffects.BLINDNESS) || entity.hasEffect(MobEffects.DARKNESS));
        return supported(
                dimension,
                minecraft.options.getCloudStatus(),
                camera.getFluidInCamera(),
                minecraft.level.getRainLevel(1.0F),
                minecraft.level.getThunderLevel(1.0F),
                obscured,
                minecraft.gui.hud.getBossOverlay().shouldCreateWorldFog(),
                minecraft.options.getEffectiveRenderDistance()
        );
    }

    /**
     * Needs the overworld, fancy clouds, no fluid at the camera, rain and thunder both at or below
     * zero, no blindness or darkness, no boss-bar fog and at least 5 effective chunks. For
     * example, a render distance of 4 alone gives false.
     */
    static boolean supported(
            @Nullable final Dimension dimension,
            final CloudStatus clouds,
            final FogType fluid,
            final float rain,
            final float thunder,
            final boolean obscured,
            final boolean bossFog,
            final int effectiveChunks
    ) {
        return dimension == Dimension.OVERWORLD
               && clouds == CloudStatus.FANCY
               && fluid == FogType.NONE
               && rain <= 0.0F
               && thunder <= 0.0F
               && !obscured
               && !bossFog
               && effectiveChunks >= 5;
    }
}
