/*
 * Stand-in for ViaVersion's PacketWrapper (small working replacement, see README): a packet being built for a
 * connection. Each write encodes its value with the given Type into the packet's buffer; sending hands the packet to
 * the connection, which keeps what was sent to the server (the stand-in has a single pipeline, so the protocol class
 * only names the sender). The sent packet's values read back in order with read.
 */
package com.viaversion.viaversion.api.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class PacketWrapper {
    private final PacketType packetType;
    private final UserConnection user;
    private final ByteBuf buffer = Unpooled.buffer();

    private PacketWrapper(final PacketType packetType, final UserConnection user) {
        this.packetType = packetType;
        this.user = user;
    }

    public static PacketWrapper create(final PacketType packetType, final UserConnection user) {
        return new PacketWrapper(packetType, user);
    }

    public <T> void write(final Type<T> type, final T value) {
        type.write(buffer, value);
    }

    public <T> T read(final Type<T> type) {
        return type.read(buffer);
    }

    public void sendToServer(final Class<?> protocolClass) {
        user.sendToServer(this);
    }

    public PacketType getPacketType() {
        return packetType;
    }
}
