/*
 * Sign-in stand-in for MinecraftAuth's Bedrock account (see README): holds the stand-in tokens of a signed-in
 * account. Nothing in the product signs in by itself; a test or a run creates one, which draws a random stand-in
 * Minecraft services token, Xbox user id and user hash, and random XSTS tokens for Xbox Live, PlayFab and Realms; no
 * Microsoft service is called. The web service stand-in answers requests carrying them.
 */
package net.raphimc.minecraftauth.bedrock;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import net.raphimc.minecraftauth.bedrock.model.MinecraftSession;
import net.raphimc.minecraftauth.xbl.model.XblTitleToken;
import net.raphimc.minecraftauth.xbl.model.XblUserProfile;
import net.raphimc.minecraftauth.xbl.model.XblXstsToken;

public final class BedrockAuthManager {
    /// The title the stand-in signs in as: Minecraft for Windows.
    private static final String TITLE_ID = "896928775";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String displayName;
    private final Holder<MinecraftSession> minecraftSession = new Holder<>(new MinecraftSession(UUID.randomUUID().toString()));
    private final Holder<XblUserProfile> xboxUserProfile = new Holder<>(new XblUserProfile(
            Long.toString(RANDOM.nextLong(1_000_000_000_000_000L, Long.MAX_VALUE))));
    private final Holder<XblTitleToken> xblTitleToken = new Holder<>(new XblTitleToken(TITLE_ID, token()));
    private final Holder<XblXstsToken> xboxLiveXstsToken;
    private final Holder<XblXstsToken> playFabXstsToken;
    private final Holder<XblXstsToken> realmsXstsToken;

    public BedrockAuthManager(final String displayName) {
        this.displayName = displayName;
        final String userHash = Long.toString(RANDOM.nextLong(1_000_000_000_000_000L, Long.MAX_VALUE));
        xboxLiveXstsToken = new Holder<>(new XblXstsToken(userHash, token()));
        playFabXstsToken = new Holder<>(new XblXstsToken(userHash, token()));
        realmsXstsToken = new Holder<>(new XblXstsToken(userHash, token()));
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

    /// The title token of the game the account signed in with.
    public Holder<XblTitleToken> getXblTitleToken() {
        return xblTitleToken;
    }

    /// The XSTS token for the Xbox Live services (relying party http://xboxlive.com).
    public Holder<XblXstsToken> getXboxLiveXstsToken() {
        return xboxLiveXstsToken;
    }

    /// The XSTS token for PlayFab (relying party http://playfab.xboxlive.com/).
    public Holder<XblXstsToken> getPlayFabXstsToken() {
        return playFabXstsToken;
    }

    /// The XSTS token for Bedrock Realms.
    public Holder<XblXstsToken> getRealmsXstsToken() {
        return realmsXstsToken;
    }

    private static String token() {
        final byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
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
}
