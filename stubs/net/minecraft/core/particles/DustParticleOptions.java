// Stand-in for Minecraft, not the game: a coloured dust particle.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>();

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }
}
