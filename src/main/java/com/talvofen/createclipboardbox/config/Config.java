/*
 * Declares the mod's config values and builds them into one ModConfigSpec inside a static block.
 * The values cover forced raw items, the creative ingredients flag, preferred items, the GUI macro
 * settings and the debug log mode. Each value is defined on the builder in order, and SPEC is
 * built last. Other code reads the values through get(), and ConfigEvents compares loaded configs
 * against SPEC.
 */
package com.talvofen.createclipboardbox.config;

import com.talvofen.createclipboardbox.debug.CraftDebugLog;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 配置：
 * - forceRawItems：强制当基础原料的物品 ID 列表，
 *   /ccb expand 与 /ccb craft 展开时命中即不再递归分解
 * - forceRawCreativeIngredients：是否把创造物品栏"原材料"分类的全部物品默认也当基础原料
 * - preferredItems：多选原料的"同类优先项"（支持 * 通配，glob 语义），按列表序匹配；
 *   未命中 preferredItems 的多选原料取 tag 原顺序的第一个
 * - macroMaxSetsPerPacket / macroTickWait：GUI 宏的每轮组数上限与等待倍率
 * - debugLogMode：自动合成 DEBUG 日志的落盘策略
 */
public final class Config {
    public static final ModConfigSpec SPEC;

    /**
     * Each list element is validated only as being a String; item IDs are not checked against any
     * registry here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FORCE_RAW_ITEMS;
    public static final ModConfigSpec.ConfigValue<java.lang.Boolean> FORCE_RAW_CREATIVE_INGREDIENTS;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> PREFERRED_ITEMS;

    /** GUI 宏每轮 JEI 定量摆盘的组数上限（一包可摆多组并一次取走产物，越大合成越快） */
    public static final ModConfigSpec.ConfigValue<java.lang.Integer> MACRO_MAX_SETS_PER_PACKET;
    /** GUI 宏全局等待倍率：1=最快（默认），2=两倍等待 */
    public static final ModConfigSpec.ConfigValue<java.lang.Integer> MACRO_TICK_WAIT;

    /**
     * 自动合成 DEBUG 日志落盘策略：OFF / FAILURE / ALWAYS。
     */
    public static final ModConfigSpec.EnumValue<CraftDebugLog.Mode> DEBUG_LOG_MODE;

