/*
 * Stand-in for Fabric API's ClientPlayNetworking (plain stand-in of the mod loader's API, see README): receivers of
 * the current connection, and sending through the registered serverbound codec.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    /**
     * The map is static and keeps receivers until clearReceivers runs, whereas Fabric API drops a
     * connection's receivers when that connection ends.
     */
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerReceiver(final CustomPacketPayload.Type<T> type, final PlayPayloadHandler<T> handler) {
        if (Minecraft.getInstance().getConnection() == null) {
            throw new IllegalStateException("Cannot register receiver while not in game!");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Fabric API asks whether the server announced the channel, but this stub checks only for a
     * connection and a registered serverbound codec.
     */
    public static boolean canSend(final CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().getConnection() != null && PayloadTypeRegistry.serverboundPlay().get(type) != null;
    }

    public static void send(final CustomPacketPayload payload) {
        final Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        // The connection gets the decoded in-memory copy of the payload rather than bytes sent
        // over a network.
        client.getConnection().getConnection().send(transfer(PayloadTypeRegistry.serverboundPlay(), payload));
    }

    /// Encodes the payload with its registered codec and decodes it again, as the network would.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T transfer(final PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, final T payload) {
        final StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registry.get((CustomPacketPayload.Type<T>) payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        }
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        final T decoded = codec.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    /// Hands a received payload to the receiver of the current connection; false when none is registered.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(final T payload) {
        final PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        final Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context() {
            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                return client.player;
            }
        });
        return true;
    }

    public static void clearReceivers() {
        RECEIVERS.clear();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }
}
