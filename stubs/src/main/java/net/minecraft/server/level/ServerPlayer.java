// Stand-in for Minecraft 1.21.1: a player on the server: opens and closes menus, sends chat to its client.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.RecipeBook;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /** Null until the player is connected (then set by ServerGamePacketListenerImpl). */
    public ServerGamePacketListenerImpl connection;
    private final RecipeBook recipeBook = new RecipeBook();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name, null);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    public RecipeBook getRecipeBook() {
        return recipeBook;
    }

    @Override public boolean isCreative() {
        return gameMode.isCreative();
    }

    /** Closes any open menu, opens the provider's with the next id (1..100) and tells the client. */
    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        containerMenu = menu;
        send(new ClientboundOpenScreenPacket(menu, provider.getDisplayName()));
        return OptionalInt.of(containerCounter);
    }

    /** Server-side close: tells the client, then closes. */
    @Override public void closeContainer() {
        send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    /** The menu gives back what it holds (cursor, crafting grid) and the player's own menu is current again. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Closes a menu the player can no longer use (block gone, out of reach). */
    public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        send(new ClientboundSystemChatPacket(message, actionBar));
    }

    private void send(Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }
}
