/*
 * Registers the client-side /ccb command tree and handles each subcommand in a static method that
 * receives the Brigadier context. Each handler first gets the executing player through
 * requirePlayer and returns 0, doing nothing, when the source is not a player. The binding
 * handlers read and change the shared BinderStore map of block positions to roles, and craft,
 * debugNow and logClientRequest build their input and output position lists from that same map.
 * craft chooses one of three paths: the integrated server, the server-side mod channel, or the
 * client macro. The debug handlers write CraftDebugLog sessions that capture bindings, recipe
 * preferences and both held clipboards.
 */
package com.talvofen.createclipboardbox.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.BinderStore;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.autocraft.SingleplayerCraftLauncher;
import com.talvofen.createclipboardbox.autocraft.macro.CraftMacro;
import com.talvofen.createclipboardbox.client.BindModeHandler;
import com.talvofen.createclipboardbox.compat.WorkbenchCompat;
import com.talvofen.createclipboardbox.config.ConfigEvents;
import com.talvofen.createclipboardbox.debug.CraftDebugLog;
import com.talvofen.createclipboardbox.net.CraftRequestPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * CreateClipboardBox — 客户端命令入口（RegisterClientCommandsEvent）。
 *
 * 所有子命令均为客户端本地命令，整套 `/ccb` 命令树在客户端注册与执行。
 */
public class ClientCcbCommands {

