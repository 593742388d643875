/*
 * Stand-in for Minecraft's ResourceManager (plain stand-in of the host, see README): the packs in load order.
 */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public class ResourceManager {
    private final List<PackResources> packs;

    public ResourceManager(final List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    /// Every pack's copy of the file, lowest pack first.
    public List<Resource> getResourceStack(final Identifier location) {
        final List<Resource> stack = new ArrayList<>();
        for (final PackResources pack : packs) {
            final byte[] content = pack.files().get(location);
            if (content != null) {
                stack.add(new Resource(pack, content));
            }
        }
        return stack;
    }

    /// The copy of the file in the highest pack, or an error when no pack has it.
    public Resource getResourceOrThrow(final Identifier location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    /// The namespaces of every pack's files.
    public Set<String> getNamespaces() {
        final Set<String> namespaces = new TreeSet<>();
        for (final PackResources pack : packs) {
            for (final Identifier file : pack.files().keySet()) {
                namespaces.add(file.getNamespace());
            }
        }
        return namespaces;
    }

    /// The copy of the file in the highest pack.
    public Optional<Resource> getResource(final Identifier location) {
        final List<Resource> stack = getResourceStack(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }
}
