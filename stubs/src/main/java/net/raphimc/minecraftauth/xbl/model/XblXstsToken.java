/*
 * Sign-in stand-in for MinecraftAuth's Xbox Live XSTS token (see README): a stand-in token (one for each relying
 * party) and the account's user hash, sent as "Authorization: XBL3.0 x=<user hash>;<token>".
 */
package net.raphimc.minecraftauth.xbl.model;

public final class XblXstsToken {
    private final String userHash;
    private final String token;

    public XblXstsToken(final String userHash, final String token) {
        this.userHash = userHash;
        this.token = token;
    }

    public String getUserHash() {
        return userHash;
    }

    public String getToken() {
        return token;
    }

    public String getAuthorizationHeader() {
        return "XBL3.0 x=" + userHash + ";" + token;
    }
}
