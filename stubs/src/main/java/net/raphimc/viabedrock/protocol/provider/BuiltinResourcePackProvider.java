/*
 * Replacement of extended ViaBedrock's BuiltinResourcePackProvider, written from the mod's calls: the provider of
 * the resource packs a client has built in (laid under the server's packs). This base has none; a mod installs its
 * own through ViaBedrock.providers().
 */
package net.raphimc.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;
import java.util.List;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;

public class BuiltinResourcePackProvider {
    /// The built-in packs for the connection, bottom to top.
    public List<ResourcePack> load(final UserConnection user) throws IOException {
        return List.of();
    }
}
