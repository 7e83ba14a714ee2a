// Stand-in for Minecraft, not the game: what a particle is made from; its type picks the provider.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
