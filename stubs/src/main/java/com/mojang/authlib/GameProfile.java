/*
 * Stand-in for Mojang's GameProfile (plain stand-in of the host, see README).
 */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
