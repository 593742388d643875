/*
 * Checks how Bedrock movement state sent by the server feeds the local client's input and
 * prediction. Input permissions filter the local keys while the raw keys are still reported, and a
 * Java server leaves both alone. Movement effects, corrections and predictions are tied to frames
 * that completeFrame and ticks advance, and a correction paired with a teleport id replays a
 * captured frame from the corrected state. The cleanup clears permissions through the disconnect
 * hook and then disconnects, so the shared client state is reset for the next test.
 */
package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.input.MixinClientInput;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.input.MixinInputPermissionConnection;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.input.MixinKeyboardInput;
import com.viaversion.viafabricplus.bedrock.movement.replay.ActorSpatialPayload;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.ActorSpatialCommand;
import net.raphimc.viabedrock.api.model.MovementCorrectionTiming;
import net.raphimc.viabedrock.api.model.MovementEffect;
import net.raphimc.viabedrock.api.model.PlayerCorrection;
import net.raphimc.viabedrock.api.model.PlayerInput;
import net.raphimc.viabedrock.api.model.PlayerInputPermissions;
import net.raphimc.viabedrock.api.model.PlayerPosture;
import net.raphimc.viabedrock.api.model.PlayerPrediction;
import net.raphimc.viabedrock.protocol.model.Position2f;
import net.raphimc.viabedrock.protocol.model.Position3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BedrockMovementTest {
    /**
     * Forward and jump pressed; nothing else is held.
     */
    private static final Input FORWARD_JUMP = new Input(true, false, false, false, true, false, false);

    /// What MixinInputPermissionConnection does when the connection closes.
    @AfterEach
    void leave() {
        // Runs the disconnect hook by hand first, so input permissions from one test do not carry
        // into the next.
        TestClient.callMixin(MixinInputPermissionConnection.class, "clearPermissions", new MixinInputPermissionConnection() { },
                new DisconnectionDetails(Component.literal("left")), new CallbackInfo("onDisconnect", false));
        Minecraft.getInstance().disconnect();
    }

    /**
     * True when the jump handler cancels the vanilla jump.
     */
    private static boolean jumpCancelled() {
        final CallbackInfo ci = new CallbackInfo("makeJump", true);
        TestClient.callMixin(MixinClientInput.class, "applyJumpPermission", new MixinClientInput() { }, ci);
        return ci.isCancelled();
    }

    @Test
    void inputPermissionsFilterTheKeysAndTheServerSeesTheRawInput() {
        final Minecraft client = TestClient.joinBedrock();
        // A mask with only the JUMP bit set, which this test shows blocks jumping.
        client.receive(new InputPermissionsPayload(new PlayerInputPermissions(1L << PlayerInputPermissions.Control.JUMP.ordinal())));
        assertTrue(jumpCancelled());

        final MixinKeyboardInput keyboard = new MixinKeyboardInput() { };
        keyboard.keyPresses = FORWARD_JUMP;
        TestClient.callMixin(MixinKeyboardInput.class, "applyInputPermissions", keyboard, new CallbackInfo("tick", false));
        // Jump is filtered out locally, forward is kept, and the move vector's y is 1.0.
        assertFalse(keyboard.keyPresses.jump());
        assertTrue(keyboard.keyPresses.forward());
        assertEquals(1.0F, keyboard.getMoveVector().y);
        // The server still gets the unfiltered keys, as a PlayerInput of 1 | 16.
        assertEquals(new RawInputPayload(new PlayerInput(1 | 16)), client.sent().getLast());

        // The same keys again are not sent twice
        keyboard.keyPresses = FORWARD_JUMP;
        TestClient.callMixin(MixinKeyboardInput.class, "applyInputPermissions", keyboard, new CallbackInfo("tick", false));
        // Still only the single packet from the first tick.
        assertEquals(1, client.sent().size());
    }

    @Test
    void javaServersKeepJumping() {
        TestClient.start();
        // On a Java server nothing is cancelled or filtered, and no raw input is sent.
        ConnectionUtil.connect("127.0.0.1:25565", ProtocolVersion.register(772, "1.21.8"));
        assertFalse(jumpCancelled());
        final MixinKeyboardInput keyboard = new MixinKeyboardInput() { };
        keyboard.keyPresses = FORWARD_JUMP;
        TestClient.callMixin(MixinKeyboardInput.class, "applyInputPermissions", keyboard, new CallbackInfo("tick", false));
        assertTrue(keyboard.keyPresses.jump());
        assertTrue(Minecraft.getInstance().sent().isEmpty());
    }

    @Test
    void movementEffectsBoostTheirActorFromTheirFrame() {
        final Minecraft client = TestClient.joinBedrockWithReplayablePlayer();
        final int player = client.player.getId();
        client.tick();
        // The boost only takes effect after completeFrame and the next tick, so it is absent right
        // after the packet arrives.
        client.receive(new MovementEffectPayload(new MovementEffect(player, MovementEffect.Kind.GLIDE_BOOST, 0L, 10)));
        assertFalse(BedrockMovementEffects.hasGlideBoost(player));
        BedrockMovementEffects.completeFrame();
        client.tick();
        assertTrue(BedrockMovementEffects.hasGlideBoost(player));
        assertFalse(BedrockMovementEffects.hasDolphinBoost(player));
    }

    @Test
    void predictionIsSentForEachCompletedFrame() {
        final Minecraft client = TestClient.joinBedrockWithReplayablePlayer();
        client.player.setPos(0.0, 64.0, 0.0);
        client.player.setDeltaMovement(0.0, -0.08, 0.0);
        // The player's changes go out at the end of each tick (MixinLocalPlayer's hook); before any frame, none is sent
        TestClient.callMixin(client.player.getClass(), "sendBedrockPrediction", client.player, new CallbackInfo("sendChanges", false));
        // No frame has completed yet, so no prediction goes out.
        assertTrue(client.sent().isEmpty());
        client.tick();
        TestClient.callMixin(client.player.getClass(), "sendBedrockPrediction", client.player, new CallbackInfo("sendChanges", false));
        // Frame 0's prediction carries the set position (0, 64, 0) and velocity (0, -0.08, 0) as
        // they are.
        assertEquals(new PlayerPredictionPayload(new PlayerPrediction(0L, new Position3f(0.0F, 64.0F, 0.0F), new Position3f(0.0F, -0.08F, 0.0F),
                PlayerPosture.STANDING, false, false, false, false, 1.0F)), client.sent().getLast());
        // This setup yields no vehicle prediction for frame 0.
        assertNull(BedrockVehiclePredictions.capture(client.player, 0L));
    }

    @Test
    void serverCorrectionsPairWithTheirTeleport() {
        final Minecraft client = TestClient.joinBedrock();
        client.tick();
        final Position3f position = new Position3f(3.0F, 65.0F, 4.0F);
        // The correction carries teleport id 7, and only that id is paired with it.
        client.receive(new PlayerCorrectionPayload(new PlayerCorrection(client.player.getId(), client.player.getUUID(), UUID.randomUUID(), 7,
                false, 0L, new MovementCorrectionTiming(0L), position, 1.62F, position, new Position3f(0.0F, 0.0F, 0.0F),
                new Position2f(0.0F, 0.0F), 0.0F, true, null)));
        // An unpaired teleport is applied the vanilla way; the paired one is replayed
        assertFalse(BedrockPlayerCorrections.consumePlayer(6));
        assertTrue(BedrockPlayerCorrections.consumePlayer(7));
        // Pairing consumes the id, so a second check for 7 is false.
        assertFalse(BedrockPlayerCorrections.consumePlayer(7));
    }

    @Test
    void pairedCorrectionIsReplayedFromItsFrame() {
        final Minecraft client = TestClient.joinBedrockWithReplayablePlayer();
        final UUID lifetime = UUID.randomUUID();
        // Registers the player's lifetime UUID; the later correction uses the same lifetime so it
        // applies to this player.
        BedrockActorState.accept(client.getConnection().getConnection(), new net.raphimc.viabedrock.api.model.NativeActorMessage.Snapshot(
                client.player.getUUID(), lifetime, 1L, 1L, 1.0F, java.util.Set.of(), null, java.util.Map.of(), 0, 0));
        client.player.setPos(0.0, 64.0, 0.0);
        client.player.setDeltaMovement(0.0, 0.0, 1.0);
        // Sneaking here is why the replay later leaves the player crouching.
        client.player.setShiftKeyDown(true);
        // Frames 0 and 1: the level ticks the player, which moves one block south (MixinClientLevelPhysicsReplay records
        // the tick), then the player sends its changes (MixinLocalPlayer)
        for (int frame = 0; frame < 2; frame++) {
            client.tick();
            BedrockPhysicalReplay.rootTick(client.level, client.player, client.player::tick);
            BedrockMovementEffects.completeFrame();
        }
        // One block per frame along z from the velocity (0, 0, 1): 0 to 2 after two frames.
        assertEquals(new Vec3(0.0, 64.0, 2.0), client.player.position());
        // The server corrects the player's state at the end of frame 0
        client.receive(new PlayerCorrectionPayload(new PlayerCorrection(client.player.getId(), client.player.getUUID(), lifetime, 7,
                false, 0L, new MovementCorrectionTiming(0L), new Position3f(5.0F, 71.62F, 5.0F), 1.62F, new Position3f(5.0F, 70.0F, 5.0F),
                new Position3f(0.0F, 0.0F, 1.0F), new Position2f(0.0F, 0.0F), 0.0F, true, null)));
        // The replay lands at y 70.0, the second position, which equals the first, 71.62, less the
        // 1.62 given between them.
        assertTrue(BedrockPlayerCorrections.consumePlayer(7));
        // Frame 2: before the level's ticks, frame 1 is replayed from its captured state, corrected: its tick runs
        // MixinPlayer.replayPlayerTick (which also takes the pose the state asks for) in place of the local player's tick
        client.tick();
        BedrockPhysicalReplay.preparePhysics(client.level);
        // Frame 1 is replayed from the corrected (5, 70, 5) with velocity (0, 0, 1), so z goes
        // from 5 to 6.
        assertEquals(new Vec3(5.0, 70.0, 6.0), client.player.position());
        assertEquals(Pose.CROUCHING, client.player.getPose());
        // The tick count captured before frame 1 was restored: the frame ran once more, not on top of the live ticks
        assertEquals(2, client.player.tickCount);
        // Syncing the corrected position sends a vanilla PosRot move packet.
        BedrockPhysicalReplay.synchronizeCorrectedPosition(client.player);
        assertInstanceOf(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.PosRot.class, client.sentPackets().getLast());
    }

    @Test
    void actorSpatialCommandsMoveTheirActor() {
        final Minecraft client = TestClient.joinBedrock();
        final UUID actor = UUID.randomUUID();
        client.receive(new ActorSpatialPayload(new ActorSpatialCommand(actor, UUID.randomUUID(), 42, new Position3f(1.0F, 70.0F, 2.0F), 0.0F, 3)));
        // A command for another actor is stored under that actor's UUID.
        assertEquals(new Position3f(1.0F, 70.0F, 2.0F), BedrockActorState.movement(actor).command().position());
        // The local player moves itself
        client.receive(new ActorSpatialPayload(new ActorSpatialCommand(client.player.getUUID(), UUID.randomUUID(), client.player.getId(),
                new Position3f(1.0F, 70.0F, 2.0F), 0.0F, 3)));
        // A command naming the local player is not stored as actor movement.
        assertNull(BedrockActorState.movement(client.player.getUUID()));
    }
}
