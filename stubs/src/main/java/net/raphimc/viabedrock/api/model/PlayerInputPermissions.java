/*
 * Replacement of extended ViaBedrock's PlayerInputPermissions, written from the mod's calls: the controls the server
 * has locked for the local player, one bit per Control (1 << ordinal); NONE locks nothing, so servers that never send
 * permissions (Java servers) keep every control. With its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record PlayerInputPermissions(long flags) {
    public static final PlayerInputPermissions NONE = new PlayerInputPermissions(0L);

    /// Raw input bits, as PlayerInput numbers them.
    private static final int FORWARD = 1;
    private static final int BACKWARD = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int JUMP = 16;
    private static final int SNEAK = 32;
    private static final int SPRINT = 64;

    public static final Type<PlayerInputPermissions> TYPE = new Type<>(PlayerInputPermissions.class) {
        @Override
        public PlayerInputPermissions read(final ByteBuf buffer) {
            return new PlayerInputPermissions(buffer.readLong());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInputPermissions value) {
            buffer.writeLong(value.flags());
        }
    };

    public boolean allows(final Control control) {
        return (flags & control.bit()) == 0L;
    }

    /// The raw input bits with every locked control cleared; sprinting needs forward movement, and a passenger's sneak
    /// key dismounts, so it follows DISMOUNT instead of SNEAK.
    public int filterInput(final int input, final boolean passenger) {
        int result = input;
        if (!allows(Control.MOVE_FORWARD)) {
            result &= ~(FORWARD | SPRINT);
        }
        if (!allows(Control.MOVE_BACKWARD)) {
            result &= ~BACKWARD;
        }
        if (!allows(Control.MOVE_LEFT)) {
            result &= ~LEFT;
        }
        if (!allows(Control.MOVE_RIGHT)) {
            result &= ~RIGHT;
        }
        if (!allows(Control.JUMP)) {
            result &= ~JUMP;
        }
        if (!allows(passenger ? Control.DISMOUNT : Control.SNEAK)) {
            result &= ~SNEAK;
        }
        return result;
    }

    /// A control the server can lock.
    public enum Control {
        MOVE_FORWARD,
        MOVE_BACKWARD,
        MOVE_LEFT,
        MOVE_RIGHT,
        JUMP,
        SNEAK,
        DISMOUNT;

        long bit() {
            return 1L << ordinal();
        }
    }
}
