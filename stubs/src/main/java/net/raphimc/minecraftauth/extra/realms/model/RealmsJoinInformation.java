/*
 * Sign-in stand-in for MinecraftAuth's Realms join information (see README): where to connect to join a Realm, and
 * with which network protocol ("DEFAULT" for RakNet at host:port, "NETHERNET" or "NETHERNET_JSONRPC" for a NetherNet
 * id).
 */
package net.raphimc.minecraftauth.extra.realms.model;

public final class RealmsJoinInformation {
    private final String address;
    private final String networkProtocol;

    public RealmsJoinInformation(final String address, final String networkProtocol) {
        this.address = address;
        this.networkProtocol = networkProtocol;
    }

    public String getAddress() {
        return address;
    }

    public String getNetworkProtocol() {
        return networkProtocol;
    }
}
