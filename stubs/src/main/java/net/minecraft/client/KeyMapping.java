/*
 * Stand-in for Minecraft's KeyMapping (plain stand-in of the host, see README): a named key and whether it is held.
 */
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private boolean down;

    public KeyMapping(final String name, final int key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(final boolean down) {
        this.down = down;
    }
}
