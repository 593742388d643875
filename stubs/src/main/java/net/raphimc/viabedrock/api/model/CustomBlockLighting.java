/*
 * Replacement of extended ViaBedrock's CustomBlockLighting, written from the mod's calls: the lighting material of a
 * custom block face, read from the block model's "viabedrock_lighting" key {"ambient_occlusion": bool or intensity
 * 0-1 (default 1), "face_dimming": bool (default true)}.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

public record CustomBlockLighting(float ambientOcclusion, boolean faceDimming) {
    public CustomBlockLighting {
        ambientOcclusion = Float.isFinite(ambientOcclusion) ? Math.clamp(ambientOcclusion, 0.0F, 1.0F) : 0.0F;
    }

    public static CustomBlockLighting fromJson(final JsonObject json) {
        float ambientOcclusion = 1.0F;
        final JsonElement occlusion = json.get("ambient_occlusion");
        if (occlusion != null && occlusion.isJsonPrimitive()) {
            ambientOcclusion = occlusion.getAsJsonPrimitive().isBoolean()
                    ? occlusion.getAsBoolean() ? 1.0F : 0.0F
                    : occlusion.getAsFloat();
        }
        final boolean faceDimming = !json.has("face_dimming") || json.get("face_dimming").getAsBoolean();
        return new CustomBlockLighting(ambientOcclusion, faceDimming);
    }
}
