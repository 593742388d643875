/*
 * Supplies layout with text and image sizes, and draws label and image nodes using the Minecraft
 * font and the graphics pose stack. A node's text is resolved once from its JSON properties and
 * cached by node identity. Word wrapping is also cached per node, together with the component and
 * width it was computed for, so measuring in constrained and drawing in label reuse one wrap
 * result. retain evicts entries for nodes no longer reachable from the given roots, reset clears
 * both caches, and close also clears the portraits that prepare sets up and portrait draws.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** Measures and draws the label and image controls of a [NativeUiScene]. */
public final class NativeUiRenderer implements NativeUiLayout.Metrics {
    private final NativeUiActorPortraits portraits = new NativeUiActorPortraits();
    private final Font font;
    private final NativeUiImages images;
    /** Resolved, styled text per node. */
    private final Map<NativeUiScene.Node, Component> texts = new IdentityHashMap<>();
    /** Word-wrap output is cached until the component or available pixel width changes. */
    private final Map<NativeUiScene.Node, WrappedText> wrapped = new IdentityHashMap<>();

    public NativeUiRenderer(Font font, NativeUiImages images) {
        this.font = font;
        this.images = images;
    }

    /** Clears all cached text and wrapping. */
    public void reset() {
        texts.clear();
        wrapped.clear();
    }

    /**
     * Evicts component and wrapping entries for controls that left the layout.
     */
    public void retain(List<NativeUiScene.Node> roots) {
        // An identity set matches the identity-keyed caches: Node is a record, so two distinct
        // nodes with equal fields would be one element under equals, and retainAll would keep a
        // stale entry.
        Set<NativeUiScene.Node> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (NativeUiScene.Node root : roots) collect(root, live);
        texts.keySet().retainAll(live);
        wrapped.keySet().retainAll(live);
    }

    private static void collect(NativeUiScene.Node node, Set<NativeUiScene.Node> live) {
        live.add(node);
        for (NativeUiScene.Node child : node.children()) collect(child, live);
    }

    public void close() {
        reset();
        portraits.clear();
    }

    /** Prepares the actor portraits found under the root. */
    public void prepare(NativeUiScene.Node root) {
        portraits.prepare(root);
    }

    public void portrait(GuiGraphicsExtractor graphics, NativeUiLayout.Box box,
                  float mouseX, float mouseY, float partialTick, float alpha) {
        // Any alpha other than exactly 1 is rejected unless the node's renderer is
        // actor_portrait_renderer; fully opaque drawing passes for every renderer.
        if (alpha != 1f && !box.node().string("renderer", "").equals("actor_portrait_renderer")) {
            throw new IllegalArgumentException("Native player portrait opacity is not supported");
        }
        portraits.draw(graphics, box, mouseX, mouseY, partialTick, alpha);
    }

    @Override public NativeUiLayout.Size constrained(NativeUiScene.Node node, float width) {
        return switch (node.type()) {
            // Label height is the wrapped line count at the node's wrap width combined with the
            // font line height; the wrap is cached, so the later draw at the same width and
            // component reuses it, while every other type ignores the width.
            case "label" -> NativeUiFont.constrained(node, width,
                    lines(node, text(node), NativeUiFont.wrapWidth(node, width)).size(), font.lineHeight);
            default -> intrinsic(node);
        };
    }

    public void draw(GuiGraphicsExtractor graphics, NativeUiPresentation.Draw draw, NativeUiAnimations animations) {
        NativeUiScene.Node node = draw.box().node();
        // An image with an absent or empty texture draws nothing, and types other than image and
        // label draw nothing here.
        if (node.type().equals("image") && !node.string("texture", "").isEmpty()) {
            images.draw(graphics, draw.box(), imageColor(node, draw.alpha(), animations), animations);
        } else if (node.type().equals("label")) {
            label(graphics, draw.box(), draw.alpha());
        }
    }

    @Override public NativeUiLayout.Size intrinsic(NativeUiScene.Node node) {
        return switch (node.type()) {
            case "label" -> {
                // Intrinsic label size uses unwrapped paragraphs: the widest paragraph in font
                // pixels and the paragraph count, with width 0 when there are none.
                List<Component> paragraphs = NativeUiText.paragraphs(text(node));
                yield NativeUiFont.intrinsic(node,
                        paragraphs.stream().mapToInt(font::width).max().orElse(0),
                        paragraphs.size(), font.lineHeight);
            }
            case "image" -> {
                if (node.string("texture", "").isEmpty()) yield new NativeUiLayout.Size(0f, 0f);
                NativeUiImages.Image image = images.image(node);
                // When images.image returns null the image is still given a 16 by 16 size.
                yield image == null ? new NativeUiLayout.Size(16f, 16f)
                        : new NativeUiLayout.Size(image.width(), image.height());
            }
            case "button", "toggle" -> new NativeUiLayout.Size(200f, 20f);
            default -> new NativeUiLayout.Size(0f, 0f);
        };
    }

