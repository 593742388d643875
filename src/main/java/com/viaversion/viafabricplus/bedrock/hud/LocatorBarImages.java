/*
 * Resolves texture names to images and caches each image's size and resource source per id, so a
 * change of source forces a reload. Failures are remembered per id against the failing source,
 * which stops repeated loads and warnings until that source changes. Pixels are read only to
 * measure them and are then closed; drawing goes through the id. background draws the bar backdrop
 * as a nine-slice from the same cache.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.raphimc.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * Loads and caches locator textures from the resource manager, remembering failed loads per resource source.
 */
final class LocatorBarImages {
    /**
     * Access-ordered, so the first key is the least recently used; it is evicted once more than
     * 256 images are cached.
     */
    private final Map<Identifier, Image> images = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Insertion-ordered map from id to the source whose load failed, also trimmed to 256 by
     * dropping the oldest entry.
     */
    private final Map<Identifier, Object> failures = new LinkedHashMap<>();

    Image image(String texture) {
        Identifier id;
        // Names that cannot become a valid identifier yield null without logging.
        try {
            id = Identifier.parse(JsonUiProgram.textureId(texture));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            return null;
        }
        Image cached = images.get(id);
        // Compared by identity: an entry cached from a different source is loaded again.
        if (cached != null && cached.source() == resource.source()) {
            return cached;
        }
        if (failures.get(id) == resource.source()) {
            return null;
        }
        try (InputStream input = resource.open(); NativeImage pixels = NativeImage.read(input)) {
            // Images wider or taller than 4096 are treated as failed loads.
            if (pixels.getWidth() > 4096 || pixels.getHeight() > 4096) {
                throw new IOException("Locator texture exceeds size limits");
            }
            Image image = new Image(id, pixels.getWidth(), pixels.getHeight(), resource.source());
            images.put(id, image);
            if (images.size() > 256) {
                images.remove(images.keySet().iterator().next());
            }
            // A successful load clears any earlier failure for the id.
            failures.remove(id);
            return image;
        } catch (IOException | RuntimeException failure) {
            failures.put(id, resource.source());
            if (failures.size() > 256) {
                failures.remove(failures.keySet().iterator().next());
            }
            ViaFabricPlusBedrock.impl().logger().warn("Could not load native locator texture {}", id, failure);
            return null;
        }
    }

    void background(GuiGraphicsExtractor graphics, float x, float y, float width, float height) {
        Image image = image("textures/ui/locator_bg");
        if (image == null) {
            return;
        }
        // Nine-slice draw with a border of at most 5 pixels horizontally and 1 pixel vertically.
        float borderX = Math.min(5F, Math.min(width / 2F, image.width() / 2F));
        float borderY = Math.min(1F, Math.min(height / 2F, image.height() / 2F));
        // Four edges per axis split target and source into three bands each. For example, x 0,
        // width 182 and borderX 5 give target columns 0–5, 5–177 and 177–182, so only the middle
        // strips stretch.
        float[] targetX = {x, x + borderX, x + width - borderX, x + width};
        float[] targetY = {y, y + borderY, y + height - borderY, y + height};
        float[] sourceX = {0F, borderX, image.width() - borderX, image.width()};
        float[] sourceY = {0F, borderY, image.height() - borderY, image.height()};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                image.region(graphics, targetX[column], targetY[row],
                        targetX[column + 1] - targetX[column], targetY[row + 1] - targetY[row],
                        sourceX[column], sourceY[row], sourceX[column + 1] - sourceX[column],
                        sourceY[row + 1] - sourceY[row], -1);
            }
        }
    }

    void clear() {
        images.clear();
        failures.clear();
    }

    record Image(Identifier id, int width, int height, Object source) {
        /**
         * Draws the whole texture stretched to the target rectangle.
         */
        void draw(GuiGraphicsExtractor graphics, float x, float y, float width, float height, int color) {
            region(graphics, x, y, width, height, 0F, 0F, this.width, this.height, color);
        }

        void region(GuiGraphicsExtractor graphics, float x, float y, float width, float height,
                    float u, float v, float sourceWidth, float sourceHeight, int color) {
            // Skips non-finite or zero-sized targets and empty source regions.
            if (!Float.isFinite(width) || !Float.isFinite(height)
                    || width == 0F || height == 0F || sourceWidth <= 0F || sourceHeight <= 0F) {
                return;
            }
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(x, y);
                // The region is blitted at its own pixel size and the matrix scales it to the
                // target; for example, 64 source pixels into 16 scales by 0.25. The pop in finally
                // keeps the scale from affecting later draws.
                graphics.pose().scale(width / sourceWidth, height / sourceHeight);
                graphics.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, u, v,
                        (int) sourceWidth, (int) sourceHeight, (int) sourceWidth, (int) sourceHeight,
                        this.width, this.height, color);
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }
}
