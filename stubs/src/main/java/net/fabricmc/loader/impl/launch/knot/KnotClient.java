/*
 * Stand-in for Fabric Loader's client launcher (plain stand-in of the mod loader, see README): reads every
 * fabric.mod.json on the class path, creates the client, then each mod's client entrypoints, and calls
 * onInitializeClient(). Launches once per JVM.
 */
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class KnotClient {
    private static List<ClientModInitializer> started;

    private KnotClient() {
    }

    /**
     * The arguments are ignored, whereas Fabric's launcher passes them on to the game.
     */
    public static void main(final String[] args) throws Exception {
        final List<ClientModInitializer> entrypoints = launch();
        for (final ClientModInitializer entrypoint : entrypoints) {
            System.out.println("Started client entrypoint " + entrypoint.getClass().getName());
        }
    }

    public static synchronized List<ClientModInitializer> launch() throws IOException, ReflectiveOperationException {
        if (started != null) {
            return started;
        }
        new Minecraft();
        final List<ClientModInitializer> entrypoints = new ArrayList<>();
        for (final URL url : Collections.list(KnotClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            final JsonObject mod;
            try (InputStream input = url.openStream()) {
                mod = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            FabricLoader.getInstance().addMod(mod.get("id").getAsString());
            final JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points == null || !points.has("client")) {
                continue;
            }
            for (final JsonElement point : points.getAsJsonArray("client")) {
                final String name = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                // Only the public no-argument constructor is used, and an object entry's adapter
                // is ignored, whereas Fabric Loader's default adapter also takes class::member
                // references.
                entrypoints.add((ClientModInitializer) Class.forName(name).getConstructor().newInstance());
            }
        }
        started = List.copyOf(entrypoints);
        for (final ClientModInitializer entrypoint : started) {
            entrypoint.onInitializeClient();
        }
        return started;
    }
}
