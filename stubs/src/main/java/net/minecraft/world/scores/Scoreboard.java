/*
 * Stand-in for Minecraft's Scoreboard (plain stand-in of the host, see README): the objectives, each owner's scores in
 * them (listed in the order they were first set) and the teams players belong to.
 */
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective addObjective(final String name, final Component displayName, final NumberFormat numberFormat) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists");
        }
        final Objective objective = new Objective(this, name, displayName, numberFormat);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(final String name) {
        return objectives.get(name);
    }

    /// Sets the owner's score (its shown name and number format may be null).
    public void setScore(final String owner, final Objective objective, final int value, final Component display,
                         final NumberFormat numberFormat) {
        scores.computeIfAbsent(objective, key -> new LinkedHashMap<>()).put(owner, new PlayerScoreEntry(owner, value, display,
                numberFormat));
    }

    public List<PlayerScoreEntry> listPlayerScores(final Objective objective) {
        return new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
    }

    public PlayerTeam addPlayerTeam(final String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    public void addPlayerToTeam(final String player, final PlayerTeam team) {
        // The team keeps no member list; Minecraft also adds the name to the team's players.
        teamsByPlayer.put(player, team);
    }

    /// The player's team, or null.
    public PlayerTeam getPlayersTeam(final String player) {
        return teamsByPlayer.get(player);
    }
}
