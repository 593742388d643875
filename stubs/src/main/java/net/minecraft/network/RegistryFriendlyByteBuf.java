/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf (plain stand-in of the host, see README): a buffer that knows the
 * registries its codecs look entries up in; without them given it uses the host's built-in registries.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(final ByteBuf source, final RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    public RegistryFriendlyByteBuf() {
        this(Unpooled.buffer(), RegistryAccess.vanilla());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
