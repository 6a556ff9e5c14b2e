// Stand-in for Minecraft 1.21.1: the client's player; chat goes to Minecraft.chatSink, closing a menu tells the server.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    /** {@code sharedInventory}: the matching server player's inventory (client and server share it here), or null. */
    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID uuid, String name,
            Inventory sharedInventory) {
        super(level, uuid, name, sharedInventory);
        this.connection = connection;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    @Override public boolean isCreative() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameMode != null && mc.gameMode.getPlayerMode().isCreative();
    }

    @Override public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Minecraft shows action-bar text as the overlay and the rest in chat; this stub hands both,
     * with the flag, to chatSink.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().chatSink.accept(message, actionBar);
    }
}
