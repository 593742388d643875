/*
 * Read-only counters of outgoing packets and sent datagrams for a Rak session codec.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IRakSessionCodec {

    int viaFabricPlusBedrock$getOutgoingPackets();

    int viaFabricPlusBedrock$getSentDatagrams();
}
