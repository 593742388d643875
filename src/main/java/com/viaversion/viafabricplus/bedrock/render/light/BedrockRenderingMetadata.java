/*
 * Reload listener that turns on Bedrock rendering when a server-provided resource pack carries
 * valid viabedrock client_rendering.json metadata. The outcome is worked out in prepare, and apply
 * publishes it into a shared atomic state. The static active and clear methods read and reset that
 * state. BedrockLightmapExtractor checks it before it maps level keys to Bedrock dimensions.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BedrockRenderingMetadata extends SimplePreparableReloadListener<BedrockRenderingMetadata.Prepared> {

    private static final Logger LOGGER = LogManager.getLogger("Bedrock rendering metadata");
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "client_rendering.json");
    /**
     * Shared across threads. apply's compare-and-set relies on identity, so each change stores a
     * new State instance.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(false));

    public static boolean active() {
        return STATE.get().active;
    }

    public static void clear() {
        STATE.set(new State(false));
    }

    @Override
    protected Prepared prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        // A fresh state instance lets apply() detect a clear() that happened during the reload.
        final State pending = STATE.updateAndGet(previous -> new State(previous.active));
        // Only resources whose pack source is SERVER count. Others are skipped.
        for (final Resource resource : resources.getResourceStack(LOCATION)) {
            if (resource.source().location().source() != PackSource.SERVER) continue;
            try (final InputStream input = resource.open()) {
                // Reads at most 513 bytes, so a file over 512 bytes is detected and skipped
                // without reading it all. The first resource that passes the check decides the
                // result.
                final byte[] content = input.readNBytes(512 + 1);
                if (content.length > 512) continue;
                final JsonElement metadata = JsonParser.parseString(
                        new String(content, StandardCharsets.UTF_8)
                );
                if (supported(metadata)) return new Prepared(pending, true);
            } catch (IOException | RuntimeException error) {
                LOGGER.debug("Ignoring invalid Bedrock rendering metadata", error);
            }
        }
        return new Prepared(pending, false);
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        // Publishes the result only if STATE still holds the instance this reload created. A
        // clear, or a newer prepare in between, leaves STATE as it is.
        STATE.compareAndSet(prepared.pending, new State(prepared.supported));
    }

    record State(boolean active) {
    }

    record Prepared(State pending, boolean supported) {
    }

    /**
     * Needs a JSON object whose format is 1 and whose bedrock_protocol is 2193.
     */
    static boolean supported(final JsonElement metadata) {
        return metadata.isJsonObject()
                && numberMatches(metadata.getAsJsonObject().get("format"), 1)
                && numberMatches(metadata.getAsJsonObject().get("bedrock_protocol"), 2193);
    }

    /**
     * The comparison is numeric through BigDecimal.compareTo, so 1.0 matches 1. A missing key
     * gives null and is rejected, and so is a string such as "1".
     */
    private static boolean numberMatches(final JsonElement value, final int expected) {
        return value != null
                && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber()
                && value.getAsBigDecimal().compareTo(BigDecimal.valueOf(expected)) == 0;
    }
}
