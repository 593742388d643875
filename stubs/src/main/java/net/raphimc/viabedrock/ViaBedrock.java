/*
 * Replacement of extended ViaBedrock's entry point, written from what the mod's start needs: the providers the
 * translator calls out to (built-in resource packs, emotes), each starting as its do-nothing base, which a mod
 * replaces with its own (getProviders().use(BuiltinResourcePackProvider.class, new ...)).
 */
package net.raphimc.viabedrock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.raphimc.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.raphimc.viabedrock.protocol.provider.EmoteProvider;

public final class ViaBedrock {
    private static final Providers PROVIDERS = new Providers();

    private ViaBedrock() {
    }

    public static Providers getProviders() {
        return PROVIDERS;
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