    /**
     * Builds a single literal root "ccb" and attaches every subcommand beneath it, so Brigadier
     * runs the executes on the deepest node that matches. "/ccb debug" with nothing after it runs
     * debugNow, the same as "/ccb debug now". "/ccb unbind" toggles unbind mode, while "/ccb
     * unbind all" clears every binding.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Each debugbind role declares its argument as "pos". That name must match the one read by
        // BlockPosArgument.getBlockPos in debugBind, or the lookup fails when the command runs.
        dispatcher.register(Commands.literal("ccb")

                .then(Commands.literal("expand")
                        .executes(ClientCcbCommands::expand))

                // 显示合成自动化的当前状态
                .then(Commands.literal("debugstate")
                        .executes(ClientCcbCommands::debugState))

                .then(Commands.literal("bind")
                        .then(Commands.literal("input")
                                .executes(c -> bind(c, BinderStore.Role.INPUT)))
                        .then(Commands.literal("output")
                                .executes(c -> bind(c, BinderStore.Role.OUTPUT)))
                        // 绑定合成工作台
                        .then(Commands.literal("workbench")
                                .executes(c -> bind(c, BinderStore.Role.WORKBENCH))))

                .then(Commands.literal("unbind")
                        .executes(ClientCcbCommands::unbind)
                        .then(Commands.literal("all")
                                .executes(ClientCcbCommands::unbindAll)))

                .then(Commands.literal("list")
                        .executes(ClientCcbCommands::list))

                // 通过坐标直接绑定；不是容器的目标会被拒绝。
                .then(Commands.literal("debugbind")
                        .then(Commands.literal("input")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> debugBind(c, BinderStore.Role.INPUT))))
                        .then(Commands.literal("output")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> debugBind(c, BinderStore.Role.OUTPUT))))
                        // debugbind 工作台：需该处确为工作台（WorkbenchCompat 判定），否则拒绝
                        .then(Commands.literal("workbench")
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> debugBind(c, BinderStore.Role.WORKBENCH)))))

                .then(Commands.literal("craft")
                        .executes(ClientCcbCommands::craft))

                // on / off / always 切换调试模式；now（或不带参数）立即导出当前快照。
                .then(Commands.literal("debug")
                        .executes(ClientCcbCommands::debugNow)
                        .then(Commands.literal("now")
                                .executes(ClientCcbCommands::debugNow))
                        .then(Commands.literal("on")
                                .executes(c -> debugMode(c, CraftDebugLog.Mode.FAILURE)))
                        .then(Commands.literal("off")
                                .executes(c -> debugMode(c, CraftDebugLog.Mode.OFF)))
                        .then(Commands.literal("always")
                                .executes(c -> debugMode(c, CraftDebugLog.Mode.ALWAYS))))

                // 重新加载配置（forceRawItems 等）
                .then(Commands.literal("reload")
                        .executes(ClientCcbCommands::reloadConfig))
        );
    }

    /**
     * /ccb craft：单人/局域网（持有 IntegratedServer）时直接在本机服务器启动合成；
     * 宏正在运行时中止它；服务端有本模组通道时发包请求服务端合成；否则启动客户端宏。
     */
    private static int craft(CommandContext<CommandSourceStack> ctx) {
        // requirePlayer has already sent the failure message, so returning 0 only marks the
        // command as failed.
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // SingleplayerCraftLauncher.run and CraftMacro.start both take a LocalPlayer, so the lp
        // binding has to succeed before any branch below.
        if (!(player instanceof LocalPlayer lp)) {
            player.displayClientMessage(Component.literal("自动合成需要本地客户端玩家。"), false);
            return 0;
        }

        Minecraft mm = Minecraft.getInstance();
        // The integrated-server branch is checked first. In singleplayer or a hosted LAN game, the
        // macro-cancel branch is therefore never reached, even while a macro is running.
        boolean hasIntegratedServer = mm.getSingleplayerServer() != null;
        if (hasIntegratedServer) {
            // Bindings are collected and logged before the launcher runs, so the snapshot shows
            // the state at the moment of the request.
            logClientRequest(player, "singleplayer",
                    boundInputs(), boundOutputs());
            SingleplayerCraftLauncher.run(lp);
            return 1;
        }
        // A second /ccb craft acts as a toggle. If, for example, it arrives 40 ms after start and
        // 40 is below DUPLICATE_INVOKE_WINDOW_MS, it is ignored; any later call cancels the macro.
        if (CraftMacro.isRunning()) {
            // 启动后不久的重复命令直接忽略，避免误中止
            long since = CraftMacro.millisSinceStart();
            // Both the ignore path and the cancel path return 1, so the command reports success
            // even though no new craft starts.
            if (since < CraftMacro.DUPLICATE_INVOKE_WINDOW_MS) {
                CreateClipboardBox.LOGGER.info("[CCB] 忽略重复的 /ccb craft（距启动 {}ms）", since);
                return 1;
            }
            CraftMacro.cancel();
            player.displayClientMessage(Component.literal("已中止自动合成。"), false);
            return 1;
        }
        // A null connection, or a server without the CraftRequestPayload channel, falls through to
        // the client macro.
        if (mm.getConnection() != null && mm.getConnection().hasChannel(CraftRequestPayload.TYPE)) {
            // 服务端装有本模组：把绑定坐标与配方偏好发给服务端执行
            RecipeUtils.ensureCreativeIngredients(lp.level().registryAccess());
            // Only INPUT and OUTPUT positions are collected; WORKBENCH bindings go into neither
            // list and are not sent to the server.
            List<BlockPos> inP = new ArrayList<>();
            List<BlockPos> outP = new ArrayList<>();
            for (var e : BinderStore.getBindings().entrySet()) {
                if (e.getValue() == BinderStore.Role.INPUT) inP.add(e.getKey());
                else if (e.getValue() == BinderStore.Role.OUTPUT) outP.add(e.getKey());
            }
            // The ids are copied into new ArrayLists, so the payload holds its own lists rather
            // than the collections RecipeUtils returned.
            java.util.List<String> forced = new ArrayList<>(RecipeUtils.getForcedRawIds());
            java.util.List<String> preferred = new ArrayList<>(RecipeUtils.getRequestPreferredItems());
            logClientRequest(player, "server-mod", inP, outP);
            // Sending is one-way. The chat line that follows confirms only that the request went
            // out, not that any crafting happened.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new CraftRequestPayload(inP, outP, forced, preferred));
            player.displayClientMessage(Component.literal("已请求服务端自动合成（服务端直连）。"), false);
            return 1;
        }
        // 服务端没有本模组通道：由客户端宏完成
        logClientRequest(player, "gui-macro", boundInputs(), boundOutputs());
        // Reached only when there is no integrated server, no macro is running, and the server
        // lacks the mod channel or there is no connection.
        CraftMacro.start(lp);
        return 1;
    }

