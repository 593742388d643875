/*
 * Sign-in stand-in for MinecraftAuth's Xbox Live title token (see README): a stand-in token of the title (the game)
 * the account signed in with, and that title's id.
 */
package net.raphimc.minecraftauth.xbl.model;

public final class XblTitleToken {
    private final String titleId;
    private final String token;

    public XblTitleToken(final String titleId, final String token) {
        this.titleId = titleId;
        this.token = token;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getToken() {
        return token;
    }
}
