// Stand-in for Minecraft, not the game: a particle, with a lifetime.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected int lifetime;
    protected float gravity;
    protected boolean hasPhysics = true;

    /**
     * Position is dropped here, unlike the game.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
    }
}
