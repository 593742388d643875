/*
 * Stand-in for ViaVersion's ServerboundPacketType (small working replacement, see README): a packet the client
 * sends to the server.
 */
package com.viaversion.viaversion.api.protocol.packet;

public interface ServerboundPacketType extends PacketType {
}
