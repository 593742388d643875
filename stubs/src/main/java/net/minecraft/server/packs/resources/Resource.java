/*
 * Stand-in for Minecraft's Resource (plain stand-in of the host, see README).
 */
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

public record Resource(PackResources source, byte[] content) {

    public InputStream open() {
        return new ByteArrayInputStream(content);
    }
}
