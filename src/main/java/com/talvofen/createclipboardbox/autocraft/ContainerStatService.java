/*
 * Checks a clipboard's entries against a container's contents on the server side. readAndStat
 * first reads copies of the container stacks with readContainer. It then passes them to
 * statClipboard, which runs the pure compute step on the clipboard pages and writes the result
 * back onto the clipboard stack in place. Stock is shared across entries: compute keeps a running
 * total per item, so two entries for the same item never count the same units twice. Entries are
 * checked or reduced in amount but never removed. Every outcome is reported to the player as a
 * message.
 */
package com.talvofen.createclipboardbox.autocraft;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 容器统计：读取容器内的物品，并据此勾选或减量剪贴板上的缺料条目。
 */
public final class ContainerStatService {

    private ContainerStatService() {}

    /** 判定玩家能否接触容器时额外放宽的距离。 */
    private static final double INTERACTION_MARGIN = 20.0D;

    // ── 扫描 ──

    /**
     * 扫描指定容器的物品清单（服务端）。
     *
     * @return 成功 → 非空物品的副本列表；失败（未加载 / 不可接触 / 非物品容器）→ {@code null}。
     *         空容器返回空列表。
     */
    public static List<ItemStack> readContainer(ServerLevel level, Player player, BlockPos pos) {
        // Returns early for an unloaded position, before any capability lookup touches it.
        if (!level.isLoaded(pos)) {
            return null;
        }
        if (!player.canInteractWithBlock(pos, INTERACTION_MARGIN)) {
            return null;
        }
        // The null side asks for the block's item handler without choosing a face.
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (handler == null) {
            return null;
        }
        List<ItemStack> contents = new ArrayList<>();
        int slots = handler.getSlots();
        for (int i = 0; i < slots; i++) {
            ItemStack s = handler.getStackInSlot(i);
            if (!s.isEmpty()) {
                // Copies are stored, so the result is independent of the container's live stacks.
                contents.add(s.copy());
            }
        }
        return contents;
    }

    // ── 统计 ──

    /**
     * 对照 contents 更新玩家背包中某槽位的剪贴板：
     * 数量够的条目勾选，数量不足的就地减量。不删除条目；有变化才写回。
     *
     * @return {checked, updated}（均 ≥ 0），槽位不是剪贴板返回 null。两者之和为 0 表示无变化（未写回）。
     */
    public static int[] statClipboard(Player player, int clipboardSlot, List<ItemStack> contents) {
        // The stack is taken from the inventory and later changed in place, so the result lands
        // directly in that slot.
        ItemStack clipboard = player.getInventory().getItem(clipboardSlot);
        if (!ClipboardIO.isClipboard(clipboard)) {
            return null;
        }
        StatResult result = compute(ClipboardEntry.readAll(clipboard), contents);
        // When nothing changed, the item is left untouched and {0, 0} is returned.
        if (!result.changed()) {
            return new int[]{0, 0};
        }
        // Page number, read-only flag and copied values are kept from the existing content. Only
        // the pages change, and the type is set to WRITTEN.
        ClipboardContent old = clipboard.getOrDefault(AllDataComponents.CLIPBOARD_CONTENT,
                ClipboardContent.EMPTY);
        ClipboardContent updated = new ClipboardContent(ClipboardOverrides.ClipboardType.WRITTEN,
                result.pages(), old.readOnly(), old.previouslyOpenedPage(), old.copiedValues());
        clipboard.set(AllDataComponents.CLIPBOARD_CONTENT, updated);
        return new int[]{result.checked(), result.updated()};
    }

    // ── 计算（不删除条目） ──

    /** 一次统计的结果。 */
    public record StatResult(List<List<ClipboardEntry>> pages, int checked, int updated) {
        /** 本次有无任何实际变化（勾选总数 + 减量总数 > 0）。 */
        public boolean changed() {
            // Both counts start at 0 and only go up, so their sum is positive exactly when some
            // entry changed.
            return checked + updated > 0;
        }
    }

