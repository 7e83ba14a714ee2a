// Stand-in for Fabric API, not Fabric itself: makes particle types that need no options.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
    private FabricParticleTypes() {
    }

    public static SimpleParticleType simple() {
        return new SimpleParticleType();
    }
}