    /** 从绑定表中取出所有输入坐标。 */
    private static java.util.List<BlockPos> boundInputs() {
        // Builds a new list on every call, in BinderStore's map iteration order; with no INPUT
        // bindings the list is empty.
        java.util.List<BlockPos> list = new java.util.ArrayList<>();
        for (var e : BinderStore.getBindings().entrySet()) {
            if (e.getValue() == BinderStore.Role.INPUT) list.add(e.getKey());
        }
        return list;
    }

    /**
     * Same as boundInputs but for OUTPUT. craft calls both, so the bindings map is walked twice.
     */
    private static java.util.List<BlockPos> boundOutputs() {
        java.util.List<BlockPos> list = new java.util.ArrayList<>();
        for (var e : BinderStore.getBindings().entrySet()) {
            if (e.getValue() == BinderStore.Role.OUTPUT) list.add(e.getKey());
        }
        return list;
    }

    /** DEBUG 开启时记录本次请求的分支、绑定、配方偏好与双手剪贴板快照；失败不影响合成。 */
    private static void logClientRequest(net.minecraft.world.entity.player.Player player, String branch,
            java.util.List<net.minecraft.core.BlockPos> inputs, java.util.List<net.minecraft.core.BlockPos> outputs) {
        // When CraftDebugLog reports it is disabled, nothing is collected at all, so normal
        // crafting pays no extra cost.
        if (!CraftDebugLog.isEnabled()) return;
        // s is declared outside the try so the catch can close a session that was already started;
        // if begin itself throws, s stays null and only the warning is logged.
        CraftDebugLog.Session s = null;
        try {
            // hasChannel is recomputed here rather than passed in, so the singleplayer and macro
            // branches also record whether the server channel exists.
            boolean hasChannel = net.minecraft.client.Minecraft.getInstance().getConnection() != null
                    && net.minecraft.client.Minecraft.getInstance().getConnection()
                            .hasChannel(CraftRequestPayload.TYPE);
            java.util.List<String> forced = new java.util.ArrayList<>(RecipeUtils.getForcedRawIds());
            java.util.List<String> preferred = new java.util.ArrayList<>(RecipeUtils.getRequestPreferredItems());
            s = CraftDebugLog.begin("client-request");
            // Flat put fields hold the branch and the counts, while the "request" node below holds
            // the full position and id lists.
            s.put("branch", branch);
            s.put("hasChannel", hasChannel);
            s.put("forcedRawCount", forced.size());
            s.put("preferredItemsCount", preferred.size());
            s.put("creativeIngredientCount", RecipeUtils.creativeIngredientCount());
            s.put("bindingCount", BinderStore.size());
            CompoundTag reqNode = s.node("request");
            reqNode.putString("branch", branch);
            reqNode.putBoolean("hasChannel", hasChannel);
            reqNode.put("inputs", posList(inputs));
            reqNode.put("outputs", posList(outputs));
            reqNode.put("forcedRawIds", stringList(forced));
            reqNode.put("preferredItems", stringList(preferred));
            CompoundTag handsNode = s.node("clipboards");
            // Both hands are captured with the level's registry access passed to clipboardTag,
            // whatever they hold.
            handsNode.put("main", s.clipboardTag(player.getMainHandItem(), player.level().registryAccess()));
            handsNode.put("offhand", s.clipboardTag(player.getOffhandItem(), player.level().registryAccess()));
            s.player(player);
            s.line("分支=" + branch + " 服务端有通道=" + hasChannel
                    + " input=" + inputs.size() + " output=" + outputs.size()
                    + " 强制原料=" + forced.size() + " 优先项=" + preferred.size()
                    + " 创造原材料页=" + RecipeUtils.creativeIngredientCount());
            // finish, unlike the finishAlways used in debugNow, leaves it to CraftDebugLog whether
            // this session is written.
            s.finish("CLIENT_REQUEST");
        } catch (Throwable t) {
            // Catching Throwable keeps any failure during collection from reaching craft, which
            // carries on with its branch after this call returns.
            CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 客户端请求侧采集失败（不影响合成）：{}", t.toString());
            if (s != null) {
                // The inner catch swallows errors raised while recording the exception, so a
                // second failure cannot escape either.
                try { s.throwable("exception", t); s.finish("EXCEPTION"); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * A null list gives an empty ListTag and null elements are skipped. Each entry stores both the
     * short string and the separate ints; for example, BlockPos(10, 64, -3) becomes pos "10, 64,
     * -3", x 10, y 64, z -3.
     */
    private static net.minecraft.nbt.ListTag posList(java.util.List<net.minecraft.core.BlockPos> positions) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        if (positions == null) return list;
        for (net.minecraft.core.BlockPos pos : positions) {
            if (pos == null) continue;
            CompoundTag t = new CompoundTag();
            t.putString("pos", pos.toShortString());
            t.putInt("x", pos.getX());
            t.putInt("y", pos.getY());
            t.putInt("z", pos.getZ());
            list.add(t);
        }
        return list;
    }

    private static net.minecraft.nbt.ListTag stringList(java.util.List<String> values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        if (values == null) return list;
        // A null value becomes an empty StringTag, so the tag list keeps one element per source
        // value and the indexes still line up.
        for (String v : values) list.add(net.minecraft.nbt.StringTag.valueOf(v == null ? "" : v));
        return list;
    }

    /**
     * Returns 1 even when the reload fails; the failure shows only in chat and in the log written
     * by ConfigEvents.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        if (ConfigEvents.reload()) {
            player.displayClientMessage(Component.literal("配置已热加载（forceRawItems 等已生效）。"), false);
        } else {
            player.displayClientMessage(Component.literal("配置热加载失败，详见日志。"), false);
        }
        return 1;
    }

    /** 手动导出调试快照：不看调试模式开关，立即写出，并在聊天栏报告落盘结果。 */
    private static int debugNow(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // Ignores the debug mode switch: it collects the same data as logClientRequest and always
        // tries to write a file.
        try {
            boolean hasChannel = net.minecraft.client.Minecraft.getInstance().getConnection() != null
                    && net.minecraft.client.Minecraft.getInstance().getConnection()
                            .hasChannel(CraftRequestPayload.TYPE);
            java.util.List<net.minecraft.core.BlockPos> inP = new java.util.ArrayList<>();
            java.util.List<net.minecraft.core.BlockPos> outP = new java.util.ArrayList<>();
            for (var e : BinderStore.getBindings().entrySet()) {
                if (e.getValue() == BinderStore.Role.INPUT) inP.add(e.getKey());
                else if (e.getValue() == BinderStore.Role.OUTPUT) outP.add(e.getKey());
            }
            java.util.List<String> forced = new java.util.ArrayList<>(RecipeUtils.getForcedRawIds());
            java.util.List<String> preferred = new java.util.ArrayList<>(RecipeUtils.getRequestPreferredItems());

            // Adds the current mode and a separate "bindings" node to what a client-request
            // session records.
            CraftDebugLog.Session s = CraftDebugLog.begin("manual-dump");
            s.put("branch", "manual");
            s.put("hasChannel", hasChannel);
            s.put("forcedRawCount", forced.size());
            s.put("preferredItemsCount", preferred.size());
            s.put("creativeIngredientCount", RecipeUtils.creativeIngredientCount());
            s.put("bindingCount", BinderStore.size());
            s.put("mode", CraftDebugLog.mode().name());
            CompoundTag reqNode = s.node("request");
            reqNode.putString("branch", "manual");
            reqNode.putBoolean("hasChannel", hasChannel);
            reqNode.put("inputs", posList(inP));
            reqNode.put("outputs", posList(outP));
            reqNode.put("forcedRawIds", stringList(forced));
            reqNode.put("preferredItems", stringList(preferred));
            CompoundTag binders = s.node("bindings");
            binders.put("input", posList(inP));
            binders.put("output", posList(outP));
            CompoundTag handsNode = s.node("clipboards");
            handsNode.put("main", s.clipboardTag(player.getMainHandItem(), player.level().registryAccess()));
            handsNode.put("offhand", s.clipboardTag(player.getOffhandItem(), player.level().registryAccess()));
            s.player(player);
            s.line("手动导出：服务端有通道=" + hasChannel
                    + " 绑定 input=" + inP.size() + " output=" + outP.size()
                    + " 强制原料=" + forced.size() + " 优先项=" + preferred.size()
                    + " 创造原材料页=" + RecipeUtils.creativeIngredientCount());
            // finishAlways returns the written path, or null when writing failed. Both null and an
            // exception lead to the saveFailed message.
            Path path = s.finishAlways("MANUAL");
            if (path != null) {
                player.displayClientMessage(
                        Component.translatable("createclipboardbox.debug.saved", path.toString()), false);
            } else {
                player.displayClientMessage(
                        Component.translatable("createclipboardbox.debug.saveFailed"), false);
            }
        } catch (Throwable t) {
            // The full stack trace is logged here, whereas logClientRequest logs only
            // t.toString().
            CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] /ccb debug 采集失败：{}", CraftDebugLog.stackTrace(t));
            player.displayClientMessage(Component.translatable("createclipboardbox.debug.saveFailed"), false);
        }
        return 1;
    }

    /** 切换 DEBUG 模式：on 仅失败落盘 / off 关闭 / always 每次都落盘。 */
    private static int debugMode(CommandContext<CommandSourceStack> ctx, CraftDebugLog.Mode mode) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        try {
            // The mode is set before any message is sent. If directory() or the message then
            // throws, the new mode stays in effect and only a warning is logged.
            CraftDebugLog.setMode(mode);
            if (mode == CraftDebugLog.Mode.OFF) {
                player.displayClientMessage(Component.translatable("createclipboardbox.debug.disabled"), false);
            } else {
                // A null directory is shown as "?" in the enabled message rather than failing the
                // command.
                Path dir = CraftDebugLog.directory();
                player.displayClientMessage(
                        Component.translatable("createclipboardbox.debug.enabled", mode.name(), dir == null ? "?" : dir.toString()),
                        false);
            }
            CreateClipboardBox.LOGGER.info("[CCB-DEBUG] 模式已切换为 {}（玩家 {}）", mode.name(), player.getName().getString());
        } catch (Throwable t) {
            CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 切换 DEBUG 模式失败：{}", t.toString());
        }
        return 1;
    }

    /** 在聊天栏显示 {@link CraftMacro#debugState()} 给出的当前状态。 */
    private static int debugState(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // Prints CraftMacro's state string unchanged, with a "[CCB]" prefix.
        player.displayClientMessage(Component.literal("[CCB] " + CraftMacro.debugState()), false);
        return 1;
    }

    /** 主手 = 成品清单剪贴板，副手 = 原料表写入目标；两手都持 create:clipboard 才执行。 */
    private static int expand(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // The main hand is checked first, so when both hands are wrong only the main-hand message
        // appears.
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (!ClipboardIO.isClipboard(main)) {
            player.displayClientMessage(Component.literal("主手需要手持 create:clipboard（成品清单）。"), false);
            return 0;
        }
        if (!ClipboardIO.isClipboard(off)) {
            player.displayClientMessage(Component.literal("副手需要手持 create:clipboard（原料表写入目标）。"), false);
            return 0;
        }
        // Every entry on the main clipboard is passed in; RecipeExpander decides which ones are
        // expanded and counts the rest in skipped.
        List<ClipboardEntry> entries = ClipboardIO.readAllEntries(main);
        RecipeExpander.Result r = RecipeExpander.expand(entries, player.level());
        // When nothing expands, the command returns 0 and the offhand clipboard is left unchanged.
        if (r.rawMaterials().isEmpty()) {
            player.displayClientMessage(Component.literal("没有可展开的未勾选条目。"), false);
            return 0;
        }
        ClipboardContent content = ClipboardIO.buildContent(r.rawMaterials());
        // writeToOffhand receives only the content, not the player; the offhand clipboard was
        // checked above.
        ClipboardIO.writeToOffhand(content);
        // total adds up the quantities, while size counts the kinds; for example, {iron ingot: 9,
        // stick: 2} reports 2 kinds and 11 items.
        int total = r.rawMaterials().values().stream().mapToInt(Integer::intValue).sum();
        StringBuilder sb = new StringBuilder();
        sb.append("已生成 ").append(r.rawMaterials().size()).append(" 种原料（共 ").append(total).append(" 件），写入副手剪贴板");
        // The skipped note is added only when at least one entry was skipped.
        if (r.skipped() > 0) sb.append("；跳过 ").append(r.skipped()).append(" 条已勾选/无效条目");
        player.displayClientMessage(Component.literal(sb.toString()), false);
        return 1;
    }

    private static int bind(CommandContext<CommandSourceStack> ctx, BinderStore.Role role) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // This command writes no binding itself; it only toggles BindModeHandler's mode for the
        // given role.
        BindModeHandler.toggleBindMode(role, player);
        return 1;
    }

