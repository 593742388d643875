/*
 * Replacement of extended ViaBedrock's CreativeCatalog, written from the mod's calls: the creative content the server
 * sent, its entries and groups in the server's order (Entry and Group are those of the api view).
 */
package net.raphimc.viabedrock.protocol.model;

import java.util.List;

public record CreativeCatalog(
        List<net.raphimc.viabedrock.api.model.CreativeCatalog.Entry> entries,
        List<net.raphimc.viabedrock.api.model.CreativeCatalog.Group> groups
) implements net.raphimc.viabedrock.api.model.CreativeCatalog {

    public CreativeCatalog {
        entries = List.copyOf(entries);
        groups = List.copyOf(groups);
    }
}
