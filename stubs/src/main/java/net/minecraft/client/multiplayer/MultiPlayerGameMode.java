/*
 * Stand-in for Minecraft's MultiPlayerGameMode (plain stand-in of the host, see README): the local player's game mode.
 * Using an item on a block sends the use to the server through the player's connection (the connection keeps it with
 * the packets the client sent), numbered by the game mode's prediction sequence; a click in a menu sends the click
 * with the menu's state id. The host predicts nothing locally.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;
    private int predictionSequence;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(final GameType mode) {
        this.localPlayerMode = mode;
    }

    /// Sends the use of the hand's item on the hit block; a missed hit is no use and passes.
    public InteractionResult useItemOn(final LocalPlayer player, final InteractionHand hand, final BlockHitResult hitResult) {
        if (hitResult.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        // Every block hit is sent and reports SUCCESS here; Minecraft first runs the use on the
        // client and returns that result.
        player.connection.send(new ServerboundUseItemOnPacket(hand, hitResult, ++predictionSequence));
        return InteractionResult.SUCCESS;
    }

    /// Sends a click in the player's open menu with this window id (none when another menu or none is open).
    public void handleContainerInput(final int containerId, final int slot, final int button, final ContainerInput input,
                                     final LocalPlayer player) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) {
            return;
        }
        player.connection.send(new ServerboundContainerClickPacket(containerId, player.containerMenu.getStateId(), slot,
                button, input));
    }
}
