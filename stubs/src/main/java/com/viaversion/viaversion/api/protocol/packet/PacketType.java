/*
 * Stand-in for ViaVersion's PacketType (small working replacement, see README): a packet of a protocol, named by
 * its id on the wire and its name.
 */
package com.viaversion.viaversion.api.protocol.packet;

public interface PacketType {

    int getId();

    String getName();
}
