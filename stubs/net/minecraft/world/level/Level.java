// Stand-in for Minecraft, not the game: a level, on the server or on the client.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level {
    public abstract boolean isClientSide();

    public abstract ResourceKey<Level> dimension();
}
