/*
 * Replacement of extended ViaBedrock's entry point, written from what the mod's start needs: the providers the
 * translator calls out to (built-in resource packs, emotes), each starting as its do-nothing base, which a mod
 * replaces with its own (getProviders().use(BuiltinResourcePackProvider.class, new ...)), and the handlers a mod adds
 * for clientbound Bedrock packets the translator does not handle itself.
 * The translator itself turns the server's Emote and EmoteList packets into EmoteProvider calls for the player the
 * actor's runtime id names, and its login step sends the Login packet with the skin the SkinProvider answers (its base
 * answers the translator's own default skin).
 */
package net.raphimc.viabedrock;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.raphimc.viabedrock.api.model.entity.Entity;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.ServerboundBedrockPackets;
import net.raphimc.viabedrock.protocol.model.EmoteData;
import net.raphimc.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.raphimc.viabedrock.protocol.provider.EmoteProvider;
import net.raphimc.viabedrock.protocol.provider.SkinProvider;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;

public final class ViaBedrock {
    private static final Providers PROVIDERS = new Providers();
    private static final List<Predicate<PacketWrapper>> CLIENTBOUND_HANDLERS = new CopyOnWriteArrayList<>();

    private ViaBedrock() {
    }

    public static Providers getProviders() {
        return PROVIDERS;
    }

    /// Adds a handler that is offered every clientbound packet; it answers true when it took the packet.
    public static void registerClientboundHandler(final Predicate<PacketWrapper> handler) {
        CLIENTBOUND_HANDLERS.add(handler);
    }

    /// Offers a clientbound packet to the handlers, as the translator does for a packet it does not handle itself;
    /// true when one took it.
    public static boolean handleClientbound(final PacketWrapper wrapper) {
        // Bedrock's emote packets have one id both ways: an emote a player played, and the emotes a player has
        if (wrapper.getId() == ServerboundBedrockPackets.EMOTE.getId()) {
            final EmoteData emote = wrapper.read(BedrockTypes.EMOTE);
            final UUID player = javaUuid(wrapper.user(), emote.runtimeEntityId());
            if (player != null) {
                PROVIDERS.get(EmoteProvider.class).play(wrapper.user(), player, emote.emoteId(), emote.emoteLengthTicks(), emote.flags());
            }
            return true;
        }
        if (wrapper.getId() == ServerboundBedrockPackets.EMOTE_LIST.getId()) {
            final UUID player = javaUuid(wrapper.user(), wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final UUID[] emotes = wrapper.read(BedrockTypes.UUID_ARRAY);
            if (player != null) {
                PROVIDERS.get(EmoteProvider.class).setAvailable(wrapper.user(), player, emotes);
            }
            return true;
        }
        for (final Predicate<PacketWrapper> handler : CLIENTBOUND_HANDLERS) {
            if (handler.test(wrapper)) {
                return true;
            }
        }
        return false;
    }

    /// The Java UUID the actor with the runtime id is shown under (the local player's or a tracked actor's), null when
    /// the translator tracks no such actor.
    private static UUID javaUuid(final UserConnection user, final long runtimeId) {
        final EntityTracker entities = user.get(EntityTracker.class);
        if (entities == null) {
            return null;
        }
        if (entities.getClientPlayer() != null && entities.getClientPlayer().runtimeId() == runtimeId) {
            return entities.getClientPlayer().javaUuid();
        }
        final Entity entity = entities.getEntityByRid(runtimeId);
        return entity == null ? null : entity.javaUuid();
    }

    /// The translator's login step on a new connection: sends the Login packet, which carries the client's skin as
    /// the installed SkinProvider answers it.
    public static void login(final UserConnection user) {
        final PacketWrapper login = PacketWrapper.create(ServerboundBedrockPackets.LOGIN, user);
        login.write(BedrockTypes.SKIN, PROVIDERS.get(SkinProvider.class).getClientSkin(user));
        login.sendToServer(BedrockProtocol.class);
    }

    /// The installed provider of each provider type.
    public static final class Providers {
        private final Map<Class<?>, Object> installed = new ConcurrentHashMap<>();

        private Providers() {
            installed.put(BuiltinResourcePackProvider.class, new BuiltinResourcePackProvider());
            installed.put(EmoteProvider.class, new EmoteProvider());
            installed.put(SkinProvider.class, new SkinProvider());
        }

        /// Installs the provider for the type, replacing the one before.
        public <T> void use(final Class<T> type, final T provider) {
            installed.put(type, type.cast(provider));
        }

        /// The provider installed for the type, null when there is none.
        public <T> T get(final Class<T> type) {
            return type.cast(installed.get(type));
        }
    }
}
