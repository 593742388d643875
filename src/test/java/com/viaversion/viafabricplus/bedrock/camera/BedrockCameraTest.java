/*
 * Each test joins a Bedrock test client and delivers camera payloads to it through receive. It
 * then asks the static camera holders (fade, FOV, shake, position, aim assist) for what the render
 * and input mixins would get. The helpers build state records with an explicit sequence number, so
 * a test can send a repeated or a newer instruction. The aim-assist test reads the payloads the
 * client sent back. The last test checks that one disconnect resets every holder.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockCameraTurn;
import com.viaversion.viafabricplus.bedrock.render.NativeActorPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.raphimc.viabedrock.api.model.CameraAimAssistActivation;
import net.raphimc.viabedrock.api.model.CameraAimAssistMessage;
import net.raphimc.viabedrock.api.model.CameraAimAssistView;
import net.raphimc.viabedrock.api.model.CameraFadeState;
import net.raphimc.viabedrock.api.model.CameraFollowState;
import net.raphimc.viabedrock.api.model.CameraFovState;
import net.raphimc.viabedrock.api.model.CameraPose;
import net.raphimc.viabedrock.api.model.CameraPositionState;
import net.raphimc.viabedrock.api.model.CameraShakeState;
import net.raphimc.viabedrock.api.model.CameraSplineState;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import org.junit.jupiter.api.Test;

/// The server camera payloads, delivered through the stand-in network, and what the camera mixins then get.
class BedrockCameraTest {
    /**
     * The game's own pose, passed to frame: first person at y 65.62, with yaw and pitch 0, FOV 70
     * and the FIRST_PERSON mode ordinal.
     */
    private static final CameraPose NORMAL = CameraPose.fromDegrees(new CameraPose.Vector(0.0F, 65.62F, 0.0F), 0.0F, 0.0F, 70.0F,
            CameraPositionState.Mode.FIRST_PERSON.ordinal());

    /**
     * Red (1, 0, 0) at full alpha from 1 to 100 in the curve's points, with ramps from and back to
     * 0 at each end.
     */
    private static CameraFadeState redFade() {
        return new CameraFadeState(1.0F, 0.0F, 0.0F, List.of(new CameraFadeState.Point(0.0F, 0.0F), new CameraFadeState.Point(1.0F, 1.0F),
                new CameraFadeState.Point(100.0F, 1.0F), new CameraFadeState.Point(101.0F, 0.0F)), 5.0F);
    }

    /**
     * Converts degrees to radians, so 30 degrees becomes about 0.5236. A zero ease time gives the
     * new value at once.
     */
    private static CameraFovState fov(final long sequence, final float degrees) {
        return new CameraFovState(sequence, new CameraFovState.Command(CameraFovState.Value.constant(degrees * (float) Math.PI / 180.0F), 0.0F,
                CameraPose.Ease.LINEAR), CameraFovState.Transition.EMPTY, 0.0F);
    }

    private static CameraShakeState shake(final long sequence) {
        return new CameraShakeState(sequence, new CameraShakeState.Command(0, 1.0F, 60.0F, false),
                new CameraShakeState.Snapshot(42L, List.of()), 0.0F);
    }

    /**
     * A free camera at (10, 70, 10) with a linear ease.
     */
    private static CameraPositionState free(final long sequence) {
        return new CameraPositionState(sequence, CameraPositionState.Mode.FREE, false, true, new CameraPose.Vector(10.0F, 70.0F, 10.0F),
                30.0F, 90.0F, 0.0F, CameraPose.Ease.LINEAR);
    }

    @Test
    void fadeFillsTheScreenWithTheServersColour() {
        TestClient.joinBedrock().receive(new CameraFadePayload(redFade()));
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        BedrockCameraFade.extract(graphics);
        // A 427x240 screen gets one fill covering it all in opaque red, ARGB 0xFFFF0000.
        assertEquals(List.of(new GuiGraphicsExtractor.Fill(0, 0, 427, 240, 0xFFFF0000, 0)), graphics.fills);
    }

    @Test
    void fovEasesToTheServersFieldOfView() {
        TestClient.joinBedrock().receive(new CameraFovPayload(fov(0, 30.0F)));
        assertEquals(30.0F, BedrockCameraFov.project(70.0F, 70.0F), 1.0E-3F);
        // A stale or repeated instruction is dropped
        Minecraft.getInstance().receive(new CameraFovPayload(fov(0, 90.0F)));
        // Sequence 0 was already applied, so the 90 degree instruction is ignored and the result
        // stays at 30.
        assertEquals(30.0F, BedrockCameraFov.project(70.0F, 30.0F), 1.0E-3F);
    }

    @Test
    void shakeMovesTheCameraOnlyWhileShakeIsAllowed() {
        TestClient.joinBedrock().receive(new CameraShakePayload(shake(0)));
        assertTrue(BedrockCameraShake.enabled());
        assertTrue(BedrockCameraShake.advance().snapshot().positional() > 0.0F);

        // The setting is shared across tests, so the finally block puts it back even if an
        // assertion fails.
        ViaFabricPlusBedrock.impl().settings().allowCameraShake().setValue(false);
        try {
            // The shake is sent again on a fresh join while shaking is disallowed; it stays off
            // and gives no offset.
            TestClient.joinBedrock().receive(new CameraShakePayload(shake(0)));
            assertFalse(BedrockCameraShake.enabled());
            assertEquals(0.0F, BedrockCameraShake.advance().snapshot().positional());
        } finally {
            ViaFabricPlusBedrock.impl().settings().allowCameraShake().setValue(true);
        }
    }

    @Test
    void serverCameraPlacesTheCameraAndItsPerspective() {
        final Minecraft client = TestClient.joinBedrock();
        client.receive(new CameraPositionPayload(free(0)));
        BedrockCameraPosition.beginFrame(0.0F);
        // Before any frame is computed, the perspective passes through unchanged.
        assertSame(CameraType.FIRST_PERSON, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
        final CameraPose pose = BedrockCameraPosition.frame(NORMAL);
        assertEquals(new CameraPose.Vector(10.0F, 70.0F, 10.0F), pose.position());
        assertEquals(CameraPositionState.Mode.FREE.ordinal(), pose.renderingMode());
        // Computing a free-mode frame switches the perspective to third-person back.
        assertSame(CameraType.THIRD_PERSON_BACK, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
        // The sound listener stays at the player
        assertEquals((float) client.player.getEyePosition(0.0F).y, BedrockCameraPosition.playerListener().position().y());

        // A spline of the same instruction moves the free camera along its path
        client.receive(new CameraSplinePayload(new CameraSplineState(0, List.of(new CameraPose.Vector(0.0F, 64.0F, 0.0F),
                new CameraPose.Vector(20.0F, 64.0F, 0.0F)), 10.0F, 5.0F)));
        BedrockCameraPosition.beginFrame(0.0F);
        final CameraPose along = BedrockCameraPosition.frame(NORMAL);
        assertEquals(64.0F, along.position().y(), 1.0E-3F);
        assertEquals(0.0F, along.position().z(), 1.0E-3F);
    }

    @Test
    void mouseOrbitsTheBoomCameraOnlyInBoomMode() {
        final Minecraft client = TestClient.joinBedrock();
        // A native actor snapshot naming the local player's UUID and entity id, as a
        // minecraft:player.
        client.receive(new NativeActorPayload(new NativeActorMessage.Snapshot(client.player.getUUID(), UUID.randomUUID(), client.player.getId(),
                null, 1.0F, Set.of(), null, Map.of(), 0, 0, "minecraft:player", false)));
        client.receive(new CameraPositionPayload(new CameraPositionState(0, CameraPositionState.Mode.BOOM, false, true,
                new CameraPose.Vector(0.0F, 0.0F, 0.0F), 0.0F, 0.0F, 0.0F, CameraPose.Ease.LINEAR)));
        // The 4.0 and 20.0 given here are the radius and the angle used in the check below.
        client.receive(new CameraFollowPayload(new CameraFollowState(0, null, new CameraPose.Vector(0.0F, 0.0F, 0.0F), 4.0F, 20.0F, 0.0F)));
        final CameraPose behind = BedrockCameraPosition.frame(NORMAL);
        // The mouse turns the player by 200 units: 30 degrees of yaw
        turn(client, 200.0);
        final CameraPose turned = BedrockCameraPosition.frame(NORMAL);
        assertNotEquals(behind.position(), turned.position());
        // A 30 degree yaw moves the camera along a chord of 2·r·sin 15°, where r = 4·cos 20° ≈
        // 3.759 is the horizontal radius. That chord is about 1.946, and undoing both factors
        // gives back 4.
        assertEquals(4.0F, distance(behind.position(), turned.position()) / (2.0F * (float) Math.sin(Math.toRadians(15.0)))
                / (float) Math.cos(Math.toRadians(20.0)), 1.0E-3F);

        // Sequence 1 is newer than 0, so the free instruction replaces the boom camera.
        client.receive(new CameraPositionPayload(free(1)));
        final CameraPose free = BedrockCameraPosition.frame(NORMAL);
        turn(client, 200.0);
        // In free mode the mouse turn leaves the camera pose unchanged.
        assertEquals(free, BedrockCameraPosition.frame(NORMAL));
    }

    /// MouseHandler.turnPlayer turning the local player, as MixinBedrockCameraTurn wraps the turn.
    private static void turn(final Minecraft client, final double yRot) {
        final List<Object[]> turns = new ArrayList<>();
        // Stands in for the wrapped turn and records each call instead of turning the player.
        final Operation<Void> playerTurn = args -> {
            turns.add(args);
            return null;
        };
        // Turns by yRot with no pitch change.
        TestClient.callMixin(MixinBedrockCameraTurn.class, "turnServerCamera", new MixinBedrockCameraTurn() { }, client.player, yRot, 0.0, playerTurn);
        // The original turn must run exactly once, so the player still turns while the camera
        // orbits.
        assertEquals(1, turns.size());
    }

    private static float distance(final CameraPose.Vector a, final CameraPose.Vector b) {
        // Straight-line distance between the two camera positions.
        return (float) Math.sqrt((a.x() - b.x()) * (a.x() - b.x()) + (a.y() - b.y()) * (a.y() - b.y()) + (a.z() - b.z()) * (a.z() - b.z()));
    }

    @Test
    void aimAssistTellsTheServerWhenItIsAllowed() {
        final Minecraft client = TestClient.joinBedrock();
        client.options.setCameraType(CameraType.FIRST_PERSON);
        client.receive(new CameraAimAssistPayload(new CameraAimAssistMessage(5L,
                new CameraAimAssistView("minecraft:aim_assist_default", 20.0F, 8.0F, CameraAimAssistView.Camera.FIRST_PERSON), List.of())));
        // In first person, which matches the FIRST_PERSON view, the tick reports aim assist as
        // active.
        client.tick();
        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        client.tick();
        // Two third-person ticks produce a single inactive message, so only changes are sent and
        // the list holds exactly two payloads.
        client.tick();
        assertEquals(List.of(new CameraAimAssistControlPayload(new CameraAimAssistActivation.Control(5L, true)),
                new CameraAimAssistControlPayload(new CameraAimAssistActivation.Control(5L, false))), client.sent());
        // Options are shared, so first person is restored for later tests.
        client.options.setCameraType(CameraType.FIRST_PERSON);
    }

    @Test
    void leavingTheServerClearsEveryCameraState() {
        final Minecraft client = TestClient.joinBedrock();
        client.receive(new CameraFadePayload(redFade()));
        client.receive(new CameraFovPayload(fov(0, 30.0F)));
        client.receive(new CameraShakePayload(shake(0)));
        client.receive(new CameraPositionPayload(free(0)));
        client.receive(new CameraAimAssistPayload(new CameraAimAssistMessage(1L,
                new CameraAimAssistView("preset", 20.0F, 8.0F, CameraAimAssistView.Camera.ANY), List.of())));
        // The projection runs once before the check, so a FOV transition is current and differs
        // from EMPTY.
        BedrockCameraFov.project(70.0F, 70.0F);
        assertNotEquals(CameraFovState.Transition.EMPTY, BedrockCameraFov.current());
        assertNotNull(BedrockCameraAimAssist.view());

        // A single disconnect must reset all five holders checked below.
        client.disconnect();
        assertSame(CameraFadeState.EMPTY, BedrockCameraFade.current());
        assertEquals(CameraFovState.Transition.EMPTY, BedrockCameraFov.current());
        assertEquals(0.0F, BedrockCameraShake.advance().snapshot().positional());
        assertNull(BedrockCameraPosition.frame(NORMAL));
        assertNull(BedrockCameraAimAssist.view());
    }
}
