/*
 * Stand-in for Minecraft's Objective (plain stand-in of the host, see README): a scoreboard objective: its name, the
 * title it is shown with and how its scores are shown (null: the place's default).
 */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;

    public Objective(final Scoreboard scoreboard, final String name, final Component displayName, final NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final Component displayName) {
        // Tells the scoreboard nothing; Minecraft's setter notifies it of the change.
        this.displayName = displayName;
    }

    public NumberFormat numberFormatOrDefault(final NumberFormat fallback) {
        return numberFormat == null ? fallback : numberFormat;
    }

    public void setNumberFormat(final NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }
}
