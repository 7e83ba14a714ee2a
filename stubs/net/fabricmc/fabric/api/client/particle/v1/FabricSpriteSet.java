// Stand-in for Fabric API, not Fabric itself: the sprites a particle type's file lists.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.particle.SpriteSet;

public interface FabricSpriteSet extends SpriteSet {
}
