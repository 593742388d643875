/*
 * Stand-in for Minecraft's PlayerTeam (plain stand-in of the host, see README): a team on a scoreboard, whose members'
 * names are shown between its prefix and suffix.
 */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();

    public PlayerTeam(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlayerPrefix(final Component prefix) {
        this.playerPrefix = prefix;
    }

    public void setPlayerSuffix(final Component suffix) {
        this.playerSuffix = suffix;
    }

    public MutableComponent getFormattedName(final Component name) {
        // No team colour is applied; Minecraft also styles the name with it.
        return Component.empty().append(playerPrefix).append(name).append(playerSuffix);
    }

    /// The name as the team shows it; the plain name when there is no team.
    public static MutableComponent formatNameForTeam(final PlayerTeam team, final Component name) {
        return team == null ? name.copy() : team.getFormattedName(name);
    }
}
