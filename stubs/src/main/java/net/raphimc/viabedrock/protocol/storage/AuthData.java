/*
 * Replacement of extended ViaBedrock's AuthData, written from the mod's calls: the signed-in identity a connection
 * joined with; only its XUID (empty when offline).
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

public final class AuthData implements StorableObject {
    private final String xuid;

    public AuthData(final String xuid) {
        this.xuid = xuid == null ? "" : xuid;
    }

    public String getXuid() {
        return xuid;
    }
}
