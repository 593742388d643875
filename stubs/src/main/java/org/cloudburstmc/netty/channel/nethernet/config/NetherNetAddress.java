/*
 * Replacement of NetherNet's NetherNetAddress (small working replacement, see README): the address of a NetherNet peer,
 * its network id (what a Realm, a featured server or a friend's world hands out to connect to).
 */
package org.cloudburstmc.netty.channel.nethernet.config;

import java.net.SocketAddress;
import java.util.Objects;

public class NetherNetAddress extends SocketAddress {
    private final String networkId;

    public NetherNetAddress(final String networkId) {
        this.networkId = Objects.requireNonNull(networkId, "networkId");
    }

    public String getNetworkId() {
        return networkId;
    }

    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass() && ((NetherNetAddress) other).networkId.equals(networkId);
    }

    @Override
    public int hashCode() {
        return networkId.hashCode();
    }

    @Override
    public String toString() {
        return networkId;
    }
}
