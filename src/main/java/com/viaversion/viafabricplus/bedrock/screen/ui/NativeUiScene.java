/*
 * Turns a JSON scene document into an immutable tree of Node records. The whole document is
 * rejected when its format is not 1 or 2, when nesting goes more than 64 levels below the root,
 * when it has more than 8192 nodes, or when a visible control has an unknown type or a custom
 * renderer outside the given set. A node counts as visible only when it and all its ancestors have
 * visible true, the default, and ignored false, so unsupported controls inside hidden subtrees are
 * accepted. Each Node keeps a deep copy of its JSON object minus the children array, read through
 * accessors that fall back to defaults on missing or mistyped values.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Parses the versioned native UI scene graph. */
public record NativeUiScene(Node root) {
    private static final int MAX_NODES = 8192;
    private static final int MAX_DEPTH = 64;
    private static final Set<String> TYPES = Set.of(
            "screen", "panel", "label", "image", "button", "toggle", "stack_panel", "grid",
            "scroll_view", "scrollbar_box", "scroll_track", "collection_panel", "factory",
            "custom", "slider", "slider_box", "edit_box", "input_panel");

    public static NativeUiScene parse(String json, Set<String> renderers) {
        JsonObject scene = JsonParser.parseString(json).getAsJsonObject();
        // A missing format throws a NullPointerException, and a fractional or out-of-range value
        // makes intValueExact throw an ArithmeticException.
        int format = scene.get("format").getAsBigDecimal().intValueExact();
        if (format != 1 && format != 2) {
            throw new IllegalArgumentException("Unsupported native UI format");
        }
        return new NativeUiScene(
                node(scene.getAsJsonObject("root"), 0, new int[1], true, renderers));
    }

    /**
     * Rejects visible controls of unknown types and custom controls whose renderer
     * is not in the given set.
     */
    public static void validateVisibleControls(Node node, Set<String> renderers) {
        validateVisibleControls(node, true, renderers);
    }

    /**
     * Hidden or ignored subtrees are not checked.
     */
    private static void validateVisibleControls(
            Node node, boolean inheritedVisible, Set<String> renderers) {
        // Applies the same visibility rule as parsing to an already built tree, so it can be
        // checked against another renderer set.
        boolean visible = inheritedVisible
                && node.flag("visible", true)
                && !node.flag("ignored", false);
        // && binds tighter than ||, so a node fails when its type is unknown, or when it is custom
        // and its renderer, defaulting to the empty string, is not in the set.
        if (visible && (!TYPES.contains(node.type())
                || node.type().equals("custom")
                && !renderers.contains(node.string("renderer", "")))) {
            throw new IllegalArgumentException("Unsupported native UI control: " + node.type());
        }
        for (Node child : node.children()) validateVisibleControls(child, visible, renderers);
    }

    private static Node node(JsonObject value, int depth, int[] count, boolean inheritedVisible,
                             Set<String> renderers) {
        // The root has depth 0, so depth 64 passes and 65 throws; count is incremented first, so
        // node 8192 passes and node 8193 throws, before any of its children are parsed.
        if (depth > MAX_DEPTH || ++count[0] > MAX_NODES) {
            throw new IllegalArgumentException("Native UI scene exceeds layout limits");
        }
        String type = string(value, "type", "panel");
        boolean visible = inheritedVisible
                && flag(value, "visible", true)
                && !flag(value, "ignored", false);
        // Only visible controls have to be supported.
        if (visible && (!TYPES.contains(type) || type.equals("custom")
                && !renderers.contains(string(value, "renderer", "")))) {
            throw new IllegalArgumentException("Unsupported native UI control: " + type);
        }
        List<Node> children = new ArrayList<>();
        if (value.has("children")) {
            // children must be an array of objects, otherwise the Gson accessors throw.
            for (JsonElement child : value.getAsJsonArray("children")) {
                children.add(node(child.getAsJsonObject(), depth + 1, count, visible, renderers));
            }
        }
        // Dropping children keeps the subtree out of properties, and deep copies detach each node
        // from the parsed document.
        JsonObject properties = new JsonObject();
        value.entrySet().stream()
                .filter(entry -> !entry.getKey().equals("children"))
                .forEach(entry -> properties.add(
                        entry.getKey(), entry.getValue().deepCopy()));
        // Integer.MIN_VALUE marks a node without an action, which interactive tests for.
        int action = value.has("action")
                ? value.get("action").getAsBigDecimal().intValueExact()
                : Integer.MIN_VALUE;
        return new Node(
                string(value, "name", ""),
                type,
                properties,
                List.copyOf(children),
                action);
    }

    public static String string(JsonObject properties, String key, String fallback) {
        JsonElement value = properties.get(key);
        // Objects, arrays and JSON null fall back, while numbers and booleans come back in their
        // string form.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    static boolean flag(JsonObject properties, String key, boolean fallback) {
        JsonElement value = properties.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (!primitive.isNumber()) {
            return fallback;
        }
        String encoded = primitive.getAsString();
        // Only plain integers count, so 0 is false, 2 is true, and 1.0, 1e3 or a string such as
        // "true" return the fallback.
        if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) {
            return fallback;
        }
        try {
            BigInteger integer = new BigInteger(encoded);
            // Values outside the signed or unsigned 64-bit range fall back: 2^64 has bit length 65
            // and falls back, while -2^63 has bit length 63 and is accepted.
            if (integer.bitLength() > (integer.signum() < 0 ? 63 : 64)) {
                return fallback;
            }
            return integer.signum() != 0;
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /** A scene node with its raw properties, children excluded. */
    public record Node(
            String name,
            String type,
            JsonObject properties,
            List<Node> children,
            int action) {
        public String string(String key, String fallback) {
            return NativeUiScene.string(properties, key, fallback);
        }

        public float number(String key, float fallback) {
            JsonElement value = properties.get(key);
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                float result = value.getAsFloat();
                // NaN, infinity, or a value too large for a float such as 1e39 throws rather than
                // returning the fallback; non-numeric values do return the fallback.
                if (!Float.isFinite(result)) {
                    throw new IllegalArgumentException("Non-finite native UI property");
                }
                return result;
            }
            return fallback;
        }

        public boolean flag(String key, boolean fallback) {
            return NativeUiScene.flag(properties, key, fallback);
        }

        /** Whether the node accepts input or triggers an action. */
        public boolean interactive() {
            // Only presence matters for these keys, so a key with any value, even JSON null, makes
            // the node interactive.
            return type.equals("toggle") || action != Integer.MIN_VALUE
                    || properties.has("input") || properties.has("command")
                    || properties.has("recipe_actions")
                    || properties.has("inventory_actions")
                    || properties.has("inventory_command")
                    || properties.has("url");
        }

        public boolean scroll() {
            return type.equals("scroll_view");
        }
    }
}
