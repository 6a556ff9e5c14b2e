/*
 * Runs a client-side, tick-driven state machine that fulfils the unchecked entries of the
 * main-hand clipboard by simulating container clicks. It first opens every bound input and then
 * every output container and records their slots in flat ledgers. Each craftable entry is then
 * planned as a recursive recipe tree, its ingredients are extracted from inputs, and it is crafted
 * at the bound workbench by recipe book, JEI transfer or manual clicks. Products go to outputs and
 * leftovers back to inputs, and entries without a recipe are afterwards moved straight from input
 * to output. All progress lives in one static instance that tick() advances one handler at a time,
 * throttled by tickWait, and the check marks are written back to the clipboard at the end.
 */
package com.talvofen.createclipboardbox.autocraft.macro;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.BinderStore;
import com.talvofen.createclipboardbox.autocraft.BinderStore.Role;
import com.talvofen.createclipboardbox.autocraft.ClipboardIO;
import com.talvofen.createclipboardbox.autocraft.CraftExecutor;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;
import com.talvofen.createclipboardbox.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * GUI 自动合成宏：扫描绑定的容器，按主手剪贴板上未勾选的成品，从 input 取料、
 * 在工作台合成并卸入 output；无配方的基础原料直接从 input 搬到 output。
 */
public final class CraftMacro {

    /**
     * Phases run in the grouped order below. Most groups follow the same pattern: an *_OPEN
     * handler sends a use-on-block request, *_WAIT polls until the server's menu arrives, *_READ
     * works inside that menu one click per call, and *_CLOSE advances a container or step index.
     * IDLE, DONE and CANCELLED are inert: tick() and isRunning() treat all three as "not running".
     */
    private enum State {
        IDLE,
        // 扫描所有绑定容器，登记槽位快照（账本）
        SCAN_OPEN, SCAN_WAIT, SCAN_READ, SCAN_CLOSE,
        // 基础原料直取：从 input 取并卸入 output（不走工作台）
        RAW_OPEN_INPUT, RAW_WAIT_INPUT, RAW_TAKE,
        RAW_OPEN_OUTPUT, RAW_WAIT_OUTPUT, RAW_PUT, RAW_CLOSE_OUTPUT,
        // 成品合成：规划 → 取料 → 工作台摆盘取产 → 卸回 output → 回池
        PLAN,
        EXTRACT_OPEN, EXTRACT_WAIT, EXTRACT_READ, EXTRACT_CLOSE,
        CRAFT_OPEN, CRAFT_WAIT, CRAFT_BEGIN, CRAFT_CLICK, CRAFT_CLOSE,
        DEPOSIT_OPEN, DEPOSIT_WAIT, DEPOSIT_READ, DEPOSIT_CLOSE,
        REFILL_OPEN, REFILL_WAIT, REFILL_READ, REFILL_CLOSE,
        UPDATE_CLIPBOARD,
        DONE, CANCELLED,
    }

    /**
     * Ticks skipped after a simulated click that moved items. Unlike most GUI waits it is not
     * scaled by w(), so a larger macro_tick_wait does not slow the per-click pace.
     */
    private static final int CLICK_COOLDOWN = 3;
    /**
     * Upper cap for the backpack slot budget in plan(). The budget is max(4, min(28, 36 - occupied
     * - 4)): with 10 occupied slots it is min(28, 22) = 22, and with 30 occupied slots it is
     * min(28, 2) = 2, raised to the floor of 4.
     */
    private static final int BACKPACK_SLOT_LIMIT = 28;
    /**
     * Base open timeout, scaled by w() in waitForContainerOpen. With baseWait 2 the limit becomes
     * 200 counted waits before the run is cancelled.
     */
    private static final int OPEN_TIMEOUT_TICKS = 100;
    /**
     * Interval, in counted waits, between repeated open requests while a container has not
     * appeared. It is not scaled by baseWait.
     */
    private static final int OPEN_RETRY_INTERVAL = 20;

    /**
     * The one running macro. It is replaced by start(), cleared by cancel(), by a failed init or
     * by advance() when it aborts, and it stays set with state DONE after a normal finish until
     * the next start.
     */
    private static CraftMacro instance;

    /** 单步合成：配方、合成次数与产物。 */
    private record CraftStep(CraftingRecipe recipe, int times, ItemStack product) {
    }

    /** 容器槽位快照：菜单槽序号与物品副本。 */
    private record SlotSnapshot(int menuIndex, ItemStack stack) {
    }

    /** 摆盘目标：合成格序号（1..9）与要放的物品。 */
    record GridPlace(int gridSlot, ItemStack item) {
    }

    /**
     * Current phase. advance() dispatches exactly one handler per call for it.
     */
    private State state = State.IDLE;
    /**
     * Number of advance() calls to skip before the next handler runs. A value of n costs n idle
     * ticks plus the tick that finally runs the handler, so tickWait = 2 means one handler every
     * third tick.
     */
    private int tickWait = 0;
    /**
     * Set by failure paths inside handlers. The abort itself happens at the start of the next
     * advance(), which closes the menu, reports the cancellation and drops the instance.
     */
    private boolean cancelled = false;

    /**
     * Input and output positions in the iteration order of BinderStore.getBindings(). That order
     * also fixes the container numbering used by the ledger offsets.
     */
    private List<BlockPos> inputs = new ArrayList<>();
    private List<BlockPos> outputs = new ArrayList<>();
    /**
     * Only the first workbench binding found is used.
     */
    private BlockPos workbench = null;

    // —— 拓扑快照账本 ——
    private int scanIndex = 0;
    /**
     * False while the input containers are being scanned, true during the second pass over the
     * outputs.
     */
    private boolean scanningOutputs = false;
    // input 内每个槽的物品快照
    private List<ItemStack> inputLedger = new ArrayList<>();
    // output 内每个槽的物品快照（用于空槽检测）
    private List<ItemStack> outputLedger = new ArrayList<>();
    // 每个 input/output 容器在账本里的起始偏移
    private List<Integer> inputOffset = new ArrayList<>();
    /**
     * Ledger start index of each scanned container. Container i occupies [offset(i), offset(i +
     * 1)) in its ledger, and the last one runs to the ledger's end. An offset is added only after
     * the container was actually read.
     */
    private List<Integer> outputOffset = new ArrayList<>();
    // 卸货指针，独立于基础原料直取指针 rawOutputIndex
    private int depositOutputIndex = 0;


    /**
     * Output container currently used by raw delivery. It is reset to 0 for each raw entry.
     */
    private int rawOutputIndex = 0;
    // 精确取料时等待光标拿到目标物的 tick 数
    private int partialWaitTicks = 0;
    /**
     * Counted in rawTake calls, each followed by tickWait = 2. The 41 failed checks needed to give
     * up therefore take about 123 ticks.
     */
    private static final int PARTIAL_WAIT_LIMIT_TICKS = 40;

    /**
     * Extraction cursor: which input container, and which entry of currentContainerSlots,
     * extractRead handles next.
     */
    private int extractContainerIndex = 0;
    private int extractSlotIndex = 0;
    private List<SlotSnapshot> currentContainerSlots = new ArrayList<>();

    // input 容器内各物品总量（由账本汇总）
    private Map<RecipeUtils.StackKey, Integer> inputTotal = new HashMap<>();

    // 本批规划状态（每批开始前 clear）
    private Map<RecipeUtils.StackKey, Integer> toExtract = new LinkedHashMap<>();
    /**
     * Target count of the final product for the current batch. It holds exactly one key, set in
     * plan(). It feeds the slot estimate, serves as the filter for which backpack items
     * depositRead unloads, and supplies the batch size added to batchDone.
     */
    private Map<RecipeUtils.StackKey, Integer> completed = new HashMap<>();
    /**
     * Craft steps in post-order (deepest intermediates first) together with the cursor into them.
     * craftRound counts the rounds finished for the current step, and craftPlaces with
     * craftPlaceIndex hold the current grid layout and the next cell to fill.
     */
    private List<CraftStep> plan = new ArrayList<>();
    private int planIndex = 0;
    private int craftRound = 0;
    private List<GridPlace> craftPlaces = new ArrayList<>();
    private int craftPlaceIndex = 0;
    // 放格阶段：0 拿起原料、1 确认拿起后右键放 1 件、2 确认放入后放回剩余；3 快速摆盘等结果；-1 等合成格清空
    private int placeStep = 0;
    /**
     * Backpack menu index the current cell's ingredient was picked up from, or -1. Leftovers are
     * returned here when it is empty again.
     */
    private int craftSrcSlot = -1;
    /**
     * resultWaitTicks counts waits for the result slot after placing, and gridClearWaitTicks
     * counts waits for the grid and cursor to empty after taking a result. Both give up at more
     * than 100 waits.
     */
    private int resultWaitTicks = 0;
    private int gridClearWaitTicks = 0;
    // 合成格清空超时后的恢复次数（超过 3 次中止）
    private int gridClearRecoveries = 0;
    // 结果槽滞留时重发取结果点击的次数
    private int resendTakeTries = 0;
    // place1/place2 阶段已等待的 tick 数
    private int place1WaitTicks = 0;
    /**
     * Re-click attempts made while waiting for the ingredient to reach the cursor. It is reset
     * only when a pickup or a placement is confirmed.
     */
    private int place1Retries = 0;
    /**
     * Item and grid slot of the cell being placed. placeStep 1 and 2 use them to confirm cursor
     * and grid contents.
     */
    private ItemStack pendingPlaceItem = ItemStack.EMPTY;
    private int pendingPlaceGrid = -1;

    // 结果槽一直无产物时重开工作台重摆的次数（按成品计）
    private int placeRetryRounds = 0;
    /**
     * Craft index the retry counter belongs to. When craftIndex changes, the counter restarts at 0
     * before it is checked against the per-product limit of 6.
     */
    private int placeRetryAtCraftIndex = -1;
    private static final int PLACE_RETRY_PER_PRODUCT = 6;
    // 是否可用 JEI 传送摆盘（服务端支持时启用）
    private boolean useJei = false;
    /**
     * Waits spent in placeStep 3 for a fast-placed result. Above 60 the run stops using JEI and
     * falls back to click placement.
     */
    private int jeiWaitTicks = 0;

    /**
     * Reset to 1 before every fast placement attempt and otherwise only logged.
     */
    private int jeiSets = 1;

    /**
     * Multiplier from the macro tick-wait config, at least 1, applied by w().
     */
    private int baseWait = 1;

    // 打开容器已等待的 tick 数
    private int openWaitTicks = 0;
    // 重发打开请求的倒计时
    private int openRetryTicks = 0;
    // 卸货时扫描到的背包槽序号
    private int depositSlotIndex = 0;
    // 各成品已完成件数（跨批累计）
    private Map<RecipeUtils.StackKey, Integer> batchDone = new HashMap<>();
    // 本批从 input 取出的各物品件数（回池上限）
    private Map<RecipeUtils.StackKey, Integer> batchAcquired = new HashMap<>();
    // 回池：当前 input 容器序号
    private int refillInputIndex = 0;
    // 回池：当前扫到的背包槽
    private int refillSlotIndex = 9;

    // 已为该成品序号做过背包占满回池，避免重复回池

    private int drainedAtCraftIndex = -1;
    // 诊断：累计原料需求（物品 id → 数量）

    private final Map<String, Integer> demandTotals = new TreeMap<>();
    /**
     * Last backpack snapshot. availableTotal() refreshes it, and so does missingRaw() at depth 0;
     * availableOf() reads it.
     */
    private Map<RecipeUtils.StackKey, Integer> backpackNow = Map.of();

