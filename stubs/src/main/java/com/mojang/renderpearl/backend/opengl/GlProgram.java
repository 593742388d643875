/*
 * Stand-in for Minecraft's GlProgram (plain stand-in of the host, see README): an OpenGL shader program by its id; the
 * host links nothing, so its programs have id 0 (none).
 */
package com.mojang.renderpearl.backend.opengl;

public class GlProgram {
    public static final GlProgram INVALID_PROGRAM = new GlProgram(0, "invalid");
    private final int programId;
    private final String debugLabel;

    public GlProgram(final int programId, final String debugLabel) {
        this.programId = programId;
        this.debugLabel = debugLabel;
    }

    public int getProgramId() {
        return programId;
    }

    public String getDebugLabel() {
        return debugLabel;
    }
}
