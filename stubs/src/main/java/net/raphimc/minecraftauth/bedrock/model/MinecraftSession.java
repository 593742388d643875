/*
 * Sign-in stand-in for MinecraftAuth's Minecraft services session (see README): a stand-in token, sent as
 * "Authorization: MCToken <token>".
 */
package net.raphimc.minecraftauth.bedrock.model;

public final class MinecraftSession {
    private final String token;

    public MinecraftSession(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public String getAuthorizationHeader() {
        return "MCToken " + token;
    }
}