    static {
        var b = new ModConfigSpec.Builder();

        FORCE_RAW_ITEMS = b
                .comment(
                        "强制作为基础原料的物品 ID 列表。",
                        "这些物品在 /ccb expand 展开与 /ccb craft 合成时不再递归分解，直接按原料处理。",
                        "格式为注册名，例如 \"minecraft:slime_ball\"、\"create:wheat_flour\"。",
                        "修改后执行 /ccb reload 热加载生效。")
                .defineList(
                        "forceRawItems",
                        List.of(
                                "minecraft:slime_ball",
                                "minecraft:andesite",
                                "create:andesite_alloy"
                        ),
                        s -> s instanceof String);

        // Defaults to true, so items in the creative "ingredients" tab count as raw unless this is
        // turned off.
        FORCE_RAW_CREATIVE_INGREDIENTS = b
                .comment(
                        "是否默认把创造物品栏\"原材料\"分类（minecraft:ingredients）的所有物品也当作基础原料。",
                        "开启后 /ccb expand 展开与 /ccb craft 合成时，这些物品不再递归向下分解（与 forceRawItems 效果相同），",
                        "无需手动一个个列进 forceRawItems。改后执行 /ccb reload 生效。")
                .define("forceRawCreativeIngredients", true);

        // Entries are tried top to bottom, and the first pattern that matches decides the
        // candidate. For example, "minecraft:oak*" makes any wooden-product tag resolve to an oak
        // item.
        PREFERRED_ITEMS = b
                .comment(
                        "多选原料（tag/多值原料）的\"同类优先项\"。支持 * 通配符，位置任意（glob 语义）。",
                        "按列表从上到下匹配：第一个命中的条目所对应的候选无条件胜出，压过其他一切规则。",
                        "默认 [\"minecraft:oak*\", \"minecraft:stripped_oak*\", \"create:cardboard\", \"create:*_sheet\", \"create:framed_glass\"]：",
                        "任意木制品一律按橡木计算；Create 的纸板/各类板材/框格玻璃也各取其指定项。",
                        "原版多组\"任意木制品\"tag 的首项并非橡木（如 wooden_trapdoors/fence_gates 首项是金合欢、",
                        "logs 首项是深色橡木），故需要此偏好，行为不随数据包 tag 顺序漂移。",
                        "通配符注意：不要写 \"*oak*\"，它会连深色橡木 dark_oak* 一起命中。",
                        "未命中本列表的多选原料，依旧按数据包 tag 原顺序取第一个（本模组不改动）。",
                        "对其他类别的多选原料同样生效，例如列 \"minecraft:white_wool\" 可让任意羊毛取白色。",
                        "格式为物品注册名，可含 *，例如 \"minecraft:oak*\"、\"minecraft:*_planks\"、\"create:*_casing\"。",
                        "改后执行 /ccb reload 生效。")
                .defineList(
                        "preferredItems",
                        List.of(
                                "minecraft:oak*",
                                "minecraft:stripped_oak*",
                                "create:cardboard",
                                "create:*_sheet",
                                "create:framed_glass"
                        ),
                        s -> s instanceof String);

        // defineInRange keeps the value between 1 and 64, which matches the 64-item limit of the
        // result slot.
        MACRO_MAX_SETS_PER_PACKET = b
                .comment(
                        "GUI 宏每轮 JEI 定量摆盘的组数上限（1-64）。",
                        "一包可摆多组并一次取走产物，越大合成越快；结果槽最多放 64 个产物。",
                        "若原料散在多个背包格导致定量失败，宏会自动退回每轮 1 组。",
                        "修改后重启或 /reload 生效。")
                .defineInRange("macroMaxSetsPerPacket", 64, 1, 64);

        // Allowed range is 1 to 10, where 1 is the fastest waiting.
        MACRO_TICK_WAIT = b
                .comment(
                        "GUI 宏全局等待倍率（1-10）。",
                        "1=最快（默认）；2=两倍等待，更稳但更慢。",
                        "修改后重启或 /reload 生效。")
                .defineInRange("macroTickWait", 1, 1, 10);

        // Stored as an enum of CraftDebugLog.Mode with FAILURE as the default. A JVM system
        // property can override it through ConfigEvents.
        DEBUG_LOG_MODE = b
                .comment(
                        "自动合成 DEBUG 日志的落盘策略：OFF / FAILURE / ALWAYS（不区分大小写）。",
                        "OFF=完全不采集，零开销；",
                        "FAILURE=仅合成失败时落盘（默认，日常用这个）；",
                        "ALWAYS=每次合成都落盘（排查期用，会有性能开销与磁盘占用，查完记得改回 FAILURE）。",
                        "注意：客户端发请求（CLIENT_REQUEST）与手动 /ccb debug（MANUAL）不算\"失败\"，FAILURE 档下仍会落盘。",
                        "日志写到 <游戏目录>/logs/createclipboardbox/：单人游戏是 .minecraft/logs/createclipboardbox/，",
                        "服务器就是【服务端根目录】下的 logs/createclipboardbox/。每次落盘两个文件：",
                        "craft-<时间>-<序号>-<原因>.log（人读）与同名 .nbt.gz（完整 NBT，可回灌复现）。",
                        "临时覆盖：JVM 参数 -Dcreateclipboardbox.debugLog=ALWAYS（或 FAILURE/OFF）优先于本配置，",
                        "不用改文件就能在服务器上临时开诊断；去掉该 JVM 参数即恢复按本配置走。",
                        "修改后执行 /ccb reload 热加载生效。")
                .defineEnum("debugLogMode", CraftDebugLog.Mode.FAILURE);

        // build() must run after every define call, because the spec only holds the values defined
        // before it.
        SPEC = b.build();
    }

    /**
     * Private constructor: the class only holds static config values.
     */
    private Config() {}
}
