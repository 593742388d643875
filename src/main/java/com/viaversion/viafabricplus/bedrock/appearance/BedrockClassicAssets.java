/*
 * Runs classic skin pack reads and actor animation reads on the common async pool, serving
 * geometry models from the bundled asset library. The model source loads that library only on its
 * first lookup. Checked exceptions are wrapped in CompletionException, so every returned future
 * completes exceptionally instead of throwing to the caller.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class BedrockClassicAssets {
    private BedrockClassicAssets() {
    }

    public static CompletableFuture<BedrockClassicSkinPack> load(Path path) {
        return load(source -> BedrockClassicSkinPack.read(path, source));
    }

    static CompletableFuture<BedrockClassicSkinPack> loadAccount(String name, Map<String, byte[]> files) {
        return load(source -> BedrockClassicSkinPack.readAccountPack(name, files, source));
    }

    private static CompletableFuture<BedrockClassicSkinPack> load(PackReader reader) {
        return CompletableFuture.supplyAsync(() -> {
            BedrockClassicModel.ModelSource source = new BedrockClassicModel.ModelSource() {
                // Cached per source, so one pack read asks BedrockBuiltinAssets for the library at
                // most once.
                private BedrockBuiltinAssets.Contents library;

                @Override
                public JsonObject find(String identifier) throws IOException {
                    if (library == null) {
                        library = BedrockBuiltinAssets.load();
                    }
                    return library.model(identifier);
                }
            };
            try {
                BedrockClassicSkinPack pack = reader.read(source);
                // Animations for each skin that declares any are parsed and discarded, so a broken
                // animation fails the whole pack future now and not later at use.
                for (BedrockClassicSkinPack.Skin skin : pack.skins()) {
                    if (!skin.options().animations().isEmpty()) {
                        BedrockActorAnimation.read(BedrockBuiltinAssets.load().library(), skin.options());
                    }
                }
                return pack;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    public static CompletableFuture<BedrockActorAnimation> animations(BedrockClassicOptions options) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return BedrockActorAnimation.read(BedrockBuiltinAssets.load().library(), options);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    @FunctionalInterface
    private interface PackReader {
        BedrockClassicSkinPack read(BedrockClassicModel.ModelSource source) throws IOException;
    }
}
