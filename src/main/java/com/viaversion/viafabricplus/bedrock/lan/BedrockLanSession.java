/*
 * Per-connection storable record of the LAN address that was connected to; the nonce comes from
 * the world it advertises.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import com.viaversion.viaversion.api.connection.StorableObject;

import org.jetbrains.annotations.Nullable;

public record BedrockLanSession(BedrockLanAddress address) implements StorableObject {
    public @Nullable String nonce() {
        return address.world().nonce();
    }
}
