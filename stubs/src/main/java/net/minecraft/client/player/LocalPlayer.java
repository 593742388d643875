/*
 * Stand-in for Minecraft's LocalPlayer (plain stand-in of the host, see README): the client's own player, joined
 * through its connection; this client moves it. Closing its open menu tells the server and leaves no menu open.
 */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private boolean crouching;
    private int sprintTriggerTime;
    private int jumpRidingTicks;
    private float jumpRidingScale;
    private boolean autoJumpEnabled;
    private int autoJumpTime;
    private boolean wasFallFlying;
    private boolean startedUsingItem;
    private InteractionHand usingItemHand;

    public LocalPlayer(final ClientLevel level, final ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    @Override
    public boolean isSpectator() {
        final Minecraft client = Minecraft.getInstance();
        final MultiPlayerGameMode gameMode = client == null ? null : client.gameMode;
        return gameMode != null && gameMode.getPlayerMode() == GameType.SPECTATOR;
    }

    /// Closes the open menu: the server is told, the menu is told (removed) and the player's own menu is open again.
    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        containerMenu.removed(this);
        // Minecraft's version also closes the open screen; here no screen is touched.
        containerMenu = inventoryMenu;
    }

    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }
}
