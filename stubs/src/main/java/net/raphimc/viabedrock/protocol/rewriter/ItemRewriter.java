/*
 * Replacement of extended ViaBedrock's ItemRewriter, written from the mod's calls: per connection, the creative catalog
 * the server sent last (null until it sends one).
 */
package net.raphimc.viabedrock.protocol.rewriter;

import com.viaversion.viaversion.api.connection.StorableObject;

import net.raphimc.viabedrock.protocol.model.CreativeCatalog;

public final class ItemRewriter implements StorableObject {
    private volatile CreativeCatalog creativeCatalog;

    public CreativeCatalog creativeCatalog() {
        return creativeCatalog;
    }

    /// Takes the creative content the server sent.
    public void setCreativeCatalog(final CreativeCatalog creativeCatalog) {
        this.creativeCatalog = creativeCatalog;
    }
}
