// Stand-in for Fabric API, not Fabric itself: one event per creative tab, whose listeners add the
// tab's items.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new ConcurrentHashMap<>();

    private CreativeModeTabEvents() {
    }

    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, key -> new Event<>());
    }

    /** Host side: the items that the tab's listeners list. */
    public static List<ItemStack> items(ResourceKey<CreativeModeTab> tab) {
        // Only the listeners' items are listed here. The game's tab also holds its own.
        List<ItemStack> items = new ArrayList<>();
        for (ModifyOutput listener : modifyOutputEvent(tab).listeners()) {
            listener.modifyOutput(item -> items.add(new ItemStack(item)));
        }
        return items;
    }

    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput entries);
    }
}
