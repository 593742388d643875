/*
 * Replacement of extended ViaBedrock's InMemoryContent, written from the mod's calls: resource pack content held in
 * memory, filled file by file.
 */
package net.raphimc.viabedrock.api.resourcepack.content;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InMemoryContent extends Content {
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public InMemoryContent() {
    }

    public InMemoryContent(final Map<String, byte[]> files) {
        files.forEach(this::put);
    }

    @Override
    protected Map<String, byte[]> files() {
        return files;
    }

    public void put(final String path, final byte[] bytes) {
        files.put(path, bytes);
    }

    public void putString(final String path, final String text) {
        put(path, text.getBytes(StandardCharsets.UTF_8));
    }
}
