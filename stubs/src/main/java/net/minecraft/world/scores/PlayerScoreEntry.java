/*
 * Stand-in for Minecraft's PlayerScoreEntry (plain stand-in of the host, see README): one owner's score in an
 * objective, with the name it is shown with (null: the owner) and its own number format (null: the objective's). An
 * owner starting with '#' is hidden.
 */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public Component formatValue(final NumberFormat fallback) {
        return (numberFormatOverride == null ? fallback : numberFormatOverride).format(value);
    }
}
