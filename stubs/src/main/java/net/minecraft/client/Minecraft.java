/*
 * Stand-in for Minecraft's client (plain stand-in of the host, see README). It keeps the client's state (screen,
 * player, level, connection and the server joined, game mode, camera, options, sounds, textures, particles, toasts,
 * blocked players) and offers the host's side that tests and the run command use: connect to a server (no socket is
 * opened), receive a server payload through the registered codec, tick, open a screen, disconnect or be disconnected
 * by the server; the connection keeps what the mod sent, payloads and game packets apart. The host draws no frames
 * between ticks: a frame shows the state at the end of the last tick. The game directory is the working directory
 * unless given. Its window is 854 by 480 pixels at GUI scale 2; its mouse and text input follow the open screen.
 */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.TextInputManager;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft implements Executor {
    private static Minecraft instance;
    public final File gameDirectory;
    private final Window window = new Window(854, 480, 2);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final TextInputManager textInputManager = new TextInputManager();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    private SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ToastManager toastManager = new ToastManager();
    /**
     * The partial tick is always 1 here, whatever the argument; Minecraft's tracker gives the
     * fraction of a tick elapsed since the last one.
     */
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;
    private final Set<UUID> blockedPlayers = ConcurrentHashMap.newKeySet();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Entity cameraEntity;
    private final Thread thread = Thread.currentThread();
    private final PacketProcessor packetProcessor = new PacketProcessor(thread);
    private final ReloadableResourceManager resourceReloader = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private ResourceManager resourceManager = resourceReloader.resources();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean windowActive = true;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);

    public Minecraft() {
        this(new File(System.getProperty("user.dir")));
    }

    public Minecraft(final File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /// The server joined, or null when not connected.
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Window getWindow() {
        return window;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    /// A listener that takes typed text gained (true) or lost (false) the focus: text input is on while one has it.
    public void onTextInputFocusChange(final GuiEventListener listener, final boolean focused) {
        textInputManager.setTextInputActive(focused);
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /// Opens the screen (null closes the open one), as the GUI's setScreen does.
    public void setScreen(final Screen screen) {
        // Null only closes the screen here; Minecraft's setScreen opens the title screen instead
        // when there is no level, and the death screen for a dead player.
        gui.setScreen(screen);
    }

    /// Opens the screen and shows it at once (the host shows a screen as soon as it is set, so this is setScreen).
    public void setScreenAndShow(final Screen screen) {
        gui.setScreen(screen);
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(final Entity cameraEntity) {
        this.cameraEntity = cameraEntity;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /// Puts in another sound manager (a test gives one as the sound mixins extend it).
    public void setSoundManager(final SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /// Only a single-player game pauses; the host plays on servers.
    public boolean isPaused() {
        return false;
    }

    /// What chat the player takes in, from the chat visibility option.
    public ChatAbilities computeChatAbilities() {
        return new ChatAbilities(options.chatVisibility == Options.ChatVisibility.FULL,
                options.chatVisibility != Options.ChatVisibility.HIDDEN);
    }

    public boolean isBlocked(final UUID player) {
        return blockedPlayers.contains(player);
    }

    /// Blocks or unblocks a player, as the social interactions screen does.
    public void setBlocked(final UUID player, final boolean blocked) {
        if (blocked) {
            blockedPlayers.add(player);
        } else {
            blockedPlayers.remove(player);
        }
    }

    public PacketProcessor packetProcessor() {
        return packetProcessor;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /// Loads the given packs (lowest first) as the client's resources, as a resource reload would: the reload
    /// listeners registered with the client's resources are told, then the sound manager.
    public void reloadResourcePacks(final List<PackResources> packs) {
        resourceManager = resourceReloader.reload(packs);
        soundManager.reload(resourceManager);
    }

    /// Runs the task now on the client thread, or queues it for the next tick.
    @Override
    public void execute(final Runnable task) {
        if (Thread.currentThread() == thread && tasks.isEmpty()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /// Queues the task for the client thread's next tick, even when called on that thread.
    public void schedule(final Runnable task) {
        tasks.add(task);
    }

    /// Whether the game window has the input focus (the host's window has it until the host says otherwise).
    public boolean isWindowActive() {
        return windowActive;
    }

    /// The host's side: the game window gains or loses the input focus.
    public void setWindowActive(final boolean windowActive) {
        this.windowActive = windowActive;
    }

    /// Joins the server at the address typed (host:port, no lookup).
    public ClientPacketListener connect(final String address) {
        final ServerAddress parsed = ServerAddress.parseString(address);
        return connect(new ServerData(address, address, ServerData.Type.OTHER),
                InetSocketAddress.createUnresolved(parsed.getHost(), parsed.getPort()));
    }

    /// Joins a server (the host opens no socket): a fresh level, game mode and player (the camera entity), then the
    /// connection's INIT event.
    public ClientPacketListener connect(final ServerData server, final SocketAddress address) {
        if (connection != null) {
            disconnect();
        }
        final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:Player").getBytes()), "Player");
        currentServer = server;
        connection = new ClientPacketListener(new Connection(server.ip, address), profile);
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
        soundManager.updateSource(gameRenderer.mainCamera());
        soundManager.tick(isPaused());
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        final ClientPacketListener closed = connection;
        closed.getConnection().disconnect();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(closed, this);
        ClientPlayNetworking.clearReceivers();
        particleEngine.clearParticles();
        soundManager.stop();
        connection = null;
        currentServer = null;
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        tasks.clear();
    }

    /// Leaves the server, as the pause menu's Disconnect does, back to the title screen (no screen in the host).
    public void disconnectWithProgressScreen() {
        disconnect();
        gui.setScreen(null);
    }

    /// The server closed the connection for the reason: the client disconnects and shows why.
    public void disconnect(final Component reason) {
        disconnect();
        gui.setScreen(new DisconnectedScreen(null, Component.translatable("disconnect.lost"), reason));
    }

    public record ChatAbilities(boolean canReceivePlayerMessages, boolean canReceiveSystemMessages) {
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
