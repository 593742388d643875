/*
 * Connects the client to a catalog server. It uses the server's listed address when it has one;
 * otherwise it asks the catalog's join endpoint for one. The connection is started on the client
 * thread. The returned future completes once the connect call returns, or fails with the exception
 * it threw, including for an unknown transport name.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetJsonRpcAddress;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;

public final class BedrockServerConnection {
    private BedrockServerConnection() {
    }

    public static CompletableFuture<Void> join(BedrockAuthManager account, BedrockServerCatalog.Server server) {
        CompletableFuture<BedrockServerCatalog.JoinAddress> destination = server.hasAddress()
                ? CompletableFuture.completedFuture(new BedrockServerCatalog.JoinAddress(server.host(), server.port(), "DEFAULT"))
                : BedrockServerCatalog.join(account, server);
        return destination.thenCompose(address -> {
            var result = new CompletableFuture<Void>();
            // Connecting runs on the client thread, so the work is queued there and its outcome is
            // bridged back through a separate future.
            Minecraft.getInstance().execute(() -> {
                try {
                    String protocol = address.networkProtocol();
                    // Transport names compare case-insensitively, and a blank name counts as the
                    // default connection with the latest Bedrock protocol.
                    if (protocol.isBlank() || protocol.equalsIgnoreCase("DEFAULT")) {
                        ConnectionUtil.connect(address.address(), BedrockProtocolVersion.BEDROCK_LATEST);
                    } else if (protocol.equalsIgnoreCase("NETHERNET")) {
                        BedrockConnectionUtil.connectNetherNet(new NetherNetAddress(address.address()));
                    } else if (protocol.equalsIgnoreCase("NETHERNET_JSONRPC")) {
                        BedrockConnectionUtil.connectNetherNet(new NetherNetJsonRpcAddress(address.address()));
                    } else {
                        throw new IllegalArgumentException("Unsupported Bedrock server transport: " + protocol);
                    }
                    result.complete(null);
                } catch (Exception exception) {
                    result.completeExceptionally(exception);
                }
            });
            return result;
        });
    }
}
