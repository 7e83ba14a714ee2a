// Stand-in for Minecraft, not the game: maps ids to values and back; an id or a value registered twice fails.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /**
     * Registration is never frozen here, unlike Minecraft, where registering into a frozen
     * built-in registry throws.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id) || registry.byValue.containsKey(value)) {
                throw new IllegalStateException("Registered twice: " + id);
            }
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public synchronized Identifier getKey(T value) {
        return byValue.get(value);
    }
}