    public void label(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        label(graphics, box, alpha, text(box.node()));
    }

    /**
     * Draws a label node with the given text in place of its own resolved text.
     */
    public void label(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha, Component text) {
        NativeUiScene.Node node = box.node();
        float scale = NativeUiFont.scale(node);
        // A zero scale returns before anything is pushed, so the pose stack stays balanced.
        if (scale == 0f) return;
        int width = NativeUiFont.wrapWidth(node, box.bounds().width());
        List<FormattedCharSequence> lines = lines(node, text, width);
        String alignment = node.string("text_alignment", "left");
        // The push and pop sit in try and finally so a failure while drawing cannot leave this
        // label's translation and scale on the shared pose stack.
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(box.bounds().x(), box.bounds().y());
            graphics.pose().scale(scale, scale);
            float lineHeight = NativeUiFont.lineHeight(node, font.lineHeight);
            for (FormattedCharSequence line : lines) {
                int lineWidth = font.width(line);
                // Offsets use integer division in scaled units, for example a wrap width of 100
                // and a line width of 37 give x 31 when centred and 63 when right-aligned; any
                // other alignment value draws at 0.
                int x = alignment.equals("center") ? (width - lineWidth) / 2
                        : alignment.equals("right") ? width - lineWidth : 0;
                graphics.text(font, line, x, 0, color(node, alpha), node.flag("shadow", false));
                // The advance is applied after scaling, so it is also multiplied by the node's
                // scale.
                graphics.pose().translate(0f, lineHeight);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /** Wraps the text to the width, reusing the previous result while text and width are unchanged. */
    private List<FormattedCharSequence> lines(NativeUiScene.Node node, Component text, int width) {
        WrappedText previous = wrapped.get(node);
        // A hit needs the very same Component instance, compared by reference, and the same width;
        // text returns its cached instance, so repeated calls hit, but a freshly built component
        // always rewraps and replaces the entry.
        if (previous != null && previous.text == text && previous.width == width) return previous.lines;
        List<FormattedCharSequence> lines = NativeUiText.tooltipLines(font, text, width);
        wrapped.put(node, new WrappedText(text, width, lines));
        return lines;
    }

    private record WrappedText(Component text, int width, List<FormattedCharSequence> lines) {}

    public Component text(NativeUiScene.Node node) {
        // Precedence is text_component decoded with the component codec, where getOrThrow throws
        // on invalid JSON, then a translatable key from text when localize is set, then plain
        // text; the font style is applied and the result stays cached until reset or eviction by
        // retain.
        return texts.computeIfAbsent(node, value -> {
            Component text = value.properties().has("text_component")
                    ? ComponentSerialization.CODEC.parse(JsonOps.INSTANCE,
                    value.properties().get("text_component")).getOrThrow()
                    : value.flag("localize", false)
                    ? Component.translatable(value.string("text", ""))
                    : NativeUiText.component(value.string("text", ""));
            return styled(value, text);
        });
    }

    /** Applies the node's font property, if any. */
    public Component styled(NativeUiScene.Node node, Component text) {
        String font = node.string("font", "");
        // The component is copied before styling, so the cached or caller's component is left
        // unchanged.
        return font.isEmpty() ? text : text.copy().withStyle(style ->
                style.withFont(new FontDescription.Resource(Identifier.parse(font))));
    }

    static int imageColor(NativeUiScene.Node node, float alpha, NativeUiAnimations animations) {
        NativeUiColor animated = animations.color(node);
        // An animated colour takes precedence over the node's static color property.
        NativeUiColor color = animated != null ? animated : NativeUiColor.parse(node.properties().get("color"));
        return color.argb(alpha);
    }

    public static int color(NativeUiScene.Node node, float alpha) {
        // Each channel comes from index 0, 1 or 2 of the color vector, defaults to 1, is clamped
        // to 0 to 1 and scaled, so 0.5 gives round(127.5) = 128.
        int red = Math.round(Math.clamp(NativeUiLayout.vector(node, "color", 0, 1f), 0f, 1f) * 255f);
        int green = Math.round(Math.clamp(NativeUiLayout.vector(node, "color", 1, 1f), 0f, 1f) * 255f);
        int blue = Math.round(Math.clamp(NativeUiLayout.vector(node, "color", 2, 1f), 0f, 1f) * 255f);
        // Alpha is not clamped here; alpha 0.5 gives 128, so the top byte is 0x80 above the RGB
        // bytes.
        return Math.round(alpha * 255f) << 24 | red << 16 | green << 8 | blue;
    }
}
