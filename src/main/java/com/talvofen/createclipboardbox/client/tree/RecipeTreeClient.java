/*
 * Wires the client side of the recipe-tree viewer. `init` adds a key-mapping listener to the mod
 * bus and registers the nested `GameEvents` class on the NeoForge game bus. Each client tick first
 * makes sure the expander's tree listener is installed, then handles toggle-key presses by opening
 * or closing the screen; `/ccb tree` also opens it. Every tree the expander reports goes into one
 * static store, which the screen reads and which is cleared on logout along with the variant
 * choices.
 */
package com.talvofen.createclipboardbox.client.tree;

import com.mojang.brigadier.CommandDispatcher;
import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeTree;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * 客户端侧装配：按键 + 展开监听注册 + {@code /ccb tree} 命令。
 *
 * <ul>
 *     <li>{@link RecipeExpander} 每次展开得到的树都交给 {@link #STORE} 记录</li>
 *     <li>按键 / 命令负责打开 {@link RecipeTreeScreen}</li>
 * </ul>
 *
 * <p>{@link #ensureListener(Minecraft)} 只注册一次 {@link RecipeExpander#setTreeListener}。</p>
 */
public final class RecipeTreeClient {

    /**
     * Bound to Page Down by default; the two translation keys name the entry and its category in
     * the controls menu.
     */
    public static final KeyMapping TREE_TOGGLE = new KeyMapping(
            "key.createclipboardbox.tree_toggle",
            GLFW.GLFW_KEY_PAGE_DOWN,
            "key.categories.createclipboardbox"
    );

    /**
     * One store shared by the expansion listener, the screen, `recordCount` and `treeAt`, so
     * records survive closing and reopening the screen until logout clears them.
     */
    private static final TreeRecordStore STORE = new TreeRecordStore();
    /**
     * Guard for `ensureListener`; logout never resets it, so the listener is installed only once
     * while this class is loaded.
     */
    private static boolean registeredListener = false;

    private RecipeTreeClient() {}

    /** 由 NeoForge 侧入口调用的一次性装配。 */
    public static void init(IEventBus modBus) {
        // Key mappings are registered through a mod-bus event, which is why this listener goes on
        // `modBus` and not on the game bus used below.
        modBus.addListener(RecipeTreeClient::onRegisterKeyMappings);
        // Registering the class, not an instance, subscribes its static `@SubscribeEvent` methods.
        NeoForge.EVENT_BUS.register(GameEvents.class);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TREE_TOGGLE);
    }

    /** 游戏事件（静态方法，整类注册到 NeoForge 事件总线）。 */
    public static final class GameEvents {
        /** 注册客户端命令树。 */
        @SubscribeEvent
        public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
            // The command tree is `ccb` followed by `tree`; running it opens the screen and
            // reports 1 as the command result.
            d.register(Commands.literal("ccb")
                    .then(Commands.literal("tree").executes(ctx -> { openScreen(); return 1; }))
            );
        }

        /** 每 tick 处理切换键：配方树屏幕已打开时关闭，否则打开。 */
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Pre event) {
            Minecraft mc = Minecraft.getInstance();
            // Called every tick, but only the first call does any work.
            ensureListener(mc);
            // `consumeClick` yields true once for each queued press, so several presses in one
            // tick each toggle in turn.
            while (TREE_TOGGLE.consumeClick()) {
                if (mc.screen instanceof RecipeTreeScreen) mc.setScreen(null);
                else openScreen();
            }
        }

        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing here keeps trees and variant choices from one world out of the next.
            STORE.clear();
            RecipeUtils.clearVariantChoices();
            CreateClipboardBox.LOGGER.info("[CCB-TREE] 退出世界：已清空配方树记录与组合选择。");
        }
    }

    /** 向 {@link RecipeExpander} 注册一次展开监听，把每次展开的树塞进记录库。 */
    private static void ensureListener(Minecraft mc) {
        if (registeredListener) return;
        registeredListener = true;
        // `STORE.add` returns null for a null or root-less tree, so those are neither stored nor
        // logged. A duplicate returns the existing record and is still logged.
        RecipeExpander.setTreeListener(tree -> {
            TreeRecordStore.Record r = STORE.add(tree);
            if (r != null) {
                CreateClipboardBox.LOGGER.info("[CCB-TREE] 记录：{} 节点数={} 深度={} 当前记录数={}",
                        r.title.getString(), tree.nodeCount(), tree.maxDepth(), STORE.size());
            }
        });
    }

    /** 打开配方树界面。 */
    public static void openScreen() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, for example on the title screen, nothing opens.
        if (mc.player == null) return;
        if (STORE.isEmpty()) {
            // Seeding a blank editor record gives the screen at least one record; `addEmpty`
            // reuses an existing blank record instead of adding another.
            STORE.addEmpty();
            CreateClipboardBox.LOGGER.info("[CCB-TREE] 打开空白编辑器（无历史记录）：右键画布空白处可创建目标产物");
        }
        CreateClipboardBox.LOGGER.info("[CCB-TREE] 打开界面：记录数={}", STORE.size());
        // Hands the screen the shared store, null as its second argument, and a sink that forwards
        // its messages to the mod logger.
        mc.setScreen(new RecipeTreeScreen(STORE, null, s -> CreateClipboardBox.LOGGER.info(s)));
    }

    /** 当前记录总数。 */
    public static int recordCount() { return STORE.size(); }

    /** 按记录下标取一棵树；越界返回 null。 */
    public static RecipeTree treeAt(int index) {
        // `STORE.get` already returns null for any index out of range; this only unwraps the tree.
        TreeRecordStore.Record r = STORE.get(index);
        return r == null ? null : r.tree;
    }
}
