// Stand-in for Minecraft, not the game: the level the client shows, the one its player is in. It keeps every particle
// added, for the host to read, and makes it with the provider registered for its type.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerPlayer viewer;
    private final List<Added> particles = new ArrayList<>();

    public ClientLevel(ServerPlayer viewer) {
        this.viewer = viewer;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return viewer.level().dimension();
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider provider = ParticleProviderRegistry.getInstance().provider(options.getType());
        Particle made = provider == null ? null : provider.createParticle(options, this, x, y, z, dx, dy, dz, RandomSource.create());
        // Recorded even when no particle is made; nothing is ticked here.
        particles.add(new Added(options, x, y, z, made));
    }

    /** Host side: the particles added so far; the host may clear it. */
    public List<Added> particles() {
        return particles;
    }

    /** Host side: one addParticle call and the particle it made, if any. */
    public record Added(ParticleOptions options, double x, double y, double z, Particle particle) {
    }
}
