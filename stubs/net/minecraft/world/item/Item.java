// Stand-in for Minecraft, not the game: an item; use and isFoil are for subclasses to override.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    /**
     * This stub ignores the properties; Minecraft takes the item's stack size and fire resistance
     * from them.
     */
    public Item(Properties properties) {
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public static class Properties {
        public Properties setId(ResourceKey<Item> id) {
            return this;
        }

        public Properties stacksTo(int count) {
            return this;
        }

        public Properties fireResistant() {
            return this;
        }
    }
}
