/*
 * Supplies ViaBedrock's built-in resource packs for a connection from a resource library obtained
 * through a replaceable loader.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;
import java.util.List;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.protocol.provider.BuiltinResourcePackProvider;

public final class ViaFabricPlusBuiltinResourcePackProvider extends BuiltinResourcePackProvider {
    private final LibraryLoader library;

    public ViaFabricPlusBuiltinResourcePackProvider() {
        // The default loader calls `BedrockBuiltinAssets.load()` again on every `load` call and
        // takes its library.
        this(() -> BedrockBuiltinAssets.load().library());
    }

    /**
     * Package-private so another library loader can be passed in place of the bundled assets.
     */
    ViaFabricPlusBuiltinResourcePackProvider(final LibraryLoader library) {
        this.library = library;
    }

    @Override
    public List<ResourcePack> load(final UserConnection user) throws IOException {
        // The connection is not used; each call returns the resource packs of whatever library the
        // loader returns, and its I/O errors pass through.
        return library.load().resourcePacks();
    }

    @FunctionalInterface
    interface LibraryLoader {
        BedrockResourceLibrary load() throws IOException;
    }
}
