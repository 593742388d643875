/*
 * Intercepts one packet id that carries a destination cookie, intent and name, and cancels it
 * before it goes further. The decision on the cookie is deferred to the client thread in
 * `BedrockPartyTravel.receiveCookie`. The cookie is then echoed back to the server with the
 * accepted flag in a separately defined response packet.
 */
package com.viaversion.viafabricplus.bedrock.party;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;

import net.minecraft.client.Minecraft;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;

public final class BedrockPartyPackets {

    private static final int SEND_DESTINATION_COOKIE = 349;

    private BedrockPartyPackets() {
    }

    /**
     * Returns true when the packet was consumed and false for every other id, which is left
     * untouched. Outside the PLAY state the packet is cancelled with no reply.
     */
    public static boolean handle(PacketWrapper wrapper) {
        if (wrapper.getId() != SEND_DESTINATION_COOKIE) {
            return false;
        }
        if (wrapper.user().getProtocolInfo().getServerState() != State.PLAY) {
            wrapper.cancel();
            return true;
        }

        // The three strings must be read in this order: cookie, intent, name.
        final String cookie = wrapper.read(BedrockTypes.STRING);
        final String intent = wrapper.read(BedrockTypes.STRING);
        final String name = wrapper.read(BedrockTypes.STRING);
        final UserConnection connection = wrapper.user();
        wrapper.cancel();

        Minecraft.getInstance().execute(() -> {
            // Drops the request if the user has since switched connections or the channel has
            // closed, so the reply never reaches a different server.
            if (ViaFabricPlus.api().userConnection() != connection || !connection.getChannel().isActive()) {
                return;
            }
            final boolean accepted = BedrockPartyTravel.receiveCookie(cookie, intent, name);
            final PacketWrapper response = PacketWrapper.create(ResponsePacket.DESTINATION_COOKIE_RESPONSE, connection);
            response.write(BedrockTypes.STRING, cookie);
            response.write(Types.BOOLEAN, accepted);
            response.sendToServer(BedrockProtocol.class);
        });
        return true;
    }

    private enum ResponsePacket implements ServerboundPacketType {
        DESTINATION_COOKIE_RESPONSE;

        @Override
        public int getId() {
            return 350;
        }

        @Override
        public String getName() {
            return name();
        }
    }
}
