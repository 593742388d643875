/*
 * Gathers the per-frame inputs for the Bedrock lightmap from the client and returns them as one
 * BedrockLightmapParameters. The inputs are the dimension, clock time, weather, the darkness,
 * night vision and conduit effects, the gamma option and lightning flashes. The math itself is
 * left to BedrockLightmapMath. dimension works out which Bedrock dimension is current. It reads it
 * from the protocol layer on a Bedrock connection. Otherwise, when server rendering metadata is
 * active, it reads the client level's key. BedrockCloudFog also uses it.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapWeather;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import net.raphimc.viabedrock.protocol.data.enums.Dimension;
import net.raphimc.viabedrock.protocol.storage.ChunkTracker;
import net.raphimc.viabedrock.protocol.storage.GameSessionStorage;

import org.jetbrains.annotations.Nullable;

public final class BedrockLightmapExtractor {

    private BedrockLightmapExtractor() {
    }

    @Nullable
    public static BedrockLightmapParameters extract(final Minecraft minecraft, final float partialTick) {
        final ClientLevel level = minecraft.level;
        final LocalPlayer player = minecraft.player;
        final Dimension dimension = dimension(minecraft);
        // dimension already returns null when the level or player is missing, so this check also
        // covers the level and player used below.
        if (dimension == null) return null;
        // Any other dimension gets no parameters, so the caller has no Bedrock lightmap for it.
        if (dimension != Dimension.OVERWORLD && dimension != Dimension.NETHER) return null;

        final boolean nether = dimension == Dimension.NETHER;
        final var weather = (IBedrockLightmapWeather) level;
        final BedrockLightmapMath.Sky sky = BedrockLightmapMath.sky(
                nether,
                level.getOverworldClockTime(),
                level.getRainLevel(1.0F),
                weather.viaFabricPlusBedrock$thunder()
        );
        final float darkness = player.getEffectBlendFactor(MobEffects.DARKNESS, partialTick)
                * minecraft.options.darknessEffectScale().get().floatValue();
        // The darkness effect lowers gamma, and the result never goes below zero. For example,
        // gamma 0.5 with darkness 1.0 gives 0.0.
        final float gamma = Math.max(minecraft.options.gamma().get().floatValue() - darkness, 0.0F);
        final MobEffectInstance nightVision = player.getEffect(MobEffects.NIGHT_VISION);
        final MobEffectInstance conduit = player.getEffect(MobEffects.CONDUIT_POWER);
        final int duration = longestDuration(nightVision, conduit);
        // Without either effect the strength is 0. With one or both, the longer duration sets the
        // strength. A duration of 1 gives 0.7, and anything above 200 gives 1.0.
        final float vision = nightVision == null && conduit == null
                ? 0.0F
                : BedrockLightmapMath.nightVision(duration);
        // The last flag is true only in the overworld, with the lightning-flash option not hidden
        // and a sky flash counter above zero.
        return new BedrockLightmapParameters(
                BedrockLightmapMath.levels(nether),
                sky.color(),
                sky.factor(),
                gamma,
                BedrockLightmapMath.darknessPulse(level.getLevelData().getGameTime(), partialTick, darkness),
                vision,
                !nether
                        && !minecraft.options.hideLightningFlash().get()
                        && weather.viaFabricPlusBedrock$skyFlash() > 0
        );
    }

    /**
     * On a connection at BEDROCK_LATEST, the dimension comes from the ChunkTracker, but only once
     * both ChunkTracker and GameSessionStorage exist. Otherwise, the level's dimension identifier
     * must equal a Dimension key, and then only while metadata is active and a client connection
     * exists. An identifier with no matching key gives null.
     */
    @Nullable
    public static Dimension dimension(final Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) return null;
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        if (connection != null && connection.getProtocolInfo().serverProtocolVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            return connection.has(ChunkTracker.class) && connection.has(GameSessionStorage.class)
                    ? connection.get(ChunkTracker.class).getDimension()
                    : null;
        }
        if (!BedrockRenderingMetadata.active() || minecraft.getConnection() == null) return null;
        final String key = minecraft.level.dimension().identifier().toString();
        for (final Dimension dimension : Dimension.values()) {
            if (dimension.getKey().equals(key)) return dimension;
        }
        return null;
    }

    /**
     * A missing effect counts as 0. If either duration is -1, the result is -1, which nightVision
     * maps to full strength. Otherwise the larger duration wins.
     */
    private static int longestDuration(
            @Nullable final MobEffectInstance first,
            @Nullable final MobEffectInstance second
    ) {
        final int a = first != null ? first.getDuration() : 0;
        final int b = second != null ? second.getDuration() : 0;
        return a != -1 && b != -1 ? Math.max(a, b) : -1;
    }
}
