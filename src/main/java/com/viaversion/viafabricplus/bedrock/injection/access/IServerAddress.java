/*
 * Getter and setter for an extra NetherNet socket address attached to a server address; the getter
 * is marked nullable.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import java.net.SocketAddress;

import org.jetbrains.annotations.Nullable;

public interface IServerAddress {

    @Nullable SocketAddress viaFabricPlusBedrock$getNetherNetAddress();

    void viaFabricPlusBedrock$setNetherNetAddress(final SocketAddress socketAddress);

}
