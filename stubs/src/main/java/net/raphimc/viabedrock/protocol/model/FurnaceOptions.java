/*
 * Replacement of extended ViaBedrock's FurnaceOptions, written from the mod's calls: a furnace family's recipe book
 * preferences (furnace type 1 furnace, 2 blast furnace, 3 smoker; the selected left tab, whether the book is
 * filtered to craftable recipes, and the layout index). The codec is NativeFurnaceOptions.TYPE.
 */
package net.raphimc.viabedrock.protocol.model;

public record FurnaceOptions(int furnaceType, int leftTab, boolean filtering, int layout) {
}
