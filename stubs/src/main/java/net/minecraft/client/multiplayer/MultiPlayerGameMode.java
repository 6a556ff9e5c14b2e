// Stand-in for Minecraft 1.21.1: the client's side of using blocks and clicking menu slots.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode) { localPlayerMode = mode; }

    /** Predicts the block use on the client, then asks the server, which opens the block's menu (seen on a later tick). */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult predicted = hand == InteractionHand.MAIN_HAND
                ? player.level().getBlockState(hit.getBlockPos()).useWithoutItem(player.level(), player, hit)
                : InteractionResult.PASS;
        connection.send(new ServerboundUseItemOnPacket(hand, hit));
        return predicted;
    }

    /**
     * Applies the click to the open menu at once. The client and the server hold the same menu object here,
     * so this is also the server's click and no click packet follows.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId) menu.clicked(slotId, button, type, player);
    }

    /** Recipe-book click: the server fills the grid. */
    public void handlePlaceRecipe(int containerId, RecipeHolder<?> recipe, boolean shiftDown) {
        connection.send(new ServerboundPlaceRecipePacket(containerId, recipe, shiftDown));
    }
}
