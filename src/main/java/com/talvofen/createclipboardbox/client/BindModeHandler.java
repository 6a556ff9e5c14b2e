/*
 * Client-side key and right-click handling that puts the player into a binding mode and records
 * block positions in BinderStore under a role. onClientTick drains queued presses of four key
 * mappings and toggles the single static mode field, which setMode can also set and logout clears.
 * While a mode is active, onInteractionKey swallows every use action and inspects the targeted
 * block. It then binds the block as input or output, replaces the one workbench, or unbinds,
 * depending on the mode. INPUT, OUTPUT and UNBIND persist across clicks, while WORKBENCH clears
 * itself after one successful bind.
 */
package com.talvofen.createclipboardbox.client;

import com.talvofen.createclipboardbox.autocraft.BinderStore;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * 客户端按键处理器，提供以下按键模式：
 * <ul>
 *   <li>Insert 绑定模式：后续右键容器方块都注册为 INPUT（直到再按 Insert 退出）</li>
 *   <li>Home 绑定模式：后续右键容器方块都注册为 OUTPUT（直到再按 Home 退出）</li>
 *   <li>End 一次性绑定模式：右键工作台登记为 WORKBENCH（自动退出）</li>
 *   <li>Delete 解绑模式：右键已绑定的容器/工作台取消绑定（直到再按 Delete 退出）</li>
 * </ul>
 */
public final class BindModeHandler {

    private BindModeHandler() {
    }

    /**
     * Mirrors the three BinderStore roles plus UNBIND, which has no role; a null mode means idle.
     */
    public enum Mode {
        INPUT, OUTPUT, WORKBENCH, UNBIND
    }

    public static final String CATEGORY = "key.categories.createclipboardbox";

    /**
     * Each default key is only a default and can be rebound; all four share CATEGORY in the
     * controls list.
     */
    public static final KeyMapping TOGGLE_INPUT = new KeyMapping(
            "key.createclipboardbox.toggle_input", GLFW.GLFW_KEY_INSERT, CATEGORY);
    public static final KeyMapping TOGGLE_OUTPUT = new KeyMapping(
            "key.createclipboardbox.toggle_output", GLFW.GLFW_KEY_HOME, CATEGORY);
    public static final KeyMapping TOGGLE_WORKBENCH = new KeyMapping(
            "key.createclipboardbox.toggle_workbench", GLFW.GLFW_KEY_END, CATEGORY);
    /** 默认 Delete：进入解绑模式（或再按退出）。可在按键设置中改。 */
    public static final KeyMapping TOGGLE_UNBIND = new KeyMapping(
            "key.createclipboardbox.toggle_unbind", GLFW.GLFW_KEY_DELETE, CATEGORY);

    /**
     * The one piece of state shared by every method here; null means no mode is active.
     */
    private static Mode mode = null;

    public static Mode getMode() {
        return mode;
    }

    /** 供命令层设置或清除当前模式。 */
    public static void setMode(Mode m) {
        // Passing null returns to idle silently, unlike the toggle methods, which always print a
        // chat message.
        mode = m;
    }

    /** 退出登录时清空模式。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here keeps a mode from carrying over into the next world or server.
        mode = null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Returning before consumeClick leaves presses queued, so they are handled on the first
        // tick that has a player.
        if (mc.player == null) {
            return;
        }
        // Every queued press is processed, so two Insert presses in one tick enter and then leave
        // INPUT, ending idle.
        while (TOGGLE_INPUT.consumeClick()) {
            toggleBindMode(BinderStore.Role.INPUT, mc.player);
        }
        while (TOGGLE_OUTPUT.consumeClick()) {
            toggleBindMode(BinderStore.Role.OUTPUT, mc.player);
        }
        while (TOGGLE_WORKBENCH.consumeClick()) {
            toggleBindMode(BinderStore.Role.WORKBENCH, mc.player);
        }
        while (TOGGLE_UNBIND.consumeClick()) {
            toggleUnbindMode(mc.player);
        }
    }

    /** 切换解绑模式：已在解绑模式则退出，否则进入。 */
    public static void toggleUnbindMode(Player player) {
        if (mode == Mode.UNBIND) {
            mode = null;
            player.displayClientMessage(Component.literal("\u5df2\u9000\u51fa\u89e3\u7ed1\u6a21\u5f0f\u3002"), false);
            return;
        }
        mode = Mode.UNBIND;
        player.displayClientMessage(Component.literal(
                "\u5df2\u8fdb\u5165\u89e3\u7ed1\u6a21\u5f0f\uff1a\u53f3\u952e\u5bb9\u5668/\u5de5\u4f5c\u53f0\u53d6\u6d88\u7ed1\u5b9a\uff08\u53ef\u8fde\u7eed\u89e3\u7ed1\uff09\uff1b\u518d\u6309 Delete \u6216 /ccb unbind \u9000\u51fa\u3002"), false);
    }

