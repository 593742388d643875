/*
 * Sign-in stand-in for MinecraftAuth's Xbox Live user profile (see README): the signed-in account's Xbox user id.
 */
package net.raphimc.minecraftauth.xbl.model;

public final class XblUserProfile {
    private final String id;

    public XblUserProfile(final String id) {
        this.id = id;
    }

    /// The Xbox user id (XUID).
    public String getId() {
        return id;
    }
}
