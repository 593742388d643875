/*
 * Loads Bedrock custom block properties and culling definitions from "custom_blocks.json" and
 * "block_culling.json" during a resource reload and publishes them as one static snapshot for
 * readers. `prepare` swaps in a fresh copy of the current snapshot as a reservation. `apply`
 * publishes only if that reservation is still current, so a reload that a later reload or `clear`
 * overtook changes nothing. Each file comes only from the highest server-sourced pack that
 * provides it. Read or decode failures are logged and leave that file's map empty.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Reloads Bedrock block metadata from server resource packs and swaps it in atomically.
public final class BedrockCustomBlockResources extends SimplePreparableReloadListener<BedrockCustomBlockResources.Prepared> {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock custom blocks");
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "custom_blocks.json");
    /**
     * Starts with both maps empty, so readers get empty maps until an apply succeeds.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(Map.of(), Map.of()));

    /**
     * Returns the definitions of the last published snapshot.
     */
    public static Map<Integer, CustomBlockProperties> current() {
        return STATE.get().definitions();
    }

    /**
     * Installing a new instance also invalidates any pending reservation, so a reload already in
     * progress cannot bring old data back.
     */
    public static void clear() {
        STATE.set(new State(Map.of(), Map.of()));
    }

    @Override
    protected Prepared prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        // Reserve a fresh snapshot instance so apply can tell whether a newer reload or clear happened meanwhile.
        final State pending = STATE.updateAndGet(current -> new State(current.definitions(), current.culling()));
        // The two files are read independently, so a failure in one leaves only that map empty.
        return new Prepared(
                pending,
                read(resources, LOCATION, CustomBlockProperties::decode),
                read(
                        resources,
                        Identifier.fromNamespaceAndPath("viabedrock", "block_culling.json"),
                        CustomBlockCulling::decode
                )
        );
    }

    /**
     * Returns the culling definitions of the same published snapshot that `current` reads.
     */
    public static Map<Integer, CustomBlockCulling.Definition> currentCulling() {
        return STATE.get().culling();
    }

    private static <T> Map<Integer, T> read(
            final ResourceManager resources,
            final Identifier location,
            final Function<JsonElement, Map<Integer, T>> decoder
    ) {
        // Only the topmost server-provided pack is read; client packs are ignored.
        final List<Resource> stack = resources.getResourceStack(location);
        // Walks the stack from the end, so the first server-sourced entry found is the
        // highest-priority one.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Resource resource = stack.get(i);
            if (resource.source().location().source() != PackSource.SERVER) {
                continue;
            }
            try (final InputStream input = resource.open()) {
                // At most 8 << 20 = 8,388,608 bytes plus one are read, which detects oversize
                // input without reading all of it; exactly 8,388,608 bytes passes and 8,388,609
                // throws.
                final byte[] content = input.readNBytes((8 << 20) + 1);
                if (content.length > 8 << 20) {
                    throw new IOException("Custom block metadata exceeds the byte limit");
                }
                return decoder.apply(JsonParser.parseString(new String(content, StandardCharsets.UTF_8)));
            } catch (final IOException | RuntimeException error) {
                LOGGER.warn("Could not load Bedrock block metadata {}", location, error);
                return Map.of();
            }
        }
        // No server pack provides the file, so it counts as empty.
        return Map.of();
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        // Another resource reload may have reserved a newer snapshot; never let this stale one overwrite it.
        STATE.compareAndSet(prepared.pending(), new State(prepared.definitions(), prepared.culling()));
    }

    /**
     * `compareAndSet` compares by reference, not by the record's `equals`, which is why a new
     * instance with equal contents still works as a distinct reservation.
     */
    record State(
            Map<Integer, CustomBlockProperties> definitions,
            Map<Integer, CustomBlockCulling.Definition> culling
    ) {
    }

    /**
     * Holds the reserved snapshot instance together with the freshly decoded maps, so `apply` can
     * publish them only if the reservation still matches.
     */
    record Prepared(
            State pending,
            Map<Integer, CustomBlockProperties> definitions,
            Map<Integer, CustomBlockCulling.Definition> culling
    ) {
    }
}
