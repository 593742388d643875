/*
 * Presents a generic container by resolving a ContainerUi program against the current menu view
 * and the stored data values. data validates values for the kind and bumps revision only when they
 * change, so callers can compare revisions to tell when a new resolve is needed.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeContainerPresentation implements NativeInventoryPresentation {
    private final ContainerUi program;
    private final ContainerUi.Kind kind;
    private List<Integer> data;
    private long revision;

    NativeContainerPresentation(final ContainerUi program, final ContainerUi.Kind kind, final List<Integer> data) {
        this.program = program;
        this.kind = kind;
        data(data);
    }

    ContainerUi.Kind kind() {
        return this.kind;
    }

    void data(final List<Integer> values) {
        this.kind.validateData(values);
        // On the first call the stored list is null, so any valid values are stored and revision
        // becomes 1.
        if (!values.equals(this.data)) {
            this.data = List.copyOf(values);
            ++this.revision;
        }
    }

    @Override
    public long revision() {
        return this.revision;
    }

    @Override
    public Frame resolve(
        final int menuId,
        final String title,
        final List<ContainerUi.Slot> slots,
        final Map<String, JsonElement> cursor,
        final Boolean showTags
    ) {
        final JsonObject scene = this.program.resolve(new ContainerUi.MenuView(menuId, this.kind, title, slots, cursor, this.data));
        // A program that resolves nothing is an error, not an empty frame.
        if (scene == null) throw new IllegalArgumentException("Unresolved native inventory presentation");
        // The frame exposes the kind's container slots, with an empty map and an empty recipe
        // action scope.
        return new Frame(scene, this.kind.containerSlots(), Map.of(), new CookingUi.RecipeActionScope(Map.of()));
    }
}
