/*
 * Stand-in for Minecraft's ServerAddress (plain stand-in of the host, see README): a host and port parsed from what the
 * player typed ("host", "host:port", "[ipv6]" or "[ipv6]:port"; port 25565 when none is given).
 */
package net.minecraft.client.multiplayer.resolver;

/**
 * Parses typed text by hand: a bracketed host may take one ":port" after the bracket, an
 * unbracketed one at most one colon. An empty host, a bad port or one outside 0 to 65535 gives the
 * shared server.invalid:25565 instance.
 */
public final class ServerAddress {
    private static final int DEFAULT_PORT = 25565;
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", DEFAULT_PORT);
    private final String host;
    private final int port;

    public ServerAddress(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    /// The address typed, or server.invalid:25565 when it is not one.
    public static ServerAddress parseString(final String input) {
        if (input == null) {
            return INVALID;
        }
        final String text = input.trim();
        String host = text;
        String port = null;
        if (text.startsWith("[")) {
            final int close = text.indexOf(']');
            if (close < 0) {
                return INVALID;
            }
            host = text.substring(1, close);
            final String rest = text.substring(close + 1);
            if (!rest.isEmpty()) {
                if (!rest.startsWith(":")) {
                    return INVALID;
                }
                port = rest.substring(1);
            }
        } else if (text.indexOf(':') >= 0) {
            if (text.indexOf(':') != text.lastIndexOf(':')) {
                return INVALID;
            }
            host = text.substring(0, text.indexOf(':'));
            port = text.substring(text.indexOf(':') + 1);
        }
        if (host.isEmpty()) {
            return INVALID;
        }
        if (port == null) {
            return new ServerAddress(host, DEFAULT_PORT);
        }
        try {
            final int value = Integer.parseInt(port);
            return value < 0 || value > 65535 ? INVALID : new ServerAddress(host, value);
        } catch (final NumberFormatException ignored) {
            return INVALID;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ServerAddress address && address.host.equals(host) && address.port == port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }
}
