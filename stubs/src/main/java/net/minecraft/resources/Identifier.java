/*
 * Stand-in for Minecraft's Identifier (plain stand-in of the host, see README): a namespaced id.
 */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

    public static Identifier parse(final String location) {
        final int separator = location.indexOf(':');
        return separator < 0 ? new Identifier("minecraft", location)
                : new Identifier(location.substring(0, separator), location.substring(separator + 1));
    }

    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        return new Identifier(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
