/*
 * Drives an animated Bedrock skin layer from a strip of frames. The constructor checks the strip
 * against the geometry's texture size and records whether frames are stacked vertically or laid
 * side by side. normalizeGeometry rewrites a geometry JSON whose texture size still spans the
 * whole strip, so that it describes a single frame. frameIndex maps a lifetime in seconds to a
 * frame, either through a fixed loop or through a random blink state machine, and update copies
 * that frame into a DynamicTexture. frameIndex keeps state between calls, so lifetimes should not
 * decrease; a smaller lifetime resets the blink machine.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.random.RandomGenerator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.protocol.model.SkinData;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

final class BedrockSkinAnimation {

    /**
     * Playback rate used only by the looping, non-blink path of frameIndex.
     */
    private static final int FRAMES_PER_SECOND = 7;
    private final BufferedImage image;
    private final int width;
    private final int height;
    private final int frameCount;
    /**
     * True when frames are stacked top to bottom, false when they run left to right; frame uses it
     * to pick the sub-image offset.
     */
    private final boolean vertical;
    /**
     * Chosen only when both the animation type and the expression equal 1; any other pair plays as
     * a plain loop.
     */
    private final boolean blinkingExpression;
    /**
     * Supplies values in [0, 1) for blink timing; the second constructor accepts any supplier, so
     * timing can be made repeatable.
     */
    private final DoubleSupplier random;
    private BlinkState blinkState = BlinkState.DEFAULT;
    private float lastBlinkTime;
    private float returnFromBlink;
    /**
     * Starts as NaN, so on the first sample both the "went backwards" check and the "same time"
     * check are false, and the state machine advances.
     */
    private float lastSampleTime = Float.NaN;
    private boolean blinking;
    /**
     * The frame the texture currently holds. It starts at 0, so update never uploads frame 0 until
     * some other frame has been shown first.
     */
    private int currentFrame;

    BedrockSkinAnimation(final SkinData.AnimationData animation, final BedrockGeometryModel geometry) {
        this(animation, geometry, RandomGenerator.getDefault()::nextDouble);
    }

    BedrockSkinAnimation(final SkinData.AnimationData animation, final BedrockGeometryModel geometry, final DoubleSupplier random) {
        this.random = Objects.requireNonNull(random);
        this.image = animation.image();
        // The texture size is truncated to int; it must match the image dimensions exactly in the
        // layout checks below.
        this.width = (int) geometry.getTextureSize().getX();
        this.height = (int) geometry.getTextureSize().getY();
        this.blinkingExpression = animation.type() == 1 && animation.expression() == 1;
        final int frames = (int) animation.frames();
        // Rejects a missing image, non-positive or oversized geometry sizes, frame counts outside
        // 1 to 256, fractional counts (the int cast would differ from the original), and images
        // with too many pixels in total.
        if (image == null || width <= 0 || height <= 0 || frames < 1 || frames > 256 || frames != animation.frames() || width > 1024 || height > 1024 || (long) image.getWidth() * image.getHeight() > 4_194_304L)
            throw new IllegalArgumentException("Invalid Bedrock skin animation");
        // A single frame that already has the geometry size needs no layout detection.
        if (frames == 1 && image.getWidth() == width && image.getHeight() == height) {
            this.frameCount = 1;
            this.vertical = true;
            return;
        }
        // Vertical strip: for example, a 64x64 geometry with 4 frames needs a 64x256 image.
        if (image.getWidth() == width && image.getHeight() == height * frames) {
            this.frameCount = frames;
            this.vertical = true;
        } else if (image.getWidth() == width * frames && image.getHeight() == height) {
            this.frameCount = frames;
            this.vertical = false;
        } else
            throw new IllegalArgumentException("Animation frames do not match geometry texture size");
    }

    /**
     * Does nothing unless there are several frames and the declared texture size equals the full
     * strip image. A strip is treated as horizontal only when its height equals the base height
     * (128 for type 3, otherwise 32) and its width equals the base height times the frame count;
     * every other strip is split vertically. Example: 4 frames at 128x32 with a type other than 3
     * become 32x32 horizontal frames, while 32x128 becomes 32x32 vertical frames.
     */
    static void normalizeGeometry(final JsonObject geometry, final SkinData.AnimationData animation) {
        final JsonObject description = geometry.getAsJsonObject("description");
        final int atlasWidth = description.get("texture_width").getAsInt();
        final int atlasHeight = description.get("texture_height").getAsInt();
        final BufferedImage atlas = animation.image();
        final int frames = (int) animation.frames();
        if (atlas == null || frames < 1 || frames > 256 || frames != animation.frames() || atlasWidth < 1 || atlasHeight < 1)
            throw new IllegalArgumentException("Invalid animated geometry texture");
        if (frames == 1 || atlas.getWidth() != atlasWidth || atlas.getHeight() != atlasHeight)
            return;
        final int baseHeight = animation.type() == 3 ? 128 : 32;
        final boolean horizontal = atlasHeight == baseHeight && atlasWidth == baseHeight * frames;
        final int width = horizontal ? atlasWidth / frames : atlasWidth;
        final int height = horizontal ? atlasHeight : atlasHeight / frames;
        // Only the vertical split needs this check, because a horizontal match already fixes the
        // width at exactly frames times the base height.
        if ((!horizontal && atlasHeight % frames != 0) || height < 1)
            throw new IllegalArgumentException("Animation strip does not contain complete frames");

        description.addProperty("texture_width", width);
        description.addProperty("texture_height", height);
        // Only poly_mesh bones carry explicit UVs that must be rescaled to the single-frame size.
        for (final JsonElement boneElement : geometry.getAsJsonArray("bones")) {
            final JsonObject bone = boneElement.getAsJsonObject();
            if (!bone.has("poly_mesh"))
                continue;
            final JsonObject polyMesh = bone.getAsJsonObject("poly_mesh");
            final boolean normalized = polyMesh.has("normalized_uvs") && polyMesh.get("normalized_uvs").getAsBoolean();
            for (final JsonElement uvElement : polyMesh.getAsJsonArray("uvs")) {
                final JsonArray uv = uvElement.getAsJsonArray();
                if (normalized) {
                    // Normalized UVs are rescaled so that the left frame of a horizontal strip, or
                    // the bottom frame of a vertical one, fills the 0 to 1 range. V is measured
                    // from the bottom edge: with 4 vertical frames, v = 0.875 becomes 1 - 0.125 *
                    // 4 = 0.5.
                    uv.set(0, new JsonPrimitive(uv.get(0).getAsFloat() * atlasWidth / width));
                    uv.set(1, new JsonPrimitive(1 - (1 - uv.get(1).getAsFloat()) * atlasHeight / height));
                } else
                    uv.set(1, new JsonPrimitive(uv.get(1).getAsFloat() - atlasHeight + height));
            }
        }
    }

    /**
     * Negative lifetimes clamp to 0, and NaN or infinity throws. In looping mode, 1.0 s with 4
     * frames gives floor(7) % 4 = 3.
     */
    int frameIndex(final float lifeTimeSeconds) {
        if (!Float.isFinite(lifeTimeSeconds))
            throw new IllegalArgumentException("Invalid skin animation lifetime");
        final float lifeTime = Math.max(0F, lifeTimeSeconds);
        if (!blinkingExpression)
            return (int) (Math.floor(lifeTime * FRAMES_PER_SECOND) % frameCount);

        // Time moved backwards, for example after a respawn, so blinking restarts from its initial
        // state.
        if (lifeTime < lastSampleTime) {
            blinkState = BlinkState.DEFAULT;
            blinking = false;
        }
        // Repeated samples at the same time leave the state unchanged, so several calls per tick
        // agree.
        if (lifeTime != lastSampleTime) {
            switch (blinkState) {
                // Stays in DEFAULT while the lifetime is exactly 0, and records the start time for
                // the first blink interval.
                case DEFAULT -> {
                    blinking = false;
                    lastBlinkTime = lifeTime;
                    if (lifeTime != 0F)
                        blinkState = BlinkState.OPEN;
                }
                case OPEN -> {
                    blinking = false;
                    // Each new OPEN sample draws a fresh deadline up to 0.2 s ahead, used if this
                    // sample starts a blink, and a fresh 3 to 40 s threshold measured from the
                    // last blink.
                    returnFromBlink = lifeTime + (float) (0.2D * random.getAsDouble());
                    if (lifeTime > lastBlinkTime + (float) (3D + 37D * random.getAsDouble()))
                        blinkState = BlinkState.BLINK;
                }
                // The eyes stay closed until a sample passes the deadline drawn on the last OPEN
                // sample. A state switch only shows on the following sample.
                case BLINK -> {
                    blinking = true;
                    lastBlinkTime = lifeTime;
                    if (lifeTime > returnFromBlink)
                        blinkState = BlinkState.OPEN;
                }
            }
            lastSampleTime = lifeTime;
        }
        // A blink shows the middle frame, for example frame 1 of 3; otherwise frame 0 is shown.
        return blinking ? frameCount / 2 : 0;
    }

    private enum BlinkState {
        DEFAULT, OPEN, BLINK
    }

    /**
     * getSubimage shares the strip's pixel data instead of copying it.
     */
    BufferedImage frame(final int index) {
        if (index < 0 || index >= frameCount)
            throw new IllegalArgumentException("Invalid animation frame index");
        return image.getSubimage(vertical ? 0 : index * width, vertical ? index * height : 0, width, height);
    }

    /**
     * The texture registered under textureId must be a DynamicTexture, or the cast below fails.
     * Pixels are rewritten and uploaded only when the frame index changes.
     */
    void update(final Identifier textureId, final float lifeTimeSeconds) {
        if (frameCount == 1)
            return;
        final int frame = frameIndex(lifeTimeSeconds);
        if (frame == currentFrame)
            return;
        final DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(textureId);
        final NativeImage pixels = texture.getPixels();
        final BufferedImage source = frame(frame);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                final int argb = source.getRGB(x, y);
                // Swap the red and blue channels to turn ARGB into ABGR
                pixels.setPixelABGR(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >>> 16 & 0xFF));
            }
        // Uploads once, after every pixel of the frame has been written.
        texture.upload();
        currentFrame = frame;
    }
}
