/*
 * Replacement of extended ViaBedrock's entry point, written from what the mod's start needs: the providers the
 * translator calls out to (built-in resource packs, emotes), each starting as its do-nothing base, which a mod
 * replaces with its own (getProviders().use(BuiltinResourcePackProvider.class, new ...)), and the handlers a mod adds
 * for clientbound Bedrock packets the translator does not handle itself.
 */
package net.raphimc.viabedrock;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.raphimc.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.raphimc.viabedrock.protocol.provider.EmoteProvider;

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
        for (final Predicate<PacketWrapper> handler : CLIENTBOUND_HANDLERS) {
            if (handler.test(wrapper)) {
                return true;
            }
        }
        return false;
    }

    /// The installed provider of each provider type.
    public static final class Providers {
        private final Map<Class<?>, Object> installed = new ConcurrentHashMap<>();

        private Providers() {
            installed.put(BuiltinResourcePackProvider.class, new BuiltinResourcePackProvider());
            installed.put(EmoteProvider.class, new EmoteProvider());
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
