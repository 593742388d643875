/*
 * Stand-in for Minecraft's BaseCommandBlock (plain stand-in of the host, see README): a command and whether its output
 * is tracked.
 */
package net.minecraft.world.level;

public class BaseCommandBlock {
    private String command = "";
    private boolean trackOutput = true;

    public String getCommand() {
        return command;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    public boolean isTrackOutput() {
        return trackOutput;
    }

    public void setTrackOutput(final boolean trackOutput) {
        this.trackOutput = trackOutput;
    }
}
