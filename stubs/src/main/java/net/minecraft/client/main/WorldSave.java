// Stand-in for Minecraft 1.21.1 joining a world: builds the server, level, player and client side from a JSON save, and carries the connection between them.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEditPacket;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;

import io.netty.buffer.Unpooled;
import mezz.jei.common.network.packets.PacketRecipeTransfer;
import mezz.jei.common.network.packets.PlayToServerPacket;
import net.createmod.catnip.net.base.ServerboundPacketPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

final class WorldSave {
    /** "integrated" (singleplayer), "modded" (remote server with this mod) or "vanilla" (remote, Create but not this mod). */
    final String kind;
    /** Whether the server (and so the client) has JEI. */
    final boolean jei;
    final MinecraftServer server;
    final ServerPlayer player;
    /** The player's permission level: 4 for an op, else 0. */
    final int permission;

    /** Builds the server world from the save; needs the game booted (ModLoader.load). */
    WorldSave(JsonObject save) {
        kind = save.has("server") ? save.get("server").getAsString() : "integrated";
        if (!List.of("integrated", "modded", "vanilla").contains(kind))
            throw new IllegalArgumentException("\"server\" must be integrated, modded or vanilla, not " + kind);
        jei = save.has("jei") && save.get("jei").getAsBoolean();
        // A "modded" or "vanilla" remote server here is a DedicatedServer object in the same
        // process, reached by direct calls instead of over a network connection as in Minecraft.
        server = kind.equals("integrated") ? new IntegratedServer() : new DedicatedServer();
        ServerLevel level = server.overworld();
        for (JsonElement e : list(save, "blocks")) {
            JsonObject block = e.getAsJsonObject();
            BlockPos pos = blockPos(block.getAsJsonArray("pos"));
            ResourceLocation id = ResourceLocation.parse(block.get("block").getAsString());
            if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("unknown block " + id);
            level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState());
            IItemHandler contents = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            for (JsonElement item : list(block, "items")) {
                JsonObject o = item.getAsJsonObject();
                if (contents == null || !contents.insertItem(o.get("slot").getAsInt(), stack(o), false).isEmpty())
                    throw new IllegalArgumentException(id + " at " + pos.toShortString() + " cannot hold " + o);
            }
        }

