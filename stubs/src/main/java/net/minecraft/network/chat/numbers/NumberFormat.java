/*
 * Stand-in for Minecraft's NumberFormat (plain stand-in of the host, see README): how a score's value is shown.
 */
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

@FunctionalInterface
public interface NumberFormat {
    MutableComponent format(int value);
}