    /**
     * Sums item counts per key over the main inventory slots (hotbar plus storage), so the held
     * clipboard itself is counted. It returns an empty map when there is no player.
     */
    private Map<RecipeUtils.StackKey, Integer> snapshotBackpack() {
        Map<RecipeUtils.StackKey, Integer> m = new LinkedHashMap<>();
        Minecraft c = Minecraft.getInstance();
        if (c == null || c.player == null) return m;
        Inventory inv = c.player.getInventory();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) m.merge(RecipeUtils.key(s), s.getCount(), Integer::sum);
        }
        return m;
    }

    /** 供给：input 账本 + 背包快照。 */
    private int availableOf(RecipeUtils.StackKey k) {
        // Adds input and backpack supply without deducting raw reservations, unlike
        // availableTotal().
        return inputTotal.getOrDefault(k, 0) + backpackNow.getOrDefault(k, 0);
    }

    /** 未做完的 raw 剪贴板条目目标量：作为可供给时要预留、不挪走的部分。 */
    private int reservedForDeliverables(RecipeUtils.StackKey k) {
        // Every unchecked raw entry with a matching icon adds its full amount, so two raw entries
        // for the same item reserve the sum of both.
        int n = 0;
        for (ClipboardEntry e : rawProducts) {
            if (!e.checked && !e.icon.isEmpty() && RecipeUtils.key(e.icon).equals(k)) n += e.itemAmount;
        }
        return n;
    }

    /** planner 可用的供给：input 账本 + 背包，扣掉 raw 交付预留。 */
    private Map<RecipeUtils.StackKey, Integer> availableTotal() {
        // Refreshes backpackNow as a side effect, so later availableOf() calls in the same tick
        // see the same backpack. For example, 10 iron in inputs plus 5 in the backpack with a raw
        // entry for 12 leaves 3 for planning; a reservation of 15 removes the key entirely.
        backpackNow = snapshotBackpack();
        Map<RecipeUtils.StackKey, Integer> m = new LinkedHashMap<>(inputTotal);
        backpackNow.forEach((k, v) -> m.merge(k, v, Integer::sum));
        // Iterates over a copy of the keys because entries of m are removed inside the loop.
        for (RecipeUtils.StackKey k : new ArrayList<>(m.keySet())) {
            int res = reservedForDeliverables(k);
            if (res <= 0) continue;
            int left = m.getOrDefault(k, 0) - res;
            if (left <= 0) m.remove(k);
            else m.put(k, left);
        }
        return m;
    }


    /**
     * Unchecked clipboard entries split in init(): rawProducts are moved directly, craftProducts
     * go through planning and crafting. rawIndex is the raw entry being delivered.
     */
    private List<ClipboardEntry> rawProducts = new ArrayList<>();
    private List<ClipboardEntry> craftProducts = new ArrayList<>();
    private int rawIndex = 0;
    // 当前 raw 项尚需搬运的件数（-1 未开始）
    private int rawRemaining = -1;
    /**
     * Menu index of the source slot locked during a precise take, or -1. While it is set, rawTake
     * finds the slot by index, because the slot reads empty once its stack is on the cursor.
     */
    private int rawPartialSource = -1;

    /**
     * Items still to be returned one at a time from the cursor to the source slot.
     */
    private int rawPartialLeft = 0;

    /**
     * Input container currently searched for the raw entry. It is advanced by rawCloseOutput
     * unless rawResumeSame asks to revisit it.
     */
    private int rawInputIndex = 0;


    /**
     * True when unloading was forced by a full backpack and the same input container still holds
     * target items, so the next pass reopens it instead of moving on.
     */
    private boolean rawResumeSame = false;
    private int craftIndex = 0;
    /** 主手剪贴板中未勾选的成品，以及全部页面（收尾时回写 {@link ClipboardEntry#checked}）。 */

    private List<ClipboardEntry> products = new ArrayList<>();
    /**
     * Every page read from the main-hand clipboard. The entries in products are the same objects,
     * so setting checked on a product changes what persistClipboardNow and updateClipboard write
     * back.
     */
    private List<List<ClipboardEntry>> mainPages = new ArrayList<>();

    public static final long DUPLICATE_INVOKE_WINDOW_MS = 500L;
    private CraftMacro() {
    }

    /**
     * True while the instance is in any working state. IDLE, DONE and CANCELLED count as not
     * running.
     */
    public static boolean isRunning() {
        return instance != null && instance.state != State.IDLE
                && instance.state != State.DONE && instance.state != State.CANCELLED;
    }

    /** 宏开始后已过毫秒数；从未开始返回 Long.MAX_VALUE。 */
    private static long startedAtMillis = 0L;
    /**
     * startedAtMillis is set by start() and not cleared here, so after a run ends the value keeps
     * growing from that start.
     */
    public static long millisSinceStart() {
        return startedAtMillis == 0L ? Long.MAX_VALUE : System.currentTimeMillis() - startedAtMillis;
    }

    /**
     * Cancels any previous run first, so only one macro exists. The instance is published only
     * after init() succeeds; any throwable during set-up is logged and reported, and leaves no
     * instance.
     */
    public static void start(LocalPlayer player) {

        cancel();
        startedAtMillis = System.currentTimeMillis();
        try {
            if (player != null && player.level() != null) {
                RecipeUtils.ensureCreativeIngredients(player.level().registryAccess());
            }
            instance = new CraftMacro();
            if (!instance.init(player)) {
                instance = null;
            }
        } catch (Throwable t) {
            CreateClipboardBox.LOGGER.error("[CCB] 自动合成启动失败", t);
            if (player != null) {
                player.displayClientMessage(Component.literal("自动合成启动失败：" + t
                        + "（详见日志）"), false);
            }
            instance = null;
        }
    }

    /**
     * Unlike the cancelled flag, which takes effect on the next advance() and prints a message,
     * this closes the open menu and drops the instance at once, silently.
     */
    public static void cancel() {
        if (instance != null) {
            instance.cancelled = true;
            instance.cleanup();
            instance.state = State.CANCELLED;
            instance = null;
        }
    }

    /**
     * Both overloads print to the local player's chat and do nothing while there is no player.
     */
    private void msg(String s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal(s), false);
        }
    }

    private void msg(Component c) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(c, false);
        }
    }

    /**
     * Fails with a chat hint, and no state change, when bindings are missing, the main hand holds
     * no clipboard, or no entry is left to do. Only unchecked entries with an icon and a positive
     * amount count. On success the ledgers are reset and the state is SCAN_OPEN.
     */
    private boolean init(LocalPlayer player) {
        inputs = positions(Role.INPUT);
        outputs = positions(Role.OUTPUT);
        workbench = firstPosition(Role.WORKBENCH);
        if (inputs.isEmpty() || outputs.isEmpty()) {
            msg("请先 /ccb bind input 与 /ccb bind output 绑定容器。");
            return false;
        }
        if (workbench == null) {
            msg("请先 /ccb bind workbench 绑定工作台。");
            return false;
        }
        ItemStack main = player.getMainHandItem();
        if (!ClipboardIO.isClipboard(main)) {
            msg("主手需要手持成品剪贴板（create:clipboard）。");
            return false;
        }
        mainPages = ClipboardEntry.readAll(main);
        for (List<ClipboardEntry> page : mainPages) {
            for (ClipboardEntry e : page) {
                if (!e.checked && !e.icon.isEmpty() && e.itemAmount > 0) products.add(e);
            }
        }
        if (products.isEmpty()) {
            msg("剪贴板没有未勾选的成品。");
            return false;
        }
        RegistryAccess regs = player.level().registryAccess();
        RecipeManager rm = player.level().getRecipeManager();
        List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(rm);
        // 成品分两类：强制原料或无配方的直接搬运，其余走合成
        rawProducts = new ArrayList<>();
        craftProducts = new ArrayList<>();
        // 初始化：账本清空
        inputLedger = new ArrayList<>();
        outputLedger = new ArrayList<>();
        inputOffset = new ArrayList<>();
        outputOffset = new ArrayList<>();
        scanningOutputs = false;
        depositOutputIndex = 0;
        rawOutputIndex = 0;
        for (ClipboardEntry e : products) {
            // An entry is raw when it is forced raw or no crafting recipe produces its icon;
            // everything else is crafted.
            if (RecipeUtils.isForcedRaw(e.icon) || RecipeUtils.findRecipe(recipes, e.icon, regs) == null) {
                rawProducts.add(e);
            } else {
                craftProducts.add(e);
            }
        }
        // Decided once per run. craftClick may later switch it off after a JEI timeout.
        useJei = JeiBridge.canSend();
        if (useJei) msg("检测到 JEI（服务端支持），合成摆盘将使用 JEI 快速传送。");
        baseWait = Math.max(1, Config.MACRO_TICK_WAIT.get());
        msg("宏已启动：扫描 input 容器…（ESC 或再次 /ccb craft 中止）");
        scanIndex = 0;
        state = State.SCAN_OPEN;
        return true;
    }

    /**
     * Collects every bound position with the given role, in binding iteration order.
     */
    private List<BlockPos> positions(Role role) {
        List<BlockPos> list = new ArrayList<>();
        for (Map.Entry<BlockPos, Role> e : BinderStore.getBindings().entrySet()) {
            if (e.getValue() == role) list.add(e.getKey());
        }
        return list;
    }

    private BlockPos firstPosition(Role role) {
        for (Map.Entry<BlockPos, Role> e : BinderStore.getBindings().entrySet()) {
            if (e.getValue() == role) return e.getKey();
        }
        return null;
    }

    /**
     * Entry point to be called every client tick. It does nothing unless a macro is in a working
     * state.
     */
    public static void tick() {
        if (instance == null || instance.state == State.IDLE
                || instance.state == State.DONE || instance.state == State.CANCELLED) return;
        instance.advance();
    }

    /**
     * The cancel check runs before the tickWait countdown, so an abort never waits out a delay. A
     * missing player also ends the run, but without a chat message.
     */
    private void advance() {
        if (cancelled) {
            cleanup();
            state = State.CANCELLED;
            instance = null;
            msg("自动合成已中止。");
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            cleanup();
            state = State.CANCELLED;
            instance = null;
            return;
        }
        if (tickWait > 0) {
            tickWait--;
            return;
        }
        switch (state) {
            case SCAN_OPEN -> scanOpen(mc);
            case SCAN_WAIT -> scanWait(mc);
            case SCAN_READ -> scanRead(mc);
            case SCAN_CLOSE -> scanClose(mc);
            case RAW_OPEN_INPUT -> rawOpenInput(mc);
            case RAW_WAIT_INPUT -> rawWaitInput(mc);
            case RAW_TAKE -> rawTake(mc);
            case RAW_OPEN_OUTPUT -> rawOpenOutput(mc);
            case RAW_WAIT_OUTPUT -> rawWaitOutput(mc);
            case RAW_PUT -> rawPut(mc);
            case RAW_CLOSE_OUTPUT -> rawCloseOutput(mc);
            case PLAN -> plan(mc);
            case EXTRACT_OPEN -> extractOpen(mc);
            case EXTRACT_WAIT -> extractWait(mc);
            case EXTRACT_READ -> extractRead(mc);
            case EXTRACT_CLOSE -> extractClose(mc);
            case CRAFT_OPEN -> craftOpen(mc);
            case CRAFT_WAIT -> craftWait(mc);
            case CRAFT_BEGIN -> craftBegin(mc);
            case CRAFT_CLICK -> craftClick(mc);
            case CRAFT_CLOSE -> craftClose(mc);
            case DEPOSIT_OPEN -> depositOpen(mc);
            case DEPOSIT_WAIT -> depositWait(mc);
            case DEPOSIT_READ -> depositRead(mc);
            case DEPOSIT_CLOSE -> depositClose(mc);
            case REFILL_OPEN -> refillOpen(mc);
            case REFILL_WAIT -> refillWait(mc);
            case REFILL_READ -> refillRead(mc);
            case REFILL_CLOSE -> refillClose(mc);
            case UPDATE_CLIPBOARD -> updateClipboard(mc);
            default -> {
            }
        }
    }

    /**
     * Simulates a main-hand right click on the block centre from the top face. The resulting menu
     * arrives from the server later, which is why every open is followed by a WAIT state.
     */
    private void openBlock(Minecraft mc, BlockPos pos) {
        LocalPlayer p = mc.player;
        BlockHitResult hit = new BlockHitResult(
                new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                Direction.UP, pos, false);
        mc.gameMode.useItemOn(p, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Sends the close packet and closes the client side, so server and client agree no container
     * is open. It does nothing when only the player's own inventory menu is active.
     */
    private void closeCurrent(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p.containerMenu != null && p.containerMenu != p.inventoryMenu) {
            p.connection.send(new ServerboundContainerClosePacket(p.containerMenu.containerId));
            p.clientSideCloseContainer();
        }
    }

    /** 读取当前打开容器的容器侧槽位快照（排除玩家背包）。 */
    private List<SlotSnapshot> readContainerSlots(Minecraft mc) {
        // Copies each stack so later clicks do not alter the snapshot. The list follows menu slot
        // order, so entry k lines up with ledger position offset + k in the update methods.
        List<SlotSnapshot> result = new ArrayList<>();
        AbstractContainerMenu menu = mc.player.containerMenu;
        if (menu == null) return result;
        Inventory inv = mc.player.getInventory();
        for (Slot slot : menu.slots) {
            if (slot.container == inv) continue;
            result.add(new SlotSnapshot(slot.index, slot.getItem().copy()));
        }
        return result;
    }

    private boolean isContainerOpen(Minecraft mc) {
        return mc.player != null
                && mc.player.containerMenu != null
                && mc.player.containerMenu != mc.player.inventoryMenu;
    }

    /**
     * 等待容器界面打开：等待期间每 {@link #OPEN_RETRY_INTERVAL} tick 再发一次打开请求；
     * 超过 {@link #OPEN_TIMEOUT_TICKS}（按等待倍数缩放）后取消，避免无限等待。
     */
    private boolean waitForContainerOpen(Minecraft mc, BlockPos pos, String label) {
        // Each call counts one wait and then sets tickWait = 1, so waits are two ticks apart. With
        // baseWait 1, the first call arms the retry at 20; the 20th wait resends the open request,
        // and the 101st wait cancels the run. Both counters are cleared on success and on timeout
        // so the next wait starts fresh.
        if (isContainerOpen(mc)) {
            openWaitTicks = 0;
            openRetryTicks = 0;
            return true;
        }
        // 首次进入本等待：让第 1 次重发在 OPEN_RETRY_INTERVAL 后出现，避免刚发完包就重复点击
        if (openWaitTicks == 0) openRetryTicks = OPEN_RETRY_INTERVAL;
        openWaitTicks++;
        if (openWaitTicks > w(OPEN_TIMEOUT_TICKS)) {
            msg("无法打开" + label + "（" + pos.toShortString() + "）：等待 "
                    + w(OPEN_TIMEOUT_TICKS) + " tick 仍未收到容器界面。");
            CreateClipboardBox.LOGGER.warn("[CCB] 打开{}超时：pos={} waitTicks={}"
                            + " screen={} carried={}",
                    label, pos.toShortString(), openWaitTicks,
                    mc.screen == null ? "null" : mc.screen.getClass().getSimpleName(),
                    mc.player == null ? "?" : mc.player.containerMenu.getCarried().getItem());
            openWaitTicks = 0;
            openRetryTicks = 0;
            cancelled = true;
            return false;
        }
        if (--openRetryTicks <= 0) {
            openRetryTicks = OPEN_RETRY_INTERVAL;
            CreateClipboardBox.LOGGER.info("[CCB] 重试打开{}：pos={} 已等 {} tick",
                    label, pos.toShortString(), openWaitTicks);
            openBlock(mc, pos);
        }
        tickWait = 1;
        return false;
    }

    // ===== 拓扑快照账本扫描 =====

    /** 扫描所有绑定容器，登记槽位原物品快照。input 全扫 + output 全扫后进入规划。 */
    private void scanOpen(Minecraft mc) {
        // Two passes: all inputs, then all outputs, after which planning starts at the first craft
        // product.
        List<BlockPos> list = scanningOutputs ? outputs : inputs;
        if (scanIndex >= list.size()) {
            if (!scanningOutputs) {
                scanningOutputs = true;
                scanIndex = 0;
                state = State.SCAN_OPEN;
                return;
            }
            craftIndex = 0;
            state = State.PLAN;
            return;
        }
        openBlock(mc, list.get(scanIndex));
        state = State.SCAN_WAIT;
        // Gives the server w(6) ticks before polling for the menu.
        tickWait = w(6);
    }

    private void scanWait(Minecraft mc) {
        List<BlockPos> list = scanningOutputs ? outputs : inputs;
        String label = scanningOutputs ? " output 容器" : " input 容器";
        if (!waitForContainerOpen(mc, list.get(scanIndex), label)) return;
        state = State.SCAN_READ;
    }

    /**
     * The offset is recorded before appending so the container's range starts at its first slot.
     * inputTotal is summed from inputs only; outputs are kept only for space checks.
     */
    private void scanRead(Minecraft mc) {
        List<SlotSnapshot> slots = readContainerSlots(mc);
        if (scanningOutputs) {
            outputOffset.add(outputLedger.size());
            for (SlotSnapshot snap : slots) outputLedger.add(snap.stack());
        } else {
            inputOffset.add(inputLedger.size());
            for (SlotSnapshot snap : slots) {
                inputLedger.add(snap.stack());
                if (!snap.stack().isEmpty()) inputTotal.merge(RecipeUtils.key(snap.stack()), snap.stack().getCount(), Integer::sum);
            }
        }
        // Closes before advancing, and the w(3) pause keeps the next open request from overlapping
        // this close.
        closeCurrent(mc);
        state = State.SCAN_CLOSE;
        tickWait = w(3);
    }

    private void scanClose(Minecraft mc) {
        scanIndex++;
        state = State.SCAN_OPEN;
    }

    // ===== 规划下一份成品 =====

    /** 为 craftProducts[craftIndex] 规划（toExtract / plan / completed），原料不足则跳过；背包占用过多时先回池。 */
    private void plan(Minecraft mc) {
        // When 20 or more main slots are occupied, leftovers are first returned to the inputs, at
        // most once per craft index, since refillClose comes back here. This check runs before the
        // batch maps are cleared, so the refill is bounded by the previous batch's batchAcquired.
        if (drainedAtCraftIndex != craftIndex && occupiedMainSlots(mc) >= 20) {
            drainedAtCraftIndex = craftIndex;
            refillInputIndex = 0;
            refillSlotIndex = 9;
            CreateClipboardBox.LOGGER.info("[CCB] 背包已占用 {} 格，先回池余料到 input 再规划第 {} 个成品。",
                    occupiedMainSlots(mc), craftIndex + 1);
            state = State.REFILL_OPEN;
            return;
        }
        RegistryAccess regs = mc.level.registryAccess();
        RecipeManager rm = mc.level.getRecipeManager();
        List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(rm);
        // Fresh batch state: buildSteps and extraction fill these maps again for this batch.
        toExtract.clear();
        plan.clear();
        completed.clear();
        batchAcquired.clear();
        if (craftIndex >= craftProducts.size()) {
            enterRawOrFinish();
            return;
        }
        ClipboardEntry e = craftProducts.get(craftIndex);
        int needed = e.itemAmount;
        // batchDone accumulates over batches of the same product. With 100 wanted and 64 already
        // deposited, remainNeed is 36.
        int done = batchDone.getOrDefault(RecipeUtils.key(e.icon), 0);
        int remainNeed = needed - done;
        if (remainNeed <= 0) {
            craftIndex++;
            state = State.PLAN;
            return;
        }
        // 按全局供给（input + 背包，扣除 raw 预留）计算最多可合成件数；为 0 则列出缺料并跳过该成品
        int maxCraft = CraftExecutor.maxObtainable(e.icon, availableTotal(), new HashSet<>(), 0, recipes, regs);
        // The batch is the smaller of what is still owed and what the supply can make.
        int toCraft = Math.min(remainNeed, maxCraft);
        if (toCraft <= 0) {
            // The shortfall is computed for the full clipboard amount, not just the remaining
            // need, and only the first five missing items are listed.
            Map<RecipeUtils.StackKey, Integer> miss = missingRaw(e.icon, needed, recipes, regs, new HashSet<>(), 0);
            MutableComponent c = Component.literal("原料不足，跳过 ").withStyle(ChatFormatting.RED)
                    .append(Component.translatable(e.icon.getDescriptionId())
                            .withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("。").withStyle(ChatFormatting.RED));
            if (!miss.isEmpty()) {
                c.append(Component.literal(" 缺少原料：").withStyle(ChatFormatting.RED));
                int shown = 0;
                for (Map.Entry<RecipeUtils.StackKey, Integer> m : miss.entrySet()) {
                    if (shown++ >= 5) break;
                    c.append(Component.translatable(m.getKey().output().getDescriptionId())
                            .withStyle(ChatFormatting.GOLD))
                      .append(Component.literal(" x" + m.getValue() + "  ").withStyle(ChatFormatting.RED));
                }
                if (miss.size() > 5) c.append(Component.literal("等 " + miss.size() + " 种").withStyle(ChatFormatting.RED));
            }
            msg(c);
            craftIndex++;
            state = State.PLAN;
            return;
        }
        // Fills toExtract with items to take from the inputs and plan with the craft steps for the
        // whole amount.
        buildSteps(e.icon, toCraft, recipes, regs, new HashSet<>(), 0);
        // 登记本批成品的目标量，一起计入占格估算
        completed.put(RecipeUtils.key(e.icon), toCraft);
        // 原料 + 中间产物 + 成品的估算占格超过背包预算 → 降批（最小批 1）
        int budget = Math.max(4, Math.min(BACKPACK_SLOT_LIMIT, Inventory.INVENTORY_SIZE - occupiedMainSlots(mc) - 4));
        // Counts ingredient stacks, the finished product and every intermediate step's output
        // against the budget.
        int slots = estimateSlots(toExtract) + estimateSlots(completed) + estimatePlanSlots(plan, regs);
        if (slots > budget) {
            // 从一组上限起逐次减半试批量
            int batch = Math.max(1, Math.min(toCraft, Math.max(1, e.icon.getMaxStackSize()))); // 初值
            boolean fits = false;
            while (true) {
                toExtract.clear();
                plan.clear();
                completed.clear();
                buildSteps(e.icon, batch, recipes, regs, new HashSet<>(), 0);
                completed.put(RecipeUtils.key(e.icon), batch);
                int s = estimateSlots(toExtract) + estimateSlots(completed) + estimatePlanSlots(plan, regs);
                if (s <= budget) { fits = true; break; }
                if (batch == 1) break;
                batch = Math.max(1, batch / 2);
            }
            if (!fits) {
                msg("成品 " + e.icon.getHoverName().getString() + " 单件就要占用过多背包格（原料+中间产物），跳过。");
                craftIndex++;
                state = State.PLAN;
                return;
            }
            msg("分批合成 " + e.icon.getHoverName().getString() + "：本批 " + batch
                    + " 个（已完成 " + done + "/" + needed + "，预算 " + budget + " 格）。");
        } else {
            msg("规划第 " + (craftIndex + 1) + "/" + craftProducts.size() + " 个成品："
                    + e.icon.getHoverName().getString() + " x" + toCraft
                    + "（配方 " + plan.size() + " 步，原料 " + toExtract.size() + " 种）。");
        }
        // 诊断：累计原料需求，每 10 个成品（及最后一个）打印前 30 项
        for (Map.Entry<RecipeUtils.StackKey, Integer> en : toExtract.entrySet()) {
            // Demand is totalled by registry id across all planned batches for the diagnostic log.
            String id = BuiltInRegistries.ITEM.getKey(en.getKey().item()).toString();
            demandTotals.merge(id, en.getValue(), Integer::sum);
        }
        // Logs after every tenth planned product and after the last one.
        if ((craftIndex + 1) % 10 == 0 || craftIndex + 1 == craftProducts.size()) {
            StringBuilder sb = new StringBuilder();
            demandTotals.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(30)
                    .forEach(x -> sb.append(x.getKey()).append('=').append(x.getValue()).append(' '));
            CreateClipboardBox.LOGGER.info("[CCB] DEMAND 累计原料需求（前 30 项，已规划 {} 个成品）：{}",
                    craftIndex + 1, sb.toString().trim());
        }
        extractContainerIndex = 0;
        state = State.EXTRACT_OPEN;
    }

    /** 只读地计算成品所需底料的缺口（不改账本），用于缺料提示。 */
    private Map<RecipeUtils.StackKey, Integer> missingRaw(ItemStack product, int count,
                                                          List<CraftingRecipe> recipes,
                                                          RegistryAccess regs,
                                                          Set<RecipeUtils.StackKey> visited,
                                                          int depth) {
        // Mirrors buildSteps read-only. Uses of the product itself are covered from input plus
        // backpack supply first, and leaves (forced raw, no recipe, or already on the current
        // recipe path) record the amount they lack. For example, 10 sticks with 2 available leaves
        // 8; at 4 sticks per craft that is 2 crafts, and each plank cell is recursed with 2 × its
        // count.
        Map<RecipeUtils.StackKey, Integer> missing = new LinkedHashMap<>();
        if (count <= 0 || depth > 20) return missing;
        // 入口处刷新背包快照
        if (depth == 0) backpackNow = snapshotBackpack();
        RecipeUtils.StackKey k = RecipeUtils.key(product);
        CraftingRecipe recipe = RecipeUtils.findRecipe(recipes, product, regs);
        if (recipe == null || RecipeUtils.isForcedRaw(product) || visited.contains(k)) {
            int have = availableOf(k);
            if (have < count) missing.merge(k, count - have, Integer::sum);
            return missing;
        }
        int fromInput = Math.min(count, availableOf(k));
        int rest = count - fromInput;
        if (rest <= 0) return missing;
        int resultCount = Math.max(1, recipe.getResultItem(regs).getCount());
        // Ceiling division: 8 needed at 4 per craft gives 2 crafts, and 9 would give 3.
        int times = (rest + resultCount - 1) / resultCount;
        visited.add(k);
        for (Map.Entry<RecipeUtils.StackKey, Integer> cell : RecipeUtils.mergeRecipeCells(recipe, planningPrefs()).entrySet()) {
            Map<RecipeUtils.StackKey, Integer> sub = missingRaw(cell.getKey().output(), times * cell.getValue(),
                    recipes, regs, visited, depth + 1);
            for (Map.Entry<RecipeUtils.StackKey, Integer> e : sub.entrySet()) missing.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        // visited tracks only the current path, so sibling branches may expand the same item again
        // while cycles stop at a leaf.
        visited.remove(k);
        return missing;
    }

    /**
     * 递归展开：强制原料、无配方或成环的物品计入 toExtract；有配方的先从 inputTotal 取现货计入 toExtract，
     * 不足部分展开其配方，按后序加入 plan（先合成深层中间物）。
     */
    private void buildSteps(ItemStack product, int count, List<CraftingRecipe> recipes,
                            RegistryAccess regs, Set<RecipeUtils.StackKey> visited, int depth) {
        if (count <= 0 || depth > 20) {
            return;
        }
        RecipeUtils.StackKey k = RecipeUtils.key(product);
        CraftingRecipe recipe = RecipeUtils.findRecipe(recipes, product, regs);
        if (recipe == null || RecipeUtils.isForcedRaw(product) || visited.contains(k)) {
            toExtract.merge(k, count, Integer::sum);
            return;
        }
        // Counts only the input ledger total, not the backpack, when deciding how much of an
        // intermediate is taken rather than crafted.
        int fromInput = Math.min(count, inputTotal.getOrDefault(k, 0));
        if (fromInput > 0) {
            toExtract.merge(k, fromInput, Integer::sum);
            count -= fromInput;
        }
        if (count <= 0) return;
        int resultCount = Math.max(1, recipe.getResultItem(regs).getCount());
        // Same ceiling division as in missingRaw. Ingredient counts are multiplied by whole
        // crafts, so surplus output is possible.
        int times = (count + resultCount - 1) / resultCount;
        visited.add(k);
        // 按合并后的配方格用量递归展开
        for (Map.Entry<RecipeUtils.StackKey, Integer> cell : RecipeUtils.mergeRecipeCells(recipe, planningPrefs()).entrySet()) {
            buildSteps(cell.getKey().output(), times * cell.getValue(), recipes, regs, visited, depth + 1);
        }
        visited.remove(k);
        // Appended after its ingredients' steps, so plan runs deepest intermediates first and the
        // requested product ends up last.
        plan.add(new CraftStep(recipe, times, product));
    }

    /** 规划与摆盘共用的物品偏好列表。 */
    private static List<String> planningPrefs() {
        return RecipeUtils.getPreferredItemsForPlanning();
    }

    // ===== 分批从 input 扣原料到背包 =====

    private void extractOpen(Minecraft mc) {
        // Crafting starts once every input was visited, whether or not toExtract was fully
        // satisfied.
        if (extractContainerIndex >= inputs.size()) {
            state = State.CRAFT_OPEN;
            return;
        }
        // 账本显示该容器没有本批所需原料则跳过
        if (extractContainerIndex < inputOffset.size()
                && !inputHasAny(extractContainerIndex, toExtract)) {
            extractContainerIndex++;
            state = State.EXTRACT_OPEN;
            return;
        }
        // Only containers whose ledger shows a still-needed item are opened.
        openBlock(mc, inputs.get(extractContainerIndex));
        state = State.EXTRACT_WAIT;
        tickWait = w(6);
    }

    /**
     * Reads the live contents and overwrites this container's ledger entries before extracting.
     */
    private void extractWait(Minecraft mc) {
        if (!waitForContainerOpen(mc, inputs.get(extractContainerIndex), " input 容器")) return;
        currentContainerSlots = readContainerSlots(mc);
        updateInputLedger(extractContainerIndex, currentContainerSlots);
        extractSlotIndex = 0;
        state = State.EXTRACT_READ;
    }

    /** 逐槽把本批所需原料 shift 取进背包；每次点击后 tickWait 控速。 */
    private void extractRead(Minecraft mc) {
        // Slots with nothing needed are skipped within the same call, but each actual click ends
        // the call and waits CLICK_COOLDOWN. The amount moved is read from the slot right after
        // the click, as seen by the client.
        AbstractContainerMenu menu = mc.player.containerMenu;
        while (extractSlotIndex < currentContainerSlots.size()) {
            SlotSnapshot snap = currentContainerSlots.get(extractSlotIndex++);
            if (snap.stack().isEmpty()) continue;
            RecipeUtils.StackKey k = RecipeUtils.key(snap.stack());
            int need = toExtract.getOrDefault(k, 0);
            if (need <= 0) continue;
            // shift‑click 取原料进背包，按槽内数量变化记实取量
            int before = menu.getSlot(snap.menuIndex()).getItem().getCount();
            mc.gameMode.handleInventoryMouseClick(menu.containerId, snap.menuIndex(), 0, ClickType.QUICK_MOVE, mc.player);
            int after = menu.getSlot(snap.menuIndex()).getItem().getCount();
            int moved = Math.max(0, before - after);
            if (moved > 0) {
                // A shift-click moves the whole slot, so toExtract can drop below zero and is then
                // removed. batchAcquired still records the full amount so the refill phase may
                // return the surplus.
                toExtract.merge(k, -moved, Integer::sum);
                batchAcquired.merge(k, moved, Integer::sum);
                if (toExtract.getOrDefault(k, 0) <= 0) toExtract.remove(k);
            }
            CreateClipboardBox.LOGGER.info("[CCB] EXTRACT 取 {} x{} 到背包（容器 {}，槽 {}）", snap.stack().getItem(), moved, extractContainerIndex + 1, snap.menuIndex());
            tickWait = CLICK_COOLDOWN;
            return;
        }
        // Reached when all snapshotted slots were handled. The ledger is refreshed so later skips
        // see the reduced contents.
        updateInputLedger(extractContainerIndex, readContainerSlots(mc));
        closeCurrent(mc);
        state = State.EXTRACT_CLOSE;
        tickWait = w(3);
    }

    // ===== 拓扑账本工具（容器序号 <-> ledger 下标）=====

    private int inputStart(int i) {
        return inputOffset.get(i);
    }

    private int inputEnd(int i) {
        return (i + 1 < inputOffset.size()) ? inputOffset.get(i + 1) : inputLedger.size();
    }

    private int outputStart(int i) {
        return outputOffset.get(i);
    }

    private int outputEnd(int i) {
        return (i + 1 < outputOffset.size()) ? outputOffset.get(i + 1) : outputLedger.size();
    }

    /** 该 input 容器内是否仍有 need 中任一物品。 */
    private boolean inputHasAny(int inputIndex, Map<RecipeUtils.StackKey, Integer> need) {
        // Relies on the ledger, which reflects this container only as of its last read.
        for (int s = inputStart(inputIndex); s < inputEnd(inputIndex); s++) {
            ItemStack stack = inputLedger.get(s);
            if (!stack.isEmpty() && need.containsKey(RecipeUtils.key(stack))) return true;
        }
        return false;
    }

    /** 该 input 容器内是否存在某物品（基础原料直取按账本跳过无货容器使用）。 */
    private boolean inputHasItem(int inputIndex, ItemStack item) {
        for (int s = inputStart(inputIndex); s < inputEnd(inputIndex); s++) {
            ItemStack stack = inputLedger.get(s);
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, item)) return true;
        }
        return false;
    }

    /** 该 output 容器内是否有空槽或可合并的同物槽。 */
    private boolean outputHasSpace(int outputIndex, ItemStack item) {
        // With an empty target only empty slots count, because a filled slot never matches an
        // empty stack.
        for (int s = outputStart(outputIndex); s < outputEnd(outputIndex); s++) {
            ItemStack stack = outputLedger.get(s);
            if (stack.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(stack, item) && stack.getCount() < stack.getMaxStackSize()) return true;
        }
        return false;
    }

    /** 用最新快照刷新该 input 容器账本。 */
    private void updateInputLedger(int inputIndex, List<SlotSnapshot> slots) {
        // Writes snapshot k to ledger position start + k, assuming the container still has the
        // slot layout seen during the scan.
        int start = inputStart(inputIndex);
        for (int k = 0; k < slots.size() && start + k < inputLedger.size(); k++) {
            inputLedger.set(start + k, slots.get(k).stack());
        }
    }

    private void updateOutputLedger(int outputIndex, List<SlotSnapshot> slots) {
        int start = outputStart(outputIndex);
        for (int k = 0; k < slots.size() && start + k < outputLedger.size(); k++) {
            outputLedger.set(start + k, slots.get(k).stack());
        }
    }

    /** 由 inputLedger 重建 inputTotal。 */
    private void rebuildInputTotal() {
        // Rebuilds totals from the ledger alone, so containers not reread since the scan keep
        // their old figures.
        inputTotal.clear();
        for (ItemStack stack : inputLedger) {
            if (!stack.isEmpty()) inputTotal.merge(RecipeUtils.key(stack), stack.getCount(), Integer::sum);
        }
    }

    /** 当前菜单里第一个空的玩家背包槽位 menuIndex。 */
    private int findEmptyInventorySlot(AbstractContainerMenu menu, Inventory inv) {
        // Returns a menu slot index, usable directly in click calls, not an inventory index.
        for (Slot slot : menu.slots) {
            if (slot.container == inv && slot.getItem().isEmpty()) return slot.index;
        }
        return -1;
    }

    /** 精确取料落点：优先可合并的同物背包槽，否则空槽。 */
    private int findMergeInventorySlot(AbstractContainerMenu menu, Inventory inv, ItemStack stack) {
        // Partial stacks are filled only up to min(64, max stack size) before an empty slot is
        // chosen.
        for (Slot slot : menu.slots) {
            if (slot.container != inv) continue;
            ItemStack s = slot.getItem();
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)
                    && s.getCount() < Math.min(64, s.getMaxStackSize())) return slot.index;
        }
        return findEmptyInventorySlot(menu, inv);
    }

    private void extractClose(Minecraft mc) {
        extractContainerIndex++;
        state = State.EXTRACT_OPEN;
    }

    /** raw 直取收尾：报告未搬满项。台账可能偏大，以容器实存为准。 */
    private void reportUnfulfilledRaw() {
        // Every raw entry still unchecked counts, but only the first five are shown in chat. The
        // shortfall is the amount minus the input total: 64 wanted with 20 recorded gives 44, and
        // with 100 recorded it gives 0.
        int n = 0;
        for (ClipboardEntry e : rawProducts) {
            if (e.checked || e.icon.isEmpty() || e.itemAmount <= 0) continue;
            n++;
            int ledger = inputTotal.getOrDefault(RecipeUtils.key(e.icon), 0);
            int lack = Math.max(0, e.itemAmount - ledger);
            CreateClipboardBox.LOGGER.warn("[CCB] RAW 未搬满：{} 需要 {}，台账记 input 尚有 {}（台账可能偏大，以容器实存为准）",
                    e.icon.getHoverName().getString(), e.itemAmount, ledger);
            if (n <= 5) msg(Component.literal("原料未搬满：" + e.icon.getHoverName().getString() + " 差 " + lack).withStyle(ChatFormatting.RED));
        }
        if (n > 0) CreateClipboardBox.LOGGER.warn("[CCB] RAW 收尾：共 {} 条原料类交付项未搬满（详见上面的逐条 WARN）。", n);
    }

    /** 合成格是否与摆盘清单逐格一致。 */
    private boolean gridMatchesPlan(AbstractContainerMenu menu) {
        // Treats gridSlot as a menu index, matching the crafting menu layout where index 0 is the
        // result and 1 to 9 are the grid.
        for (GridPlace gp : craftPlaces) {
            if (gp.gridSlot() < 0 || gp.gridSlot() >= menu.slots.size()) return false;
            if (!isSameStack(menu.getSlot(gp.gridSlot()).getItem(), gp.item())) return false;
        }
        return true;
    }

    /** 基础原料直取：为当前 raw 项找下一个有货的 input 容器并打开；搬够或找遍则换下一项。 */
    private void rawOpenInput(Minecraft mc) {
        // Handles one raw entry at a time: it initialises the remaining count, checks the entry
        // and moves on once delivered, skips items the input total says are absent, and skips
        // containers whose ledger lacks the item. Only then does it open a container.
        if (rawIndex >= rawProducts.size()) {
            reportUnfulfilledRaw();
            state = State.UPDATE_CLIPBOARD;
            return;
        }
        ItemStack target = rawProducts.get(rawIndex).icon;
        // rawRemaining is -1 until the entry starts, then counts items still to move.
        if (rawRemaining < 0) rawRemaining = rawProducts.get(rawIndex).itemAmount;
        // 本项已搬够：勾选并换下一项
        if (rawRemaining == 0) {
            rawProducts.get(rawIndex).checked = true;
            rawIndex++;
            rawRemaining = -1;
            rawInputIndex = 0;
            rawOutputIndex = 0;
            state = State.RAW_OPEN_INPUT;
            return;
        }
        // inputTotal is not rebuilt while raw entries are delivered, so this check uses totals
        // from the scan or the last rebuild.
        if (inputTotal.getOrDefault(RecipeUtils.key(target), 0) <= 0) {
            msg("跳过基础原料（input 无货）：" + target.getHoverName().getString());
            rawIndex++;
            rawRemaining = -1;
            rawPartialSource = -1;
            rawPartialLeft = 0;
            rawInputIndex = 0;
            state = State.RAW_OPEN_INPUT;
            return;
        }
        // 所有 input 容器都找过：换下一项
        if (rawInputIndex >= inputs.size()) {
            if (rawRemaining == 0) rawProducts.get(rawIndex).checked = true;
            rawIndex++;
            rawRemaining = -1;
            rawInputIndex = 0;
            rawOutputIndex = 0;
            state = State.RAW_OPEN_INPUT;
            return;
        }
        if (rawInputIndex < inputOffset.size() && !inputHasItem(rawInputIndex, target)) {
            rawInputIndex++;
            state = State.RAW_OPEN_INPUT;
            return;
        }
        CreateClipboardBox.LOGGER.info("[CCB] 基础原料搬运：{}（input 容器 {}）",
                rawProducts.get(rawIndex).icon.getHoverName().getString(), rawInputIndex + 1);
        // Containers are searched in order, and the entry advances after the last one even if
        // items remain undelivered.
        openBlock(mc, inputs.get(rawInputIndex));
        state = State.RAW_WAIT_INPUT;
        tickWait = w(6);
    }

    /**
     * The container is reread on open so the take decisions use live contents.
     */
    private void rawWaitInput(Minecraft mc) {
        if (!waitForContainerOpen(mc, inputs.get(rawInputIndex), " input 容器")) return;
        currentContainerSlots = readContainerSlots(mc);
        updateInputLedger(rawInputIndex, currentContainerSlots);
        state = State.RAW_TAKE;
    }

    /**
     * 从 input 取目标物进背包：剩余需求不少于整摞时 shift 取整摞；否则拿起整摞、逐件右键放回多余，
     * 再把光标上的放进背包。容器无货或背包无位时先去 output 卸货。
     */
    private void rawTake(Minecraft mc) {
        // Each call performs at most one click or one wait. Whole stacks are shift-clicked while
        // the remaining need covers the stack; otherwise the precise path locks the source slot,
        // picks up the stack, returns the surplus one item per right click, then drops the rest in
        // the backpack. With a 64 stack and 10 needed, that is one pickup, 54 right clicks and a
        // final placement.
        AbstractContainerMenu menu = mc.player.containerMenu;
        Inventory inv = mc.player.getInventory();
        ItemStack target = rawProducts.get(rawIndex).icon;
        // 重读容器槽位并刷新账本
        currentContainerSlots = readContainerSlots(mc);
        updateInputLedger(rawInputIndex, currentContainerSlots);
        // 本项已取够：关闭容器，去 output 卸货
        if (rawRemaining == 0) {
            closeCurrent(mc);
            state = State.RAW_OPEN_OUTPUT;
            tickWait = w(3);
            rawResumeSame = false;
            return;
        }
        // 容器里已无目标物：去 output 卸货，之后换下一个 input 容器（精确取料中锁定源槽，拿起后它读作空）
        SlotSnapshot found = null;
        // During a precise take the locked slot is matched by index whatever it currently shows;
        // otherwise the first slot with the target item is used.
        for (SlotSnapshot snap : currentContainerSlots) {
            if (rawPartialSource >= 0 ? snap.menuIndex() == rawPartialSource
                    : !snap.stack().isEmpty() && ItemStack.isSameItemSameComponents(snap.stack(), target)) { found = snap; break; }
        }
        if (found == null) {
            rawResumeSame = false;
            closeCurrent(mc);
            state = State.RAW_OPEN_OUTPUT;
            tickWait = w(3);
            return;
        }
        // 背包无处可放：先去 output 卸货，回来继续同一容器
        boolean hasRoom = false;
        // The backpack has room if any inventory slot is empty or holds a non-full stack of the
        // target.
        for (Slot slot : menu.slots) {
            if (slot.container != inv) continue;
            ItemStack s = slot.getItem();
            if (s.isEmpty()) { hasRoom = true; break; }
            if (ItemStack.isSameItemSameComponents(s, target) && s.getCount() < s.getMaxStackSize()) { hasRoom = true; break; }
        }
        if (!hasRoom) {
            rawResumeSame = true;
            closeCurrent(mc);
            state = State.RAW_OPEN_OUTPUT;
            tickWait = w(3);
            return;
        }
        int stackCount = found.stack().getCount();
        int before = stackCount;
        // The whole-stack path applies only when no precise take is in progress.
        if (rawPartialSource < 0 && rawRemaining >= stackCount) {
            mc.gameMode.handleInventoryMouseClick(menu.containerId, found.menuIndex(), 0, ClickType.QUICK_MOVE, mc.player);
            int after = menu.getSlot(found.menuIndex()).getItem().getCount();
            int moved = Math.max(0, before - after);
            // Remaining is reduced by what the slot actually lost and clamped at 0, which the next
            // call uses to go unload.
            rawRemaining = Math.max(0, rawRemaining - moved);
            CreateClipboardBox.LOGGER.info("[CCB] RAW 取 {} x{} 到背包（整摞，槽 {}）", target.getHoverName().getString(), moved, found.menuIndex());
        } else {
            // 不足一整摞：拿起整槽到光标，逐件右键放回 stackCount-remaining 件，再把剩下的放进背包。
            // 跨多个 tick 进行：rawPartialSource 锁定源槽，rawPartialLeft 记还要放回的件数
            if (rawPartialSource < 0) {
                // The surplus to return is stackCount - rawRemaining, for example 64 - 10 = 54
                // items.
                rawPartialSource = found.menuIndex();
                rawPartialLeft = stackCount - rawRemaining;
                partialWaitTicks = 0;
                mc.gameMode.handleInventoryMouseClick(menu.containerId, found.menuIndex(), 0, ClickType.PICKUP, mc.player);
                // Gives the pickup five ticks to reach the cursor before it is checked.
                tickWait = 5;
                return;
            }
            // 光标尚未拿到目标物：有限等待，超时放弃本容器
            if (!isSameStack(menu.getCarried(), target)) {
                partialWaitTicks++;
                if (partialWaitTicks > PARTIAL_WAIT_LIMIT_TICKS) {
                    String carriedName = menu.getCarried().isEmpty()
                            ? "(空)" : menu.getCarried().getHoverName().getString();
                    // On timeout, anything still on the cursor is put back into the source slot
                    // before the container is abandoned.
                    if (!menu.getCarried().isEmpty()) {
                        mc.gameMode.handleInventoryMouseClick(menu.containerId, rawPartialSource, 0, ClickType.PICKUP, mc.player);
                    }
                    CreateClipboardBox.LOGGER.warn("[CCB] 精确取料等待超时：{} tick 光标仍未出现 {}（carried={}），放弃本次精确取料并推进"
                            + "（input 容器 {} 槽 {} 剩余 {}）", partialWaitTicks,
                            target.getHoverName().getString(), carriedName,
                            rawInputIndex + 1, rawPartialSource, rawRemaining);
                    msg("精确取料失败，已跳过该容器（详见日志）。");
                    rawPartialSource = -1;
                    rawPartialLeft = 0;
                    partialWaitTicks = 0;
                    rawResumeSame = false;
                    closeCurrent(mc);
                    state = State.RAW_OPEN_OUTPUT;
                    tickWait = w(3);
                    return;
                }
                tickWait = 2;
                return;
            }
            // 光标已拿到：逐件放回多余
            partialWaitTicks = 0;
            if (rawPartialLeft > 0) {
                // A right click (button 1) on the source slot drops exactly one item from the
                // cursor.
                mc.gameMode.handleInventoryMouseClick(menu.containerId, rawPartialSource, 1, ClickType.PICKUP, mc.player);
                rawPartialLeft--;
                tickWait = 3;
                return;
            }
            // 多余已放回：把光标上的放进背包；背包无位则整摞放回源槽
            int dest = findMergeInventorySlot(menu, inv, target);
            if (dest < 0) {
                mc.gameMode.handleInventoryMouseClick(menu.containerId, rawPartialSource, 0, ClickType.PICKUP, mc.player);
                rawPartialSource = -1;
                rawPartialLeft = 0;
                rawResumeSame = true;
                closeCurrent(mc);
                state = State.RAW_OPEN_OUTPUT;
                tickWait = w(3);
                return;
            }
            // The cursor's count is what entered the backpack, and it is subtracted from the
            // remaining need.
            int taken = menu.getCarried().getCount();
            mc.gameMode.handleInventoryMouseClick(menu.containerId, dest, 0,
                    ClickType.PICKUP, mc.player);
            rawRemaining = Math.max(0, rawRemaining - taken);
            rawPartialSource = -1;
            rawPartialLeft = 0;
            CreateClipboardBox.LOGGER.info("[CCB] RAW 精确取 {} x{} 到背包（槽 {} → {}）",
                    target.getHoverName().getString(), taken, found.menuIndex(), dest);
        }
        // Every path that clicked but returned no earlier ends here with a three-tick pause.
        tickWait = 3;
    }

    /** 打开下一个账本显示仍有空位的 output 容器；都满则中止。 */
    private void rawOpenOutput(Minecraft mc) {
        // Output containers are picked by the ledger; an output the ledger shows as full is
        // skipped without opening it.
        if (outputs.isEmpty()) { msg("未绑定 output 容器。"); cancelled = true; return; }
        ItemStack target = rawProducts.get(rawIndex).icon;
        while (rawOutputIndex < outputOffset.size() && !outputHasSpace(rawOutputIndex, target)) {
            CreateClipboardBox.LOGGER.info("[CCB] RAW output 满，跳过容器 {}。", rawOutputIndex + 1);
            rawOutputIndex++;
        }
        // With no usable output the run is cancelled and the items stay in the backpack.
        if (rawOutputIndex >= outputOffset.size()) { msg("所有 output 容器已满，无法继续搬运。"); cancelled = true; return; }
        openBlock(mc, outputs.get(rawOutputIndex));
        state = State.RAW_WAIT_OUTPUT;
        tickWait = w(6);
    }

    private void rawWaitOutput(Minecraft mc) {
        if (!waitForContainerOpen(mc, outputs.get(rawOutputIndex), " output 容器")) return;
        // Refreshes the ledger so the space check for later entries sees the live contents.
        updateOutputLedger(rawOutputIndex, readContainerSlots(mc));
        state = State.RAW_PUT;
    }

    /** 把背包里的基础原料逐槽 shift 卸入当前 output；卸不进则换下一个 output。 */
    private void rawPut(Minecraft mc) {
        // Unloads any backpack stack matching any raw entry, not only the current target, one
        // shift-click per call. A click that moves nothing is taken to mean this output is full,
        // and the next output is tried.
        AbstractContainerMenu menu = mc.player.containerMenu;
        Inventory inv = mc.player.getInventory();
        ItemStack target = rawProducts.get(rawIndex).icon;
        for (Slot slot : menu.slots) {
            if (slot.container != inv) continue;
            ItemStack s = slot.getItem();
            if (!s.isEmpty() && isRawProduct(s)) {
                int before = s.getCount();
                String name = s.getHoverName().getString();
                mc.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, 0, ClickType.QUICK_MOVE, mc.player);
                int after = menu.getSlot(slot.index).getItem().getCount();
                int moved = Math.max(0, before - after);
                if (moved > 0) {
                    updateOutputLedger(rawOutputIndex, readContainerSlots(mc));
                    CreateClipboardBox.LOGGER.info("[CCB] RAW 卸入 output {} x{}（槽 {}）", name, moved, slot.index);
                    tickWait = CLICK_COOLDOWN;
                } else {
                    // 该 output 塞不下更多（满）：切换下一个 output 容器继续
                    CreateClipboardBox.LOGGER.warn("[CCB] RAW output 满（{}），切换下一个。", rawOutputIndex + 1);
                    rawOutputIndex++;
                    closeCurrent(mc);
                    state = State.RAW_OPEN_OUTPUT;
                    tickWait = w(3);
                }
                return;
            }
        }
        // Reached when no raw-entry item is left in the backpack.
        CreateClipboardBox.LOGGER.info("[CCB] RAW {} 卸货完成（背包已无原料可卸）。", target.getHoverName().getString());
        closeCurrent(mc);
        state = State.RAW_CLOSE_OUTPUT;
        tickWait = w(3);
    }

    /** 玩家背包 36 格已占用格数。 */
    private int occupiedMainSlots(Minecraft mc) {
        // Counts every non-empty main inventory slot, including the hotbar and the held clipboard.
        // It returns 0 without a player.
        if (mc == null || mc.player == null) return 0;
        Inventory inv = mc.player.getInventory();
        int used = 0;
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (!inv.getItem(i).isEmpty()) used++;
        return used;
    }

    /** 背包是否还有位置放下合成结果（空槽或可合并的同物槽）。 */
    private boolean hasRoomForResult(AbstractContainerMenu menu, Inventory inv, ItemStack result) {
        // The result can be taken if any inventory slot is empty or holds a non-full stack of the
        // same item.
        for (Slot slot : menu.slots) {
            if (slot.container != inv) continue;
            ItemStack s = slot.getItem();
            if (s.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(s, result) && s.getCount() < s.getMaxStackSize()) return true;
        }
        return false;
    }

    /** 物品是否属于基础原料类成品条目。 */
    private boolean isRawProduct(ItemStack s) {
        // Checked and unchecked raw entries alike count here.
        for (ClipboardEntry e : rawProducts) {
            if (!e.icon.isEmpty() && ItemStack.isSameItemSameComponents(s, e.icon)) return true;
        }
        return false;
    }

    /**
     * Either revisits the same input (the backpack was full there) or moves to the next one.
     */
    private void rawCloseOutput(Minecraft mc) {
        if (rawResumeSame) {
            state = State.RAW_OPEN_INPUT;
        } else {
            rawInputIndex++;
            state = State.RAW_OPEN_INPUT;
        }
    }

    /** 按每 64 件一格估算占格（每种至少 1 格）。 */
    private int estimateSlots(Map<RecipeUtils.StackKey, Integer> items) {
        // Counts 64 items per slot regardless of real stack size: 130 items give 3, and a zero
        // entry still counts 1.
        int slots = 0;
        for (int v : items.values()) {
            slots += Math.max(1, (v + 63) / 64);
        }
        return slots;
    }

    /** 估算中间产物占格（按全批产量计）。 */
    private int estimatePlanSlots(List<CraftStep> steps, RegistryAccess regs) {
        // Every step but the last is an intermediate. A step of 3 crafts yielding 4 each produces
        // 12 items, one slot.
        int slots = 0;
        // 末步产物即成品，已由 completed 计入
        for (int i = 0; i < steps.size() - 1; i++) {
            CraftStep s = steps.get(i);
            int produced = Math.max(1, s.recipe().getResultItem(regs).getCount()) * Math.max(1, s.times());
            slots += Math.max(1, (produced + 63) / 64);
        }
        return slots;
    }

    // ===== 分批工作台 =====

    private void craftOpen(Minecraft mc) {
        openBlock(mc, workbench);
        state = State.CRAFT_WAIT;
        tickWait = w(6);
    }

    /**
     * Every open or reopen of the workbench starts again at plan step 0, including the reopenings
     * triggered by retry paths in craftClick.
     */
    private void craftWait(Minecraft mc) {
        if (!waitForContainerOpen(mc, workbench, "工作台")) return;
        planIndex = 0;
        state = State.CRAFT_BEGIN;
    }

    /**
     * Resets the per-step counters and builds the grid layout for the next step. After the last
     * step the workbench is closed and depositing begins.
     */
    private void craftBegin(Minecraft mc) {
        if (planIndex >= plan.size()) {
            // 配方全做完 → 关台，卸货
            closeCurrent(mc);
            state = State.CRAFT_CLOSE;
            tickWait = w(3);
            return;
        }
        CraftStep step = plan.get(planIndex);
        craftRound = 0;
        // The layout is rebuilt per step from representative items, so click placement looks for
        // those exact items in the backpack.
        craftPlaces = buildGridPlaces(step.recipe(), mc.level.registryAccess());
        craftPlaceIndex = 0;
        placeStep = 0;  // 本步从头摆盘
        craftSrcSlot = -1;
        resultWaitTicks = 0;
        gridClearWaitTicks = 0;
        state = State.CRAFT_CLICK;
        StringBuilder pb = new StringBuilder();
        for (GridPlace gp : craftPlaces) pb.append(gp.gridSlot()).append(":").append(gp.item().getItem()).append(" ");
        CreateClipboardBox.LOGGER.info("[CCB] craftBegin idx={} times={} places[{}]={} carried={}",
                planIndex, step.times(), craftPlaces.size(), pb, mc.player.containerMenu.getCarried());
        msg("合成 " + step.product().getHoverName().getString()
                + " x" + (step.times() * Math.max(1, step.recipe().getResultItem(mc.level.registryAccess()).getCount())));
    }

    /** 把配方转成合成格摆放清单（格子 1..9）；有序配方按形状定位，无序配方依次排放。 */
    private List<GridPlace> buildGridPlaces(CraftingRecipe recipe, RegistryAccess regs) {
        // Shaped ingredients are indexed row * width + col but placed at row * 3 + col + 1; in a
        // 2-wide recipe, ingredient 3 (row 1, col 1) goes to grid slot 5. Rows and columns beyond
        // 3 are ignored.
        List<GridPlace> places = new ArrayList<>();
        if (recipe instanceof ShapedRecipe sr) {
            int w = sr.getWidth();
            int h = sr.getHeight();
            NonNullList<Ingredient> ingredients = recipe.getIngredients();
            for (int row = 0; row < h && row < 3; row++) {
                for (int col = 0; col < w && col < 3; col++) {
                    Ingredient ing = ingredients.get(row * w + col);
                    if (ing.isEmpty()) continue;
                    ItemStack item = RecipeUtils.representative(ing, planningPrefs());
                    if (item.isEmpty()) continue;
                    places.add(new GridPlace(row * 3 + col + 1, item));
                }
            }
        } else {
            // Shapeless ingredients fill grid slots 1 to 9 in order; a tenth non-empty ingredient
            // is dropped.
            int slot = 0;
            for (Ingredient ing : recipe.getIngredients()) {
                if (ing.isEmpty()) continue;
                ItemStack item = RecipeUtils.representative(ing, planningPrefs());
                if (item.isEmpty()) continue;
                if (slot < 9) places.add(new GridPlace(slot + 1, item));
                slot++;
            }
        }
        return places;
    }

    /**
     * One call advances one sub-step of the current round. placeStep -1 waits for the grid and
     * cursor to clear; the first cell of a round tries fast placement; otherwise cells are clicked
     * one by one; once all cells are placed, the result slot is polled and shift-clicked.
     */
    private void craftClick(Minecraft mc) {
        AbstractContainerMenu menu = mc.player.containerMenu;
        if (menu == null || menu == mc.player.inventoryMenu) {
            CreateClipboardBox.LOGGER.warn("[CCB] craftClick 菜单丢失: menu={} placeIdx={} placeStep={} carried={}",
                    menu == null ? "null" : menu.getClass().getSimpleName(), craftPlaceIndex, placeStep, mc.player.containerMenu.getCarried());
            msg("工作台菜单丢失。");
            cancelled = true;
            return;
        }
        CraftStep step = plan.get(planIndex);
        if (placeStep == -1) {
            // Both the grid slots and the cursor must be empty before the next round is placed.
            if (!isGridEmpty(menu) || !menu.getCarried().isEmpty()) {
                gridClearWaitTicks++;
                // 结果槽仍有成品 → 定期重发取结果点击
                ItemStack pendingResult = menu.getSlot(0).getItem();
                // Re-sends a shift-click on the result every tenth wait, at most five times, while
                // an unclaimed result lingers.
                if (!pendingResult.isEmpty() && gridClearWaitTicks % 10 == 0 && resendTakeTries < 5) {
                    resendTakeTries++;
                    CreateClipboardBox.LOGGER.warn("[CCB] 结果槽仍有 {} x{}，说明上次取结果未生效 → 重发取结果点击（第 {} 次）",
                            pendingResult.getHoverName().getString(), pendingResult.getCount(), resendTakeTries);
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
                    tickWait = w(2);
                    return;
                }
                if (gridClearWaitTicks > 100) {
                    // 诊断：超时时打印结果槽与合成格残留、光标与轮次
                    StringBuilder residue = new StringBuilder();
                    for (int i = 0; i <= 9; i++) {
                        ItemStack s = menu.getSlot(i).getItem();
                        if (!s.isEmpty()) residue.append(i == 0 ? "结果槽" : String.valueOf(i)).append(':')
                                .append(s.getHoverName().getString()).append(" x").append(s.getCount()).append(' ');
                    }
                    ItemStack carried = menu.getCarried();
                    CreateClipboardBox.LOGGER.warn("[CCB] 合成格清空超时：gridEmpty={} carried={} 残留=[{}]；产物={} 轮次={}/{} 第{}次恢复",
                            isGridEmpty(menu), carried.isEmpty() ? "(空)" : carried.getHoverName().getString() + " x" + carried.getCount(),
                            residue.length() == 0 ? "(无)" : residue.toString().trim(),
                            step.product().getHoverName().getString(), craftRound, step.times(), gridClearRecoveries + 1);
                    // More than three recoveries abort the run. The count is reset once the grid
                    // clears.
                    if (++gridClearRecoveries > 3) {
                        msg("合成格清空超时（已重试 " + gridClearRecoveries + " 次），中止。");
                        cancelled = true;
                        return;
                    }
                    // 关闭工作台重开，重做本轮
                    msg("合成格未清空，关闭工作台重开后重做本轮（第 " + gridClearRecoveries + " 次）。");
                    closeCurrent(mc);
                    // Rewinds the round counter because the last round's result was already
                    // counted when its take was clicked.
                    craftRound = Math.max(0, craftRound - 1);
                    craftPlaceIndex = 0;
                    placeStep = 0;
                    gridClearWaitTicks = 0;
                    state = State.CRAFT_OPEN;
                    tickWait = w(6);
                    return;
                }
                tickWait = 1;
                return;
            }
            gridClearRecoveries = 0;
            resendTakeTries = 0;
            placeStep = 0;
            // The clear wait also completes the step once all its rounds are done.
            if (craftRound >= step.times()) {
                planIndex++;
                state = State.CRAFT_BEGIN;
                return;
            }
        }
        // 本步轮次已做完：进入下一步
        if (craftRound >= step.times()) {
            planIndex++;
            state = State.CRAFT_BEGIN;
            return;
        }
        // 摆盘未完成：先试快速摆盘，否则逐格点击摆放
        if (craftPlaceIndex < craftPlaces.size()) {
            // Fast placement is tried only at the start of a round: the recipe book first, then
            // JEI when enabled, asking for one set.
            if (placeStep == 0 && craftPlaceIndex == 0) {
                boolean fastPlaced = false;
                if (menu instanceof CraftingMenu) {
                    // 先试原版配方书摆盘；不行且可用 JEI 时用 JEI 传送
                    jeiSets = 1;
                    fastPlaced = placeRecipeVanilla(menu, step, mc);
                    if (!fastPlaced && useJei) {
                        fastPlaced = JeiBridge.transferRound(menu, mc.player.getInventory(), craftPlaces, 1);
                    }
                } else {
                    CreateClipboardBox.LOGGER.warn("[CCB] 非工作台菜单，回退点击摆盘。menu={}", menu.getClass().getSimpleName());
                }
                if (fastPlaced) {
                    // placeStep 3 means the grid was filled in one request, so the next calls only
                    // poll the result slot.
                    placeStep = 3;
                    jeiWaitTicks = 0;
                    tickWait = w(2);
                } else {
                    clickPlaceStep(mc, menu, craftPlaces.get(0));
                }
                return;
            }
            if (placeStep == 3) {
                jeiWaitTicks++;
                ItemStack result = menu.getSlot(0).getItem();
                if (!result.isEmpty()) {
                    // A full backpack aborts the run, since the result has nowhere to go.
                    if (!hasRoomForResult(menu, mc.player.getInventory(), result)) {
                        int used = 0;
                        for (Slot slot : menu.slots) {
                            if (slot.container == mc.player.getInventory() && !slot.getItem().isEmpty()) used++;
                        }
                        CreateClipboardBox.LOGGER.warn("[CCB] 背包已满（{}/36 槽被占用），无法取出合成结果 {} x{}；shift 取结果在服务端不会生效 ⇒ 中止本单。中间产物占满了背包是主因。",
                                used, result.getHoverName().getString(), result.getCount());
                        msg("背包已满（" + used + "/36 槽），无法取出合成结果 " + result.getHoverName().getString() + "。请先腾出背包空间。");
                        cancelled = true;
                        return;
                    }
                    int taken = result.getCount();
                    CreateClipboardBox.LOGGER.info("[CCB] 快速摆盘生效，结果 {} x{}（本轮 sets={}）grid={} craftRound={}/{}",
                            result.getItem(), taken, jeiSets, describeGrid(menu), craftRound, step.times());
                    // Shift-clicks the result into the backpack. placeStep -1 then waits for the
                    // grid to clear before the next round.
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
                    craftRound++;
                    craftPlaceIndex = 0;
                    placeStep = -1;
                    craftSrcSlot = -1;
                    resultWaitTicks = 0;
                    gridClearWaitTicks = 0;
                    tickWait = w(2);
                } else if (jeiWaitTicks > 60) {
                    CreateClipboardBox.LOGGER.warn("[CCB] JEI 摆盘超时未出结果（{} tick），回退点击摆盘。grid={} carried={}",
                            jeiWaitTicks, describeGrid(menu), menu.getCarried().getItem());
                    useJei = false;
                    placeStep = 0;
                    craftPlaceIndex = 0;
                    if (!isGridEmpty(menu)) {
                        closeCurrent(mc);
                        state = State.CRAFT_OPEN;
                        tickWait = w(6);
                    } else {
                        clickPlaceStep(mc, menu, craftPlaces.get(0));
                        tickWait = 1;
                    }
                } else {
                    tickWait = 1;
                }
                return;
            }
            // Manual placement of the next cell, driven by placeStep 0 to 2.
            GridPlace place = craftPlaces.get(craftPlaceIndex);
            clickPlaceStep(mc, menu, place);
            return;
        }
        // 合成格与摆盘清单不符：直接按超时处理，重开重摆
        if (!gridMatchesPlan(menu)) {
            resultWaitTicks = 101;
        }
        // 当轮全放完，等服务端产出结果
        ItemStack result = menu.getSlot(0).getItem();
        if (result.isEmpty()) {
            resultWaitTicks++;
            if (resultWaitTicks > 100) {
                // Retries are counted per product; after six reopenings without a result the
                // product is skipped and planning continues with the next one.
                if (placeRetryAtCraftIndex != craftIndex) {
                    placeRetryAtCraftIndex = craftIndex;
                    placeRetryRounds = 0;
                }
                if (placeRetryRounds >= PLACE_RETRY_PER_PRODUCT) {
                    CreateClipboardBox.LOGGER.warn("[CCB] 成品 {} 摆盘反复失败（已重摆 {} 次）→ 跳过该成品继续。grid={} useJei={} 配方书不可用",
                            craftIndex + 1, placeRetryRounds, describeGrid(menu), useJei);
                    msg(Component.literal("该成品摆盘反复失败（配方书/JEI/点击都不行），已跳过继续。").withStyle(ChatFormatting.RED));
                    craftIndex++;
                    placeRetryRounds = 0;
                    placeRetryAtCraftIndex = -1;
                    depositOutputIndex = 0;
                    craftPlaceIndex = 0;
                    placeStep = 0;
                    closeCurrent(mc);
                    state = State.PLAN;
                    tickWait = w(6);
                    return;
                }
                placeRetryRounds++;
                CreateClipboardBox.LOGGER.warn("[CCB] 结果槽未出产物 → 判定摆盘可能未生效，重摆第 {} 次。useJei={} grid={} carried={}",
                        placeRetryRounds, useJei, describeGrid(menu), menu.getCarried().getItem());
                msg(Component.literal("摆盘未生效，重摆一次（第 " + placeRetryRounds + " 次）。").withStyle(ChatFormatting.YELLOW));
                // Closing the workbench before reopening empties the grid for a fresh placement.
                closeCurrent(mc);
                resultWaitTicks = 0;
                craftPlaceIndex = 0;
                placeStep = 0;
                state = State.CRAFT_OPEN;
                tickWait = w(6);
                return;
            }
            tickWait = 2;
            return;
        }
        // 取出结果
        placeRetryRounds = 0;
        mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
        craftRound++;
        craftPlaceIndex = 0;  // 下一轮重摆（若还有轮数）
        placeStep = -1;  // 先等合成格清空再摆下一轮
        craftSrcSlot = -1;
        resultWaitTicks = 0;
        gridClearWaitTicks = 0;
        tickWait = 5;
    }

    /**
     * 单格摆盘，由 placeStep 驱动：拿起原料(0) → 确认拿到光标后右键放 1 件(1) → 确认放入格子后放回剩余(2)。
     */
    private void clickPlaceStep(Minecraft mc, AbstractContainerMenu menu, GridPlace place) {
        // Handles one cell through the three placeStep phases, at most one click per call. A
        // missing ingredient skips the whole product instead of aborting, and cursor timeouts
        // abort the run.
        Inventory inv = mc.player.getInventory();
        switch (placeStep) {
            case 0 -> {
                // 光标上有东西：先放进背包空槽
                if (!menu.getCarried().isEmpty()) {
                    // Anything already on the cursor is dropped into an empty backpack slot first,
                    // and the pickup is retried on a later call.
                    CreateClipboardBox.LOGGER.info("[CCB] place0 清理游标 carried={} cnt={}", menu.getCarried().getItem(), menu.getCarried().getCount());
                    int empty = findEmptyInventorySlot(menu, inv);
                    if (empty >= 0) {
                        mc.gameMode.handleInventoryMouseClick(menu.containerId, empty, 0, ClickType.PICKUP, mc.player);
                    }
                    tickWait = 3;
                    return;
                }
                int src = findInventorySlot(menu, inv, place.item());
                if (src < 0) {
                    // 背包缺摆盘原料：跳过该成品，规划下一个
                    CreateClipboardBox.LOGGER.warn("[CCB] place0 缺料 {} (grid={}) carried={}",
                            place.item().getItem(), place.gridSlot(), menu.getCarried().getItem());
                    msg(Component.literal("背包缺少摆盘原料：").withStyle(ChatFormatting.RED)
                            .append(Component.translatable(place.item().getDescriptionId()).withStyle(ChatFormatting.GOLD)));
                    CreateClipboardBox.LOGGER.warn("[CCB] 点击摆盘缺料 {}（grid={}）→ 跳过该成品，继续后面的（不再中止整单）。",
                            place.item().getItem(), place.gridSlot());
                    msg(Component.literal("已跳过该成品，继续后面的。").withStyle(ChatFormatting.YELLOW));
                    // The product is abandoned and planning resumes with the next one. batchDone
                    // is not updated, so the product is not checked.
                    craftIndex++;
                    depositOutputIndex = 0;
                    state = State.PLAN;
                    return;
                }
                craftSrcSlot = src;
                // The ingredient and target cell are remembered so later phases can confirm cursor
                // and grid contents.
                pendingPlaceItem = place.item().copy();
                pendingPlaceGrid = place.gridSlot();
                CreateClipboardBox.LOGGER.info("[CCB] place0 拿起 slot={} item={} grid={}", src, place.item().getItem(), place.gridSlot());
                mc.gameMode.handleInventoryMouseClick(menu.containerId, src, 0, ClickType.PICKUP, mc.player);
                placeStep = 1;
                tickWait = 5;
            }
            case 1 -> {
                // 等原料到光标；久等则重点源槽，多次不行改回 placeStep 0，超时中止
                if (pendingPlaceItem.isEmpty() || isSameStack(menu.getCarried(), pendingPlaceItem)) {
                    place1WaitTicks = 0;
                    place1Retries = 0;
                    CreateClipboardBox.LOGGER.info("[CCB] place1 已拿起，右键放格 grid={} carriedCnt={}", pendingPlaceGrid, menu.getCarried().getCount());
                    // A right click on the grid cell places exactly one item from the cursor.
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, pendingPlaceGrid, 1, ClickType.PICKUP, mc.player);
                    placeStep = 2;
                    tickWait = 5;
                    return;
                }
                place1WaitTicks++;
                // Every 20 waits the source slot is clicked again, up to five retries. From the
                // third retry on, the cell restarts at phase 0 instead. Once all five are spent,
                // the wait counter can pass 100 and the run aborts.
                if (place1WaitTicks % 20 == 0 && place1Retries < 5) {
                    place1Retries++;
                    ItemStack atSrc = (menu.slots.size() > craftSrcSlot && craftSrcSlot >= 0)
                            ? menu.getSlot(craftSrcSlot).getItem() : ItemStack.EMPTY;
                    CreateClipboardBox.LOGGER.warn("[CCB] place1 一直没拿起来（已等 {} tick，第 {} 次）：期望={} 目标格={} src={}(实际={}) craftPlaceIndex={}/{} carried={}",
                            place1WaitTicks, place1Retries, place.item().getItem(), place.gridSlot(),
                            craftSrcSlot, atSrc.getItem(), craftPlaceIndex, craftPlaces.size(), menu.getCarried().getItem());
                    if (place1Retries >= 3) {
                        // 多次没拿起来：重置 placeStep=0 重新解析摆盘目标
                        CreateClipboardBox.LOGGER.warn("[CCB] place1 改为重新解析摆盘目标（placeStep=0）。");
                        placeStep = 0;
                        place1WaitTicks = 0;
                        tickWait = 3;
                        return;
                    }
                    if (craftSrcSlot >= 0) {
                        mc.gameMode.handleInventoryMouseClick(menu.containerId, craftSrcSlot, 0, ClickType.PICKUP, mc.player);
                    }
                    tickWait = 5;
                    return;
                }
                if (place1WaitTicks > 100) {
                    CreateClipboardBox.LOGGER.warn("[CCB] place1 取物超时：{} tick 后光标仍无 {}（carried={}，src={}）→ 放弃本次点击摆盘",
                            place1WaitTicks, place.item().getItem(), menu.getCarried().getItem(), craftSrcSlot);
                    msg(Component.literal("点击摆盘失败：取不起原料（光标一直为空），已中止本单。").withStyle(ChatFormatting.RED));
                    cancelled = true;
                    return;
                }
                tickWait = 2;
            }
            case 2 -> {
                // 等原料确实放进格子再放回剩余；未放入且光标仍持原料则补点一次本格
                if (pendingPlaceItem.isEmpty() || isSameStack(menu.getSlot(pendingPlaceGrid).getItem(), pendingPlaceItem)) {
                    place1WaitTicks = 0;
                    place1Retries = 0;
                    if (!menu.getCarried().isEmpty()) {
                        int dest = craftSrcSlot >= 0 && menu.getSlot(craftSrcSlot).getItem().isEmpty()
                                ? craftSrcSlot : findEmptyInventorySlot(menu, inv);
                        CreateClipboardBox.LOGGER.info("[CCB] place2 放回剩余 dest={} carriedCnt={}", dest, menu.getCarried().getCount());
                        if (dest >= 0) {
                            mc.gameMode.handleInventoryMouseClick(menu.containerId, dest, 0, ClickType.PICKUP, mc.player);
                        }
                        tickWait = 3;
                        return;
                    }
                    CreateClipboardBox.LOGGER.info("[CCB] place2 完成 grid={}，下一格", place.gridSlot());
                    craftPlaceIndex++;
                    placeStep = 0;
                    craftSrcSlot = -1;
                    tickWait = 3;
                } else {
                    place1WaitTicks++;
                    CreateClipboardBox.LOGGER.info("[CCB] place2 等待放格 grid={} slotItem={} carried={} cnt={}（第 {} tick）",
                            pendingPlaceGrid, menu.getSlot(pendingPlaceGrid).getItem().getItem(), menu.getCarried().getItem(),
                            menu.getCarried().getCount(), place1WaitTicks);
                    // If the item is still on the cursor, the right click on the cell is repeated
                    // each call until it lands or times out.
                    if (isSameStack(menu.getCarried(), pendingPlaceItem)) {
                        mc.gameMode.handleInventoryMouseClick(menu.containerId, pendingPlaceGrid, 1, ClickType.PICKUP, mc.player);
                        tickWait = 3;
                    } else {
                        tickWait = 2;
                    }
                    if (place1WaitTicks > 100) {
                        CreateClipboardBox.LOGGER.warn("[CCB] place2 放格超时：{} tick 后格子 {} 仍无 {}（carried={}）→ 放弃本次点击摆盘",
                                place1WaitTicks, pendingPlaceGrid, pendingPlaceItem.getItem(), menu.getCarried().getItem());
                        msg(Component.literal("点击摆盘失败：放不进合成格，已中止本单。").withStyle(ChatFormatting.RED));
                        cancelled = true;
                    }
                }
            }
            // Any unexpected phase value falls back to phase 0.
            default -> placeStep = 0;  // 状态意外 → 重置
        }
    }

    /** 两者都非空且物品与组件相同。 */
    private static boolean isSameStack(ItemStack a, ItemStack b) {
        // Empty stacks never match, even two empty ones.
        return !a.isEmpty() && !b.isEmpty() && ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * Assumes the crafting menu layout with the grid at menu indices 1 to 9.
     */
    private boolean isGridEmpty(AbstractContainerMenu menu) {
        for (int i = 1; i <= 9; i++) {
            if (!menu.getSlot(i).getItem().isEmpty()) return false;
        }
        return true;
    }

    /** 合成格 1..9 内容描述（日志用）：{格子:物品 或 air}。 */
    private String describeGrid(AbstractContainerMenu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 9; i++) {
            ItemStack s = menu.getSlot(i).getItem();
            sb.append(i).append(":").append(s.isEmpty() ? "air" : s.getItem().toString()).append(' ');
        }
        return sb.toString();
    }

    /**
     * 用原版配方书摆 1 组；找不到配方 holder 或配方未解锁时返回 false。
     */
    private boolean placeRecipeVanilla(AbstractContainerMenu menu, CraftStep step, Minecraft mc) {
        RecipeHolder<CraftingRecipe> holder = findHolder(step.recipe(), mc.level.getRecipeManager());
        if (holder == null) {
            CreateClipboardBox.LOGGER.warn("[CCB] 配方书：找不到配方 holder，回退兜底摆盘。");
            return false;
        }
        if (!mc.player.getRecipeBook().contains(holder)) {
            CreateClipboardBox.LOGGER.info("[CCB] 配方书：{} 未解锁，回退兜底摆盘（合成 1 次后解锁，下一轮再用配方书）。", holder.id());
            return false;
        }
        mc.gameMode.handlePlaceRecipe(menu.containerId, holder, false);
        CreateClipboardBox.LOGGER.info("[CCB] 配方书摆盘：{}（1 组）", holder.id());
        return true;
    }

    /** 由配方实例反查其在 RecipeManager 中的 holder（供 handlePlaceRecipe 用）。 */
    private RecipeHolder<CraftingRecipe> findHolder(CraftingRecipe recipe, RecipeManager rm) {
        for (RecipeHolder<CraftingRecipe> holder : rm.getAllRecipesFor(RecipeType.CRAFTING)) {
            if (holder.value() == recipe) return holder;
        }
        return null;
    }

    /** macro_tick_wait 倍数（≥1），把各 GUI 等待时长按配置按比缩放。 */
    private int w(int n) {
        return Math.max(1, n * baseWait);
    }

    /** 返回玩家背包中第一个与 match 物品及组件一致的槽位 menuIndex，找不到返回 -1。 */
    private int findInventorySlot(AbstractContainerMenu menu, Inventory inv, ItemStack match) {
        for (Slot slot : menu.slots) {
            if (slot.container != inv) continue;
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, match)) {
                return slot.index;
            }
        }
        return -1;
    }

    private void craftClose(Minecraft mc) {
        state = State.DEPOSIT_OPEN;
    }

    // ===== 卸货到 output =====

    /** 为本批成品（completed）找一个有空位的 output 容器；都满则中止。 */
    private void depositOpen(Minecraft mc) {
        // Starts the backpack scan from the first slot again whenever an output is opened.
        depositSlotIndex = 0;

        if (outputs.isEmpty()) {
            state = State.UPDATE_CLIPBOARD;
            return;
        }
        // Uses the single key of completed as the item whose space is checked. With completed
        // empty, only empty output slots count.
        ItemStack target = completed.isEmpty() ? ItemStack.EMPTY :
                completed.keySet().stream().map(RecipeUtils.StackKey::output).findFirst().orElse(ItemStack.EMPTY);
        // 跳过账本显示已满的 output 容器
        while (depositOutputIndex < outputOffset.size() && !outputHasSpace(depositOutputIndex, target)) {
            CreateClipboardBox.LOGGER.info("[CCB] DEPOSIT output 满，跳过容器 {}。", depositOutputIndex + 1);
            depositOutputIndex++;
        }
        if (depositOutputIndex >= outputOffset.size()) {
            msg("所有 output 容器已满，无法放入产物。");
            cancelled = true;
            return;
        }
        openBlock(mc, outputs.get(depositOutputIndex));
        state = State.DEPOSIT_WAIT;
        tickWait = w(6);
    }

    private void depositWait(Minecraft mc) {
        if (!waitForContainerOpen(mc, outputs.get(depositOutputIndex), " output 容器")) return;
        updateOutputLedger(depositOutputIndex, readContainerSlots(mc));
        state = State.DEPOSIT_READ;
    }

    /** 把背包里本批成品逐槽 shift 卸入 output；卸不进当前容器则换下一个。 */
    private void depositRead(Minecraft mc) {
        // Works through the inventory slots in menu order, one shift-click per call. After a click
        // that moved items, the index stays put so the same slot is checked again. A click that
        // moves nothing means the output is full, and the next output is opened.
        AbstractContainerMenu menu = mc.player.containerMenu;
        Inventory inv = mc.player.getInventory();
        boolean moved = false;
        // 只卸 completed 中的物品
        List<Slot> invSlots = new ArrayList<>();
        for (Slot slot : menu.slots) if (slot.container == inv) invSlots.add(slot);
        while (depositSlotIndex < invSlots.size()) {
            Slot slot = invSlots.get(depositSlotIndex);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                RecipeUtils.StackKey k = RecipeUtils.key(stack);
                if (completed.containsKey(k)) {
                    int before = stack.getCount();
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, 0, ClickType.QUICK_MOVE, mc.player);
                    int after = menu.getSlot(slot.index).getItem().getCount();
                    int mv = Math.max(0, before - after);
                    if (mv > 0) {
                        updateOutputLedger(depositOutputIndex, readContainerSlots(mc));
                        moved = true;
                        tickWait = CLICK_COOLDOWN;
                        return;
                    }
                    CreateClipboardBox.LOGGER.warn("[CCB] DEPOSIT output 满（{}），切换下一个。", depositOutputIndex + 1);
                    depositOutputIndex++;
                    closeCurrent(mc);
                    state = State.DEPOSIT_OPEN;
                    tickWait = w(3);
                    return;
                }
            }
            depositSlotIndex++;
        }
        // 背包里已无本批产物
        if (!moved) {
            closeCurrent(mc);
            state = State.DEPOSIT_CLOSE;
            tickWait = w(3);
        }
    }

    /** 把当前主页的勾选状态写回主手剪贴板。 */
    private void persistClipboardNow(Minecraft mc) {
        // Writes the whole page list, with current check marks, back into the selected hotbar slot
        // while keeping the clipboard's other fields.
        if (mc == null || mc.player == null) return;
        ItemStack main = mc.player.getMainHandItem();
        if (!ClipboardIO.isClipboard(main)) return;
        ClipboardContent old = main.getOrDefault(AllDataComponents.CLIPBOARD_CONTENT, ClipboardContent.EMPTY);
        ClipboardIO.writeToSlot(mc.player.getInventory().selected, new ClipboardContent(
                old.type(), mainPages, old.readOnly(), old.previouslyOpenedPage(), old.copiedValues()));
    }

    /**
     * Adds the batch to the running total. With 100 wanted and a 64 batch, the total is 64, so
     * leftovers are returned to the inputs and the same product is planned again with 36 still
     * owed. Reaching the amount checks the entry and saves the clipboard at once.
     */
    private void depositClose(Minecraft mc) {
        if (craftIndex < craftProducts.size()) {
            ClipboardEntry e = craftProducts.get(craftIndex);
            RecipeUtils.StackKey k = RecipeUtils.key(e.icon);
            int batchMade = completed.getOrDefault(k, 0);
            int total = batchDone.getOrDefault(k, 0) + batchMade;
            batchDone.put(k, total);
            if (total >= e.itemAmount) {
                e.checked = true;
                persistClipboardNow(mc);
                // Totals are recomputed from the ledger before the next product is planned.
                rebuildInputTotal();
                craftIndex++;
                depositOutputIndex = 0;
                if (craftIndex < craftProducts.size()) {
                    state = State.PLAN;
                } else {
                    enterRawOrFinish();
                }
                return;
            }
            // 本批未达标：把本批取出的余料回池，再规划同一成品的下一批
            CreateClipboardBox.LOGGER.info("[CCB] 成品 {} 本批完成 {}/{}，回池续批。",
                    e.icon.getHoverName().getString(), total, e.itemAmount);
            // The refill starts at inventory slot 9, the first storage slot after the hotbar, so
            // hotbar items are never returned.
            refillInputIndex = 0;
            refillSlotIndex = 9;
            state = State.REFILL_OPEN;
            return;
        }
        craftIndex++;
        depositOutputIndex = 0;
        enterRawOrFinish();
    }

    /** 成品做完：转去搬运基础原料项；没有则收尾。 */
    private void enterRawOrFinish() {
        // Raw delivery starts from the first entry with all raw cursors reset. Without raw entries
        // the run goes straight to the clipboard update.
        if (rawProducts.isEmpty()) {
            state = State.UPDATE_CLIPBOARD;
            return;
        }
        rawIndex = 0;
        rawInputIndex = 0;
        rawOutputIndex = 0;
        rawRemaining = -1;
        rawPartialSource = -1;
        rawPartialLeft = 0;
        partialWaitTicks = 0;
        rawResumeSame = false;
        state = State.RAW_OPEN_INPUT;
    }


    // ===== 回池：把本批从 input 取出的物品放回 input =====
    private void refillOpen(Minecraft mc) {
        // Once every input was tried for the current backpack slot, the scan moves to the next
        // slot and starts again with the first input. It ends after slot 35.
        while (refillInputIndex >= inputs.size()) {
            refillSlotIndex++;
            refillInputIndex = 0;

            if (refillSlotIndex > 35) { state = State.REFILL_CLOSE; return; }
        }
        // 跳过主手所在槽位
        if (refillSlotIndex == mc.player.getInventory().selected) refillSlotIndex++;
        openBlock(mc, inputs.get(refillInputIndex));
        state = State.REFILL_WAIT;
        tickWait = w(6);
    }

    private void refillWait(Minecraft mc) {
        if (!waitForContainerOpen(mc, inputs.get(refillInputIndex), " input 容器（回池）")) return;
        updateInputLedger(refillInputIndex, readContainerSlots(mc));
        state = State.REFILL_READ;
    }

    /** 逐槽扫背包，只回池本批从 input 取出的物品（以 batchAcquired 为上限）。 */
    private void refillRead(Minecraft mc) {
        // Handles one backpack slot per call and keeps the same input open across slots. The slot
        // index advances before any check, so empty or unrelated slots cost one call each.
        AbstractContainerMenu menu = mc.player.containerMenu;
        Inventory inv = mc.player.getInventory();
        if (refillSlotIndex > 35) {
            // 背包扫完：关闭容器
            updateInputLedger(refillInputIndex, readContainerSlots(mc));
            closeCurrent(mc);
            state = State.REFILL_CLOSE;
            tickWait = w(3);
            return;
        }
        // 找背包里 containerSlot == refillSlotIndex 的那个槽
        Slot target = null;
        for (Slot s : menu.slots) {
            if (s.container == inv && s.getContainerSlot() == refillSlotIndex) { target = s; break; }
        }
        refillSlotIndex++;
        if (target == null) return;
        ItemStack stack = target.getItem();
        if (stack.isEmpty()) return;
        // 排除主手剪贴板
        if (target.getContainerSlot() == mc.player.getInventory().selected
                && ClipboardIO.isClipboard(stack)) return;
        RecipeUtils.StackKey key = RecipeUtils.key(stack);
        // Only items taken from the inputs in this batch qualify, and the amount counted is capped
        // by that figure. Shift-clicking a 32 stack when 10 were acquired counts 10, leaving
        // nothing more to return.
        int allowed = batchAcquired.getOrDefault(key, 0);
        if (allowed <= 0) return;
        // shift‑click 放回 input，按实际移动量记账
        int before = stack.getCount();
        mc.gameMode.handleInventoryMouseClick(menu.containerId, target.index, 0, ClickType.QUICK_MOVE, mc.player);
        int after = menu.getSlot(target.index).getItem().getCount();
        int moved = Math.min(allowed, Math.max(0, before - after));
        if (moved > 0) {
            batchAcquired.merge(key, -moved, Integer::sum);
            CreateClipboardBox.LOGGER.info("[CCB] REFILL 回池 {} x{}（input 容器 {}）", stack.getItem(), moved, refillInputIndex + 1);
            tickWait = CLICK_COOLDOWN;
            return;
        }
        // 放不下：换下一个 input 容器
        CreateClipboardBox.LOGGER.info("[CCB] REFILL 容器 {} 放不下 {}，切换下一个。", refillInputIndex + 1, stack.getItem());
        updateInputLedger(refillInputIndex, readContainerSlots(mc));
        closeCurrent(mc);
        refillInputIndex++;
        state = State.REFILL_OPEN;
        tickWait = w(3);
    }

    /**
     * Recomputes totals from the refreshed ledger and returns to planning.
     */
    private void refillClose(Minecraft mc) {
        rebuildInputTotal();
        state = State.PLAN;
    }

    // ===== 写回 + 收尾 =====

    private void updateClipboard(Minecraft mc) {
        LocalPlayer p = mc.player;
        ItemStack main = p.getMainHandItem();
        if (ClipboardIO.isClipboard(main)) {
            ClipboardContent old = main.getOrDefault(AllDataComponents.CLIPBOARD_CONTENT, ClipboardContent.EMPTY);
            ClipboardContent updated = new ClipboardContent(old.type(), mainPages, old.readOnly(), old.previouslyOpenedPage(), old.copiedValues());
            ClipboardIO.writeToSlot(p.getInventory().selected, updated);
        }
        // 副手剪贴板：input 库存已够数量的条目置勾
        ItemStack off = p.getOffhandItem();
        if (ClipboardIO.isClipboard(off)) {
            List<List<ClipboardEntry>> offPages = ClipboardEntry.readAll(off);
            for (List<ClipboardEntry> page : offPages) {
                for (ClipboardEntry e : page) {
                    if (!e.icon.isEmpty() && e.itemAmount > 0
                            && inputTotal.getOrDefault(RecipeUtils.key(e.icon), 0) >= e.itemAmount) {
                        e.checked = true;
                    }
                }
            }
            ClipboardContent old = off.getOrDefault(AllDataComponents.CLIPBOARD_CONTENT, ClipboardContent.EMPTY);
            ClipboardContent updated = new ClipboardContent(old.type(), offPages, old.readOnly(), old.previouslyOpenedPage(), old.copiedValues());
            ClipboardIO.writeToOffhand(updated);
        }
        int remainItems = 0;
        StringBuilder remainNames = new StringBuilder();
        for (List<ClipboardEntry> page : mainPages) {
            for (ClipboardEntry e : page) {
                if (e.icon.isEmpty() || e.itemAmount <= 0 || e.checked) continue;
                if (++remainItems <= 5) remainNames.append(e.icon.getHoverName().getString()).append(' ');
            }
        }
        if (remainItems > 0) {
            CreateClipboardBox.LOGGER.warn("[CCB] 收尾清点：仍有 {} 条成品未完成（前 5：{}）", remainItems, remainNames);
            msg(Component.literal("自动合成结束：仍有 " + remainItems + " 项未完成（"
                    + remainNames.toString().trim() + (remainItems > 5 ? " …" : "") + "），详见日志。")
                    .withStyle(ChatFormatting.RED));
        } else {
            msg("自动合成完成（GUI 宏）。");
        }
        state = State.DONE;
    }

    /** 诊断：宏当前状态的单行描述。 */
    public static String debugState() {
        CraftMacro m = instance;
        if (m == null) return "instance=null（宏未运行）";
        String menu;
        try {
            Minecraft mc = Minecraft.getInstance();
            AbstractContainerMenu cm = mc.player == null ? null : mc.player.containerMenu;
            menu = cm == null ? "null" : cm.getClass().getSimpleName() + "#" + cm.containerId + " slots=" + cm.slots.size();
        } catch (Throwable t) { menu = "?"; }
        return "state=" + m.state + " tickWait=" + m.tickWait
                + " | scan=" + m.scanIndex + (m.scanningOutputs ? "(out)" : "(in)")
                + " raw=" + m.rawIndex + "/" + m.rawProducts.size()
                + " in=" + m.rawInputIndex + "/" + m.inputs.size()
                + " out=" + m.rawOutputIndex + "/" + m.outputs.size()
                + " remaining=" + m.rawRemaining + " resumeSame=" + m.rawResumeSame
                + " | craft=" + m.craftIndex + "/" + m.craftProducts.size()
                + " plan=" + m.planIndex + "/" + m.plan.size()
                + " place=" + m.craftPlaceIndex + " step=" + m.placeStep
                + " depositOut=" + m.depositOutputIndex
                + " | waits open=" + m.openWaitTicks + " retry=" + m.openRetryTicks
                + " result=" + m.resultWaitTicks
                + " jei=" + m.useJei + " | menu=" + menu;
    }

    /**
     * Closes any open container so the client is not left inside a menu when the run stops.
     */
    private void cleanup() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            closeCurrent(mc);
        }
    }
}
