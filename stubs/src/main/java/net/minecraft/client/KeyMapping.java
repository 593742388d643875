/*
 * Stand-in for Minecraft's KeyMapping (plain stand-in of the host, see README): a named key in a category, whether it
 * is held, and the presses not yet consumed (each press from up to down counts one).
 */
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(final String name, final int key, final Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public KeyMapping(final String name, final int key) {
        this(name, key, Category.MISC);
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    /// Whether the key pressed is this mapping's key.
    public boolean matches(final KeyEvent event) {
        return event.key() == key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(final boolean down) {
        // A press is counted on each change from up to down; Minecraft's setDown only sets the
        // state.
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    /// Takes one press, if any is left.
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static final Category MISC = new Category(Identifier.parse("misc"));
        public static final Category MULTIPLAYER = new Category(Identifier.parse("multiplayer"));
    }
}
