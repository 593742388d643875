/*
 * Stand-in for ViaVersion's Item (small working replacement, see README): a Java item id and an amount, without
 * components; id 0 (air) or an amount of 0 or less is the empty item.
 */
package com.viaversion.viaversion.api.minecraft.item;

public record Item(int identifier, int amount) {

    public boolean isEmpty() {
        return identifier == 0 || amount <= 0;
    }

    /// An equal item of its own.
    public Item copy() {
        return new Item(identifier, amount);
    }
}