        JsonObject p = save.getAsJsonObject("player");
        String name = p.has("name") ? p.get("name").getAsString() : "Dev";
        player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        JsonArray at = p.has("pos") ? p.getAsJsonArray("pos") : null;
        if (at != null) player.teleportTo(at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble());
        if (p.has("creative") && p.get("creative").getAsBoolean()) player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        permission = p.has("op") && p.get("op").getAsBoolean() ? 4 : 0;
        player.getInventory().selected = p.has("selected") ? p.get("selected").getAsInt() : 0;
        for (JsonElement e : list(p, "inventory")) {
            JsonObject o = e.getAsJsonObject();
            player.getInventory().setItem(o.get("slot").getAsInt(), stack(o));
        }
        // The unlocked recipes: "all", or a list of recipe ids; none by default, as for a new player.
        JsonElement unlocked = p.has("recipes") ? p.get("recipes") : new JsonArray();
        for (RecipeHolder<?> recipe : level.getRecipeManager().getRecipes())
            if (unlocked.isJsonPrimitive() ? unlocked.getAsString().equals("all")
                    : unlocked.getAsJsonArray().contains(new JsonPrimitive(recipe.id().toString())))
                player.getRecipeBook().add(recipe);
    }

    boolean serverHasMod() {
        return !kind.equals("vanilla");
    }

    /** Connects the client: its level, player (sharing the server player's inventory), game mode and connection. */
    void join(Minecraft mc) {
        // Packets cross as objects queued onto the other side's executor without being encoded,
        // unlike Minecraft's connection, which serialises every packet; only payloads routed
        // through throughCodec are encoded and decoded.
        new ServerGamePacketListenerImpl(player, packet -> mc.execute(() -> {
            if (mc.getConnection() != null) mc.getConnection().receive(packet);
        }));
        server.getPlayerList().placeNewPlayer(player);
        ClientPacketListener connection = new ClientPacketListener(
                packet -> server.execute(() -> player.connection.receive(packet)), this::send, this::hasChannel);
        ClientLevel level = new ClientLevel(server.overworld());
        // The client player gets the server player's own Inventory object, while in Minecraft each
        // side holds a separate copy kept in step by packets.
        LocalPlayer local = new LocalPlayer(level, connection, player.getUUID(), player.getName().getString(),
                player.getInventory());
        local.teleportTo(player.getX(), player.getY(), player.getZ());
        for (RecipeHolder<?> recipe : level.getRecipeManager().getRecipes())
            if (player.getRecipeBook().contains(recipe)) local.getRecipeBook().add(recipe);
        mc.level = level;
        mc.player = local;
        mc.gameMode = new MultiPlayerGameMode(connection);
        mc.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
        if (server instanceof IntegratedServer integrated) mc.setSingleplayerServer(integrated);
    }

    /** The player leaves: the server closes the open menu and drops the player. */
    void leave() {
        if (player.containerMenu != player.inventoryMenu) player.doCloseContainer();
        server.getPlayerList().remove(player);
    }

    /** Create's channel is on every server; JEI's when the server has JEI; this mod's only when it has this mod. */
    private boolean hasChannel(CustomPacketPayload.Type<?> type) {
        if (type.equals(ClipboardEditPacket.TYPE)) return true;
        if (type.equals(PacketRecipeTransfer.TYPE)) return jei;
        return serverHasMod() && NetworkRegistry.get(type.id()) != null;
    }

    /** A payload on a channel the server lacks is ignored, as a server ignores unknown channels. */
    private void send(CustomPacketPayload payload) {
        if (!hasChannel(payload.type())) return;
        // Create and JEI payloads go straight to their handlers as objects, skipping the codec
        // that Minecraft runs for every custom payload.
        if (payload instanceof ServerboundPacketPayload create) server.execute(() -> create.handle(player));
        else if (payload instanceof PlayToServerPacket<?> jeiPacket) server.execute(() -> jeiPacket.process(player));
        else server.execute(throughCodec(NetworkRegistry.get(payload.type().id()), payload));
    }

    /** Encodes now with the registered codec; decoding and the handler run later on the server thread. */
    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> Runnable throughCodec(NetworkRegistry.Registration<T> channel,
            CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.overworld().registryAccess());
        channel.codec().encode(buf, (T) payload);
        return () -> channel.handler().handle(channel.codec().decode(buf), () -> player);
    }

    /** {item, count?, clipboard?: pages of entries {item, amount, checked} or {text, checked}}. */
    private static ItemStack stack(JsonObject o) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId(o)), o.has("count") ? o.get("count").getAsInt() : 1);
        if (!o.has("clipboard")) return stack;
        List<List<ClipboardEntry>> pages = new ArrayList<>();
        for (JsonElement page : o.getAsJsonArray("clipboard")) {
            List<ClipboardEntry> entries = new ArrayList<>();
            for (JsonElement e : page.getAsJsonArray()) {
                JsonObject entry = e.getAsJsonObject();
                boolean checked = entry.has("checked") && entry.get("checked").getAsBoolean();
                if (!entry.has("item")) {
                    entries.add(new ClipboardEntry(checked, Component.literal(entry.get("text").getAsString())));
                    continue;
                }
                ItemStack icon = new ItemStack(BuiltInRegistries.ITEM.get(itemId(entry)));
                int amount = entry.has("amount") ? entry.get("amount").getAsInt() : 1;
                entries.add(new ClipboardEntry(checked, ClipboardIO.entryText(icon, amount)).displayItem(icon, amount));
            }
            pages.add(entries);
        }
        stack.set(AllDataComponents.CLIPBOARD_CONTENT,
                new ClipboardContent(ClipboardOverrides.ClipboardType.WRITTEN, pages, false, 0, Optional.empty()));
        return stack;
    }

    private static ResourceLocation itemId(JsonObject o) {
        ResourceLocation id = ResourceLocation.parse(o.get("item").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
        return id;
    }

    private static BlockPos blockPos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }
}
