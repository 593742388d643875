/*
 * Stand-in for Minecraft's OptionInstance (plain stand-in of the host, see README): one option's value.
 */
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Keeps any value; Minecraft's checks it against the option's allowed values first.
     */
    public void set(final T value) {
        this.value = value;
    }
}
