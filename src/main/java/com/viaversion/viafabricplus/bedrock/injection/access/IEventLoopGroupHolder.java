/*
 * Getter and setter for a boolean flag that marks a connection as in progress.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IEventLoopGroupHolder {

    boolean viaFabricPlusBedrock$isConnecting();

    void viaFabricPlusBedrock$setConnecting(boolean connecting);
}
