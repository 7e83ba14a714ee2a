/*
 * Item that always shows the enchantment glint and, when used on the logical server by a
 * ServerPlayer, calls EvlatecController.INSTANCE.open for that player.
 */
package jp.evlatec.designer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item that opens the evlatec designer for the player using it. */
public final class DesignerItem extends Item {
    public DesignerItem(Properties properties) { super(properties); }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            EvlatecController.INSTANCE.open(serverPlayer);
        }
        // Use never fails: the client side only reports SUCCESS, while the open call happens on
        // the server, which returns SUCCESS_SERVER.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }
}