    /**
     * 切换绑定模式：再次按同键取消当前模式；按下其他键时直接切换；
     * 从空闲进入时才显示进入提示，从一种模式切到另一种时显示切换提示。
     */
    public static void toggleBindMode(BinderStore.Role role, Player player) {
        // The switch covers every Role; UNBIND is reachable only through toggleUnbindMode.
        Mode m = switch (role) {
            case INPUT -> Mode.INPUT;
            case OUTPUT -> Mode.OUTPUT;
            case WORKBENCH -> Mode.WORKBENCH;
        };
        Mode old = mode;
        // Pressing the active mode's key again exits, while another key replaces the mode
        // directly, e.g. INPUT then Home goes straight to OUTPUT with the "switched" heading.
        if (old == m) {
            mode = null;
            player.displayClientMessage(Component.literal(
                    "\u5df2\u9000\u51fa " + role.name() + " \u7ed1\u5b9a\u6a21\u5f0f\u3002"), false);
            return;
        }
        mode = m;
        String hint = switch (m) {
            case INPUT -> "\u53f3\u952e\u5bb9\u5668\u6ce8\u518c\u4e3a\u8f93\u5165\uff1b\u518d\u6309 Insert \u6216 /ccb bind input \u9000\u51fa";
            case OUTPUT -> "\u53f3\u952e\u5bb9\u5668\u6ce8\u518c\u4e3a\u8f93\u51fa\uff1b\u518d\u6309 Home \u6216 /ccb bind output \u9000\u51fa";
            case WORKBENCH -> "\u53f3\u952e\u5de5\u4f5c\u53f0\uff08\u5408\u6210\u53f0\uff09\u7ed1\u5b9a\u4e00\u6b21\u5e76\u81ea\u52a8\u9000\u51fa";
            case UNBIND -> "\u53f3\u952e\u5bb9\u5668/\u5de5\u4f5c\u53f0\u53d6\u6d88\u7ed1\u5b9a\uff1b\u518d\u8f93 /ccb unbind \u9000\u51fa";
        };
        // The heading depends on old, which distinguishes entering from idle and switching from
        // another mode.
        String head = old == null ? "\u5df2\u8fdb\u5165 " : "\u5df2\u5207\u6362\u81f3 ";
        player.displayClientMessage(Component.literal(
                head + role.name() + " \u7ed1\u5b9a\u6a21\u5f0f\uff1a" + hint + "\u3002"), false);
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // When idle, the interaction is left untouched and proceeds normally.
        if (mode == null) {
            return;
        }
        // 只处理右键（使用）
        if (!event.isUseItem()) {
            return;
        }
        // 处于绑定模式时吞掉本次右键，避免放置方块或打开界面。
        event.setCanceled(true);
        // Cancellation already happened above, so even a miss or a rejected block consumes the
        // right-click.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        HitResult hit = mc.hitResult;
        // Entity hits and misses are rejected; only a targeted block position can be bound.
        if (!(hit instanceof BlockHitResult bhr)) {
            mc.player.displayClientMessage(Component.literal("\u8bf7\u628a\u51c6\u5fc3\u5bf9\u51c6\u65b9\u5757\u3002"), false);
            return;
        }
        BlockPos pos = bhr.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        BlockEntity be = mc.level.getBlockEntity(pos);

        // 工作台专用绑定：只保留一个工作台 + 登记后自动退出绑定模式
        if (mode == Mode.WORKBENCH) {
            if (!com.talvofen.createclipboardbox.compat.WorkbenchCompat.isWorkbench(state)) {
                mc.player.displayClientMessage(Component.literal("\u8bf7\u53f3\u952e\u5de5\u4f5c\u53f0\uff08\u5408\u6210\u53f0\uff09\u3002"), false);
                return;
            }
            // Iterating a HashMap copy lets unbind change the bindings mid-loop; every earlier
            // WORKBENCH entry is dropped before pos is bound, so one workbench remains.
            for (var e : new java.util.HashMap<>(BinderStore.getBindings()).entrySet()) {
                if (e.getValue() == BinderStore.Role.WORKBENCH) {
                    BinderStore.unbind(e.getKey());
                }
            }
            BinderStore.bind(pos, BinderStore.Role.WORKBENCH);
            com.talvofen.createclipboardbox.CreateClipboardBox.LOGGER.info(
                    "[CCB] \u5df2\u7ed1\u5b9a workbench @ {} block={} visualWorkbench={}",
                    pos.toShortString(),
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                    com.talvofen.createclipboardbox.compat.WorkbenchCompat.isVisualWorkbenchLoaded());
            mc.player.displayClientMessage(Component.literal("\u5df2\u7ed1\u5b9a workbench @ " + pos.toShortString() + "\uff0c\u9000\u51fa\u7ed1\u5b9a\u6a21\u5f0f\u3002"), false);
            // Unlike the other modes, a successful workbench bind exits the mode automatically.
            mode = null;
            return;
        }

        // 解绑模式：右键已绑定的容器/工作台，将其从注册表删除（可连续解绑多个）。
        if (mode == Mode.UNBIND) {
            // The same container test used for binding is applied here, but a workbench is
            // accepted as well, since it can be bound without being a container.
            boolean isContainer = be != null && (be instanceof net.minecraft.world.Container
                    || mc.level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos, null)
                            != null);
            boolean isWorkbench = com.talvofen.createclipboardbox.compat.WorkbenchCompat.isWorkbench(state);
            if (!isContainer && !isWorkbench) {
                mc.player.displayClientMessage(Component.literal("\u8bf7\u53f3\u952e\u5df2\u7ed1\u5b9a\u7684\u5bb9\u5668\u6216\u5de5\u4f5c\u53f0\u3002"), false);
                return;
            }
            // The boolean from unbind separates a removed binding from a block that was never
            // bound.
            if (BinderStore.unbind(pos)) {
                mc.player.displayClientMessage(Component.literal(
                        "\u5df2\u89e3\u7ed1 " + pos.toShortString() + "\uff08" + state.getBlock().getName().getString() + "\uff09\u3002"), false);
            } else {
                mc.player.displayClientMessage(Component.literal("\u8be5\u65b9\u5757\u672a\u7ed1\u5b9a\u3002"), false);
            }
            return;
        }

