// Stand-in for Minecraft 1.21.1: who runs a command (entity, position, permission level, server) and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(
            Component.literal("A player is required to run this command here"));

    private final Entity entity; // null for the console
    private final Vec3 position;
    private final int permissionLevel;
    private final MinecraftServer server; // null on a client without an integrated server
    private final Consumer<Component> output;

    public CommandSourceStack(Entity entity, Vec3 position, int permissionLevel,
                              MinecraftServer server, Consumer<Component> output) {
        this.entity = entity;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * allowLogging is ignored in this stub; in the game a true value also sends the message to
     * operators and the server log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
