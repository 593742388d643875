/*
 * Checks the mod after a real launch: it is loaded, its entrypoint instance exists, its setting
 * group is registered, no account is signed in, and its logger has the expected name. A second
 * test compares the mixin classes on the compiled class path with the class names in the "client"
 * arrays of both mixins JSON files, so a mixin that is built but not listed fails it, and so does
 * a listed name with no class.
 */
package com.viaversion.viafabricplus.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.ViaFabricPlus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import org.junit.jupiter.api.Test;

class ViaFabricPlusBedrockTest {

    @Test
    void launcherStartsTheModFromItsEntrypoint() throws Exception {
        TestClient.start();
        assertTrue(FabricLoader.getInstance().isModLoaded("viafabricplus-bedrock"));
        // A second launch returns the entrypoint instances, one of which must be the mod's class.
        assertTrue(KnotClient.launch().stream().anyMatch(ViaFabricPlusBedrock.class::isInstance));
        final ViaFabricPlusBedrock mod = ViaFabricPlusBedrock.impl();
        assertNotNull(mod);
        assertTrue(ViaFabricPlus.api().settingGroups().contains(mod.settings()));
        assertNull(mod.account().get());
        assertEquals("ViaFabricPlus Bedrock", mod.logger().getName());
    }

    @Test
    void everyBuiltMixinIsListedInTheMixinsJson() throws IOException, URISyntaxException {
        final String prefix = "com.viaversion.viafabricplus.bedrock.injection.mixin.";
        final Set<String> listed = new TreeSet<>();
        // Both configs feed one set, so a name listed in either file counts, and duplicates
        // collapse.
        for (final String json : List.of("/viafabricplus-bedrock.mixins.json", "/viafabricplus-bedrock.iris.mixins.json")) {
            try (InputStreamReader reader = new InputStreamReader(ViaFabricPlusBedrock.class.getResourceAsStream(json), StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("client").forEach(name -> listed.add(name.getAsString()));
            }
        }
        final Path root = Path.of(ViaFabricPlusBedrock.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Set<String> built;
        try (Stream<Path> files = Files.walk(root.resolve(prefix.replace('.', '/')))) {
            // Nested classes ("$") are skipped, and the last 6 characters (".class") are cut, e.g.
            // "com/viaversion/viafabricplus/bedrock/injection/mixin/core/MixinX.class" gives
            // "core.MixinX" once the prefix is removed.
            built = files.map(file -> root.relativize(file).toString())
                    .filter(file -> file.endsWith(".class") && !file.contains("$"))
                    .map(file -> file.substring(0, file.length() - 6).replace('/', '.'))
                    .filter(name -> {
                        // @Mixin is kept in the class file only
                        try {
                            // ISO-8859-1 turns each byte into one char, so the annotation's type
                            // descriptor can be found as plain text in the raw bytes.
                            return new String(Files.readAllBytes(root.resolve(name.replace('.', '/') + ".class")), StandardCharsets.ISO_8859_1)
                                    .contains("Lorg/spongepowered/asm/mixin/Mixin;");
                        } catch (final IOException e) {
                            throw new IllegalStateException(e);
                        }
                    })
                    .map(name -> name.substring(prefix.length()))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
        // Set equality fails on a missing entry in either direction, and sorted sets make the
        // difference easy to read.
        assertEquals(built, listed);
    }
}
