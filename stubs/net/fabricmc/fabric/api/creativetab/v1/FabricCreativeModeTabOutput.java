// Stand-in for Fabric API, not Fabric itself: what a creative tab's listeners add items to.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.level.ItemLike;

public interface FabricCreativeModeTabOutput {
    void accept(ItemLike item);
}
