/*
 * Stand-in for ViaVersion's State (small working replacement, see README): the stage of a connection.
 */
package com.viaversion.viaversion.api.protocol.packet;

public enum State {
    HANDSHAKE,
    STATUS,
    LOGIN,
    CONFIGURATION,
    PLAY
}
