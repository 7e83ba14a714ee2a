// Stand-in for Minecraft, not the game: a particle drawn as one textured quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1f;

    /**
     * The sprite is dropped here.
     */
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
    }

    protected abstract Layer getLayer();

    public enum Layer {
        OPAQUE,
        TRANSLUCENT
    }
}
