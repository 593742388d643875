/*
 * Sign-in stand-in for MinecraftAuth's Bedrock account (see README): holds the stand-in tokens of a signed-in
 * account. Nothing in the product signs in by itself; a test or a run creates one.
 */
package net.raphimc.minecraftauth.bedrock;

public final class BedrockAuthManager {
    private final String displayName;

    public BedrockAuthManager(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
