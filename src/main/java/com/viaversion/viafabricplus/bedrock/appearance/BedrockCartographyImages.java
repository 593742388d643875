/*
 * Prepares bundled map UI images: a background task decodes them from the built-in library,
 * re-encodes each as PNG, and then the client thread uploads them as dynamic textures. draw
 * prefers a texture of the same name supplied by a server resource pack and falls back to the
 * bundled one, returning false when neither exists, as happens while loading is still under way.
 * close releases the registered textures, and the closed flag makes a load that finishes late
 * register nothing.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.raphimc.viabedrock.protocol.rewriter.resourcepack.CartographyUiResourceRewriter;

/// Local map chrome used only when a server has no resource pack of its own.
public final class BedrockCartographyImages implements AutoCloseable {
    /**
     * Filled and cleared only on the client thread, because the upload step is posted through
     * Minecraft.execute.
     */
    private final Map<String, Image> images = new LinkedHashMap<>();
    private boolean closed;
    /**
     * Stays true until the upload callback runs on the client thread.
     */
    private boolean loading = true;

    public BedrockCartographyImages() {
        CompletableFuture.supplyAsync(() -> {
            Map<String, byte[]> bytes = new LinkedHashMap<>();
            try {
                BedrockResourceLibrary library = BedrockBuiltinAssets.load().library();
                for (String name : CartographyUiResourceRewriter.IMAGES) {
                    byte[] file = library.particleTexture("textures/ui/" + name);
                    if (file != null) {
                        BufferedImage image = BedrockParticleTexture.read(file);
                        // Images over 1024 pixels on a side are skipped here and again after
                        // decoding into NativeImage.
                        if (image.getWidth() <= 1024 && image.getHeight() <= 1024) {
                            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                            // NativeImage.read takes PNG data, so each image is re-encoded
                            // whatever format the library stored.
                            ImageIO.write(image, "png", encoded);
                            bytes.put(name, encoded.toByteArray());
                        }
                    }
                }
            } catch (Exception error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load bundled cartography images", error);
            }
            return bytes;
        }).thenAccept(bytes -> Minecraft.getInstance().execute(() -> {
            // Cleared before the closed check, so loading() reports completion even for a closed
            // instance.
            loading = false;
            if (closed) {
                return;
            }
            for (var entry : bytes.entrySet()) {
                try {
                    NativeImage pixels = NativeImage.read(entry.getValue());
                    if (pixels.getWidth() > 1024 || pixels.getHeight() > 1024) {
                        pixels.close();
                        continue;
                    }
                    // The random segment keeps identifiers distinct between instances, so close
                    // releases only this instance's textures.
                    Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock",
                        "cartography/" + UUID.randomUUID() + "/" + entry.getKey());
                    Minecraft.getInstance().getTextureManager()
                        .register(id, new DynamicTexture(id::toString, pixels));
                    images.put(entry.getKey(), new Image(id, pixels.getWidth(), pixels.getHeight()));
                } catch (Exception ignored) {
                }
            }
        }));
    }

    public boolean draw(GuiGraphicsExtractor graphics, String name, int x, int y, int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        Identifier server = Identifier.fromNamespaceAndPath("viabedrock", "textures/cartography/" + name + ".png");
        Optional<Resource> resource = minecraft.getResourceManager().getResource(server);
        // Only a texture whose pack source is SERVER counts; the same path from any other source
        // falls through to the bundled image.
        if (resource.isPresent() && resource.get().source().location().source() == PackSource.SERVER) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, server, x, y, 0, 0, width, height, width, height, width, height);
            return true;
        }
        Image image = images.get(name);
        if (image == null) {
            return false;
        }
        // The whole bundled image is used as the source region and scaled to the requested width
        // and height.
        graphics.blit(RenderPipelines.GUI_TEXTURED, image.id, x, y, 0, 0, width, height,
            image.width, image.height, image.width, image.height);
        return true;
    }

    public boolean loading() {
        return loading;
    }

    @Override
    public void close() {
        closed = true;
        for (Image image : images.values()) {
            Minecraft.getInstance().getTextureManager().release(image.id);
        }
        images.clear();
    }

    private record Image(Identifier id, int width, int height) {
    }
}