    private static int unbind(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // Like bind, it only toggles a mode in BindModeHandler and removes nothing here.
        BindModeHandler.toggleUnbindMode(player);
        return 1;
    }

    private static int unbindAll(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // clear returns the number removed, and the message reports it even when that number is 0.
        int n = BinderStore.clear();
        player.displayClientMessage(Component.literal("已清除全部 " + n + " 个绑定。"), false);
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // An empty store returns 0, whereas unbindAll returns 1 even after clearing nothing.
        if (BinderStore.size() == 0) {
            player.displayClientMessage(Component.literal("当前没有绑定任何方块。"), false);
            return 0;
        }
        StringBuilder sb = new StringBuilder("已绑定 " + BinderStore.size() + " 个方块：");
        for (var e : BinderStore.getBindings().entrySet()) {
            // Prints one line per binding with the role name and short position, in the map's
            // iteration order.
            sb.append("\n  ").append(e.getValue().name())
                    .append(" @ ").append(e.getKey().toShortString());
        }
        player.displayClientMessage(Component.literal(sb.toString()), false);
        return 1;
    }

    private static int debugBind(CommandContext<CommandSourceStack> ctx, BinderStore.Role role) {
        Player player = requirePlayer(ctx);
        if (player == null) return 0;
        // getBlockPos resolves the argument, including relative coordinates, against the command
        // source.
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");
        if (player.level() == null) {
            player.displayClientMessage(Component.literal("debugbind：世界未加载。"), false);
            return 0;
        }
        BlockState state = player.level().getBlockState(pos);
        // Air is rejected before the role checks, so both branches work with an actual block
        // state.
        if (state.isAir()) {
            player.displayClientMessage(Component.literal("debugbind：该坐标是空气。"), false);
            return 0;
        }
        if (role == BinderStore.Role.WORKBENCH) {
            // 工作台只能有一个：绑定新的之前先解除已有的工作台绑定。
            if (!WorkbenchCompat.isWorkbench(state)) {
                player.displayClientMessage(Component.literal("debugbind：该方块不是工作台。"), false);
                return 0;
            }
            // Iterates over a HashMap copy because unbind changes the store while the loop runs.
            // Old workbench bindings are removed only after the new target passes isWorkbench, so
            // a rejected command keeps the existing binding.
            for (var e : new java.util.HashMap<>(BinderStore.getBindings()).entrySet()) {
                if (e.getValue() == BinderStore.Role.WORKBENCH) BinderStore.unbind(e.getKey());
            }
        } else {
            // 方块实体是 Container，或提供物品处理能力，即视为容器。
            BlockEntity be = player.level().getBlockEntity(pos);
            // Either check is enough: a Container block entity, or a block item-handler capability
            // queried with a null side.
            boolean isContainer = be instanceof Container
                    || player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null;
            if (!isContainer) {
                player.displayClientMessage(Component.literal("debugbind：该方块不是容器。"), false);
                return 0;
            }
        }
        // This method removes nothing before binding an INPUT or OUTPUT, so several positions can
        // hold those roles.
        BinderStore.bind(pos, role);
        CreateClipboardBox.LOGGER.info("[CCB] debugbind {} @ {} block={}",
                role.name(), pos.toShortString(), BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        player.displayClientMessage(Component.literal("debugbind：已绑定 " + role.name() + " @ " + pos.toShortString()), false);
        return 1;
    }

    /**
     * Returns the source entity when it is a Player. Otherwise it sends a failure to the source
     * and returns null, which each caller turns into a return of 0.
     */
    private static Player requirePlayer(CommandContext<CommandSourceStack> ctx) {
        Entity entity = ctx.getSource().getEntity();
        if (entity instanceof Player player) return player;
        ctx.getSource().sendFailure(Component.literal("仅玩家可执行。"));
        return null;
    }
}
