// Stand-in for Minecraft 1.21.1: recipe-book click; the server places the recipe into the open crafting menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerboundPlaceRecipePacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final RecipeHolder<?> recipe;
    private final boolean shiftDown;

    public ServerboundPlaceRecipePacket(int containerId, RecipeHolder<?> recipe, boolean shiftDown) {
        this.containerId = containerId;
        this.recipe = recipe;
        this.shiftDown = shiftDown;
    }

    /** Only for the open menu, and only for a recipe the player's (server) recipe book knows. */
    @Override public void handle(ServerGamePacketListener listener) {
        ServerPlayer player = listener.getPlayer();
        // Unlike the real server handler, this stub does not refuse spectators.
        if (player.containerMenu.containerId == containerId && player.containerMenu instanceof RecipeBookMenu menu
                && recipe.value() instanceof CraftingRecipe crafting && player.getRecipeBook().contains(recipe))
            menu.placeRecipe(player, crafting, shiftDown);
    }
}
