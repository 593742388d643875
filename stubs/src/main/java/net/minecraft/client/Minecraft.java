/*
 * Stand-in for Minecraft's client (plain stand-in of the host, see README). It keeps the client's state (screen,
 * player, level, connection, options) and offers the host's side that tests and the run command use: connect to a
 * server, receive a server payload through the registered codec, tick, open a screen, disconnect; the connection
 * keeps what the mod sent.
 */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private ClientPacketListener connection;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /// Runs the task now on the client thread, or queues it for the next tick.
    public void execute(final Runnable task) {
        if (Thread.currentThread() == thread && tasks.isEmpty()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void setScreen(final Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 427, 240);
        }
    }

    /// Joins a server: a fresh level and player, then the connection's INIT event.
    public ClientPacketListener connect(final String address) {
        if (connection != null) {
            disconnect();
        }
        level = new ClientLevel();
        player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:Player").getBytes()), "Player"));
        level.addEntity(player);
        connection = new ClientPacketListener(new Connection(address), player.getGameProfile());
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, this);
        return connection;
    }

    /// Delivers a server payload as the network would: encoded and decoded with its registered clientbound codec,
    /// then handed to the receiver of this connection. False when no receiver takes it.
    public boolean receive(final CustomPacketPayload payload) {
        if (connection == null) {
            throw new IllegalStateException("Not connected");
        }
        final boolean received = ClientPlayNetworking.receive(ClientPlayNetworking.transfer(PayloadTypeRegistry.clientboundPlay(), payload));
        runTasks();
        return received;
    }

    /// What the mod sent to the server on this connection.
    public List<CustomPacketPayload> sent() {
        return connection == null ? List.of() : connection.getConnection().sent();
    }

    public void tick() {
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        final ClientPacketListener closed = connection;
        closed.getConnection().disconnect();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(closed, this);
        ClientPlayNetworking.clearReceivers();
        connection = null;
        level = null;
        player = null;
        tasks.clear();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
