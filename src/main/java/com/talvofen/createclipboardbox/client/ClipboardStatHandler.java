package com.talvofen.createclipboardbox.client;

import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.ContainerStatService;
import com.talvofen.createclipboardbox.net.StatContainerRequestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side hook for "stat container" mode. While the toggle is on (default key: Page Up) and
 * no bind mode is active, right-clicking a container block with a clipboard in the main hand is
 * intercepted: on an integrated server the stat runs directly on the server thread, on a remote
 * server with our payload channel a {@link StatContainerRequestPayload} is sent instead.
 *
 * <p>Otherwise the click passes through so the container screen opens; once the menu has been
 * open for a few ticks its contents are counted locally, the clipboard's pages are rewritten and
 * the container is closed. If no menu appears within 40 ticks the job is dropped.</p>
 */
public final class ClipboardStatHandler {

    /**
     * Default keyboard bind (Page Up) to toggle stat mode. Players can rebind via Controls; the
     * keypress itself is local so it doesn't touch any network state.
     */
    public static final KeyMapping TOGGLE_STAT_MODE = new KeyMapping(
        "key.createclipboardbox.stat_toggle",
        GLFW.GLFW_KEY_PAGE_UP,
        "key.categories.createclipboardbox");

    /**
     * Client-only toggle, flipped by the key in onClientTick and cleared on logout, so it never
     * carries into the next world or server.
     */
    private static boolean statMode = false;

    /**
     * Whether stat mode is currently toggled on.
     */
    public static boolean isStatMode() {
        return statMode;
    }

    /** In-flight "open container + count items" job after a local-mode right-click. */
    private static BlockPos pendingPos = null;
    /** Client ticks elapsed since {@link #pendingPos} was set. */
    private static int pendingTicks = 0;

    private ClipboardStatHandler() {}

    /**
     * Drops any in-flight job and turns stat mode off so nothing left over fires after
     * reconnecting.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pendingPos = null;
        pendingTicks = 0;
        statMode = false;
    }

    @SubscribeEvent
    public static void onInteractionKey(
        final InputEvent.InteractionKeyMappingTriggered event) {
        // Yield entirely to bind mode: while that is active the click belongs to it.
        if (BindModeHandler.getMode() != null) return;
        if (!statMode) return;
        if (!event.isUseItem()) return;

        if (Screen.hasShiftDown()) return; // let vanilla shift behavior pass through

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        ItemStack main = mc.player.getMainHandItem();
        if (!ClipboardIO.isClipboard(main)) return;

        HitResult hit = mc.hitResult;
        if (!(hit instanceof BlockHitResult bhr)) return;
        BlockPos pos = bhr.getBlockPos();
        // Only block entities that are a Container or expose a block item-handler capability
        // count; any other click passes through untouched.
        if (!isContainer(mc.level, pos)) return;

        // Integrated server: run the stat logic directly on the server thread.
        var integrated = mc.getSingleplayerServer();
        // Checked before the channel test so singleplayer never sends a packet. Cancelling stops
        // vanilla from opening the screen, since the server side reads the container itself.
        if (integrated != null) {
            event.setCanceled(true);
            // Immutable copy because the position is used later on the server thread.
            SingleplayerStatLauncher.run(mc.player, pos.immutable());
            return;
        }

        if (canReadFromServer(mc)) {
            // Remote server with our payload registered — let the server do the work.
            event.setCanceled(true);
            // The hotbar index is sent so the server writes the result into the same clipboard
            // slot.
            int slot = mc.player.getInventory().selected;
            PacketDistributor.sendToServer(new StatContainerRequestPayload(pos.immutable(), slot));
            return;
        }

        // Fallback: the event is not cancelled, so vanilla use-item opens the container screen;
        // the tick handler then does the math here.
        pendingPos = pos;
        pendingTicks = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued press, so two presses within one tick toggle twice and end where
        // they started.
        while (TOGGLE_STAT_MODE.consumeClick()) {
            statMode = !statMode;
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal(statMode
                        ? "已进入物品检测模式：右键容器将勾选/更新剪贴板条目。"
                        : "已退出物品检测模式：右键容器恢复原版行为。"), false);
            }
        }

        if (pendingPos == null) return;
        pendingTicks++;
        // Counting starts the tick after the click; 40 ticks is about 2 seconds at 20 ticks per
        // second. This check runs before the screen check, so a menu that never opens still times
        // out.
        if (pendingTicks > 40) {
            // Give up — no container menu appeared in time. Clear and bail.
            pendingPos = null;
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal(
                    "未能打开容器界面：若这是保险柜等无 GUI 容器，需要服务器也安装本模组才能检测。"), false);
            }
            return;
        }
        // Keep waiting while no screen is open or only the player's own inventory menu is active;
        // these ticks still count toward the timeout.
        if (mc.player == null
                || mc.screen == null
                || mc.player.containerMenu == mc.player.inventoryMenu) return;

        // Wait a couple ticks for the menu contents to sync from the server.
        if (pendingTicks < 3) return;

        // The hand item may have changed while waiting; if it is no longer a clipboard the job is
        // dropped without a message.
        ItemStack main = mc.player.getMainHandItem();
        if (!ClipboardIO.isClipboard(main)) {
            pendingPos = null;
            return;
        }

        // Uses the hotbar slot selected now, not at click time.
        List<ItemStack> contents = readMenuContainer(mc.player.containerMenu, mc.player);
        int slot = mc.player.getInventory().selected;
        var result = ContainerStatService.compute(ClipboardEntry.readAll(main), contents);
        // Pages are only rewritten when the stat changed something, and are always stored as
        // WRITTEN.
        if (result.changed()) {
            ClipboardContent content = new ClipboardContent(
                ClipboardOverrides.ClipboardType.WRITTEN, result.pages(), false, 0, Optional.empty());
            ClipboardIO.writeToSlot(slot, content);
            mc.player.displayClientMessage(Component.literal(
                "剪贴板统计：勾选 " + result.checked() + " 条，更新 " + result.updated() + " 条。"), false);
        } else {
            mc.player.displayClientMessage(Component.literal("剪贴板统计：容器内没有可抵扣的原料。"), false);
        }

        // Close the container so the user is back to gameplay.
        mc.player.closeContainer();
        mc.setScreen(null);
        pendingPos = null;
    }

    private static boolean isContainer(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return false;
        // A direct Container skips the capability lookup.
        if (be instanceof Container) return true;
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null;
    }

    /**
     * True only when the connected server registered our payload type.
     */
    private static boolean canReadFromServer(Minecraft mc) {
        return mc.getConnection() != null
                && mc.getConnection().hasChannel(StatContainerRequestPayload.TYPE);
    }

    private static List<ItemStack> readMenuContainer(AbstractContainerMenu menu, Player player) {
        List<ItemStack> contents = new ArrayList<>();
        for (Slot slot : menu.slots) {
            // Player inventory slots are skipped, so the clipboard and the player's own items are
            // never counted. Copies keep later menu syncs from changing the list.
            if (slot.container == player.getInventory()) continue;
            ItemStack s = slot.getItem();
            if (!s.isEmpty()) contents.add(s.copy());
        }
        return contents;
    }
}
