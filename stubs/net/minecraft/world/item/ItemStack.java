// Stand-in for Minecraft, not the game: a stack of one item; EMPTY holds none.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /**
     * EMPTY holds a null item in this stub, unlike Minecraft, where an empty stack's getItem gives
     * air.
     */
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;

    public ItemStack(ItemLike item) {
        this.item = item == null ? null : item.asItem();
    }

    public Item getItem() {
        return item;
    }

    public boolean is(Item other) {
        return item != null && item == other;
    }
}
