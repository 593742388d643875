/*
 * Replacement of extended ViaBedrock's NativeCookingActionResult, written from the mod's calls: the server's answer
 * to one NativeCookingAction (the action as sent, whether it was accepted, and whether the frame it named is still the
 * current one), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeCookingActionResult(NativeCookingAction action, boolean accepted, boolean current) {
    public static final Type<NativeCookingActionResult> TYPE = new Type<>(NativeCookingActionResult.class) {
        @Override
        public NativeCookingActionResult read(final ByteBuf buffer) {
            return new NativeCookingActionResult(NativeCookingAction.TYPE.read(buffer), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingActionResult value) {
            NativeCookingAction.TYPE.write(buffer, value.action());
            buffer.writeBoolean(value.accepted());
            buffer.writeBoolean(value.current());
        }
    };

    public NativeCookingActionResult {
        Objects.requireNonNull(action, "action");
    }
}
