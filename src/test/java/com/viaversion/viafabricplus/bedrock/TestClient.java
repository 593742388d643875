/*
 * Launches the game client through the Knot loader and returns the game's singleton. The join
 * methods build on each other in order: start, then a connection at the latest Bedrock protocol
 * version, then a local player rebuilt from movement mixin classes that takes the place of the one
 * the join made. callMixin runs a mixin handler by reflection, so tests can drive hooks the way
 * injected code would call them.
 */
package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinClientInputPhysicsState;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinElytraPhysicsState;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinEntityFluidPhysicsState;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinEntityPhysicsState;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinLivingEntity;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinLivingPhysicsState;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinLocalPlayer;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinPlayer;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinSwingPhysicsState;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.MixinWalkPhysicsState;

import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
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
            // Wrapping the checked launch failure lets callers and tests skip declaring it.
            throw new IllegalStateException(e);
        }
        // getInstance is the game's singleton, so repeated calls to start hand back the same
        // client.
        return Minecraft.getInstance();
    }

    public static Minecraft joinBedrock() {
        final Minecraft client = start();
        // 19132 is the default Bedrock port, so the server must already listen there on this
        // machine.
        ConnectionUtil.connect("127.0.0.1:19132", BedrockProtocolVersion.BEDROCK_LATEST);
        return client;
    }

    /// Joins a Bedrock server with a local player as the movement mixins make it (MixinClasses applies their class files):
    /// its physical state is captured and restored by their code, and its tick runs MixinLocalPlayer's head hook.
    public static Minecraft joinBedrockWithReplayablePlayer() {
        final Minecraft client = joinBedrock();
        // The player the join created is removed first, so the level keeps only the rebuilt one
        // added below.
        client.player.discard();
        // The five listed mixins go over LocalPlayer, built with the level and connection the join
        // set up.
        client.player = MixinClasses.create(LocalPlayer.class, List.of(MixinEntityPhysicsState.class, MixinLivingPhysicsState.class,
                MixinLivingEntity.class, MixinPlayer.class, MixinLocalPlayer.class), List.of("replayOnlyPlayerPhysics"),
                client.level, client.getConnection());
        // These four fields are set while the player is constructed, so they can only be swapped
        // once it exists.
        MixinClasses.replace(client.player, "fluidInteraction", MixinEntityFluidPhysicsState.class);
        MixinClasses.replace(client.player, "walkAnimation", MixinWalkPhysicsState.class);
        MixinClasses.replace(client.player, "swingState", MixinSwingPhysicsState.class);
        MixinClasses.replace(client.player, "elytraAnimationState", MixinElytraPhysicsState.class);
        client.player.input = MixinClasses.create(KeyboardInput.class, List.of(MixinClientInputPhysicsState.class), List.of());
        // The player is added only after every field and its input are swapped, so the level holds
        // the finished entity.
        client.level.addEntity(client.player);
        // Without this the camera would stay on the discarded player.
        client.setCameraEntity(client.player);
        return client;
    }

    /// Calls a mixin's handler method the way the injected code would.
    public static Object callMixin(final Class<?> mixin, final String handler, final Object target, final Object... args) {
        // The handler is matched by name alone and the first match wins, so the parameter types
        // are not checked.
        for (final Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(handler)) {
                try {
                    // Handler methods may be private, so access checks are turned off before the
                    // call.
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (final ReflectiveOperationException e) {
                    // An exception thrown inside the handler arrives here as
                    // InvocationTargetException and is wrapped once more.
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(handler);
    }
}
