/*
 * Sign-in stand-in for MinecraftAuth's Bedrock account (see README): holds the stand-in tokens of a signed-in
 * account. Nothing in the product signs in by itself; a test or a run creates one, which draws a random stand-in
 * Minecraft services token and Xbox user id; the web service stand-in answers requests carrying them.
 */
package net.raphimc.minecraftauth.bedrock;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.raphimc.minecraftauth.xbl.model.XblUserProfile;

public final class BedrockAuthManager {
    private final String displayName;
    private final Holder<MinecraftSession> minecraftSession = new Holder<>(new MinecraftSession(UUID.randomUUID().toString()));
    private final Holder<XblUserProfile> xboxUserProfile = new Holder<>(new XblUserProfile(
            Long.toString(ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L, Long.MAX_VALUE))));

    public BedrockAuthManager(final String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public Holder<MinecraftSession> getMinecraftSession() {
        return minecraftSession;
    }

    public Holder<XblUserProfile> getXboxUserProfile() {
        return xboxUserProfile;
    }

    /// A value of the sign-in chain; the stand-in's never expire, so the cached one is always up to date.
    public static final class Holder<T> {
        private final T value;

        private Holder(final T value) {
            this.value = value;
        }

        public T getUpToDate() {
            return value;
        }

        public T getCached() {
            return value;
        }
    }

    /// A Minecraft services session, sent as "Authorization: MCToken <token>".
    public record MinecraftSession(String token) {

        public String getAuthorizationHeader() {
            return "MCToken " + token;
        }
    }
}
