/*
 * Precomputes, for each bone that has cubes or is listed as a texture-mesh bone, its chain up
 * through its parents, marking any bone whose name without underscores is rightitem or leftitem in
 * any case. A null geometry or a parent cycle leaves the chains null, which makes both queries
 * report no binding. hasBindingPath() needs every chain to reach a marked or selected bone;
 * ownerBones() walks each chain from the leaf upward and takes the first bound owner or marked
 * bone.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

final class BedrockHeldAttachableBindings {
    private final List<List<Bone>> ancestry;

    BedrockHeldAttachableBindings(BedrockGeometryModel geometry) { this(geometry, Set.of()); }
    BedrockHeldAttachableBindings(BedrockGeometryModel geometry, Set<String> textureMeshBones) {
        if (geometry == null) { ancestry = null; return; }
        var byName = new HashMap<String, Parent>(); geometry.getParents().forEach(bone -> byName.put(bone.getName(), bone));
        var chains = new ArrayList<List<Bone>>();
        for (var bone : geometry.getParents()) {
            // Bones with no cubes are skipped unless listed as texture-mesh bones, so empty
            // grouping bones get no chain of their own.
            if (bone.getCubes().isEmpty() && !textureMeshBones.contains(bone.getName())) continue;
            var chain = new ArrayList<Bone>(); var seen = new HashSet<String>();
            // The walk ends when a parent name is absent from the geometry, which includes a root
            // bone with no parent.
            for (var current = bone; current != null; current = byName.get(current.getParent())) {
                // A cycle in the parent links makes the bindings unusable
                if (!seen.add(current.getName())) { this.ancestry = null; return; }
                // For example "Right_Item" becomes "RightItem", which matches case-insensitively.
                var transformedName = current.getName().replace("_", "");
                chain.add(new Bone(current.getName(), transformedName.equalsIgnoreCase("rightitem") || transformedName.equalsIgnoreCase("leftitem")));
            }
            chains.add(List.copyOf(chain));
        }
        ancestry = List.copyOf(chains);
    }

    boolean hasBindingPath(Set<String> selectedBindings) {
        // An empty chain list counts as having no path.
        return ancestry != null && !ancestry.isEmpty() && ancestry.stream().allMatch(chain -> chain.stream().anyMatch(bone -> bone.copiedItem()
                || selectedBindings.contains(bone.name())));
    }

    Optional<Set<String>> ownerBones(Map<String, String> bindings) {
        if (ancestry == null) return Optional.empty(); var owners = new HashSet<String>();
        for (var chain : ancestry) {
            String owner = null;
            for (var bone : chain) {
                // The explicit binding is checked before the marker, so a binding on a marked bone
                // wins over the bone's own name.
                owner = bindings.get(bone.name());
                if (owner != null) break;
                if (bone.copiedItem()) { owner = bone.name(); break; }
            }
            // One chain without a usable owner makes the whole result empty.
            if (owner == null || owner.isBlank()) return Optional.empty();
            owners.add(owner);
        }
        return owners.isEmpty() ? Optional.empty() : Optional.of(Set.copyOf(owners));
    }

    private record Bone(String name, boolean copiedItem) {}
}
