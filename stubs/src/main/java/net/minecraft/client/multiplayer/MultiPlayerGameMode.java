/*
 * Stand-in for Minecraft's MultiPlayerGameMode (plain stand-in of the host, see README): the local player's game mode.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(final GameType mode) {
        this.localPlayerMode = mode;
    }
}
