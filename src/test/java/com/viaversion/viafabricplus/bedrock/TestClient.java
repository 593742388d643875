package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import java.lang.reflect.Method;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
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
}
