package jp.evlatec.designer.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * Marker drawn at a saved point. It stays where it is put and outlives the 5-tick spawn cadence
 * in EvlatecClient.tick, so a held designer shows the point without gaps.
 */
final class MarkerParticle extends SingleQuadParticle {
    /**
     * Markers come from Provider.createParticle at the spawn position it is given, and only that
     * provider builds them.
     */
    private MarkerParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
        // One tick longer than the cadence, so the next marker appears before this one ends.
        lifetime = 6;
        // With no gravity and no collision the quad never drifts off the saved point during its
        // life.
        gravity = 0;
        hasPhysics = false;
        quadSize = 0.25f;
    }

    @Override
    protected Layer getLayer() {
        return Layer.OPAQUE;
    }

    /**
     * Both point types use this provider; each gets the sprite set of its own registered type.
     */
    static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            // The velocity arguments are ignored. Every marker takes the first sprite of its set,
            // so a point type always shows the same image.
            return new MarkerParticle(level, x, y, z, sprites.first());
        }
    }
}
