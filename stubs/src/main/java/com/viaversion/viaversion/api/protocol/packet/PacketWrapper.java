/*
 * Stand-in for ViaVersion's PacketWrapper (small working replacement, see README): a packet of a connection, either
 * built to be sent (each write encodes its value with the given Type into the packet's buffer; sending hands the packet
 * to the connection, which keeps what was sent to the server; the stand-in has a single pipeline, so the protocol class
 * only names the sender) or received with its id and body, which reads consume in order (a passthrough also keeps the value in the packet's
 * output). A handler may cancel it.
 */
package com.viaversion.viaversion.api.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class PacketWrapper {
    private final PacketType packetType;
    private final int id;
    private final UserConnection user;
    private final ByteBuf buffer;
    private final ByteBuf output = Unpooled.buffer();
    private boolean cancelled;

    private PacketWrapper(final PacketType packetType, final int id, final ByteBuf buffer, final UserConnection user) {
        this.packetType = packetType;
        this.id = id;
        this.buffer = buffer;
        this.user = user;
    }

    public static PacketWrapper create(final PacketType packetType, final UserConnection user) {
        return new PacketWrapper(packetType, packetType.getId(), Unpooled.buffer(), user);
    }

    /// A packet with the id and body as it came in.
    public static PacketWrapper create(final int packetId, final ByteBuf inputBuffer, final UserConnection user) {
        return new PacketWrapper(null, packetId, inputBuffer, user);
    }

    public <T> void write(final Type<T> type, final T value) {
        type.write(buffer, value);
    }

    public <T> T read(final Type<T> type) {
        return type.read(buffer);
    }

    /// Reads the next value and keeps it in the packet that goes on (the packet's output).
    public <T> T passthrough(final Type<T> type) {
        final T value = read(type);
        type.write(output, value);
        return value;
    }

    public void sendToServer(final Class<?> protocolClass) {
        // The protocol class is ignored here, unlike ViaVersion, which sends the packet on through
        // the pipeline after that protocol.
        user.sendToServer(this);
    }

    public PacketType getPacketType() {
        return packetType;
    }

    public int getId() {
        return id;
    }

    public UserConnection user() {
        return user;
    }

    /// Drops the packet: it goes no further.
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
