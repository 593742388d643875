/*
 * Stand-in for Minecraft's GpuDevice (plain stand-in of the host, see README): the graphics device; the host's has no
 * GPU behind it: its command encoders record render passes that draw nothing.
 */
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.commands.CommandEncoder;

public final class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }
}
