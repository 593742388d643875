/*
 * Loads a particle effect's texture image, choosing the decoder from the file signature.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

final class BedrockParticleTexture {
    private BedrockParticleTexture() {
    }

    /**
     * Non-renderable effects return empty without asking the resource library.
     */
    static Optional<BufferedImage> read(final BedrockParticleEffect effect, final BedrockResourceLibrary resources) throws IOException {
        return effect.renderable() ? Optional.of(read(resources.particleTexture(effect.texture))) : Optional.empty();
    }

    static BufferedImage read(final byte[] bytes) throws IOException {
        try {
            // Only data of eight or more bytes that starts with the PNG signature goes to the
            // image reader. Null, short or other data goes to the TGA reader, and decoder failures
            // are rewrapped with a particle-specific message.
            return bytes != null && bytes.length >= 8 && ByteBuffer.wrap(bytes).getLong() == 0x89504E470D0A1A0AL
                ? BedrockPersonaAnimations.image(bytes) : BedrockPersonaSources.tga(bytes);
        } catch (final IOException invalid) {
            throw new IOException("The Bedrock particle texture is invalid", invalid);
        }
    }
}
