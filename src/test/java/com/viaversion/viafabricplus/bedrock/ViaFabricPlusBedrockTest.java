package com.viaversion.viafabricplus.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import org.junit.jupiter.api.Test;

class ViaFabricPlusBedrockTest {

    @Test
    void launcherStartsTheModFromItsEntrypoint() throws Exception {
        TestClient.start();
        assertTrue(FabricLoader.getInstance().isModLoaded("viafabricplus-bedrock"));
        assertTrue(KnotClient.launch().stream().anyMatch(ViaFabricPlusBedrock.class::isInstance));
        final ViaFabricPlusBedrock mod = ViaFabricPlusBedrock.impl();
        assertNotNull(mod);
        assertTrue(ViaFabricPlus.api().settingGroups().contains(mod.settings()));
        assertNull(mod.account().get());
        assertEquals("ViaFabricPlus Bedrock", mod.logger().getName());
    }
}