        // Workbenches are refused in INPUT and OUTPUT modes even when they would pass the
        // container test.
        if (com.talvofen.createclipboardbox.compat.WorkbenchCompat.isWorkbench(state)) {
            mc.player.displayClientMessage(Component.literal("\u5de5\u4f5c\u53f0\u8bf7\u7528 /ccb bind workbench \u7ed1\u5b9a\uff08\u4e0d\u4f5c\u4e3a input/output\uff09\u3002"), false);
            return;
        }
        // 容器判定：有 BlockEntity，且它实现 Container 或有 ItemHandler capability
        boolean isContainer = be != null && (be instanceof net.minecraft.world.Container
                || mc.level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos, null)
                        != null);
        // A container needs a block entity that is a Container or exposes the ItemHandler block
        // capability; anything else is refused.
        if (!isContainer) {
            mc.player.displayClientMessage(Component.literal("\u8be5\u65b9\u5757\u4e0d\u662f\u5bb9\u5668\uff0c\u672a\u6ce8\u518c\u3002"), false);
            return;
        }
        // Only INPUT or OUTPUT can reach this point, because WORKBENCH and UNBIND both returned
        // earlier.
        BinderStore.Role role = mode == Mode.INPUT ? BinderStore.Role.INPUT : BinderStore.Role.OUTPUT;
        BinderStore.bind(pos, role);
        mc.player.displayClientMessage(Component.literal(
                "\u5df2\u6ce8\u518c " + role.name() + " @ " + pos.toShortString() + "\uff08" + state.getBlock().getName().getString()
                        + "\uff09\u3002"), false);
    }
}
