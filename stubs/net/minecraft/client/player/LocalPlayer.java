// Stand-in for Minecraft, not the game: the client's player: what it holds and where it is are the server player's own.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    private final ServerPlayer self;

    public LocalPlayer(ServerPlayer self) {
        this.self = self;
    }

    public ItemStack getMainHandItem() {
        return self.getMainHandItem();
    }

    public ItemStack getOffhandItem() {
        return self.getOffhandItem();
    }

    public double distanceToSqr(double x, double y, double z) {
        return self.distanceToSqr(x, y, z);
    }

    /** Host side: the server player this client plays. */
    public ServerPlayer serverPlayer() {
        return self;
    }
}