    /**
     * 统计的纯逻辑部分：由旧页面 + 容器内容算出新页面与计数，不触碰世界。
     *
     * <p>对未勾选且图标非空的条目，统计容器内与图标物品及组件相同的总数 {@code have}（扣掉前面同物品条目已抵扣的件数）：
     * <ul>
     * <li>{@code have <= 0}：无变化；</li>
     * <li>{@code have >= itemAmount}：勾选；</li>
     * <li>{@code have < itemAmount}：{@code itemAmount -= have}，并重建 text。</li>
     * </ul>
     * 已勾选与无图标的条目原样复制。
     */
    public static StatResult compute(List<List<ClipboardEntry>> pages, List<ItemStack> contents) {
        List<List<ClipboardEntry>> resultPages = new ArrayList<>(pages.size());
        int checked = 0;
        int updated = 0;
        // Holds the units of each item already claimed by earlier entries, in page order and then
        // entry order across all pages.
        Map<RecipeUtils.StackKey, Integer> used = new HashMap<>();
        for (List<ClipboardEntry> page : pages) {
            List<ClipboardEntry> newPage = new ArrayList<>(page.size());
            for (ClipboardEntry e : page) {
                ClipboardEntry copy = copyEntry(e);
                if (!e.checked && !e.icon.isEmpty()) {
                    // Worked example: with 100 iron in the container, an entry needing 64 sees
                    // have = 100 and is checked, and used becomes 64. A later entry needing 50
                    // sees have = 36 and drops to 14, and used becomes 100. A third entry sees
                    // have = 0 and is left as it is.
                    int have = countIn(contents, e.icon) - used.getOrDefault(RecipeUtils.key(e.icon), 0);
                    if (have > 0) {
                        // Claims at most the entry's own amount, so any surplus stays available to
                        // later entries for the same item.
                        used.merge(RecipeUtils.key(e.icon), Math.min(have, e.itemAmount), Integer::sum);
                        if (have >= e.itemAmount) {
                            copy.checked = true;
                            checked++;
                        } else {
                            copy.itemAmount = e.itemAmount - have;
                            // The text is rebuilt so the shown count and stack split match the
                            // reduced amount.
                            copy.text = ClipboardIO.entryText(copy.icon, copy.itemAmount);
                            updated++;
                        }
                    }
                }
                newPage.add(copy);
            }
            resultPages.add(newPage);
        }
        return new StatResult(resultPages, checked, updated);
    }

    /** 逐字段复制条目；有图标时才复制图标与数量。 */
    private static ClipboardEntry copyEntry(ClipboardEntry e) {
        // The text is always copied, but the icon and amount are copied only when an icon is
        // present, so entries without an icon keep the defaults of a new entry.
        ClipboardEntry copy = new ClipboardEntry(e.checked, e.text.copy());
        if (!e.icon.isEmpty()) {
            copy.displayItem(e.icon.copy(), e.itemAmount);
        }
        return copy;
    }

    /** 容器内与 icon 物品+组件相同的 stack 总数。 */
    private static int countIn(List<ItemStack> contents, ItemStack icon) {
        int total = 0;
        for (ItemStack s : contents) {
            // Matching needs the same item and the same components. Stack count is ignored, so the
            // counts of all matching stacks add up.
            if (ItemStack.isSameItemSameComponents(s, icon)) {
                total += s.getCount();
            }
        }
        return total;
    }

    // ── 入口 ──

    /**
     * 读取指定位置的容器并据此统计玩家某槽位的剪贴板。
     * 成功或失败都以消息反馈给玩家。
     */
    public static void readAndStat(ServerPlayer player, BlockPos pos, int clipboardSlot) {
        List<ItemStack> contents = readContainer(player.serverLevel(), player, pos);
        if (contents == null) {
            // Failures are shown on the action bar (overlay true), while results go to chat
            // (overlay false).
            player.displayClientMessage(Component.literal("检测失败：目标不是容器、未加载或距离过远。"), true);
            return;
        }
        int[] result = statClipboard(player, clipboardSlot, contents);
        if (result == null) {
            player.displayClientMessage(Component.literal("检测失败：剪贴板槽位无效。"), true);
            return;
        }
        // A sum of 0 means compute found nothing to change, so nothing was written back.
        if (result[0] + result[1] == 0) {
            player.displayClientMessage(Component.literal("剪贴板统计：容器内没有可抵扣的原料。"), false);
            return;
        }
        player.displayClientMessage(Component.literal(
                "剪贴板统计：勾选 " + result[0] + " 条，更新 " + result[1] + " 条。"), false);
    }
}
