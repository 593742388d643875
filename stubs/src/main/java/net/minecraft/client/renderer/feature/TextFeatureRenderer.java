/*
 * Stand-in for Minecraft's TextFeatureRenderer (plain stand-in of the host, see README): the text submissions (name
 * tags and other world text) of a frame; it draws nothing.
 */
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class TextFeatureRenderer {
    /// One line of text placed by the pose at (x, y), with its colours (ARGB) and how it shows through blocks.
    public record Submit(Matrix4f pose, float x, float y, FormattedCharSequence text, int dropShadow, int color,
                         int backgroundColor, Font.DisplayMode displayMode) {
    }
}
