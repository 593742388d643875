/*
 * Lazily reads the accepted native actor resource layers into a ResourcePackStorage and caches the
 * outcome, including a missing or failed one. clear() drops that cache together with the
 * equipment, entity, emission and accepted-resource caches.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEquipmentResources;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

public final class BedrockActorResources {

    private static boolean loaded;
    private static ResourcePackStorage packs;

    private BedrockActorResources() {
    }

    public static ResourcePackStorage get() {
        if (loaded) return packs;
        // Because the loaded flag is set before reading, an empty or failing read is not retried
        // on later calls; get() keeps returning null until clear() runs.
        loaded = true;
        try {
            final List<NativeActorLibrary.Layer> layers = BedrockAcceptedResources.layers(Minecraft.getInstance().getResourceManager());
            if (!layers.isEmpty()) packs = ResourcePackStorage.nativeActors(layers);
        } catch (final IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not read accepted native actor resources", invalid);
        }
        return packs;
    }

    public static void clear() {
        BedrockEquipmentResources.clear();
        BedrockEntityResources.clear();
        BedrockShaderEmission.clear();
        BedrockAcceptedResources.clear();
        loaded = false;
        packs = null;
    }
}
