// Stand-in for Minecraft, not the game: a player on the server: profile, level and position, both hands, an op level and
// the overlay messages it was sent, kept in order for the host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    private final GameProfile profile;
    private final int opLevel;
    private final List<Component> overlay = new ArrayList<>();
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public ServerPlayer(ServerLevel level, GameProfile profile, int opLevel) {
        this.level = level;
        this.profile = profile;
        this.opLevel = opLevel;
    }

    public ServerLevel level() {
        return level;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    public double distanceToSqr(double px, double py, double pz) {
        return (x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz);
    }

    /** Permissions are held from op level 2 up. */
    public PermissionSet permissions() {
        return permission -> opLevel >= permission.level();
    }

    public void sendOverlayMessage(Component message) {
        synchronized (overlay) {
            overlay.add(message);
        }
    }

    /** Host side: the overlay messages so far, in order; the host may clear it. */
    public List<Component> overlayMessages() {
        return overlay;
    }

    /** Host side: moves the player to a level and a position. */
    public void moveTo(ServerLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host side: puts a stack in a hand. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    /** Host side: uses the item held in the hand on the player's level. */
    public InteractionResult use(InteractionHand hand) {
        ItemStack stack = hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
        return stack.getItem() == null ? InteractionResult.PASS : stack.getItem().use(level, this, hand);
    }
}
