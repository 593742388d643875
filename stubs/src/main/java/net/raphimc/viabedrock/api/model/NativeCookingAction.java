/*
 * Replacement of extended ViaBedrock's NativeCookingAction, written from the mod's calls: one input on a recipe of
 * a native cooking screen's recipe book, sent to the server. It names the frame it was made from (menu id, presentation
 * sequence, update sequence and the menu/inventory/cursor revisions of that update), the recipe, the action mode,
 * the Bedrock input mode (InputMode value), the event phase (0 pressed, 1 focused, 2 released) and the client's
 * request sequence, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeCookingAction(
        int menuId,
        long sequence,
        long updateSequence,
        long menuRevision,
        long inventoryRevision,
        long cursorRevision,
        int recipeId,
        Mode mode,
        int controllerInputMode,
        int eventPhase,
        long requestSequence
) {
    public static final Type<NativeCookingAction> TYPE = new Type<>(NativeCookingAction.class) {
        @Override
        public NativeCookingAction read(final ByteBuf buffer) {
            return new NativeCookingAction(buffer.readInt(), buffer.readLong(), buffer.readLong(), buffer.readLong(),
                    buffer.readLong(), buffer.readLong(), buffer.readInt(), ModelSupport.readEnum(buffer, Mode.values()),
                    buffer.readInt(), buffer.readInt(), buffer.readLong());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingAction value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            buffer.writeLong(value.updateSequence());
            buffer.writeLong(value.menuRevision());
            buffer.writeLong(value.inventoryRevision());
            buffer.writeLong(value.cursorRevision());
            buffer.writeInt(value.recipeId());
            ModelSupport.writeEnum(buffer, value.mode());
            buffer.writeInt(value.controllerInputMode());
            buffer.writeInt(value.eventPhase());
            buffer.writeLong(value.requestSequence());
        }
    };

    public NativeCookingAction {
        Objects.requireNonNull(mode, "mode");
    }

    /// What a recipe input asks for; button() is the Bedrock button id a recipe's authored mapping targets.
    public enum Mode {
        /// Place the ingredients of one recipe.
        PRIMARY("button.craft_once"),
        /// Place the ingredients of as many recipes as fit.
        SECONDARY("button.craft_all"),
        /// Keep placing while the primary input is held.
        TERTIARY("button.craft_hold");

        private final String button;

        Mode(final String button) {
            this.button = button;
        }

        public String button() {
            return button;
        }
    }
}
