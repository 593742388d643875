/*
 * Replacement of extended ViaBedrock's ResourcePackStorage, written from the mod's calls: the Bedrock resource pack
 * stack of a connection (bottom to top), which of its packs the server sent, the client entity, attachable, render
 * controller and geometry definitions read from it (each on first use), the custom block visuals its packs defined,
 * and whether the translator's Java conversion of the packs is loaded on the client (false until the translator says
 * so). nativeActors builds a stack from the actor library layers the translator serves.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.raphimc.viabedrock.api.model.CustomBlockVisual;
import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.api.resourcepack.content.InMemoryContent;
import net.raphimc.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.raphimc.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.raphimc.viabedrock.api.resourcepack.definition.ModelDefinitions;
import net.raphimc.viabedrock.api.resourcepack.definition.RenderControllerDefinitions;

public final class ResourcePackStorage implements StorableObject {
    private final List<ResourcePack> packStack;
    private final Set<ResourcePack> serverPacks;
    private final Map<Integer, CustomBlockVisual> customBlockVisuals;
    private EntityDefinitions entities;
    private AttachableDefinitions attachables;
    private RenderControllerDefinitions renderControllers;
    private ModelDefinitions models;
    private volatile boolean loadedOnJavaClient;

    public ResourcePackStorage(final Map<Integer, CustomBlockVisual> customBlockVisuals) {
        this(List.of(), List.of(), customBlockVisuals);
    }

    /// A stack of packs bottom to top, the ones of them the server sent, and the custom block visuals.
    public ResourcePackStorage(
            final List<ResourcePack> packStackBottomToTop,
            final List<ResourcePack> serverPacks,
            final Map<Integer, CustomBlockVisual> customBlockVisuals
    ) {
        this.packStack = List.copyOf(packStackBottomToTop);
        final Set<ResourcePack> server = Collections.newSetFromMap(new IdentityHashMap<>());
        server.addAll(serverPacks);
        this.serverPacks = Collections.unmodifiableSet(server);
        this.customBlockVisuals = Map.copyOf(customBlockVisuals);
    }

    /// A stack with one pack per layer, bottom to top, the server flag of each layer kept; no custom blocks.
    public static ResourcePackStorage nativeActors(final List<NativeActorLibrary.Layer> layers) {
        final List<ResourcePack> packs = new ArrayList<>();
        final List<ResourcePack> server = new ArrayList<>();
        for (final NativeActorLibrary.Layer layer : layers) {
            final ResourcePack pack = new ResourcePack(new InMemoryContent(layer.resources()));
            packs.add(pack);
            if (layer.server()) {
                server.add(pack);
            }
        }
        return new ResourcePackStorage(packs, server, Map.of());
    }

    /// Whether the client loaded the Java resource pack converted from this stack.
    public boolean isLoadedOnJavaClient() {
        return loadedOnJavaClient;
    }

    public void setLoadedOnJavaClient(final boolean loadedOnJavaClient) {
        this.loadedOnJavaClient = loadedOnJavaClient;
    }

    public List<ResourcePack> getPackStackBottomToTop() {
        return packStack;
    }

    public List<ResourcePack> getPackStackTopToBottom() {
        return packStack.reversed();
    }

    /// Whether the pack is one of this stack's packs that the server sent.
    public boolean isServerPack(final ResourcePack pack) {
        return serverPacks.contains(pack);
    }

    /// The client entity definitions of the stack, read on first use.
    public synchronized EntityDefinitions getEntities() {
        if (entities == null) {
            entities = new EntityDefinitions(packStack);
        }
        return entities;
    }

    /// The attachable definitions of the stack, read on first use.
    public synchronized AttachableDefinitions getAttachables() {
        if (attachables == null) {
            attachables = new AttachableDefinitions(packStack);
        }
        return attachables;
    }

    /// The render controller definitions of the stack, read on first use.
    public synchronized RenderControllerDefinitions getRenderControllers() {
        if (renderControllers == null) {
            renderControllers = new RenderControllerDefinitions(packStack);
        }
        return renderControllers;
    }

    /// The geometry definitions of the stack, read on first use.
    public synchronized ModelDefinitions getModels() {
        if (models == null) {
            models = new ModelDefinitions(packStack);
        }
        return models;
    }

    /// The same map instance until the storage is replaced, keyed by Java block state id.
    public Map<Integer, CustomBlockVisual> getCustomBlockVisuals() {
        return customBlockVisuals;
    }
}
