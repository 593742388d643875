/*
 * Stand-in for Minecraft's client (plain stand-in of the host, see README). It keeps the client's state (screen,
 * player, level, connection, game mode, camera, options) and offers the host's side that tests and the run command
 * use: connect to a server, receive a server payload through the registered codec, tick, open a screen, disconnect;
 * the connection keeps what the mod sent, payloads and game packets apart.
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
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui(this);
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private final Thread thread = Thread.currentThread();
    private final PacketProcessor packetProcessor = new PacketProcessor(thread);
    private ResourceManager resourceManager = new ResourceManager(List.of());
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

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(final Entity cameraEntity) {
        this.cameraEntity = cameraEntity;
    }

    public PacketProcessor packetProcessor() {
        return packetProcessor;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /// Loads the given packs (lowest first) as the client's resources, as a resource reload would.
    public void reloadResourcePacks(final List<PackResources> packs) {
        resourceManager = new ResourceManager(packs);
    }

    /// Runs the task now on the client thread, or queues it for the next tick.
    public void execute(final Runnable task) {
        if (Thread.currentThread() == thread && tasks.isEmpty()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /// Joins a server: a fresh level, game mode and player (the camera entity), then the connection's INIT event.
    public ClientPacketListener connect(final String address) {
        if (connection != null) {
            disconnect();
        }
        final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:Player").getBytes()), "Player");
        connection = new ClientPacketListener(new Connection(address), profile);
        level = new ClientLevel();
        gameMode = new MultiPlayerGameMode();
        player = new LocalPlayer(level, connection);
        player.input = new KeyboardInput();
        level.addEntity(player);
        cameraEntity = player;
        connection.setClientLoaded();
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

    /// The game packets the client sent to the server on this connection (e.g. a use of an item on a block).
    public List<Packet<?>> sentPackets() {
        return connection == null ? List.of() : connection.getConnection().sentPackets();
    }

    /// One client tick: queued tasks, the tick events around the screen's tick, the level's time; then the camera
    /// takes the camera entity's view.
    public void tick() {
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        if (level != null) {
            level.tickTime();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (cameraEntity != null) {
            gameRenderer.mainCamera().setup(cameraEntity);
        }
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
        gameMode = null;
        cameraEntity = null;
        tasks.clear();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
