package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import java.lang.reflect.Method;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

/// Starts the mod in the stand-in host and joins a Bedrock server on this machine.
public final class TestClient {

    private TestClient() {
    }

    public static Minecraft start() {
        try {
            KnotClient.launch();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
        return Minecraft.getInstance();
    }

    public static Minecraft joinBedrock() {
        final Minecraft client = start();
        ConnectionUtil.connect("127.0.0.1:19132", BedrockProtocolVersion.BEDROCK_LATEST);
        return client;
    }

    /// Joins a Bedrock server with a player whose physical state can be captured, as the movement mixins make it.
    public static Minecraft joinBedrockWithReplayablePlayer() {
        final Minecraft client = joinBedrock();
        client.player.discard();
        client.player = new ReplayablePlayer(client.level, client.getConnection());
        client.player.input = new KeyboardInput();
        client.level.addEntity(client.player);
        client.setCameraEntity(client.player);
        return client;
    }

    /// Calls a mixin's handler method the way the injected code would.
    public static Object callMixin(final Class<?> mixin, final String handler, final Object target, final Object... args) {
        for (final Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(handler)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(handler);
    }

    /// Stands in for the local player as the movement mixins extend it; its own state adds nothing to a capture.
    private static final class ReplayablePlayer extends LocalPlayer
            implements PhysicalStateAccess.Base, PhysicalStateAccess.Living, PhysicalStateAccess.Player, PhysicalStateAccess.Local {

        private ReplayablePlayer(final ClientLevel level, final ClientPacketListener connection) {
            super(level, connection);
        }

        @Override
        public void captureBasePhysics(final PhysicalState.Builder builder) {
        }

        @Override
        public void captureRelationships(final PhysicalState.Builder builder) {
        }

        @Override
        public void captureLivingPhysics(final PhysicalState.Builder builder) {
        }

        @Override
        public void capturePlayerPhysics(final PhysicalState.Builder builder) {
        }

        @Override
        public void replayPlayerTick() {
        }

        @Override
        public void replayPlayerAiStep() {
        }

        @Override
        public void captureLocalPhysics(final PhysicalState.Builder builder) {
        }
    }
}
