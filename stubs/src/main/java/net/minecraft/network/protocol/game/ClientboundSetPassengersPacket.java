/*
 * Stand-in for Minecraft's ClientboundSetPassengersPacket (plain stand-in of the host, see README): a vehicle's id
 * and the ids of its passengers.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet<ClientPacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(final int vehicle, final int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers.clone();
    }

    public int getVehicle() {
        return vehicle;
    }

    public int[] getPassengers() {
        return passengers.clone();
    }
}
