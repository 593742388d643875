/*
 * Stand-in for Minecraft's SoundManager (plain stand-in of the host, see README): the sound events read from every
 * namespace's sounds.json in the loaded resources (a pack replaces an event's sounds only when it says "replace"; file
 * sounds only) and the sound engine.
 */
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads the sounds.json files directly in one reload call, where the game splits this into a
 * prepare step and an apply step, and drops a broken file without the warning the game logs.
 */
public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Identifier.parse("minecraft:empty"), 1.0F, 1.0F, 1, false, 16);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(Identifier.parse("minecraft:intentionally_empty"), 1.0F, 1.0F, 1, false, 16);
    private final SoundEngine soundEngine;
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();

    public SoundManager() {
        this(new SoundEngine());
    }

    /// A sound manager over the given engine (a test gives one as the sound mixins extend it).
    protected SoundManager(final SoundEngine soundEngine) {
        this.soundEngine = soundEngine;
    }

    public WeighedSoundEvents getSoundEvent(final Identifier location) {
        return registry.get(location);
    }

    /// Reads the sound events of the resources, lowest pack first.
    public void reload(final ResourceManager resources) {
        registry.clear();
        for (final String namespace : resources.getNamespaces()) {
            for (final Resource resource : resources.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "sounds.json"))) {
                try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                    read(namespace, JsonParser.parseReader(reader).getAsJsonObject());
                } catch (final IOException | RuntimeException invalid) {
                    // A broken sounds.json adds nothing, as the client skips it.
                }
            }
        }
    }

    private void read(final String namespace, final JsonObject events) {
        for (final Map.Entry<String, JsonElement> entry : events.entrySet()) {
            final JsonObject event = entry.getValue().getAsJsonObject();
            final Identifier location = Identifier.fromNamespaceAndPath(namespace, entry.getKey());
            final WeighedSoundEvents previous = registry.get(location);
            final boolean replace = event.has("replace") && event.get("replace").getAsBoolean();
            final String subtitle = event.has("subtitle") ? event.get("subtitle").getAsString()
                    : previous == null || replace ? null : previous.subtitleKey();
            final WeighedSoundEvents sounds = new WeighedSoundEvents(location, subtitle);
            if (previous != null && !replace) {
                previous.sounds().forEach(sounds::addSound);
            }
            if (event.has("sounds")) {
                for (final JsonElement element : event.getAsJsonArray("sounds")) {
                    final Sound sound = sound(namespace, element);
                    if (sound != null) {
                        sounds.addSound(sound);
                    }
                }
            }
            registry.put(location, sounds);
        }
    }

    private static Sound sound(final String namespace, final JsonElement element) {
        if (element.isJsonPrimitive()) {
            return new Sound(location(namespace, element.getAsString()), 1.0F, 1.0F, 1, false, 16);
        }
        final JsonObject sound = element.getAsJsonObject();
        // Any "type" other than "file" drops the entry in this stub, while the game also accepts
        // "event" entries that point at another sound event.
        if (sound.has("type") && !"file".equals(sound.get("type").getAsString())) {
            return null;
        }
        return new Sound(location(namespace, sound.get("name").getAsString()),
                sound.has("volume") ? sound.get("volume").getAsFloat() : 1.0F,
                sound.has("pitch") ? sound.get("pitch").getAsFloat() : 1.0F,
                sound.has("weight") ? sound.get("weight").getAsInt() : 1,
                sound.has("stream") && sound.get("stream").getAsBoolean(),
                sound.has("attenuation_distance") ? sound.get("attenuation_distance").getAsInt() : 16);
    }

    private static Identifier location(final String namespace, final String name) {
        return name.indexOf(':') < 0 ? Identifier.fromNamespaceAndPath(namespace, name) : Identifier.parse(name);
    }

    public void updateSource(final Camera camera) {
        soundEngine.updateSource(camera);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public void tick(final boolean paused) {
        soundEngine.tick(paused);
    }
}
