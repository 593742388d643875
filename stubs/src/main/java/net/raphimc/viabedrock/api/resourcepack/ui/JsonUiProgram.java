/*
 * Replacement of extended ViaBedrock's JsonUiProgram, written from the mod's calls: only the mapping of a Bedrock UI
 * texture path to the Java resource id under which the server's packs are served ("viabedrock" namespace, png file).
 */
package net.raphimc.viabedrock.api.resourcepack.ui;

import java.util.Locale;

public final class JsonUiProgram {
    private static final String NAMESPACE = "viabedrock";
    private static final String EXTENSION = ".png";

    private JsonUiProgram() {
    }

    /// The Java resource id string of a Bedrock texture path such as "textures/ui/locator_bg"; the path is lowercased,
    /// its separators made forward slashes, leading slashes dropped and ".png" added when it has no extension.
    public static String textureId(final String texture) {
        String path = texture.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        final int slash = path.lastIndexOf('/');
        if (path.indexOf('.', slash + 1) < 0) {
            path += EXTENSION;
        }
        return NAMESPACE + ":" + path;
    }
}
