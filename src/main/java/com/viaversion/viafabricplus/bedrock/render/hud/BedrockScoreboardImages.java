/*
 * Loads scoreboard image metadata from a server resource pack during resource reloads and offers
 * it for lookup by a title's font. prepare installs a fresh empty State at once, reads the chosen
 * server-pack copy of the JSON, validates it, and checks that every referenced texture and font
 * file resolves to that same pack. apply publishes the images only if that State is still current,
 * so a clear or a later reload in between discards the result. Any size, parse or validation
 * failure yields an empty map instead of an error.
 */
package com.viaversion.viafabricplus.bedrock.render.hud;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class BedrockScoreboardImages extends SimplePreparableReloadListener<BedrockScoreboardImages.Prepared> {
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "scoreboard_ui.json");
    /**
     * Atomic because prepare and apply can run on different threads and apply must publish only if
     * nothing replaced the State in between.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(Map.of()));

    /**
     * A title matches only when its text is exactly that one character, it has no siblings, and
     * its font is a resource font; the font id is the map key.
     */
    public static @org.jetbrains.annotations.Nullable Image image(final Component title) {
        if ("\ue000".equals(title.getString())
            && title.getSiblings().isEmpty()
            && title.getStyle().getFont() instanceof final FontDescription.Resource font) {
            return STATE.get().images.get(font.id());
        }
        return null;
    }

    /**
     * Swapping in a new State also makes the compareAndSet in a pending apply fail, so an
     * in-flight reload cannot bring images back.
     */
    public static void clear() {
        STATE.set(new State(Map.of()));
    }

    @Override
    protected Prepared prepare(final ResourceManager manager, final ProfilerFiller profiler) {
        // The new State empties lookups for the rest of the reload, and its object identity marks
        // this reload for the check in apply.
        final State next = new State(Map.of());
        STATE.set(next);
        final List<Resource> resources = manager.getResourceStack(LOCATION);
        // Walks the stack from its last entry, skipping non-server sources; the first server copy
        // reached decides the result, because every path inside the loop returns.
        for (int i = resources.size() - 1; i >= 0; i--) {
            final Resource resource = resources.get(i);
            if (resource.source().location().source() != PackSource.SERVER) {
                continue;
            }
            try (InputStream input = resource.open()) {
                // Reads one byte past the 32 KiB limit to detect oversize: 32768 bytes are
                // accepted and 32769 are rejected.
                final byte[] bytes = input.readNBytes((32 * 1024) + 1);
                if (bytes.length > 32 * 1024) {
                    return new Prepared(next, Map.of());
                }
                final Map<Identifier, Image> images = parse(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)));
                // A font id such as viabedrock:scoreboard/x is checked as
                // viabedrock:font/scoreboard/x.json, so the glyph definition must come from the
                // same pack as the metadata.
                for (final Image image : images.values()) {
                    if (!sameServerPack(manager, resource, image.texture)
                        || !sameServerPack(manager, resource, image.font.withPrefix("font/").withSuffix(".json"))
                        || (image.background != null && !sameServerPack(manager, resource, image.background.texture))) {
                        return new Prepared(next, Map.of());
                    }
                }
                return new Prepared(next, images);
            } catch (final IOException | RuntimeException ignored) {
                return new Prepared(next, Map.of());
            }
        }
        return new Prepared(next, Map.of());
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resourceManager, final ProfilerFiller filler) {
        // Compares by identity, so only the State that this prepare installed can be replaced.
        STATE.compareAndSet(prepared.pending, new State(prepared.images));
    }

    private static boolean sameServerPack(
        final ResourceManager manager,
        final Resource metadata,
        final Identifier location
    ) {
        final Optional<Resource> resource = manager.getResource(location);
        // A missing resource counts as a mismatch; pack sources are compared by reference.
        return resource.isPresent() && resource.get().source() == metadata.source();
    }

    static Map<Identifier, Image> parse(final JsonElement element) {
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Invalid scoreboard image metadata");
        }
        final JsonObject object = element.getAsJsonObject();
        // Passing equal bounds to integer makes format and protocol accept exactly one value each,
        // and the image list is capped at 64 entries.
        if (integer(object.get("format"), 1, 1) != 1
            || integer(object.get("bedrock_protocol"), 2193, 2193) != 2193
            || !object.has("images")
            || !object.get("images").isJsonArray()
            || object.getAsJsonArray("images").size() > 64) {
            throw new IllegalArgumentException("Unsupported scoreboard image metadata");
        }

        final Map<Identifier, Image> images = new LinkedHashMap<>();
        for (final JsonElement entry : object.getAsJsonArray("images")) {
            final JsonObject image = entry.getAsJsonObject();
            final String fontName = image.get("font").getAsString();
            final String textureName = image.get("texture").getAsString();
            // The texture is derived from the font id: viabedrock:scoreboard/<hex> needs
            // viabedrock:textures/scoreboard/<hex>.png.
            if (!fontName.matches("viabedrock:scoreboard/[a-f0-9]{64}")
                || !textureName.equals(fontName.replace("viabedrock:", "viabedrock:textures/") + ".png")) {
                throw new IllegalArgumentException("Invalid scoreboard image identifier");
            }
            final Identifier font = Identifier.parse(fontName);
            final Background background;
            if (image.has("background")) {
                final JsonObject panel = image.getAsJsonObject("background");
                final String backgroundTexture = panel.get("texture").getAsString();
                // The background must sit next to the image texture, with ".png" replaced by
                // "_background.png".
                if (!backgroundTexture.equals(textureName.replace(".png", "_background.png"))) {
                    throw new IllegalArgumentException("Invalid scoreboard background identifier");
                }
                final float alpha = panel.get("alpha").getAsFloat();
                // Alpha must lie in (0, 1], so 0, negative values, NaN and infinities are all
                // rejected.
                if (!Float.isFinite(alpha) || alpha <= 0F || alpha > 1F) {
                    throw new IllegalArgumentException("Invalid scoreboard background alpha");
                }
                background = new Background(
                    Identifier.parse(backgroundTexture),
                    alpha,
                    integer(panel.get("base_width"), 1, 1024),
                    integer(panel.get("base_height"), 1, 1024),
                    integer(panel.get("slice"), 0, 512),
                    integer(panel.get("padding_x"), 0, 1024),
                    integer(panel.get("padding_y"), 0, 1024),
                    integer(panel.get("row_offset_x"), -1024, 1024),
                    integer(panel.get("row_offset_y"), -1024, 1024)
                );
                // Opposite slices must fit the base image; for example base 16x12 allows a slice
                // of up to 6, and 7 is rejected.
                if (background.slice * 2 > Math.min(background.baseWidth, background.baseHeight)) {
                    throw new IllegalArgumentException("Scoreboard background slice exceeds its base dimensions");
                }
            } else {
                background = null;
            }
            final Image definition = new Image(
                font,
                Identifier.parse(textureName),
                integer(image.get("width"), 1, 1024),
                integer(image.get("height"), 1, 1024),
                integer(image.get("offset_x"), -1024, 1024),
                integer(image.get("offset_y"), -1024, 1024),
                integer(image.get("row_height"), 1, 64),
                background,
                integer(image.get("source_width"), 1, 4096),
                integer(image.get("source_height"), 1, 4096),
                bool(image.get("keep_ratio"))
            );
            // putIfAbsent rejects a second entry with the same font instead of overwriting the
            // first.
            if (images.putIfAbsent(font, definition) != null) {
                throw new IllegalArgumentException("Duplicate scoreboard image font");
            }
        }
        // Returns an immutable map whose iteration order is not the insertion order.
        return Map.copyOf(images);
    }

    private static boolean bool(final JsonElement value) {
        // Only a JSON boolean is accepted; the string "true" fails.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Expected scoreboard image boolean");
        }
        return value.getAsBoolean();
    }

    private static int integer(final JsonElement value, final int min, final int max) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected scoreboard image integer");
        }
        // intValueExact throws on fractions or values outside the int range, so 2.0 gives 2 while
        // 2.5 throws an ArithmeticException, which prepare also catches.
        final int result = value.getAsBigDecimal().intValueExact();
        if (result < min || result > max) {
            throw new IllegalArgumentException("Scoreboard image value exceeds bounds");
        }
        return result;
    }

    /**
     * Identity matters here rather than contents: two empty States are different objects to
     * compareAndSet.
     */
    record State(Map<Identifier, Image> images) {
    }

    /**
     * Carries the State installed by prepare so apply can tell whether it is still current.
     */
    record Prepared(State pending, Map<Identifier, Image> images) {
    }

    public record Image(
        Identifier font,
        Identifier texture,
        int width,
        int height,
        int offsetX,
        int offsetY,
        int rowHeight,
        @org.jetbrains.annotations.Nullable Background background,
        int sourceWidth,
        int sourceHeight,
        boolean keepRatio
    ) {
    }

    public record Background(
        Identifier texture,
        float alpha,
        int baseWidth,
        int baseHeight,
        int slice,
        int paddingX,
        int paddingY,
        int rowOffsetX,
        int rowOffsetY
    ) {
    }
}
