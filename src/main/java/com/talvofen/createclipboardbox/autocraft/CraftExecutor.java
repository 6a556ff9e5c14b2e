/*
 * Runs server-side auto-crafting for a clipboard checklist. It checks the bound container
 * positions sent with a request, then reads the main-hand clipboard. For each unchecked entry it
 * estimates how many items the input stock plus recursive crafting can yield, pulls materials out
 * of the input containers, crafts intermediates on the way down, and gathers products in an output
 * pool that is deposited into the output containers, with overflow given to the player. Fully
 * produced entries are checked and written back, and offhand entries are checked against the input
 * scan taken before crafting. A per-thread budget, opened by enterBudget and closed by exitBudget
 * around each entry point, caps how many alternative recipes are tried, and an optional debug
 * session records each phase without affecting the outcome.
 */
package com.talvofen.createclipboardbox.autocraft;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.CreateClipboardBox;
import com.talvofen.createclipboardbox.debug.CraftDebugLog;
import com.talvofen.createclipboardbox.debug.CraftDiagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class CraftExecutor {

	// 递归合成/估算的最大深度
	private static final int MAX_DEPTH = 20;
	/**
	 * Largest number of input positions, or of output positions, that a remote request may carry.
	 */
	private static final int MAX_REMOTE_POSITIONS_PER_ROLE = 64;
	/**
	 * Largest combined count of input and output positions in one request.
	 */
	private static final int MAX_REMOTE_POSITIONS_TOTAL = 128;
	/**
	 * Extra distance passed to canInteractWithBlock, widening the player's normal block reach for
	 * bound containers.
	 */
	private static final double REMOTE_INTERACTION_MARGIN = 20.0;

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private CraftExecutor() {}

	// ---- 服务端执行入口：按请求携带的绑定位置与偏好执行合成 ----
	public static void doCraftRemote(ServerPlayer player, List<BlockPos> inputs, List<BlockPos> outputs,
			List<String> forcedRawIds, List<String> preferredItems) {
		// Defaults the branch to "server-mod", so this overload always runs binding validation
		// before crafting.
		doCraftRemote(player, inputs, outputs, forcedRawIds, preferredItems, "server-mod");
	}

	public static void doCraftRemote(ServerPlayer player, List<BlockPos> inputs, List<BlockPos> outputs,
			List<String> forcedRawIds, List<String> preferredItems, String branch) {
		// Only the "server-mod" branch is validated here; any other branch string, such as the
		// "singleplayer" one from doCraftServer, goes straight to crafting.
		if ("server-mod".equals(branch) && !validateRemoteBindings(player, inputs, outputs)) {
			return;
		}
		// 调试：在进入真正合成前记录「服务端收到的合成请求」，采集失败不影响合成。
		CraftDebugLog.Session dbg = null;
		// The request is recorded inside its own try, so a recording failure only leaves dbg null
		// and crafting still runs.
		if (CraftDebugLog.isEnabled()) {
			try {
				dbg = recordRemoteRequest(player, branch, inputs, outputs, forcedRawIds, preferredItems);
			} catch (Throwable t) {
				dbg = null;
				CreateClipboardBox.LOGGER.warn("[CCB-DEBUG] 记录合成请求失败（不影响合成）：{}", t.toString());
			}
		}
		try {
			// Null lists become empty collections, and fresh copies are passed on; the HashSet
			// also drops duplicate forced IDs.
			doCraft(player, inputs, outputs,
					new java.util.HashSet<>(forcedRawIds == null ? List.of() : forcedRawIds),
					new ArrayList<>(preferredItems == null ? List.of() : preferredItems),
					dbg);
		} catch (Exception e) {
			// Any Exception from crafting is logged, its message is shown to the player in chat,
			// and it is recorded in the debug log when logging is active; Errors are not caught
			// here.
			com.talvofen.createclipboardbox.CreateClipboardBox.LOGGER.error("Auto-craft failed", e);
			player.displayClientMessage(Component.literal("自动合成出错：" + e.getMessage()), false);
			// Errors raised while writing the exception into the session are ignored so that the
			// original failure is what the player sees.
			if (dbg != null) {
				try {
					dbg.throwable("exception", e);
					dbg.line("合成因异常中断：" + e.getClass().getName() + ": " + e.getMessage());
					dbg.finish("EXCEPTION");
				} catch (Throwable ignored) {}
			} else if (CraftDebugLog.wouldWrite("EXCEPTION")) {
				// 请求上下文采集失败时 dbg 为 null：只在确实会写盘时才重新创建一个会话记录异常。
				CraftDebugLog.begin("server-craft").player(player)
						.throwable("exception", e).line("合成因异常中断（请求上下文未采集成功）").finish("EXCEPTION");
			}
		}
	}

	private static boolean validateRemoteBindings(ServerPlayer player, List<BlockPos> inputs, List<BlockPos> outputs) {
		// Missing arguments reject the request; the chat message is skipped when there is no
		// player to send it to.
		if (player == null || inputs == null || outputs == null) {
			if (player != null) {
				player.displayClientMessage(Component.literal("自动合成请求无效：绑定数据缺失。"), false);
			}
			return false;
		}
		// The long cast keeps the sum from overflowing int; any list over its per-role cap, for
		// example 65 inputs, rejects the whole request.
		if (inputs.size() > MAX_REMOTE_POSITIONS_PER_ROLE
				|| outputs.size() > MAX_REMOTE_POSITIONS_PER_ROLE
				|| (long) inputs.size() + outputs.size() > MAX_REMOTE_POSITIONS_TOTAL) {
			player.displayClientMessage(Component.literal("自动合成请求被拒绝：绑定容器数量过多。"), false);
			CreateClipboardBox.LOGGER.warn("拒绝远程自动合成请求：绑定容器数量过多（input={}, output={}）。",
					inputs.size(), outputs.size());
			return false;
		}
		ServerLevel level = player.serverLevel();
		// One seen set is shared by both lists, so a position bound as both input and output
		// counts as a duplicate and is rejected.
		java.util.Set<BlockPos> seen = new java.util.HashSet<>();
		if (!validateRemotePositionList(player, level, inputs, "input", seen)
				|| !validateRemotePositionList(player, level, outputs, "output", seen)) {
			return false;
		}
		return true;
	}

	private static boolean validateRemotePositionList(ServerPlayer player, ServerLevel level,
			List<BlockPos> positions, String role, java.util.Set<BlockPos> seen) {
		// Checks run in the order null-or-duplicate, chunk loaded, then within reach; the first
		// failing position sends a message, logs its role and index or position, and stops
		// validation.
		for (int i = 0; i < positions.size(); i++) {
			BlockPos pos = positions.get(i);
			if (pos == null || !seen.add(pos)) {
				player.displayClientMessage(Component.literal("自动合成请求被拒绝：绑定坐标无效或重复。"), false);
				CreateClipboardBox.LOGGER.warn("拒绝远程自动合成请求：{}[{}] 坐标无效或重复。", role, i);
				return false;
			}
			if (!level.isLoaded(pos)) {
				player.displayClientMessage(Component.literal("自动合成请求被拒绝：绑定容器所在区块未加载。"), false);
				CreateClipboardBox.LOGGER.warn("拒绝远程自动合成请求：{} {} 所在区块未加载。", role, pos);
				return false;
			}
			if (!player.canInteractWithBlock(pos, REMOTE_INTERACTION_MARGIN)) {
				player.displayClientMessage(Component.literal("自动合成请求被拒绝：绑定容器超出交互范围。"), false);
				CreateClipboardBox.LOGGER.warn("拒绝远程自动合成请求：{} {} 超出交互范围。", role, pos);
				return false;
			}
		}
		return true;
	}

	private static com.talvofen.createclipboardbox.debug.CraftDebugLog.Session recordRemoteRequest(ServerPlayer player, String branch,
			List<BlockPos> inputs, List<BlockPos> outputs, List<String> forcedRawIds, List<String> preferredItems) {
		// Builds a debug session holding a request node with the branch label, both position
		// lists, the forced and preferred lists, and a one-line count summary.
		var s = CraftDebugLog.begin("server-request-received");
		s.player(player);
		var req = s.node("request");
		req.putString("branch", "singleplayer".equals(branch)
				? "singleplayer（集成服务端直操作）" : "server-mod（服务端收到 CraftRequestPayload）");
		posList(req, "inputs", inputs);
		posList(req, "outputs", outputs);
		strList(req, "forcedRawIds", forcedRawIds);
		strList(req, "preferredItems", preferredItems);
		s.line("服务端收到合成请求：input " + size(inputs) + " 个、output " + size(outputs)
				+ " 个、强制原料 " + size(forcedRawIds) + " 项、优先项 " + size(preferredItems) + " 项");
		return s;
	}

	/**
	 * Null-tolerant size so that the summary line works when the caller passed null lists.
	 */
	private static int size(List<?> l) { return l == null ? 0 : l.size(); }

	private static void posList(net.minecraft.nbt.CompoundTag owner, String key, List<BlockPos> positions) {
		var l = new net.minecraft.nbt.ListTag();
		if (positions != null) {
			for (BlockPos p : positions) {
				var t = new net.minecraft.nbt.CompoundTag();
				// A null position is written with only the pos key and no x, y or z values.
				t.putString("pos", p == null ? "" : p.toShortString());
				if (p != null) {
					t.putInt("x", p.getX());
					t.putInt("y", p.getY());
					t.putInt("z", p.getZ());
				}
				l.add(t);
			}
		}
		owner.put(key, l);
	}

	private static void strList(net.minecraft.nbt.CompoundTag owner, String key, List<String> values) {
		var l = new net.minecraft.nbt.ListTag();
		if (values != null) {
			// Values are copied in list order, so the logged order matches the request.
			for (String v : values) {
				l.add(net.minecraft.nbt.StringTag.valueOf(v));
			}
		}
		owner.put(key, l);
	}

	public static void doCraftServer(ServerPlayer player) {
		// Positions come from BinderStore and preferences from RecipeUtils; the "singleplayer"
		// branch skips the remote binding checks.
		doCraftRemote(player, positionsOf(BinderStore.Role.INPUT), positionsOf(BinderStore.Role.OUTPUT),
				new ArrayList<>(RecipeUtils.getForcedRawIds()), RecipeUtils.getRequestPreferredItems(), "singleplayer");
	}

	private static void doCraft(ServerPlayer player, List<BlockPos> inputs, List<BlockPos> outputs,
			java.util.Set<String> forcedRaw, List<String> preferredItems,
			com.talvofen.createclipboardbox.debug.CraftDebugLog.Session dbg) {
		// The finally block always closes the budget scope, even when crafting throws, so the
		// thread-local counter cannot stay behind.
		enterBudget();
		try {
			doCraftInner(player, inputs, outputs, forcedRaw, preferredItems, dbg);
		} finally {
			exitBudget();
		}
	}

	/**
	 * 候选评估预算按线程圈定：最外层进入时分配完整预算，嵌套进入只增加层数，
	 * 最外层退出时清除。
	 */
	private static void enterBudget() {
		int[] b = candidateBudget.get();
		// The array holds {remaining evaluations, nesting depth}; only the outermost call
		// allocates MAX_CANDIDATE_EVALS, so nested public entry points share one pool.
		if (b == null) candidateBudget.set(new int[]{MAX_CANDIDATE_EVALS, 1});
		else b[1]++;
	}

	private static void exitBudget() {
		int[] b = candidateBudget.get();
		// An exit without a matching enter is ignored.
		if (b == null) return;
		// When the depth drops to zero the value is removed, so the next top-level craft starts
		// with a full budget.
		if (--b[1] <= 0) candidateBudget.remove();
	}

	private static void doCraftInner(ServerPlayer player, List<BlockPos> inputs, List<BlockPos> outputs,
			java.util.Set<String> forcedRaw, List<String> preferredItems,
			com.talvofen.createclipboardbox.debug.CraftDebugLog.Session dbg) {
		ServerLevel level = player.serverLevel();
		// 确保已收集创造物品栏的原材料分类
		RecipeUtils.ensureCreativeIngredients(level.registryAccess());
		RecipeManager rm = level.getRecipeManager();
		RegistryAccess regs = level.registryAccess();
		// The recipe list is fetched once and reused by every estimate and every execution in this
		// craft.
		List<CraftingRecipe> recipes = RecipeUtils.getCraftingRecipes(rm);
		if (dbg != null) {
			dbg.put("recipeCount", recipes.size());
			dbg.put("creativeIngredientCount", RecipeUtils.creativeIngredientCount());
			dbg.put("forcedRawCount", forcedRaw == null ? 0 : forcedRaw.size());
			dbg.put("preferredItemCount", preferredItems == null ? 0 : preferredItems.size());
			try { dbg.put("dimension", level.dimension().location().toString()); } catch (Throwable ignored) {}
			// ---- 已知故障模式体检（纯只读）----
			suspectWarnings(dbg, forcedRaw, preferredItems);
		}

		// The main hand is read on the server at execution time, not from the request.
		ItemStack main = player.getMainHandItem();
		if (!ClipboardIO.isClipboard(main)) {
			player.displayClientMessage(Component.literal("主手需要手持成品剪贴板（create:clipboard）。"), false);
			if (dbg != null) {
				dbg.line("失败：主手不是剪贴板（实际主手=" + com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(main)
						+ "）。服务端读的是玩家**当前**主手，请确认手上拿的是成品清单。");
				recordClipboards(dbg, main, player.getOffhandItem(), regs);
				dbg.finish("NO_CLIPBOARD");
			}
			return;
		}
		// 把主手/副手剪贴板快照进诊断日志
		if (dbg != null) recordClipboards(dbg, main, player.getOffhandItem(), regs);

		// Empty binding lists stop the craft before any container is looked up.
		if (inputs.isEmpty() || outputs.isEmpty()) {
			player.displayClientMessage(Component.literal("请先 /ccb bind input 与 /ccb bind output 绑定容器。"), false);
			if (dbg != null) {
				dbg.line("失败：绑定为空（input " + inputs.size() + " 个，output " + outputs.size()
						+ " 个）。BinderStore 是**客户端**内存，服务端只能靠请求包携带 —— 若客户端显示已绑定而这里为空，说明请求包没带上位置。");
				dbg.finish("NO_BINDING");
			}
			return;
		}
		// collectHandlers 跳过未加载或没有 ItemHandler 的绑定；全部不可用时直接中止。
		List<IItemHandler> inputHandlers = collectHandlers(level, inputs);
		List<IItemHandler> outputHandlers = collectHandlers(level, outputs);
		// Input containers are recorded before the availability check; output containers are
		// recorded either in the input-failure path or once both lists have passed.
		if (dbg != null) recordContainers(dbg, level, "input", inputs, inputHandlers);
		if (inputHandlers.isEmpty()) {
			player.displayClientMessage(Component.literal("input 容器不可用（未加载或无物品槽）。"), false);
			if (dbg != null) {
				dbg.line("失败：input 容器全部不可用（绑定 "
						+ inputs.size() + " 个，可用 0 个）。最常见原因是**区块未加载** —— 只记录不加载，请站到容器附近或让区块常加载。");
				recordContainers(dbg, level, "output", outputs, outputHandlers); // 状态快照
				dbg.finish("CONTAINER_UNAVAILABLE");
			}
			return;
		}
		if (outputHandlers.isEmpty()) {
			player.displayClientMessage(Component.literal("output 容器不可用（未加载或无物品槽）。"), false);
			if (dbg != null) {
				dbg.line("失败：output 容器全部不可用（绑定 " + outputs.size() + " 个，可用 0 个）。");
				dbg.finish("CONTAINER_UNAVAILABLE");
			}
			return;
		}
		if (dbg != null) recordContainers(dbg, level, "output", outputs, outputHandlers);

		// ---- 第一阶段：扫描 input 库存 ----
		Map<RecipeUtils.StackKey, Integer> inputTotal = scanInputs(inputHandlers);
		// ---- 第二阶段：汇总需求并尽可能合成 ----
		List<List<ClipboardEntry>> mainPages = copyPages(ClipboardEntry.readAll(main));
		// Insertion-ordered maps keep deposit order and the missing-materials list in clipboard
		// order.
		Map<RecipeUtils.StackKey, Integer> outputPool = new LinkedHashMap<>();
		Map<RecipeUtils.StackKey, Integer> missing = new LinkedHashMap<>();
		int craftedProducts = 0, fullyCrafted = 0, unable = 0;

		// 诊断用累积（仅 dbg != null 时填充）
		var plan = dbg == null ? null : dbg.node("plan");
		var productRows = plan == null ? null : new net.minecraft.nbt.ListTag();
		if (plan != null) plan.put("products", productRows);
		// 瓶颈摘要（仅 dbg != null 时写入调试日志）
		List<String> shortfallLines = new ArrayList<>();
		// 游戏内可读的瓶颈：blocker=null 表示本品有配方但产出不足；blocker 非空指出卡住目标的原料
		List<Bottleneck> shortfallChat = new ArrayList<>();

		for (List<ClipboardEntry> page : mainPages) {
			for (ClipboardEntry e : page) {
				// Entries that are already checked, have no icon, or have a non-positive amount
				// are skipped.
				if (e.checked || e.icon.isEmpty() || e.itemAmount <= 0) continue;
				ItemStack icon = e.icon;
				int needed = e.itemAmount;

				// 合成上限 = input 现有 + 可合成产出量（递归算，含中间产物）；按前面条目用剩的库存重新扫描
				Map<RecipeUtils.StackKey, Integer> stock = scanInputs(inputHandlers);
				// The estimate counts items already in input plus what recipes can make, using a
				// fresh visited set per entry. For example, needing 10 with 3 in stock and
				// materials for one craft of a 4-output recipe gives maxCraft 7, so toCraft is 7.
				int maxCraft = maxObtainable(icon, stock, new java.util.HashSet<>(), 0,
						recipes, regs, forcedRaw, preferredItems);
				int toCraft = Math.min(needed, maxCraft);
				if (toCraft <= 0) {
					// 一个都造不出来：记录缺少哪些原料
					unable++;
					{
						List<com.talvofen.createclipboardbox.debug.CraftDiagnostics.Shortfall> why;
						// A failure in the diagnostics falls back to an empty reason list so the
						// craft continues.
						try { why = com.talvofen.createclipboardbox.debug.CraftDiagnostics.explain(
								icon, needed, stock, recipes, regs, forcedRaw, preferredItems); }
						catch (Throwable t) { why = List.of(); }
						var row = productRow(icon, needed, maxCraft, 0, 0, "unable（可合成量=0）");
						net.minecraft.nbt.ListTag whyTag = new net.minecraft.nbt.ListTag();
						for (var sf : why) {
							var st = new net.minecraft.nbt.CompoundTag();
							st.putString("item", sf.itemId());
							st.putInt("needed", sf.needed());
							st.putInt("available", sf.available());
							st.putInt("deficit", sf.deficit());
							st.putBoolean("truncated", sf.truncated());
							whyTag.add(st);
							// Both shortfall lists are capped at 40 rows, whatever the number of
							// entries.
							if (shortfallLines.size() < 40)
								shortfallLines.add(com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(icon)
										+ " ← " + sf);
							if (shortfallChat.size() < 40)
								shortfallChat.add(new Bottleneck(icon, sf.needed(), sf.available(), sf.truncated(), sf));
						}
						row.put("shortfall", whyTag);
						if (productRows != null) productRows.add(row);
					}
					continue;
				}

				// Only toCraft is requested with a fresh path and depth 0; produced can still fall
				// short if execution finds less material than the estimate assumed.
				int produced = craftProduct(icon, toCraft, inputHandlers, outputPool, missing,
						new ArrayList<>(), 0, recipes, regs, forcedRaw, preferredItems);
				craftedProducts++;
				// An entry counts as full only when output reaches the amount written on the
				// clipboard, not merely toCraft.
				boolean full = produced >= needed;
				if (full) {
					fullyCrafted++;
				} else {
					if (shortfallLines.size() < 40)
						shortfallLines.add(com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(icon)
								+ " 需 " + needed + "，实际产出 " + produced);
					if (shortfallChat.size() < 40)
						shortfallChat.add(new Bottleneck(icon, needed, produced, false, null));
				}
				if (productRows != null)
					productRows.add(productRow(icon, needed, maxCraft, toCraft, produced,
							full ? "OK" : "产出不足（" + produced + "/" + needed + "）"));
				// 只有完全补齐的成品才打勾；未满的保持原状，可对剩余量再合成一次。
				if (full) e.checked = true;
			}
		}

		// ---- 第三阶段：产物批量回填 output（溢出给玩家） ----
		Map<RecipeUtils.StackKey, Integer> overflow = new LinkedHashMap<>();
		// Deposit runs once for the whole pool after all entries, and whatever does not fit is
		// collected per item in overflow.
		int deposited = deposit(outputPool, outputHandlers, overflow);
		for (Map.Entry<RecipeUtils.StackKey, Integer> ov : overflow.entrySet()) {
			// Overflow is split into max-size stacks and given to the player, with anything the
			// inventory cannot take dropped.
			giveOrDrop(player, ov.getKey().output(), ov.getValue());
		}

		// ---- 第四阶段：写回主手剪贴板打勾 ----
		writeBackClipboard(main, mainPages);

		// ---- 副手：按「现有可用量」判定材料是否达标（勾选），不做合成 ----
		ItemStack off = player.getOffhandItem();
		// The offhand is compared against the scan taken before crafting, so materials this craft
		// consumed still count toward its checks.
		if (ClipboardIO.isClipboard(off)) checkOffhandByAvailability(off, inputTotal);

		MutableComponent feedback = Component.literal("自动合成完成：")
				.append(String.valueOf(craftedProducts)).append(" 种成品（其中 " + fullyCrafted + " 种全部完成），"
						+ deposited + " 件产物放入 output");
		if (unable > 0) feedback.append(Component.literal("；" + unable + " 种因原料不足未合成")
				.withStyle(ChatFormatting.RED));
		if (!missing.isEmpty()) {
			feedback.append(Component.literal("；缺少原料：").withStyle(ChatFormatting.RED));
			int shown = 0;
			for (Map.Entry<RecipeUtils.StackKey, Integer> m : missing.entrySet()) {
				if (shown++ >= 5) break;
				feedback.append(Component.translatable(m.getKey().output().getDescriptionId())
								.withStyle(ChatFormatting.GOLD))
						.append(Component.literal(" x" + m.getValue() + "  ").withStyle(ChatFormatting.RED));
			}
			if (missing.size() > 5) feedback.append(Component.literal("等 " + missing.size() + " 种")
					.withStyle(ChatFormatting.RED));
		}
		// 有成品未能合成时，显示最多 3 条瓶颈（名字 + 缺口量）
		if (unable > 0 && !shortfallChat.isEmpty()) {
			feedback.append(Component.literal("；瓶颈：").withStyle(ChatFormatting.RED));
			int shown = 0;
			for (Bottleneck b : shortfallChat) {
				if (shown++ >= 3) break;
				feedback.append(b.toChat());
			}
		}
		player.displayClientMessage(feedback, false);

		if (dbg != null) {
			// plan is non-null whenever dbg is, since it was created from the same session.
			plan.putInt("craftedProducts", craftedProducts);
			plan.putInt("fullyCrafted", fullyCrafted);
			plan.putInt("unable", unable);
			plan.putInt("deposited", deposited);
			putIdCounts(plan, "missing", missing);
			putIdCounts(plan, "overflow", overflow);
			putIdCounts(plan, "outputPool", outputPool);
			putIdCounts(plan, "inputTotal", inputTotal);
			// 合成前扫描到的 input 库存
			var inputScanned = new net.minecraft.nbt.ListTag();
			for (Map.Entry<RecipeUtils.StackKey, Integer> en : inputTotal.entrySet()) {
				var t = new net.minecraft.nbt.CompoundTag();
				t.putString("item", com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(en.getKey().output()));
				t.putInt("scanned", en.getValue());
				inputScanned.add(t);
			}
			plan.put("inputScanned", inputScanned);

			dbg.line("结果：成品 " + craftedProducts + " 种（全部完成 " + fullyCrafted + " 种），"
					+ unable + " 种可合成量为 0，沉积 " + deposited + " 件"
					+ (missing.isEmpty() ? "" : "，缺料 " + missing.size() + " 种")
					+ (overflow.isEmpty() ? "" : "，溢出 " + overflow.size() + " 种"));
			for (String l : shortfallLines) dbg.line("瓶颈：" + l);
			if (!overflow.isEmpty()) dbg.line("output 放不下，已溢出到背包/掉落：" + overflow.size() + " 种");
			// ---- 采集收尾：合成后再记录一次 input 容器 ----
			recordContainers(dbg, level, "inputAfter", inputs, collectHandlers(level, inputs), false);
			// The reason code comes from reasonFor, whose order of checks decides which outcome is
			// reported.
			dbg.finish(reasonFor(craftedProducts, fullyCrafted, unable, missing, overflow));
		}
	}

	/** 单条瓶颈：目标 {@code product} 因 {@code blocker} 的缺口而未能足量产出。 */
	private record Bottleneck(ItemStack product, int need, int have, boolean truncated,
			CraftDiagnostics.Shortfall blocker) {
		/** 渲染为「成品名 ← 瓶颈名 需要N，实际只有M（缺k）」，物品名用 translatable。 */
		Component toChat() {
			// Every line starts with the product name and an arrow, whichever branch follows.
			MutableComponent c = itemName(product).append(Component.literal(" ← ").withStyle(ChatFormatting.GRAY));
			// A null blocker means the product had a recipe but produced less than needed, so only
			// the two numbers are shown.
			if (blocker == null) {
				// 本品有配方但产出仍不足 → 只显示数字
				return c.append(Component.literal("需 " + need + "，实际产出 " + have)
						.withStyle(ChatFormatting.GRAY)).append(SPACER);
			}
			// The depth hint appears if either the blocker or this row was marked truncated.
			return c.append(itemName(blocker.descId()))
					.append(Component.literal(" 需要 " + blocker.needed() + "，实际只有 "
							+ blocker.available() + "（缺 " + blocker.deficit() + "）"
							+ ((blocker.truncated() || truncated) ? " [深度受限，可能还有更深的原因]" : ""))
							.withStyle(ChatFormatting.GRAY)).append(SPACER);
		}
	}

	/**
	 * Two spaces appended after each bottleneck to separate consecutive entries in one chat line.
	 */
	private static final Component SPACER = Component.literal("  ").withStyle(ChatFormatting.GRAY);
	/**
	 * Total number of extra candidate evaluations per top-level scope; evaluating the first
	 * candidate of an item does not spend from it.
	 */
	private static final int MAX_CANDIDATE_EVALS = 4096;

	/** 物品名：按 {@link ItemStack#getDescriptionId()} 构造 translatable。 */
	private static MutableComponent itemName(ItemStack stack) {
		return itemName(stack == null ? null : stack.getDescriptionId());
	}

	private static MutableComponent itemName(String translationKey) {
		// A null, empty or "?" key yields an empty component, so no raw key is shown in chat.
		if (translationKey == null || translationKey.isEmpty() || "?".equals(translationKey)) {
			return Component.empty();
		}
		return Component.translatable(translationKey).withStyle(ChatFormatting.GOLD);
	}

	/** 本次合成结果的归因码。 */
	private static String reasonFor(int crafted, int fully, int unable,
			Map<RecipeUtils.StackKey, Integer> missing, Map<RecipeUtils.StackKey, Integer> overflow) {
		// Checks run in this order, so crafted 3 and fully 2 gives INCOMPLETE even when materials
		// are also missing, while crafted 3 and fully 3 with missing materials gives
		// MISSING_MATERIALS.
		if (crafted == 0) return "NOTHING_CRAFTED";   // 一个都没合成
		if (fully < crafted) return "INCOMPLETE";     // 部分合成
		if (!missing.isEmpty()) return "MISSING_MATERIALS";
		if (!overflow.isEmpty()) return "OVERFLOW";
		return "SUCCESS";
	}

	/** 已知故障模式体检（纯只读，不改行为）：命中时写一条提示进调试日志。 */
	private static void suspectWarnings(com.talvofen.createclipboardbox.debug.CraftDebugLog.Session dbg,
			java.util.Set<String> forcedRaw, List<String> preferredItems) {
		// Every check sits in one try; any failure just stops further hints.
		try {
			// 创造栏原材料页无收集 = 中间物会被继续拆解
			if (RecipeUtils.creativeIngredientCount() == 0) {
				dbg.line("⚠ 嫌疑1：创造物品栏「原材料」页收集数为 0 —— 本该当基础原料的中间物会被继续向下拆解，"
						+ "极可能报出玩家根本没备过的更基础原料。请检查 [CCB] 收集创造物品栏原材料分类 的日志。");
			}
			// 会话内的材料组合选择：/ccb expand 不含，/ccb craft 会用
			var variants = RecipeUtils.getVariantChoices();
			if (!variants.isEmpty()) {
				dbg.line("⚠ 嫌疑2：本会话已选过 " + variants.size() + " 个物品的材料组合 " + variants
						+ " —— /ccb expand 生成清单时**不含**这些选择，/ccb craft 合成时**会**用它们。"
						+ "若合成报「缺料」而清单与箱子对得上，就是这条不同源导致的（服务端读不到客户端的按物品记忆）。");
			}
			// 请求自带但不在配置默认里的优先项
			List<String> configured = RecipeUtils.getConfiguredPreferredItems();
			if (preferredItems != null) {
				List<String> extra = new ArrayList<>();
				// Extras are request entries that are absent from the configured list, compared by
				// exact string.
				for (String p : preferredItems) if (!configured.contains(p)) extra.add(p);
				if (!extra.isEmpty())
					dbg.line("注：请求携带了配置默认之外的族模式 " + extra + "（客户端会话选择），服务端将用它解析多选原料；"
							+ "请与 /ccb expand 生成清单时的解析结果对照。");
			}
			// 强制原料与配置偏好都为空：多半没拿到客户端配置
			if (forcedRaw != null && forcedRaw.isEmpty() && configured.isEmpty()
					&& RecipeUtils.creativeIngredientCount() == 0) {
				dbg.line("⚠ 强制原料集合与配置偏好**双双为空**：服务端很可能完全没拿到客户端配置，"
						+ "会退化成「每种中间物都往下拆」，必然大量报缺料。");
			}
		} catch (Throwable ignored) { /* 体检是辅助，绝不影响主流程 */ }
	}

	// ---- 诊断采集 helpers（仅 dbg != null 时调用）----

	/** 一行产品采集：含可得上限与实际产出。 */
	private static net.minecraft.nbt.CompoundTag productRow(ItemStack icon, int needed, int maxObtainable,
			int toCraft, int produced, String outcome) {
		// Builds one debug row per clipboard entry with needed, estimated, requested and produced
		// counts plus an outcome label.
		var row = new net.minecraft.nbt.CompoundTag();
		row.putString("item", com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(icon));
		row.putString("name", com.talvofen.createclipboardbox.debug.CraftDebugLog.safeName(icon));
		row.putInt("needed", needed);
		// 受递归深度上限影响，深层原料可能被截断
		row.putInt("maxObtainable", maxObtainable);
		row.putInt("toCraft", toCraft);
		row.putInt("produced", produced);
		row.putString("outcome", outcome);
		return row;
	}

	/** 把 StackKey→数量 写成供人读的 物品ID→数量。 */
	private static void putIdCounts(net.minecraft.nbt.CompoundTag owner, String key,
			Map<RecipeUtils.StackKey, Integer> byKey) {
		// Keys become item IDs, so two StackKeys with the same ID write to one key and the later
		// value replaces the earlier one.
		var t = new net.minecraft.nbt.CompoundTag();
		if (byKey != null)
			for (Map.Entry<RecipeUtils.StackKey, Integer> e : byKey.entrySet())
				t.putInt(com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(e.getKey().output()), e.getValue());
		owner.put(key, t);
	}

	/** 采集当前主/副手两本剪贴板的快照（应在写回前调用）。 */
	private static void recordClipboards(com.talvofen.createclipboardbox.debug.CraftDebugLog.Session dbg,
			ItemStack main, ItemStack off, RegistryAccess regs) {
		// A failure while snapshotting is written as a log line instead of being thrown.
		try {
			var c = dbg.node("clipboards");
			c.put("main", dbg.clipboardTag(main, regs));
			c.put("offhand", dbg.clipboardTag(off, regs));
			dbg.line("主手剪贴板=" + com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(main)
					+ "，副手=" + com.talvofen.createclipboardbox.debug.CraftDebugLog.itemId(off));
		} catch (Throwable t) { dbg.line("采集剪贴板失败：" + t); }
	}

	/** 采集一组容器位置（含区块加载 / 能力缺失情况）。 */
	private static void recordContainers(com.talvofen.createclipboardbox.debug.CraftDebugLog.Session dbg,
			ServerLevel level, String group, List<BlockPos> positions, List<IItemHandler> handlers) {
		// The default overload also records unavailable containers in the skipped list.
		recordContainers(dbg, level, group, positions, handlers, true);
	}

	/**
	 * @param recordSkipped 为 false 时只采可用容器，跳过不可用容器的详情采集
	 */
	private static void recordContainers(com.talvofen.createclipboardbox.debug.CraftDebugLog.Session dbg,
			ServerLevel level, String group, List<BlockPos> positions, List<IItemHandler> handlers,
			boolean recordSkipped) {
		try {
			// 多组共用同一个 containers 节点
			var containers = dbg.tag().contains("containers")
					? dbg.tag().getCompound("containers") : dbg.node("containers");
			var ok = new net.minecraft.nbt.ListTag();
			var skipped = new net.minecraft.nbt.ListTag();
			for (int i = 0; i < positions.size(); i++) {
				BlockPos pos = positions.get(i);
				boolean loaded;
				// A failing isLoaded call is treated as not loaded.
				try { loaded = level.isLoaded(pos); } catch (Throwable t) { loaded = false; }
				// 与 collectHandlers 同源：按 ItemHandler.BLOCK、无朝向解析
				net.neoforged.neoforge.items.IItemHandler handler = null;
				if (loaded) {
					try {
						handler = level.getCapability(
								net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos, null);
					} catch (Throwable ignored) {}
				}
				if (handler == null) {
					// With recordSkipped false, unavailable containers are left out entirely.
					if (!recordSkipped) continue;
					var t = new net.minecraft.nbt.CompoundTag();
					t.putString("role", group);
					t.putString("pos", pos.toShortString());
					t.putString("reason", !loaded
							? "区块未加载（isLoaded=false）→ 容器内容完全没参与合成"
							: "能力为空（该方块不是容器 / 未提供 ItemHandler）");
					var detail = dbg.containerTag(i, pos, level, null);
					// 直接并入原标签，保持扁平
					for (String k : detail.getAllKeys()) t.put(k, detail.get(k));
					skipped.add(t);
				} else {
					ok.add(dbg.containerTag(i, pos, level, handler));
				}
			}
			// A later call with the same group name replaces that group's list; the post-craft
			// snapshot uses its own "inputAfter" group.
			containers.put(group, ok);
			if (recordSkipped) {
				// 追加到同一个 skipped 列表
				var existing = containers.getList("skipped", net.minecraft.nbt.Tag.TAG_COMPOUND);
				existing.addAll(skipped);
				containers.put("skipped", existing);
			}
		} catch (Throwable t) { dbg.line("采集容器失败（" + group + "）：" + t); }
	}

	private static List<BlockPos> positionsOf(BinderStore.Role role) {
		List<BlockPos> list = new ArrayList<>();
		// Filters all bindings by role; the result follows the iteration order of the bindings
		// map.
		for (Map.Entry<BlockPos, BinderStore.Role> e : BinderStore.getBindings().entrySet()) {
			if (e.getValue() == role) list.add(e.getKey());
		}
		return list;
	}

	private static List<IItemHandler> collectHandlers(ServerLevel level, List<BlockPos> positions) {
		List<IItemHandler> handlers = new ArrayList<>();
		for (BlockPos pos : positions) {
			// Unloaded positions are skipped before the capability lookup, and positions with no
			// handler are also left out, so the result can be shorter than the list.
			if (!level.isLoaded(pos)) continue;
			IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
			if (handler != null) handlers.add(handler);
		}
		return handlers;
	}

	/** 扫描全部 input 的物品库存：StackKey → 总数（同样式不同槽位累加）。 */
	public static Map<RecipeUtils.StackKey, Integer> scanInputs(List<IItemHandler> handlers) {
		// Counts are summed per StackKey across every slot of every handler; empty slots are
		// ignored.
		Map<RecipeUtils.StackKey, Integer> total = new HashMap<>();
		for (IItemHandler h : handlers) {
			for (int s = 0; s < h.getSlots(); s++) {
				ItemStack stack = h.getStackInSlot(s);
				if (!stack.isEmpty()) total.merge(RecipeUtils.key(stack), stack.getCount(), Integer::sum);
			}
		}
		return total;
	}

	/**
	 * 按「input 现有 + 可合成产出量」递归估算 item 的最大可得量。
	 * visited 仅防环：途经的物品不再被合成。
	 */
	public static int maxObtainable(ItemStack item, Map<RecipeUtils.StackKey, Integer> inputTotal,
			java.util.Set<RecipeUtils.StackKey> visited, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs) {
		// The public form opens its own budget scope and reads the forced and preferred settings
		// from RecipeUtils.
		enterBudget();
		try {
			return maxObtainable(item, inputTotal, visited, depth, recipes, regs,
					RecipeUtils.getForcedRawIds(), RecipeUtils.getRequestPreferredItems());
		} finally {
			exitBudget();
		}
	}

	private static int maxObtainable(ItemStack item, Map<RecipeUtils.StackKey, Integer> inputTotal,
			java.util.Set<RecipeUtils.StackKey> visited, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs,
			java.util.Set<String> forcedRaw, List<String> preferredItems) {
		return maxObtainable(item, inputTotal, visited, depth, recipes, regs, forcedRaw, preferredItems, null);
	}

	/**
	 * @param inherited 从祖先继承来的族模式，传 null 即普通递归；随分解向下传递。
	 */
	private static int maxObtainable(ItemStack item, Map<RecipeUtils.StackKey, Integer> inputTotal,
			java.util.Set<RecipeUtils.StackKey> visited, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs,
			java.util.Set<String> forcedRaw, List<String> preferredItems, String inherited) {
		// Stock is read first so that depth, cycle and forced-raw cut-offs still count items
		// already in input.
		int have = inputTotal.getOrDefault(RecipeUtils.key(item), 0);
		if (depth > MAX_DEPTH || visited.contains(RecipeUtils.key(item))) return have;
		if (isForcedRaw(item, forcedRaw)) return have; // 强制原材料：只按 input 现有计，不算可合成
		List<CraftingRecipe> candidates = candidatesFor(item, recipes, regs);
		if (candidates.isEmpty()) return have; // 无配方 → 只算现有
		// The item is added to visited only while its recipes are evaluated and is removed
		// afterwards, so it blocks cycles on the current branch while sibling branches may still
		// use it.
		visited.add(RecipeUtils.key(item));
		// inputTotal is never reduced during estimation, so each branch of the tree sees the full
		// stock.
		Evaluated pick = evaluateCandidates(item, have, candidates, inputTotal,
				visited, depth, recipes, regs, forcedRaw, preferredItems, inherited);
		visited.remove(RecipeUtils.key(item));
		return pick.obtainable();
	}

	/** {@link #evaluateCandidates} 的结果：选中的配方 + 其可得量。 */
	private record Evaluated(CraftingRecipe recipe, int obtainable) {}

	/** 候选配方重排钩子（仅供测试设置；为 null 时保持原顺序）。 */
	@FunctionalInterface
	public interface CandidateReorder {
		List<CraftingRecipe> reorder(ItemStack item, List<CraftingRecipe> candidates);
	}

	// 候选评估预算：{剩余次数, 进入层数}
	private static final ThreadLocal<int[]> candidateBudget = new ThreadLocal<>();
	/**
	 * The hook is volatile and null in normal use.
	 */
	private static volatile CandidateReorder candidateReorderForTest;

	/** 消耗一次候选评估预算；未进入预算域时不限制，预算用尽时返回 false。 */
	private static boolean spendCandidateEval() {
		int[] budget = candidateBudget.get();
		// Outside a budget scope, evaluations are unlimited.
		if (budget == null) return true;
		if (budget[0] <= 0) return false;
		budget[0]--;
		return true;
	}

	/** 评估候选配方：首选已能增产时直接采用，否则在预算内依次尝试后续候选，找到能增产的即停。 */
	private static Evaluated evaluateCandidates(ItemStack item, int have,
			List<CraftingRecipe> candidates, Map<RecipeUtils.StackKey, Integer> inputTotal,
			Set<RecipeUtils.StackKey> visited, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs,
			Set<String> forcedRaw, List<String> preferredItems, String inherited) {
		// The first candidate is always evaluated without spending budget.
		CraftingRecipe best = candidates.get(0);
		int bestValue = obtainableFrom(item, have, best, inputTotal, visited, depth,
				recipes, regs, forcedRaw, preferredItems, inherited);
		// Alternatives are tried only when the first recipe adds nothing above existing stock.
		if (candidates.size() > 1 && bestValue <= have) {
			for (int i = 1; i < candidates.size() && spendCandidateEval(); i++) {
				CraftingRecipe candidate = candidates.get(i);
				int value = obtainableFrom(item, have, candidate, inputTotal, visited, depth,
						recipes, regs, forcedRaw, preferredItems, inherited);
				if (value > bestValue) {
					bestValue = value;
					best = candidate;
				}
				// The loop stops at the first candidate that beats stock. For example, with have
				// 2, a first recipe giving 2 and a second giving 6, the second is chosen and no
				// further candidates are tried.
				if (bestValue > have) break;
			}
		}
		return new Evaluated(best, bestValue);
	}

	/** 用指定配方时 item 的可得量 = 现有 + 各原料可得量所限的合成次数 × 单次产量。 */
	private static int obtainableFrom(ItemStack item, int have, CraftingRecipe recipe,
			Map<RecipeUtils.StackKey, Integer> inputTotal, Set<RecipeUtils.StackKey> visited, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs,
			Set<String> forcedRaw, List<String> preferredItems, String inherited) {
		// A non-null effective pattern replaces the request preferences for this recipe's
		// ingredients and is passed to children as their inherited pattern.
		String pattern = RecipeUtils.effectivePattern(RecipeUtils.itemId(item.getItem()), inherited);
		List<String> prefs = pattern == null ? preferredItems : RecipeUtils.preferencesFor(pattern);
		// A result count below 1 is treated as 1, so every craft counts at least one item.
		int resultCount = Math.max(1, recipe.getResultItem(regs).getCount());
		Map<RecipeUtils.StackKey, Integer> perCell = RecipeUtils.mergeRecipeCells(recipe, prefs);
		int limit = Integer.MAX_VALUE;
		for (Map.Entry<RecipeUtils.StackKey, Integer> cell : perCell.entrySet()) {
			int per = cell.getValue();
			int avail = maxObtainable(cell.getKey().output(), inputTotal, visited, depth + 1,
					recipes, regs, forcedRaw, preferredItems, pattern);
			// Integer division picks the tightest ingredient. For example, 3 planks and 2 sticks
			// per craft with 10 planks and 5 sticks obtainable gives min(3, 2) = 2 crafts, and
			// with 4 outputs per craft the total is have plus 8.
			limit = Math.min(limit, avail / per);
		}
		// A recipe with no merged cells leaves limit at MAX_VALUE and adds no crafts beyond
		// existing stock.
		return limit == Integer.MAX_VALUE ? have : have + limit * resultCount;
	}

	/** 调试/集成测试专用：替换配方候选重排钩子（见 {@link CandidateReorder}）。 */
	public static void setCandidateReorderForTest(CandidateReorder reorder) {
		candidateReorderForTest = reorder;
	}

	private static List<CraftingRecipe> candidatesFor(ItemStack item, List<CraftingRecipe> recipes, RegistryAccess regs) {
		List<CraftingRecipe> candidates = RecipeUtils.findRecipes(recipes, item, regs);
		CandidateReorder hook = candidateReorderForTest;
		// Without a hook, or with no candidates, the list from RecipeUtils is returned as is; a
		// null result from the hook also keeps the original order.
		if (hook == null || candidates.isEmpty()) return candidates;
		List<CraftingRecipe> reordered = hook.reorder(item, candidates);
		return reordered == null ? candidates : reordered;
	}

	/** 执行时选配方：多个候选时按 input 当前库存重新评估。 */
	private static CraftingRecipe pickRecipeForExecution(ItemStack item, List<IItemHandler> inputs,
			List<ItemStack> path, int depth, List<CraftingRecipe> recipes, RegistryAccess regs,
			Set<String> forcedRaw, List<String> preferredItems, String inherited) {
		List<CraftingRecipe> candidates = candidatesFor(item, recipes, regs);
		if (candidates.isEmpty()) return null;
		// A single candidate is returned without scanning the containers.
		if (candidates.size() == 1) return candidates.get(0);
		Map<RecipeUtils.StackKey, Integer> current = scanInputs(inputs);
		Set<RecipeUtils.StackKey> visited = new HashSet<>();
		// visited is seeded with the current path and the item itself, so the estimate never
		// recurses back into an ancestor that is being crafted.
		for (ItemStack onPath : path) visited.add(RecipeUtils.key(onPath));
		visited.add(RecipeUtils.key(item));
		int have = current.getOrDefault(RecipeUtils.key(item), 0);
		return evaluateCandidates(item, have, candidates, current, visited, depth,
				recipes, regs, forcedRaw, preferredItems, inherited).recipe();
	}

	public static int craftProduct(ItemStack item, int amount, List<IItemHandler> inputs,
			Map<RecipeUtils.StackKey, Integer> outputPool, Map<RecipeUtils.StackKey, Integer> missing,
			List<ItemStack> path, int depth, List<CraftingRecipe> recipes, RegistryAccess regs) {
		// The public form opens its own budget scope and reads the forced and preferred settings
		// from RecipeUtils.
		enterBudget();
		try {
			return craftProduct(item, amount, inputs, outputPool, missing, path, depth, recipes, regs,
					RecipeUtils.getForcedRawIds(), RecipeUtils.getRequestPreferredItems(), null);
		} finally {
			exitBudget();
		}
	}

	private static int craftProduct(ItemStack item, int amount, List<IItemHandler> inputs,
			Map<RecipeUtils.StackKey, Integer> outputPool, Map<RecipeUtils.StackKey, Integer> missing,
			List<ItemStack> path, int depth, List<CraftingRecipe> recipes, RegistryAccess regs,
			Set<String> forcedRaw, List<String> preferredItems) {
		return craftProduct(item, amount, inputs, outputPool, missing, path, depth, recipes, regs,
				forcedRaw, preferredItems, null);
	}

	/** 成品：先从 input 取现成的，不足部分按配方合成；产出计入 outputPool，缺口计入 missing。 */
	private static int craftProduct(ItemStack item, int amount, List<IItemHandler> inputs,
			Map<RecipeUtils.StackKey, Integer> outputPool, Map<RecipeUtils.StackKey, Integer> missing,
			List<ItemStack> path, int depth, List<CraftingRecipe> recipes, RegistryAccess regs,
			Set<String> forcedRaw, List<String> preferredItems, String inherited) {
		if (amount <= 0) return 0;
		// Past the depth cap the whole amount is recorded as missing and nothing is added to the
		// pool.
		if (depth > MAX_DEPTH) {
			missing.merge(RecipeUtils.key(item), amount, Integer::sum);
			return 0;
		}
		RecipeUtils.StackKey k = RecipeUtils.key(item);
		// Existing items in input are taken first; crafting covers only the remainder.
		int got = takeFromInputs(inputs, item, amount);
		int produced = got;
		int remaining = amount - got;
		if (remaining <= 0) {
			outputPool.merge(k, produced, Integer::sum);
			return produced;
		}
		// Items already on the path, or forced to be raw, are not crafted and their remainder is
		// recorded as missing.
		if (!containsInPath(path, item) && !isForcedRaw(item, forcedRaw)) {
			CraftingRecipe recipe = pickRecipeForExecution(item, inputs, path, depth, recipes, regs,
					forcedRaw, preferredItems, inherited);
			if (recipe == null) {
				missing.merge(k, remaining, Integer::sum);
				outputPool.merge(k, produced, Integer::sum);
				return produced;
			}
			int resultCount = Math.max(1, recipe.getResultItem(regs).getCount());
			// Rounds up. For example, 5 remaining with 4 per craft needs 2 crafts; here the whole
			// 8 goes to the output pool.
			int times = (remaining + resultCount - 1) / resultCount;
			String pattern = RecipeUtils.effectivePattern(RecipeUtils.itemId(item.getItem()), inherited);
			List<String> prefs = pattern == null ? preferredItems : RecipeUtils.preferencesFor(pattern);
			Map<RecipeUtils.StackKey, Integer> perCell = RecipeUtils.mergeRecipeCells(recipe, prefs);
			// The item stays on the path only while its own ingredients are crafted, so cycle
			// checks cover ancestors and not siblings.
			path.add(item);
			// 按各原料实际到手量计合成次数：原料不足时少算产出，多取的原料放回 input
			int made = times;
			Map<RecipeUtils.StackKey, Integer> used = new HashMap<>();
			for (Map.Entry<RecipeUtils.StackKey, Integer> cell : perCell.entrySet()) {
				int need = times * cell.getValue();
				used.put(cell.getKey(), need - craftMaterial(cell.getKey().output(), need, inputs, missing, path,
						depth + 1, recipes, regs, forcedRaw, preferredItems, pattern));
				// used is what was actually supplied. For example, 2 crafts at 3 per craft need 6;
				// if 2 could not be supplied, used is 4 and made becomes min(2, 4/3) = 1.
				made = Math.min(made, used.get(cell.getKey()) / cell.getValue());
			}
			path.remove(path.size() - 1);
			for (Map.Entry<RecipeUtils.StackKey, Integer> cell : perCell.entrySet())
				deposit(Map.of(cell.getKey(), used.get(cell.getKey()) - made * cell.getValue()), inputs, new HashMap<>());
			produced += made * resultCount;
			outputPool.merge(k, produced, Integer::sum);
			return produced;
		}
		missing.merge(k, remaining, Integer::sum);
		outputPool.merge(k, produced, Integer::sum);
		return produced;
	}

	private static void craftMaterial(ItemStack item, int amount, List<IItemHandler> inputs,
			Map<RecipeUtils.StackKey, Integer> missing, List<ItemStack> path, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs, Set<String> forcedRaw, List<String> preferredItems) {
		craftMaterial(item, amount, inputs, missing, path, depth, recipes, regs, forcedRaw, preferredItems, null);
	}

	/**
	 * 中间材料：从 input 扣除，不足部分递归合成；产物直接被上层消耗，不进 outputPool，
	 * 配方多产出的部分放回 input。返回没能提供的件数。
	 */
	private static int craftMaterial(ItemStack item, int amount, List<IItemHandler> inputs,
			Map<RecipeUtils.StackKey, Integer> missing, List<ItemStack> path, int depth,
			List<CraftingRecipe> recipes, RegistryAccess regs, Set<String> forcedRaw, List<String> preferredItems,
			String inherited) {
		// Returns the number of items it could not supply; zero means the caller got all of them.
		if (amount <= 0) return 0;
		if (depth > MAX_DEPTH) {
			missing.merge(RecipeUtils.key(item), amount, Integer::sum);
			// At the depth cap the whole amount is reported both as missing and as not supplied.
			return amount;
		}
		RecipeUtils.StackKey k = RecipeUtils.key(item);
		int got = takeFromInputs(inputs, item, amount);
		int remaining = amount - got;
		// Fully covered by stock, so nothing is crafted.
		if (remaining <= 0) return 0;
		if (!containsInPath(path, item) && !isForcedRaw(item, forcedRaw)) {
			CraftingRecipe recipe = pickRecipeForExecution(item, inputs, path, depth, recipes, regs,
					forcedRaw, preferredItems, inherited);
			if (recipe == null) {
				missing.merge(k, remaining, Integer::sum);
				return remaining;
			}
			int resultCount = Math.max(1, recipe.getResultItem(regs).getCount());
			int times = (remaining + resultCount - 1) / resultCount;
			String pattern = RecipeUtils.effectivePattern(RecipeUtils.itemId(item.getItem()), inherited);
			List<String> prefs = pattern == null ? preferredItems : RecipeUtils.preferencesFor(pattern);
			Map<RecipeUtils.StackKey, Integer> perCell = RecipeUtils.mergeRecipeCells(recipe, prefs);
			path.add(item);
			int made = times;
			Map<RecipeUtils.StackKey, Integer> used = new HashMap<>();
			for (Map.Entry<RecipeUtils.StackKey, Integer> cell : perCell.entrySet()) {
				int need = times * cell.getValue();
				used.put(cell.getKey(), need - craftMaterial(cell.getKey().output(), need, inputs, missing, path,
						depth + 1, recipes, regs, forcedRaw, preferredItems, pattern));
				made = Math.min(made, used.get(cell.getKey()) / cell.getValue());
			}
			path.remove(path.size() - 1);
			for (Map.Entry<RecipeUtils.StackKey, Integer> cell : perCell.entrySet())
				deposit(Map.of(cell.getKey(), used.get(cell.getKey()) - made * cell.getValue()), inputs, new HashMap<>());
			// Product beyond what the parent needs goes back to input. For example, remaining 5
			// with 4 per craft and 2 crafts puts back 3 and returns 0; with 1 craft the count is
			// -1, which deposit skips, and 1 is returned.
			deposit(Map.of(k, made * resultCount - remaining), inputs, new HashMap<>());
			return Math.max(0, remaining - made * resultCount);
		}
		missing.merge(k, remaining, Integer::sum);
		return remaining;
	}

	private static boolean isForcedRaw(ItemStack item, Set<String> forcedRaw) {
		String id = RecipeUtils.itemId(item.getItem());
		// An item with no ID never counts as forced.
		return id != null && forcedRaw.contains(id);
	}

	/** 从 input 中取出至多 amount 个与 item 相同（含组件）的物品，返回实际取出数。 */
	private static int takeFromInputs(List<IItemHandler> handlers, ItemStack item, int amount) {
		int taken = 0;
		for (IItemHandler h : handlers) {
			for (int s = 0; s < h.getSlots() && taken < amount; s++) {
				// Extraction repeats on one slot because extractItem can return fewer than
				// requested; it stops when the slot empties, holds a different item or components,
				// or yields nothing.
				while (taken < amount) {
					ItemStack inSlot = h.getStackInSlot(s);
					if (inSlot.isEmpty() || !ItemStack.isSameItemSameComponents(inSlot, item)) break;
					ItemStack out = h.extractItem(s, amount - taken, false);
					if (out.isEmpty()) break;
					taken += out.getCount();
				}
			}
		}
		return taken;
	}

	/** 把 outputPool 放进 output 容器，放不下的计入 overflow；返回放入的件数。 */
	public static int deposit(Map<RecipeUtils.StackKey, Integer> outputPool, List<IItemHandler> outputs,
			Map<RecipeUtils.StackKey, Integer> overflow) {
		int deposited = 0;
		for (Map.Entry<RecipeUtils.StackKey, Integer> entry : outputPool.entrySet()) {
			int remaining = entry.getValue();
			// Non-positive counts are skipped, which also lets callers pass zero or negative
			// return amounts.
			if (remaining <= 0) continue;
			ItemStack template = entry.getKey().output();
			for (IItemHandler h : outputs) {
				for (int s = 0; s < h.getSlots() && remaining > 0; s++) {
					int slotLimit = h.getSlotLimit(s);
					// Slots reporting a limit of zero or less are passed over.
					if (slotLimit <= 0) continue;
					while (remaining > 0) {
						ItemStack copy = template.copy();
						copy.setCount(Math.min(remaining, slotLimit));
						ItemStack left = h.insertItem(s, copy, false);
						int insertedNow = copy.getCount() - left.getCount();
						// When a slot accepts nothing more the loop moves on. For example, 100
						// items into an empty slot limited to 64 inserts 64 and then carries 36 to
						// the next slot.
						if (insertedNow <= 0) break;
						deposited += insertedNow;
						remaining -= insertedNow;
					}
				}
			}
			// Anything left after every handler and slot is added to overflow under the same key.
			if (remaining > 0) overflow.merge(entry.getKey(), remaining, Integer::sum);
		}
		return deposited;
	}

	private static void giveOrDrop(ServerPlayer player, ItemStack template, int amount) {
		for (ItemStack part : splitForGive(template, amount)) {
			// Each part the inventory cannot take is dropped by the player.
			if (!player.getInventory().add(part)) player.drop(part, false);
		}
	}

	/** 按最大堆叠数把 amount 个物品拆成若干堆。 */
	public static List<ItemStack> splitForGive(ItemStack template, int amount) {
		List<ItemStack> parts = new ArrayList<>();
		if (template == null || template.isEmpty() || amount <= 0) return parts;
		// A max stack size below 1 is treated as 1. For example, 150 items with a max of 64 split
		// into 64, 64 and 22.
		int chunk = Math.max(1, template.getMaxStackSize());
		for (int left = amount; left > 0; ) {
			int take = Math.min(left, chunk);
			parts.add(template.copyWithCount(take));
			left -= take;
		}
		return parts;
	}

	private static boolean containsInPath(List<ItemStack> path, ItemStack target) {
		for (ItemStack p : path) {
			// The match compares components as well as item, the same test used when extracting.
			if (ItemStack.isSameItemSameComponents(p, target)) return true;
		}
		return false;
	}

	public static List<List<ClipboardEntry>> copyPages(List<List<ClipboardEntry>> pages) {
		// A null page list becomes an empty list.
		if (pages == null) return new ArrayList<>();
		List<List<ClipboardEntry>> result = new ArrayList<>(pages.size());
		for (List<ClipboardEntry> page : pages) {
			List<ClipboardEntry> newPage = new ArrayList<>(page.size());
			for (ClipboardEntry e : page) newPage.add(copyEntry(e));
			result.add(newPage);
		}
		return result;
	}

	private static ClipboardEntry copyEntry(ClipboardEntry e) {
		// Text is copied, and the icon with its amount is set only when the entry has one, so
		// edits never reach the source entries.
		ClipboardEntry copy = new ClipboardEntry(e.checked, e.text.copy());
		if (!e.icon.isEmpty()) copy.displayItem(e.icon.copy(), e.itemAmount);
		return copy;
	}

	public static void writeBackClipboard(ItemStack main, List<List<ClipboardEntry>> pages) {
		// Keeps type, read-only flag, last-opened page and copied values from the existing content
		// and replaces only the pages; a stack without content starts from EMPTY.
		ClipboardContent old = main.getOrDefault(AllDataComponents.CLIPBOARD_CONTENT, ClipboardContent.EMPTY);
		ClipboardContent updated = new ClipboardContent(old.type(), pages, old.readOnly(),
				old.previouslyOpenedPage(), old.copiedValues());
		main.set(AllDataComponents.CLIPBOARD_CONTENT, updated);
	}

	/** 副手清单：input 现有量达标的条目打勾。 */
	private static void checkOffhandByAvailability(ItemStack off, Map<RecipeUtils.StackKey, Integer> inputTotal) {
		List<List<ClipboardEntry>> pages = copyPages(ClipboardEntry.readAll(off));
		for (List<ClipboardEntry> page : pages) {
			for (ClipboardEntry e : page) {
				// Entries are checked from stock alone, whatever their current state; this loop
				// never unchecks an entry.
				if (e.icon.isEmpty() || e.itemAmount <= 0) continue;
				int available = inputTotal.getOrDefault(RecipeUtils.key(e.icon), 0);
				if (available >= e.itemAmount) e.checked = true;
			}
		}
		writeBackClipboard(off, pages);
	}
}
