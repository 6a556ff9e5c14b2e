/*
 * Collects diagnostic data about one auto-crafting attempt into an NBT tree plus human summary
 * lines, then writes it to disk as a readable text log and a gzip-compressed NBT file with the
 * same base name. Callers open a Session with begin, fill it with put, node, list and the snapshot
 * helpers for containers, clipboards, players and exceptions, then close it with finish, which
 * checks the static Mode, or with finishAlways, which does not. Writing goes through save under
 * one lock: the text rendering is written atomically first, the NBT file second, and then the
 * oldest files beyond the retention count are pruned. Sessions share static state: the mode, the
 * directory override, the one-shot directory warning flag and a sequence counter used in file
 * names.
 */
package com.talvofen.createclipboardbox.debug;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Create Clipboard Box · 自动合成诊断日志。
 *
 * <h2>落盘策略</h2>
 * 默认只在原因不是 {@link Reason#SUCCESS} 时落盘（{@link Mode#FAILURE}）。打开 {@link Mode#ALWAYS}
 * 才每次都写，调查问题时用。
 *
 * <h2>输出</h2>
 * <ul>
 *   <li><b>可读文本版</b>落在 {@code logs/createclipboardbox/craft-*.log}；</li>
 *   <li><b>结构化数据</b>落在同名 {@code craft-*.nbt.gz}（含每个容器的物品 id+count、完整 NBT）；</li>
 *   <li>每次落盘后以 WARN 级别在游戏日志里记一行文件路径（搜 {@code [CCB-DEBUG]}）。</li>
 * </ul>
 * 任何一步抛异常都吞掉只记一行 WARN——诊断代码不能把正在执行的合成搞崩。
 * 目录只保留最近 {@value #KEEP_FILES} 个 .log 文件。
 */
public final class CraftDebugLog {

    /** 日志输出子目录名（gameDir/logs/createclipboardbox/）。 */
    public static final String DIR_NAME = "createclipboardbox";

    /** 文本版中内联 SNBT 的字符数上限，超出则截断，完整数据见同名 .nbt.gz。 */
    private static final int MAX_SNBT_CHARS = 4_000_000;

    /** 目录中保留的最近日志文件数。 */
    private static final int KEEP_FILES = 60;

    // ─────────────────────────────────────────────────────────────────────
    // 模式
    // ─────────────────────────────────────────────────────────────────────

    /** 诊断落盘级别。 */
    public enum Mode {
        /** 永不落盘。 */
        OFF,
        /** 仅非成功原因时落盘（默认）。成功到底时不落盘。 */
        FAILURE,
        /** 每次合成到底都落盘（含成功）。仅调查特定问题时使用。 */
        ALWAYS
    }

    /** 落盘原因常量。 */
    public static final class Reason {
        /**
         * Reasons are plain strings compared with equals; save also passes them through sanitize
         * to build the file-name suffix, so "MISSING_MATERIALS" ends a name unchanged.
         */
        public static final String CLIENT_REQUEST = "CLIENT_REQUEST";
        public static final String SUCCESS = "SUCCESS";
        public static final String EXCEPTION = "EXCEPTION";
        public static final String NO_CLIPBOARD = "NO_CLIPBOARD";
        public static final String NO_BINDING = "NO_BINDING";
        public static final String CONTAINER_UNAVAILABLE = "CONTAINER_UNAVAILABLE";
        public static final String NO_PRODUCTS = "NO_PRODUCTS";
        public static final String MISSING_MATERIALS = "MISSING_MATERIALS";
        public static final String NOTHING_CRAFTED = "NOTHING_CRAFTED";
        public static final String INCOMPLETE = "INCOMPLETE";
        public static final String OVERFLOW = "OVERFLOW";
        public static final String MANUAL = "MANUAL";

        private Reason() {}

        /** 除 CLIENT_REQUEST / MANUAL / SUCCESS 外都算失败。 */
        public static boolean isFailure(String reason) {
            // Any string not in the three listed values counts as a failure, including null, blank
            // and unknown reasons.
            return !CLIENT_REQUEST.equals(reason) && !MANUAL.equals(reason) && !SUCCESS.equals(reason);
        }
    }

    /**
     * Every field is zero-padded and fixed-width, most significant first, so file names starting
     * with this stamp sort by name in the same order as by time; prune and recentFiles depend on
     * that.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Process-wide counter appended after the stamp, so two sessions saved in the same millisecond
     * still get distinct file names.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Serialises the whole write-then-prune sequence across threads, so one thread's prune cannot
     * delete or list files while another is writing them.
     */
    private static final Object IO_LOCK = new Object();

    /**
     * Volatile so a change made by setMode or the system-property override is seen by crafting
     * code on any thread without locking.
     */
    private static volatile Mode mode = Mode.FAILURE;
    /** 测试覆盖目录；null = 用 gameDir。 */
    private static volatile Path dirOverride;
    /** gameDir 解析是否已告警过一次（避免日志轰炸）。 */
    private static volatile boolean dirWarned;

    private CraftDebugLog() {}

    public static Mode mode() {
        return mode;
    }

    public static void setMode(Mode m) {
        // A null argument resets to the default FAILURE level instead of storing null, so later
        // mode checks always see a real constant.
        mode = m == null ? Mode.FAILURE : m;
    }

    /** 用系统属性 {@code createclipboardbox.debugLog} 覆盖模式；值无效时忽略。 */
    public static void applySystemPropertyOverride() {
        try {
            // Example: -Dcreateclipboardbox.debugLog=" always " is trimmed and upper-cased to
            // "ALWAYS" and selects Mode.ALWAYS; an unset or blank property leaves the mode
            // untouched.
            String v = System.getProperty("createclipboardbox.debugLog");
            if (v == null || v.isBlank()) {
                return;
            }
            // An unrecognised name makes valueOf throw IllegalArgumentException, which the catch
            // below swallows, so the current mode stays as it was.
            setMode(Mode.valueOf(v.trim().toUpperCase(Locale.ROOT)));
        } catch (Exception e) {
            // 无效值：保持当前模式
        }
    }

    /** 测试时把输出定向到临时目录，避免写进真实 gameDir。 */
    public static void setDirectoryForTest(Path dir) {
        dirOverride = dir;
    }

    /** 测试重置：清序号 + 告警标志。 */
    public static void resetForTest() {
        // Restarting the counter makes test file names predictable; clearing dirWarned lets the
        // next directory-resolution failure log its warning again.
        SEQ.set(0);
        dirWarned = false;
    }

    /** 是否开启落盘（任一非 OFF 级别）。 */
    public static boolean isEnabled() {
        return mode != Mode.OFF;
    }

    /** 该 reason 在当前模式下是否会落盘。 */
    public static boolean wouldWrite(String reason) {
        // Under FAILURE only SUCCESS is filtered out, unlike Reason.isFailure, so CLIENT_REQUEST
        // and MANUAL reasons are still written in the default mode.
        if (mode == Mode.OFF) {
            return false;
        }
        if (mode == Mode.ALWAYS) {
            return true;
        }
        return !Reason.SUCCESS.equals(reason); // FAILURE：只留非成功原因
    }

    /** 诊断日志目录（不存在则建）；解析失败返回 null。 */
    public static Path directory() {
        // Read once into a local so a concurrent setDirectoryForTest cannot change the value
        // between the null check and its use.
        Path override = dirOverride;
        if (override != null) {
            ensureDir(override);
            return override;
        }
        try {
            // Resolved again on every call rather than cached, so the directory is recreated if it
            // was deleted while the game was running.
            Path base = FMLPaths.GAMEDIR.get();
            Path dir = base.resolve("logs").resolve(DIR_NAME);
            ensureDir(dir);
            return dir;
        } catch (Throwable t) {
            // gameDir 解析失败不能影响正常合成，只告警一次。
            if (!dirWarned) {
                // The flag is set before logging, so repeated failures produce a single warning
                // until resetForTest clears it.
                dirWarned = true;
                CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 无法解析日志目录，DEBUG 落盘已跳过：{}", t.toString());
            }
            return null;
        }
    }

    private static void ensureDir(Path dir) {
        // createDirectories succeeds when the directory already exists; any other error is
        // swallowed here and reappears as a failed write inside save.
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            // 建目录失败 → 后续写入自然失败，由上层吞掉
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 会话
    // ─────────────────────────────────────────────────────────────────────

    /**
     * 开始一次诊断会话。<br>
     * 只收集，不落盘；由 {@link Session#finish(String)}（按级别条件落盘）或
     * {@link Session#finishAlways(String)}（强制落盘）结束。
     */
    public static Session begin(String phase) {
        // The Session constructor starts its elapsed-time clock, so elapsedMs and the saved
        // elapsedMs both measure from this call.
        Session s = new Session(phase);
        // root 级公共信息
        s.put("phase", phase);
        // Stored as ISO-8601 text from LocalDateTime.toString; renderText copies it verbatim into
        // the header of the text log.
        s.put("time", LocalDateTime.now().toString());
        s.put("modVersion", modVersion());
        s.put("side", side());
        s.put("thread", Thread.currentThread().getName());
        return s;
    }

    private static String modVersion() {
        try {
            // Falls back to "dev" when the mod container is not registered, and to "unknown" when
            // the mod list itself cannot be queried.
            return ModList.get().getModContainerById("createclipboardbox")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse("dev");
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private static String side() {
        try {
            // Dist name is CLIENT or DEDICATED_SERVER; any error reading the FML environment
            // yields "unknown".
            return FMLEnvironment.dist.name();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Session
    // ─────────────────────────────────────────────────────────────────────

    /**
     * 一次诊断会话：累积结构化数据（写入 .nbt.gz）与人类可读摘要（写入文本版的诊断摘要区）。
     * 所有数据归属 {@link #tag()} 这棵 NBT 根节点。
     */
    public static final class Session {
        /**
         * Single tree that finishAlways writes as the .nbt.gz file and that renderText reads back
         * to build the text sections.
         */
        private final CompoundTag root = new CompoundTag();
        /**
         * Lines appended by line and throwable; they are copied into the root as a "summary" list
         * only at finish time.
         */
        private final List<String> summary = new ArrayList<>();
        private final Map<String, String> stacks = new LinkedHashMap<>();
        /**
         * Captured at construction, so elapsed time covers everything from begin to the moment
         * finishAlways runs.
         */
        private long startNanos = System.nanoTime();

        private Session(String phase) {
            // begin writes "phase" again through put with the same value; the constructor write
            // keeps the key present even if put is never called.
            root.putString("phase", phase);
        }

        /** NBT 根节点，调用方直接往这里 put 结构化数据。 */
        public CompoundTag tag() {
            return root;
        }

        // ── 结构化数据快捷写入 ──────────────────────────────────────────
        public Session put(String key, String value) {
            // A null value is stored as an empty string, so renderText and readers of the NBT file
            // always find a string under the key.
            root.putString(key, value == null ? "" : value);
            return this;
        }

        public Session put(String key, int value) {
            root.putInt(key, value);
            return this;
        }

        public Session put(String key, long value) {
            root.putLong(key, value);
            return this;
        }

        public Session put(String key, boolean value) {
            root.putBoolean(key, value);
            return this;
        }

        /** 新建一个子 CompoundTag 放到 key 下（覆盖已有值）。 */
        public CompoundTag node(String key) {
            CompoundTag child = new CompoundTag();
            // Replaces whatever was stored under the key, so calling node twice with one key
            // discards the first child and everything written into it.
            root.put(key, child);
            return child;
        }

        /** 新建一个 ListTag 放到 key 下（覆盖已有值）。 */
        public ListTag list(String key) {
            ListTag l = new ListTag();
            root.put(key, l);
            return l;
        }

        // ── 人类摘要 ───────────────────────────────────────────────────
        /** 追加一行人类可读摘要（进入文本版的诊断摘要区）。 */
        public Session line(String text) {
            // Null text is dropped rather than recorded, so the summary list holds only non-null
            // lines.
            if (text != null) {
                summary.add(text);
            }
            return this;
        }

        // ── 异常 ───────────────────────────────────────────────────────
        /** 记录一个异常的详细信息（结构化 NBT + 完整堆栈），并给摘要加一行。 */
        public Session throwable(String key, Throwable t) {
            if (t == null) {
                return this;
            }
            // Goes through node, so recording a second throwable under the same key replaces the
            // first one.
            CompoundTag e = node(key);
            e.putString("type", t.getClass().getName());
            // String.valueOf turns a missing message into the literal text "null"; the summary
            // line below concatenates it the same way.
            e.putString("message", String.valueOf(t.getMessage()));
            e.putString("stackTrace", stackTrace(t));
            line("!! 异常：" + t.getClass().getName() + ": " + t.getMessage());
            return this;
        }

        // ── 结构化数据 helper ──────────────────────────────────────────
        /**
         * 一个 ItemStack 的结构化快照：item id、数量、显示名、完整原始 NBT（SNBT 字符串）。
         */
        public CompoundTag itemStackTag(ItemStack stack, HolderLookup.Provider regs) {
            CompoundTag t = new CompoundTag();
            // Null and empty stacks both produce only an "empty" flag, with no id, count or nbt
            // keys.
            if (stack == null || stack.isEmpty()) {
                t.putBoolean("empty", true);
                return t;
            }
            t.putString("id", itemId(stack));
            t.putInt("count", stack.getCount());
            t.putString("name", safeName(stack));
            // The nbt key is omitted when itemNbtSnbt returns null; if serialisation failed it
            // holds the error text instead.
            String nbt = itemNbtSnbt(stack, regs);
            if (nbt != null) {
                t.putString("nbt", nbt);
            }
            return t;
        }

        /**
         * id→count 的结构化映射，写成 NBT compound（key=id, value=count）。
         */
        public Session counts(String key, Map<String, Integer> byId) {
            // The child compound is created even for a null map, so the key is always present,
            // possibly empty.
            CompoundTag c = node(key);
            if (byId != null) {
                for (Map.Entry<String, Integer> e : byId.entrySet()) {
                    // A null count is stored as 0 instead of failing on unboxing.
                    c.putInt(e.getKey(), e.getValue() == null ? 0 : e.getValue());
                }
            }
            return this;
        }

        /**
         * 一个容器（位置 + 能力 + 完整逐格内容（id+count+NBT））的结构化快照。
         * @param pos 容器方块位置；handler=null 表示未拿到能力。
         */
        public CompoundTag containerTag(int index, BlockPos pos, Level level, IItemHandler handler) {
            // Builds the per-container record that renderContainerGroup reads back through the
            // keys index, pos, block, loaded, slots, nonEmptySlots, handler, unavailableReason and
            // totals.
            CompoundTag c = new CompoundTag();
            c.putInt("index", index);
            if (pos != null) {
                c.putInt("x", pos.getX());
                c.putInt("y", pos.getY());
                c.putInt("z", pos.getZ());
                c.putString("pos", pos.toShortString());
            }
            // Each world lookup has its own try, so a failure in one (for example the block-entity
            // lookup) still leaves the keys gathered by the others.
            if (level != null && pos != null) {
                try {
                    c.putBoolean("loaded", level.isLoaded(pos));
                } catch (Throwable t) { /* ignore */ }
                try {
                    c.putString("block", BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString());
                } catch (Throwable t) { /* ignore */ }
                try {
                    BlockEntity be = level.getBlockEntity(pos);
                    if (be != null) {
                        c.putString("blockEntity", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())));
                    }
                } catch (Throwable t) { /* ignore */ }
            }
            // Without a handler the record stops here, so slots, contents and totals are absent
            // and the text log shows the unavailable reason instead.
            if (handler == null) {
                c.putBoolean("handler", false);
                c.putString("unavailableReason", "能力为空（不是容器 / 未加载 / 面不匹配）");
                return c;
            }
            c.putBoolean("handler", true);
            // Stays 0 if getSlots throws, which skips the slot loop and leaves empty contents and
            // totals.
            int slots = 0;
            try {
                slots = handler.getSlots();
            } catch (Throwable ignored) {
            }
            c.putInt("slots", slots);
            ListTag contents = new ListTag();
            Map<String, Integer> totals = new LinkedHashMap<>();
            // Without a level there are no registries; itemNbtSnbt then receives null and can only
            // return its error text.
            HolderLookup.Provider regs = level == null ? null : level.registryAccess();
            int readErrors = 0;
            for (int s = 0; s < slots; s++) {
                ItemStack st;
                try {
                    // A slot that throws while being read is recorded as a readError entry and
                    // counted, and the loop moves on to the next slot.
                    st = handler.getStackInSlot(s);
                } catch (Throwable t) {
                    CompoundTag err = new CompoundTag();
                    err.putInt("slot", s);
                    err.putString("readError", String.valueOf(t));
                    contents.add(err);
                    readErrors++;
                    continue;
                }
                // Empty slots are left out of contents entirely, so the slot key on each entry is
                // needed to tell which slot an item came from.
                if (st == null || st.isEmpty()) {
                    continue;
                }
                CompoundTag slotTag = itemStackTag(st, regs);
                slotTag.putInt("slot", s);
                contents.add(slotTag);
                // Counts are summed per item id across slots; for example 64 and 10 iron ingots in
                // two slots give "minecraft:iron_ingot" = 74 in totals.
                totals.merge(itemId(st), st.getCount(), Integer::sum);
            }
            c.put("contents", contents);
            CompoundTag tot = new CompoundTag();
            for (Map.Entry<String, Integer> e : totals.entrySet()) {
                tot.putInt(e.getKey(), e.getValue());
            }
            c.put("totals", tot);
            // Contents holds both item entries and read-error entries, so errors are subtracted: 3
            // items plus 1 unreadable slot gives contents size 4 and nonEmptySlots 3.
            c.putInt("nonEmptySlots", contents.size() - readErrors);
            return c;
        }

        /**
         * 剪贴板物品结构化快照：完整原始 NBT + 解析后的内容（页/条目/文本/物品数量/勾选）。
         */
        public CompoundTag clipboardTag(ItemStack stack, HolderLookup.Provider regs) {
            // Produces the keys clipSummary later reads: id, hasContent, type, pageCount,
            // entryCount and a "pages" list of lists of entries.
            CompoundTag c = new CompoundTag();
            if (stack == null || stack.isEmpty()) {
                c.putBoolean("empty", true);
                return c;
            }
            c.putString("id", itemId(stack));
            c.putString("name", safeName(stack));
            String raw = itemNbtSnbt(stack, regs);
            if (raw != null) {
                c.putString("nbt", raw);
            }
            ClipboardContent content = null;
            try {
                // A failure reading the Create clipboard data component is treated the same as a
                // missing component, so hasContent becomes false.
                content = stack.get(AllDataComponents.CLIPBOARD_CONTENT);
            } catch (Throwable t) {
                // 当作无内容
            }
            c.putBoolean("hasContent", content != null);
            if (content == null) {
                return c;
            }
            try {
                // Fields are written one by one, so if parsing throws partway the record keeps
                // what was already written plus a parseError with the stack trace.
                c.putString("type", String.valueOf(content.type()));
                c.putBoolean("readOnly", content.readOnly());
                c.putInt("previouslyOpenedPage", content.previouslyOpenedPage());
                // A null page list counts as zero pages rather than throwing, and the loop below
                // is skipped for it.
                c.putInt("pageCount", content.pages() == null ? 0 : content.pages().size());
                ListTag pagesTag = new ListTag();
                int total = 0;
                if (content.pages() != null) {
                    for (List<ClipboardEntry> page : content.pages()) {
                        ListTag pageTag = new ListTag();
                        if (page != null) {
                            for (ClipboardEntry e : page) {
                                CompoundTag et = new CompoundTag();
                                et.putBoolean("checked", e.checked);
                                // Entries without an icon get an empty item id, which clipSummary
                                // prints as an empty name before the " x" amount.
                                et.putString("item", (e.icon == null || e.icon.isEmpty()) ? "" : itemId(e.icon));
                                et.putInt("amount", e.itemAmount);
                                et.putInt("iconCount", e.icon == null ? 0 : e.icon.getCount());
                                try {
                                    // Stores the entry text as JSON using the registries; on
                                    // failure, such as null text or missing registries, it falls
                                    // back to the plain string form or an empty string.
                                    et.putString("text", Component.Serializer.toJson(e.text, regs));
                                } catch (Throwable t) {
                                    et.putString("text", e.text == null ? "" : String.valueOf(e.text.getString()));
                                }
                                pageTag.add(et);
                                total++;
                            }
                        }
                        pagesTag.add(pageTag);
                    }
                }
                c.put("pages", pagesTag);
                c.putInt("entryCount", total);
            } catch (Throwable t) {
                // Stores the full stack trace, so a malformed clipboard can be diagnosed from the
                // saved file without the game log.
                c.putString("parseError", stackTrace(t));
            }
            return c;
        }

        /** 玩家状态结构化快照（位置/维度/主副手/创造）。 */
        public Session player(Player p) {
            // Creating the node first means a null player is still recorded as present=false,
            // which renderText checks before printing the player line.
            CompoundTag n = node("player");
            if (p == null) {
                n.putBoolean("present", false);
                return this;
            }
            n.putBoolean("present", true);
            try {
                n.putString("name", p.getName().getString());
                n.putString("uuid", p.getUUID().toString());
                // Only a ServerPlayer exposes its game-mode manager; on other players the mode is
                // guessed from isCreative as "creative?" or left as "?".
                n.putString("gameMode",
                        p instanceof ServerPlayer sp ? sp.gameMode.getGameModeForPlayer().getName()
                                : (p.isCreative() ? "creative?" : "?"));
                n.putBoolean("creative", p.isCreative());
                n.putDouble("x", p.getX());
                n.putDouble("y", p.getY());
                n.putDouble("z", p.getZ());
                n.putString("dimension", p.level().dimension().location().toString());
                n.putInt("selectedSlot", p.getInventory().selected);
                n.putString("mainHand", itemId(p.getMainHandItem()));
                n.putString("offHand", itemId(p.getOffhandItem()));
            } catch (Throwable t) {
                // Keys written before the failure stay in the node; the error text records which
                // call stopped the snapshot.
                n.putString("error", String.valueOf(t));
            }
            return this;
        }

        // ── 末异常（便捷）─────────────────────────────────────────────
        /** 记录一个异常到 NBT 并加摘要；供入口 catch 直接调用。 */
        public Session exception(Throwable t) {
            // Always uses the "exception" key, so a second call overwrites the first recorded
            // exception.
            return throwable("exception", t);
        }

        // ── 落盘 ───────────────────────────────────────────────────────
        /**
         * 按当前模式条件落盘：仅当 {@link CraftDebugLog#wouldWrite(String)} 为 true 时写入，否则直接返回 null。
         * 需要强制落盘请用 {@link #finishAlways(String)}。
         */
        public Path finish(String reason) {
            // Returns null when the mode suppresses this reason; nothing is added to the root in
            // that case.
            if (!wouldWrite(reason)) {
                return null;
            }
            return finishAlways(reason);
        }

        /** 强制落盘（不看 mode）。 */
        public Path finishAlways(String reason) {
            // These root keys are set on every call, so finishing the same session twice rewrites
            // them and produces a second pair of files.
            root.putString("reason", reason == null ? "" : reason);
            // Integer division truncates, so 1,999,999 nanoseconds is recorded as 1 ms.
            root.putLong("elapsedMs", (System.nanoTime() - startNanos) / 1_000_000L);
            // The summary list is only copied into the NBT when it has lines; the text log prints
            // "(无)" for an empty summary from the separate list.
            if (!summary.isEmpty()) {
                ListTag l = new ListTag();
                for (String s : summary) {
                    l.add(StringTag.valueOf(s));
                }
                root.put("summary", l);
            }
            // 环境快照（创造原料数/强制原料/优选项/变体选择）。
            root.put("env", envTag());
            // Returns the path of the .log file, or null when the directory cannot be resolved or
            // the text write fails.
            return save(root, reason, summary);
        }

        /** 已耗时毫秒。 */
        public long elapsedMs() {
            // Read-only view of the clock; unlike finishAlways it stores nothing in the tree.
            return (System.nanoTime() - startNanos) / 1_000_000L;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 环境快照
    // ─────────────────────────────────────────────────────────────────────

    private static CompoundTag envTag() {
        // Fields are filled in order, so a failure partway leaves the earlier keys in place next
        // to envError.
        CompoundTag env = new CompoundTag();
        try {
            // Each value comes from calling a public static method of RecipeUtils by name through
            // reflection; a missing method, wrong return type or null result lands in the catch
            // below.
            Class<RecipeUtils> utils = RecipeUtils.class;
            // The reflective call returns the int result boxed, so the cast to Integer unboxes it
            // for putInt.
            env.putInt("creativeIngredientCount",
                    (Integer) utils.getMethod("creativeIngredientCount").invoke(null));
            @SuppressWarnings("unchecked")
            Set<String> forced = (Set<String>) utils.getMethod("getForcedRawIds").invoke(null);
            ListTag fl = new ListTag();
            // Copied and sorted so the saved list has a stable alphabetical order whatever order
            // the returned set uses.
            List<String> sorted = new ArrayList<>(forced);
            Collections.sort(sorted);
            for (String s : sorted) {
                fl.add(StringTag.valueOf(s));
            }
            env.put("forcedRawIds", fl);
            env.putInt("forcedRawCount", sorted.size());
            @SuppressWarnings("unchecked")
            List<String> prefs = (List<String>) utils.getMethod("getRequestPreferredItems").invoke(null);
            ListTag pl = new ListTag();
            for (String s : prefs) {
                pl.add(StringTag.valueOf(s));
            }
            env.put("effectivePreferredItems", pl);
            @SuppressWarnings("unchecked")
            List<String> base = (List<String>) utils.getMethod("getConfiguredPreferredItems").invoke(null);
            ListTag bl = new ListTag();
            for (String s : base) {
                bl.add(StringTag.valueOf(s));
            }
            env.put("configuredPreferredItems", bl);
            @SuppressWarnings("unchecked")
            Map<String, String> variants = (Map<String, String>) utils.getMethod("getVariantChoices").invoke(null);
            CompoundTag vt = new CompoundTag();
            for (Map.Entry<String, String> e : variants.entrySet()) {
                vt.putString(e.getKey(), e.getValue());
            }
            env.put("variantChoices", vt);
        } catch (Throwable t) {
            // Records the failure text instead of throwing, so a broken environment snapshot never
            // stops the session from being saved.
            env.putString("envError", String.valueOf(t));
        }
        return env;
    }

    // ─────────────────────────────────────────────────────────────────────
    // 落盘实现
    // ─────────────────────────────────────────────────────────────────────

    private static Path save(CompoundTag root, String reason, List<String> summary) {
        // May create the directory as a side effect; null means it could not be resolved and
        // nothing is written.
        Path dir = directory();
        if (dir == null) {
            return null;
        }
        String stamp = LocalDateTime.now().format(STAMP);
        // Example name: "craft-" + stamp + "-7-MISSING_MATERIALS"; the .log and .nbt.gz files
        // share this base so prune can delete them as a pair.
        String base = "craft-" + stamp + "-" + SEQ.incrementAndGet() + "-" + sanitize(reason);
        Path txt = dir.resolve(base + ".log");   // 人能直接看的可读文本版
        Path nbt = dir.resolve(base + ".nbt.gz");
        // Rendering, both writes and pruning all happen under the one lock.
        synchronized (IO_LOCK) {
            try {
                // ① 先写人类可读文本版，独立于 .nbt：即使机读数据写失败，.log 仍然完整。
                String text = renderText(root, reason, summary);
                // Written before the NBT file and outside that file's own try, so a failing NBT
                // write still leaves a complete text log, while a failing text write skips the NBT
                // file entirely.
                writeAtomic(txt, text.getBytes(StandardCharsets.UTF_8));
                // ② 再写机读 .nbt.gz（完整原始数据）。这步失败只记一行，不影响 ①。
                try {
                    // The NBT failure is logged and swallowed here, so the method still returns
                    // the text path.
                    NbtIo.writeCompressed(root, nbt);
                } catch (Throwable t) {
                    CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] NBT 落盘失败（文本已写出）：{}", t.toString());
                }
                // Runs after the new files exist, so they count toward the KEEP_FILES limit and
                // the oldest ones are removed instead.
                prune(dir);
                // ③ 以 WARN 级别记录文件路径。
                CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 已保存自动合成诊断日志：{}（原因 {}）", txt, reason);
                // The returned path always points to the .log file, never to the .nbt.gz.
                return txt;
            } catch (Throwable t) {
                // 诊断落盘绝不能影响合成。
                CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 诊断日志落盘失败（不影响合成）：{}", t.toString());
                // Any failure in rendering, text writing or logging is reduced to a warning and a
                // null result, so the crafting code that called finish keeps running.
                return null;
            }
        }
    }

    /** 写入同目录临时文件再移动覆盖（优先 ATOMIC_MOVE），避免半截文件。 */
    private static void writeAtomic(Path target, byte[] bytes) throws IOException {
        // The temporary name ends in ".log.tmp", not ".log", so a leftover temp file is ignored by
        // prune and recentFiles.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        try {
            // ATOMIC_MOVE is tried first so readers never see a partly written file; filesystems
            // that reject it throw, and the plain move below is used instead.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Plain replace as a fallback; the file is still complete, but the move is not
            // guaranteed atomic.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 剪枝：目录里 .log 超过 {@value #KEEP_FILES} 个则删最旧的（连带同名 .nbt.gz）。
     * 按文件名字典序——文件名以时间戳打头，字典序即时间序。
     */
    private static void prune(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            // Only .log files are counted and sorted; the matching .nbt.gz files are removed
            // alongside them, not counted on their own.
            List<Path> logs = s.filter(f -> f.getFileName().toString().endsWith(".log")).sorted().toList();
            // With 60 or fewer logs nothing is deleted.
            if (logs.size() <= KEEP_FILES) {
                return;
            }
            // Deletes the oldest surplus: with 63 logs, indexes 0, 1 and 2 of the ascending list
            // are removed.
            for (int i = 0; i < logs.size() - KEEP_FILES; i++) {
                Path p = logs.get(i);
                String name = p.getFileName().toString();
                Files.deleteIfExists(p);
                // Strips the four-character ".log" suffix to find the partner file, for example
                // "craft-X.log" becomes "craft-X.nbt.gz"; a partner that is already gone is
                // ignored.
                Files.deleteIfExists(dir.resolve(name.substring(0, name.length() - 4) + ".nbt.gz"));
            }
        } catch (Throwable t) {
            // 剪枝失败无所谓，只是多留几个文件。
        }
    }

    /** 列出目录里最近的 {@code n} 条 .log 文件（最新在前）。 */
    public static List<Path> recentFiles(int n) {
        // Resolves the same directory that save writes to, including the test override; if it
        // cannot be resolved the result is an empty list.
        Path dir = directory();
        if (dir == null) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> all = new ArrayList<>(s.filter(p -> p.getFileName().toString().endsWith(".log")).toList());
            // Descending name order, which is newest first because names start with the
            // fixed-width stamp.
            all.sort(Comparator.<Path, String>comparing(p -> p.getFileName().toString()).reversed());
            // n equal to 0 gives an empty view; a negative n makes subList throw, which the catch
            // turns into an empty list.
            return all.size() <= n ? all : all.subList(0, n);
        } catch (Throwable t) {
            return List.of();
        }
    }

    // ── 人类可读文本渲染 ───────────────────────────────────────────────

    private static String renderText(CompoundTag root, String reason, List<String> summary) {
        // Sections follow a fixed order: header, player, summary, request, plan, containers,
        // clipboards, then the full SNBT dump.
        StringBuilder sb = new StringBuilder(8 * 1024);
        sb.append("==== Create Clipboard Box · 自动合成诊断日志 ====\n");
        sb.append("时间   : ").append(root.getString("time")).append('\n');
        sb.append("阶段   : ").append(root.getString("phase")).append('\n');
        sb.append("原因   : ").append(reason).append('\n');
        sb.append("版本   : ").append(root.getString("modVersion"))
                .append("  端: ").append(root.getString("side"))
                .append("  线程: ").append(root.getString("thread")).append('\n');
        // Present whenever the text is rendered from finishAlways, which puts elapsedMs before
        // calling save.
        if (root.contains("elapsedMs")) {
            sb.append("耗时   : ").append(root.getLong("elapsedMs")).append(" ms\n");
        }
        // 玩家
        CompoundTag player = root.getCompound("player");
        // A missing "player" node reads back as an empty compound, whose present flag is false, so
        // the player line is skipped.
        if (player.getBoolean("present")) {
            sb.append("玩家   : ").append(player.getString("name"))
                    .append('@').append(player.getString("dimension"))
                    .append(" (").append(fmt(player.getDouble("x")))
                    .append(", ").append(fmt(player.getDouble("y")))
                    .append(", ").append(fmt(player.getDouble("z"))).append(")")
                    .append(" 主手=").append(player.getString("mainHand"))
                    .append(" 副手=").append(player.getString("offHand")).append('\n');
        }
        // 摘要
        sb.append('\n').append("---- 诊断摘要 ----\n");
        // Reads the session's summary list directly rather than the "summary" tag in the root.
        if (summary.isEmpty()) {
            sb.append("(无)\n");
        } else {
            for (String s : summary) {
                sb.append(s).append('\n');
            }
        }
        // 请求
        String request = renderRequest(root.getCompound("request"));
        // Each section renderer returns an empty string for an absent or empty node, and the
        // section heading is then left out.
        if (!request.isEmpty()) {
            sb.append('\n').append("---- 合成请求 ----\n").append(request);
        }
        // 计划
        String plan = renderPlan(root.getCompound("plan"));
        if (!plan.isEmpty()) {
            sb.append('\n').append("---- 逐产物计划 ----\n").append(plan);
        }
        // 容器
        String containers = renderContainers(root.getCompound("containers"));
        if (!containers.isEmpty()) {
            sb.append('\n').append("---- 容器 ----\n").append(containers);
        }
        // 剪贴板
        String clips = renderClipboards(root.getCompound("clipboards"));
        if (!clips.isEmpty()) {
            sb.append('\n').append("---- 剪贴板 ----\n").append(clips);
        }
        // 末尾：完整结构化 NBT 的缩进 SNBT 版；超 MAX_SNBT_CHARS 则截断并指路 .nbt.gz。
        sb.append('\n').append("---- 完整数据（SNBT，缩进格式化） ----\n");
        String snbt;
        try {
            // Pretty-prints the whole root, including the summary and env keys that finishAlways
            // added, so the text log alone carries the full data.
            snbt = pretty(root.toString());
        } catch (Throwable t) {
            snbt = "<SNBT 渲染失败：" + t + ">";
        }
        // Only the SNBT dump is capped; for example a 5,000,000-character dump keeps its first
        // 4,000,000 characters after a notice giving the full length.
        if (snbt.length() > MAX_SNBT_CHARS) {
            sb.append("<SNBT 过长(").append(snbt.length()).append(" 字符)，已截断；完整数据见同名 .nbt.gz>\n");
            sb.append(snbt, 0, MAX_SNBT_CHARS);
        } else {
            sb.append(snbt);
        }
        sb.append('\n');
        return sb.toString();
    }

    private static String renderRequest(CompoundTag r) {
        // The "request" node is filled by callers; when none was written, getCompound returns an
        // empty compound and the section is dropped.
        if (r.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Optional keys are printed only when present, while the four lists below are always
        // printed, with a count of 0 when absent.
        if (r.contains("branch")) {
            sb.append("分支     : ").append(r.getString("branch")).append('\n');
        }
        if (r.contains("hasChannel")) {
            sb.append("服务端有通道: ").append(r.getBoolean("hasChannel")).append('\n');
        }
        appendPosList(sb, "input 绑定", r.getList("inputs", Tag.TAG_COMPOUND));
        appendPosList(sb, "output 绑定", r.getList("outputs", Tag.TAG_COMPOUND));
        appendStrList(sb, "强制原料", r.getList("forcedRawIds", Tag.TAG_STRING));
        appendStrList(sb, "多选优先项", r.getList("preferredItems", Tag.TAG_STRING));
        return sb.toString();
    }

    private static void appendPosList(StringBuilder sb, String label, ListTag list) {
        // Prints the count and then the "pos" short string of each entry, the same key
        // containerTag writes, for example "input 绑定 (2): 1, 64, -3, 5, 64, -3".
        sb.append(label).append(" (").append(list.size()).append("): ");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            sb.append(t.getString("pos"));
            // Separator only between entries, so the line has no trailing comma.
            if (i + 1 < list.size()) {
                sb.append(", ");
            }
        }
        sb.append('\n');
    }

    private static void appendStrList(StringBuilder sb, String label, ListTag list) {
        sb.append(label).append(" (").append(list.size()).append("): ");
        for (int i = 0; i < list.size(); i++) {
            // Same layout as appendPosList, but each element is read as a string tag.
            sb.append(list.getString(i)).append(i + 1 < list.size() ? ", " : "");
        }
        sb.append('\n');
    }

    private static String renderPlan(CompoundTag plan) {
        // A plan without products gives an empty string, so the missing and overflow maps are not
        // printed either.
        ListTag products = plan.getList("products", Tag.TAG_COMPOUND);
        if (products.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Fixed-width columns: the item id is left-aligned in 42 characters and the numbers
        // right-aligned, so rows line up under the header row.
        sb.append(String.format("%-42s %7s %8s %8s %9s  %s%n",
                "产物", "需求", "可合成", "本次合成", "实际产出", "结果"));
        for (int i = 0; i < products.size(); i++) {
            CompoundTag p = products.getCompound(i);
            // Missing number keys read as 0 and missing strings as empty, so partly filled product
            // entries still print as rows.
            sb.append(String.format("%-42s %7d %8d %8d %9d  %s%n",
                    p.getString("item"),
                    p.getInt("needed"),
                    p.getInt("maxObtainable"),
                    p.getInt("toCraft"),
                    p.getInt("produced"),
                    p.getString("outcome")));
        }
        // Printed only when a non-empty "missing" map was written; keys are item ids and values
        // counts, as written by counts.
        CompoundTag missing = plan.getCompound("missing");
        if (!missing.isEmpty()) {
            sb.append("缺少原料: ");
            appendItemCounts(sb, missing);
            sb.append('\n');
        }
        CompoundTag overflow = plan.getCompound("overflow");
        if (!overflow.isEmpty()) {
            sb.append("output 溢出: ");
            appendItemCounts(sb, overflow);
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String renderContainers(CompoundTag c) {
        // Input and output groups are printed first, then any skipped bindings, whose entries are
        // read through role, pos and reason keys.
        if (c.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        renderContainerGroup(sb, "input", c.getList("input", Tag.TAG_COMPOUND));
        renderContainerGroup(sb, "output", c.getList("output", Tag.TAG_COMPOUND));
        ListTag skipped = c.getList("skipped", Tag.TAG_COMPOUND);
        if (!skipped.isEmpty()) {
            sb.append("!! 被跳过的绑定容器 (").append(skipped.size()).append(") —— 这些容器里的物品**完全没有**参与合成：\n");
            for (int i = 0; i < skipped.size(); i++) {
                CompoundTag t = skipped.getCompound(i);
                sb.append("   ").append(t.getString("role")).append(' ')
                        .append(t.getString("pos")).append(": ")
                        .append(t.getString("reason")).append('\n');
            }
        }
        return sb.toString();
    }

    private static void renderContainerGroup(StringBuilder sb, String label, ListTag list) {
        // Empty or absent groups print nothing, not even their heading.
        if (list.isEmpty()) {
            return;
        }
        sb.append(label).append(" 容器 (").append(list.size()).append("):\n");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            sb.append("  [").append(i).append("] ")
                    .append(t.getString("pos"))
                    .append(" 方块=").append(t.getString("block"))
                    .append(" 已加载=").append(t.getBoolean("loaded"))
                    .append(" 槽位=").append(t.getInt("slots"))
                    .append(" 非空=").append(t.getInt("nonEmptySlots"));
            // For containers without a handler, slots and nonEmptySlots print as 0 and the stored
            // reason explains why.
            if (!t.getBoolean("handler")) {
                sb.append("  ⚠ 无法读取：").append(t.getString("unavailableReason"));
            }
            sb.append('\n');
            // Totals come from containerTag's per-id sums, so the line shows one count per item
            // id, not per slot.
            CompoundTag totals = t.getCompound("totals");
            if (!totals.isEmpty()) {
                sb.append("      内容: ");
                appendItemCounts(sb, totals);
                sb.append('\n');
            }
        }
    }

    private static String renderClipboards(CompoundTag c) {
        if (c.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Reads the "main" and "offhand" entries; a missing one becomes an empty compound and
        // prints as not collected.
        CompoundTag main = c.getCompound("main");
        CompoundTag off = c.getCompound("offhand");
        sb.append("主手: ").append(clipSummary(main)).append('\n');
        sb.append("副手: ").append(clipSummary(off)).append('\n');
        return sb.toString();
    }

    private static String clipSummary(CompoundTag t) {
        // An empty compound means no snapshot was taken, which is different from a snapshot of an
        // empty hand marked by the empty flag.
        if (t.isEmpty()) {
            return "(未采集)";
        }
        if (t.getBoolean("empty")) {
            return "(空)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(t.getString("id"));
        // Stops after the id when the item has no clipboard content component, so no page details
        // follow.
        if (!t.getBoolean("hasContent")) {
            return sb.append(" —— ⚠ 没有 create:clipboard_content 组件").toString();
        }
        sb.append(" type=").append(t.getString("type"))
                .append(" 页数=").append(t.getInt("pageCount"))
                .append(" 条目=").append(t.getInt("entryCount"));
        // Pages are nested lists, which is why they are read with TAG_LIST and each page with
        // getList.
        ListTag pages = t.getList("pages", Tag.TAG_LIST);
        for (int i = 0; i < pages.size(); i++) {
            ListTag page = pages.getList(i);
            sb.append("\n  [第").append(i + 1).append("页] ");
            for (int j = 0; j < page.size(); j++) {
                CompoundTag e = page.getCompound(j);
                // Prints the entry amount, not the icon stack count; an entry with no icon prints
                // an empty id, as in " x4".
                sb.append(e.getString("item")).append(" x").append(e.getInt("amount"));
                if (e.getBoolean("checked")) {
                    sb.append("(已勾选)");
                }
                if (j + 1 < page.size()) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    private static void appendItemCounts(StringBuilder sb, CompoundTag counts) {
        // Copied and sorted by id so the printed order is the same however the compound stores its
        // keys.
        List<String> keys = new ArrayList<>(counts.getAllKeys());
        keys.sort(Comparator.naturalOrder());
        for (int i = 0; i < keys.size(); i++) {
            sb.append(keys.get(i)).append(" x").append(counts.getInt(keys.get(i)));
            if (i + 1 < keys.size()) {
                sb.append(", ");
            }
        }
    }

    private static String fmt(double d) {
        // Locale.ROOT keeps a dot as decimal separator, so 12.345 prints as "12.3" on every system
        // locale.
        return String.format(Locale.ROOT, "%.1f", d);
    }

    // ── 缩进格式化（对 Tag.toString() 的 SNBT 文本做美化，不解析 NBT）───

    /**
     * 把一行扁平的 SNBT 转成缩进多行的可读形式。<br>
     * 遇左括号换行并增加缩进，遇右括号换行并减少缩进，遇逗号换行。
     * 引号内的字符（含转义引号）原样输出，不做处理。
     */
    public static String pretty(String snbt) {
        // Capacity is the input length plus a quarter, room for the added newlines and
        // indentation.
        StringBuilder out = new StringBuilder(snbt.length() + snbt.length() / 4);
        int indent = 0;
        // Tracks which quote opened the current string, so an apostrophe inside a double-quoted
        // string does not end it.
        char quote = 0; // 0=不在字符串内；否则记当前引号（'"' 或 '\''）
        boolean escaped = false;
        for (int i = 0; i < snbt.length(); i++) {
            char ch = snbt.charAt(i);
            // Inside a string every character is copied unchanged, so braces, brackets and commas
            // in text values cause no line breaks.
            if (quote != 0) {
                out.append(ch);
                // The character after a backslash is copied without being checked, so an escaped
                // quote does not close the string.
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == quote) {
                    quote = 0;
                }
                continue;
            }
            // Example: {a:1,b:[2]} becomes the lines "{", "  a:1,", "  b:[", "    2", "  ]", "}".
            switch (ch) {
                case '"', '\'' -> {
                    quote = ch;
                    out.append(ch);
                }
                // The opening bracket stays on the current line and its content starts on a new,
                // deeper-indented line.
                case '{', '[' -> {
                    out.append(ch).append('\n');
                    indent++;
                    pad(out, indent);
                }
                case '}', ']' -> {
                    out.append('\n');
                    // Floored at zero, so unbalanced closing brackets cannot produce a negative
                    // indent.
                    indent = Math.max(0, indent - 1);
                    pad(out, indent);
                    out.append(ch);
                }
                // Each element after a comma starts on a new line at the current depth.
                case ',' -> {
                    out.append(ch).append('\n');
                    pad(out, indent);
                }
                default -> out.append(ch);
            }
        }
        return out.toString();
    }

    private static void pad(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 通用格式化 helper
    // ─────────────────────────────────────────────────────────────────────

    /** 物品 id 字符串：stack 为空返回 ""。 */
    public static String itemId(ItemStack stack) {
        // Null and empty stacks give "", which callers such as toIdCounts then merge under that
        // empty key.
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        try {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // "?" marks an item with no registry key or a failing lookup, kept apart from the ""
            // used for empty stacks.
            return id == null ? "?" : id.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 物品显示名，容错。 */
    public static String safeName(ItemStack stack) {
        try {
            // Falls back to the description id and then to "?", so a null stack or a failing name
            // lookup still yields a string.
            return stack.getHoverName().getString();
        } catch (Throwable t) {
            try {
                return stack.getDescriptionId();
            } catch (Throwable t2) {
                return "?";
            }
        }
    }

    /**
     * 物品完整 NBT 的 SNBT 字符串。<br>
     * 先用 {@link ItemStack#save} 严格保存；失败时回退到 {@link #LENIENT_ITEM_STACK_CODEC}，
     * 只序列化 item id / count / {@link DataComponentPatch}。两者都失败时返回错误说明文本。
     * null 表示物品为空。
     */
    public static String itemNbtSnbt(ItemStack stack, HolderLookup.Provider regs) {
        // Null here means no item; both failure paths below return text, never null.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        try {
            // The full encode through ItemStack.save uses the registries; if it throws, the
            // reduced codec below is tried.
            Tag tag = stack.save(regs);
            return tag == null ? null : tag.toString();
        } catch (Throwable first) {
            // 严格编码失败 → 宽松回退。
            try {
                // The reduced codec, built lazily on first use, encodes only id, count and the
                // component patch; a null regs makes this call throw as well, leading to the error
                // text.
                var lenient = LENIENT_ITEM_STACK_CODEC.encodeStart(regs.createSerializationContext(NbtOps.INSTANCE), stack)
                        .getOrThrow();
                return lenient.toString();
            } catch (Throwable second) {
                // The message carries the first, strict failure rather than the second one.
                return "<nbt 序列化失败：" + first + ">";
            }
        }
    }

    /** 宽松 ItemStack 编解码器：只编 item id / count / components。 */
    private static final Codec<ItemStack> LENIENT_ITEM_STACK_CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(instance -> instance.group(
            ItemStack.ITEM_NON_AIR_CODEC.fieldOf("id").forGetter(ItemStack::getItemHolder),
            Codec.INT.fieldOf("count").orElse(1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components",
                    DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(instance, (id, count, components) -> new ItemStack(id, count, components))));

    /** throwable 的完整堆栈文本。 */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace also writes causes and suppressed exceptions, so the text covers the
        // whole exception chain.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** 把 reason 过滤成可放进文件名的字符串；空值返回 "UNKNOWN"。 */
    private static String sanitize(String s) {
        if (s == null || s.isBlank()) {
            return "UNKNOWN";
        }
        // Example: "MISSING MATERIALS!" becomes "MISSING_MATERIALS_"; every character outside
        // letters, digits, underscore, dot and hyphen becomes an underscore.
        return s.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    // ── id→count 归一小工具 ─────────────────────────────────────────────

    /**
     * 把任意 key→count 的映射归一为 id→count 的 LinkedHashMap。
     * key 为 ItemStack 或 {@link RecipeUtils.StackKey} 时取物品 id，否则取 {@code String.valueOf(key)}；同 id 的数量相加。
     */
    public static Map<String, Integer> toIdCounts(Map<?, Integer> byKey) {
        // LinkedHashMap keeps the first-seen order of ids, so the counts NBT lists them in input
        // order.
        Map<String, Integer> out = new LinkedHashMap<>();
        if (byKey == null) {
            return out;
        }
        for (Map.Entry<?, Integer> e : byKey.entrySet()) {
            String id;
            Object k = e.getKey();
            // ItemStack and RecipeUtils.StackKey keys are reduced to item ids; any other key type
            // is turned into text with String.valueOf.
            if (k instanceof ItemStack st) {
                id = itemId(st);
            } else if (k instanceof RecipeUtils.StackKey sk) {
                id = itemId(sk.output());
            } else {
                id = String.valueOf(k);
            }
            // Counts with the same id are summed and null counts add 0; for example two different
            // stack keys of the same item with 3 and 5 become one entry of 8.
            out.merge(id, e.getValue() == null ? 0 : e.getValue(), Integer::sum);
        }
        return out;
    }

    /** ItemStack 集合归一为 id→count。 */
    public static Map<String, Integer> toIdCounts(Collection<ItemStack> stacks) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (stacks == null) {
            return out;
        }
        for (ItemStack s : stacks) {
            // Unlike the map version, empty stacks are skipped here rather than merged under the
            // empty id.
            if (s == null || s.isEmpty()) {
                continue;
            }
            // Summed by item id, so stacks that differ only in their components merge into one
            // count.
            out.merge(itemId(s), s.getCount(), Integer::sum);
        }
        return out;
    }
}
