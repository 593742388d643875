/*
 * Stand-in for Minecraft's Identifier (plain stand-in of the host, see README): a namespaced id. Parsing does not check
 * the characters; tryParse gives null for an id whose namespace or path holds characters ids may not hold.
 */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

    public static Identifier parse(final String location) {
        final int separator = location.indexOf(':');
        return separator < 0 ? new Identifier("minecraft", location)
                : new Identifier(location.substring(0, separator), location.substring(separator + 1));
    }

    /// The id, or null when it is not a valid one (namespace of a-z 0-9 _ . -, path of those and /).
    public static Identifier tryParse(final String location) {
        final Identifier id = parse(location);
        return valid(id.namespace, false) && valid(id.path, true) ? id : null;
    }

    private static boolean valid(final String part, final boolean path) {
        return part.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-'
                || path && c == '/');
    }

    public Identifier withPrefix(final String prefix) {
        return new Identifier(namespace, prefix + path);
    }

    public Identifier withSuffix(final String suffix) {
        return new Identifier(namespace, path + suffix);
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
