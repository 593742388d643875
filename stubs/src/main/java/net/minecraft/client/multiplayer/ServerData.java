/*
 * Stand-in for Minecraft's ServerData (plain stand-in of the host, see README): a server entry, its name and the
 * address the player gave.
 */
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(final String name, final String ip, final Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
