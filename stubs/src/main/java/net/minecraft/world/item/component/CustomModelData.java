/*
 * Stand-in for Minecraft's CustomModelData (plain stand-in of the host, see README): the values an item model can
 * select on: floats, flags, strings and colours.
 */
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public CustomModelData {
        floats = List.copyOf(floats);
        flags = List.copyOf(flags);
        strings = List.copyOf(strings);
        colors = List.copyOf(colors);
    }
}
