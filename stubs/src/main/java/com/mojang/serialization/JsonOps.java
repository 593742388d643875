/*
 * Stand-in for Mojang's JsonOps (plain stand-in of the host, see README): values kept as Gson JSON elements.
 */
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
