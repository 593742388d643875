/*
 * Replacement of extended ViaBedrock's NativeAnimationMessage, written from the mod's calls: the server commanding an
 * actor's animation controller (Bedrock's animate-entity): play the animation state, then move to the next state once
 * the stop expression holds (empty: Bedrock's defaults "default" and query.any_animation_finished), blending out over
 * the seconds given, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

public record NativeAnimationMessage(
        UUID uuid,
        UUID lifetime,
        String controller,
        String state,
        String nextState,
        String stopExpression,
        float blendOutTime
) {
    private static final String DEFAULT_NEXT_STATE = "default";
    private static final String DEFAULT_STOP_EXPRESSION = "query.any_animation_finished";

    public static final Type<NativeAnimationMessage> TYPE = new Type<>(NativeAnimationMessage.class) {
        @Override
        public NativeAnimationMessage read(final ByteBuf buffer) {
            return new NativeAnimationMessage(ModelSupport.readUuid(buffer), ModelSupport.readUuid(buffer),
                    ModelSupport.readString(buffer), ModelSupport.readString(buffer), ModelSupport.readString(buffer),
                    ModelSupport.readString(buffer), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeAnimationMessage value) {
            ModelSupport.writeUuid(buffer, value.uuid());
            ModelSupport.writeUuid(buffer, value.lifetime());
            ModelSupport.writeString(buffer, value.controller());
            ModelSupport.writeString(buffer, value.state());
            ModelSupport.writeString(buffer, value.nextState());
            ModelSupport.writeString(buffer, value.stopExpression());
            buffer.writeFloat(value.blendOutTime());
        }
    };

    public NativeAnimationMessage {
        nextState = nextState == null || nextState.isEmpty() ? DEFAULT_NEXT_STATE : nextState;
        stopExpression = stopExpression == null || stopExpression.isEmpty() ? DEFAULT_STOP_EXPRESSION : stopExpression;
        if (!Float.isFinite(blendOutTime) || blendOutTime < 0.0F) {
            blendOutTime = 0.0F;
        }
    }
}
