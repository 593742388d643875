/*
 * Replacement of extended ViaBedrock's ResourcePack, written from the mod's calls: one Bedrock resource pack, its
 * content.
 */
package net.raphimc.viabedrock.api.resourcepack;

import net.raphimc.viabedrock.api.resourcepack.content.Content;

public final class ResourcePack {
    private final Content content;

    public ResourcePack(final Content content) {
        this.content = content;
    }

    public Content content() {
        return content;
    }
}
