/*
 * GameTests checking that a variant choice remembered for one recipe during a session reaches both
 * planning preferences and recipe expansion, and that planning and crafting resolve the same
 * ingredients. Each test records a choice for the barrel recipe through RecipeUtils and then reads
 * planning preferences, merges recipe cells or runs RecipeExpander.expand. The variant choices
 * live in RecipeUtils and persist between calls, so every test clears them on entry and again in
 * finally. That keeps one test's choice from changing the result of another run on the same
 * server.
 */
package com.talvofen.createclipboardbox;

import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.talvofen.createclipboardbox.autocraft.RecipeExpander;
import com.talvofen.createclipboardbox.autocraft.RecipeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** 会话内同配方变体选择的收敛性与一致性 GameTest */
@GameTestHolder(CreateClipboardBox.MODID)
@PrefixGameTestTemplate(false)
public class CraftPlanningParityGameTest {
	/**
	 * Single reset point used before and after every test, since the remembered choices are shared
	 * by all tests in the run.
	 */
	private static void clearVariants() {
		RecipeUtils.clearVariantChoices();
	}

	/** 未选过同配方变体时，展开规划偏好必须与配置一致 */
	@GameTest(template = "empty")
	public static void planningPrefsEqualConfiguredWhenNoChoice(GameTestHelper helper) {
		clearVariants();
		try {
			// With nothing remembered, the planning list must equal the configured list exactly;
			// List.equals compares size, order and each element.
			List<String> planning = RecipeUtils.getPreferredItemsForPlanning();
			List<String> configured = RecipeUtils.getConfiguredPreferredItems();
			helper.assertTrue(planning.equals(configured),
					"未选族时规划偏好必须与配置逐项相同。\n  规划=" + planning + "\n  配置=" + configured);
			helper.succeed();
		} finally {
			clearVariants();
		}
	}

	/**
	 * 选过白桦后，规划偏好含 birch* 且排在最前（优先级最高）；
	 * 配置项仍保留在兜底位置。
	 */
	@GameTest(template = "empty")
	public static void planningPrefsIncludeSessionChoice(GameTestHelper helper) {
		clearVariants();
		try {
			// The choice is keyed by the recipe output id and stores the wildcard pattern as
			// given.
			RecipeUtils.rememberVariantChoice("minecraft:barrel", "minecraft:birch*");
			List<String> planning = RecipeUtils.getPreferredItemsForPlanning();
			// 置顶：birch* 排在最前
			helper.assertTrue(planning.contains("minecraft:birch*"),
					"选过白桦后规划偏好应含 birch*，实际 " + planning);
			// Position is checked separately because contains alone would pass even if the choice
			// sat behind the configured entries.
			helper.assertTrue("minecraft:birch*".equals(planning.get(0)),
					"会话选择应排在最前（最高优先），实际首位 " + planning.get(0));
			// 配置项仍作为兜底保留在列表中
			for (String c : RecipeUtils.getConfiguredPreferredItems()) {
				helper.assertTrue(planning.contains(c),
						"配置项 " + c + " 必须保留在兜底位置，实际 " + planning);
			}
			helper.succeed();
		} finally {
			clearVariants();
		}
	}

	/**
	 * 一致性：展开用的规划偏好与合成用的请求偏好必须解析到同一组"原料"。
	 * 取同一配方，分别用规划偏好与请求偏好化简，应得到相同的产出项集合。
	 */
	@GameTest(template = "empty")
	public static void expandAndCraftResolveSameRepresentative(GameTestHelper helper) {
		clearVariants();
		try {
			RecipeUtils.rememberVariantChoice("minecraft:barrel", "minecraft:birch*");
			Level level = helper.getLevel();
			// Only the first matching barrel recipe is used below, so if several match, the test
			// depends on the order findRecipes returns.
			List<CraftingRecipe> recipes = RecipeUtils.findRecipes(RecipeUtils.getCraftingRecipes(level.getRecipeManager()),
					new ItemStack(net.minecraft.world.item.Items.BARREL), level.registryAccess());
			helper.assertTrue(!recipes.isEmpty(), "应能找到木桶配方");
			// The same recipe is merged twice, once with planning preferences and once with
			// request preferences, giving ingredient-to-count maps to compare.
			Map<RecipeUtils.StackKey, Integer> planning = RecipeUtils.mergeRecipeCells(recipes.get(0),
					RecipeUtils.getPreferredItemsForPlanning());
			Map<RecipeUtils.StackKey, Integer> crafting = RecipeUtils.mergeRecipeCells(recipes.get(0),
					RecipeUtils.getRequestPreferredItems());
			// 产出项与数量集合必须一致（规划与合成在选择上收敛）
			List<String> planIds = new ArrayList<>();
			// Each key becomes an "<item id> xN" string, so the comparison looks only at item id
			// and count, not at other parts of the StackKey.
			for (RecipeUtils.StackKey k : planning.keySet()) planIds.add(RecipeUtils.itemId(k.output().getItem()) + " x" + planning.get(k));
			List<String> craftIds = new ArrayList<>();
			for (RecipeUtils.StackKey k : crafting.keySet()) craftIds.add(RecipeUtils.itemId(k.output().getItem()) + " x" + crafting.get(k));
			// Both lists are sorted so the comparison does not depend on the maps' iteration
			// order.
			java.util.Collections.sort(planIds);
			java.util.Collections.sort(craftIds);
			helper.assertTrue(planIds.equals(craftIds),
					"展开与合成必须解析到同一组原料（同源）。\n  展开=" + planIds + "\n  合成=" + craftIds);
			helper.succeed();
		} finally {
			clearVariants();
		}
	}

	/**
	 * 展开走会话级选择：选过白桦后，RecipeExpander.expand 的原料应含白桦。
	 * 对照：未选时展开走配置默认（不含白桦）。
	 */
	@GameTest(template = "empty")
	public static void expandUsesSessionChoice(GameTestHelper helper) {
		clearVariants();
		try {
			List<ClipboardEntry> entries = new ArrayList<>();
			// One clipboard entry showing a single barrel is the input; the same list is expanded
			// before and after the choice.
			entries.add(new ClipboardEntry(false, Component.literal("t"))
					.displayItem(new ItemStack(net.minecraft.world.item.Items.BARREL), 1));
			RecipeExpander.Result before = RecipeExpander.expand(entries, helper.getLevel());
			RecipeUtils.rememberVariantChoice("minecraft:barrel", "minecraft:birch*");
			RecipeExpander.Result after = RecipeExpander.expand(entries, helper.getLevel());
			helper.assertTrue(!before.rawMaterials().isEmpty(), "展开应有原料");
			helper.assertTrue(!after.rawMaterials().isEmpty(), "换族后展开应有原料");
			// Plain substring match on item ids; any raw material whose id contains "birch"
			// counts.
			boolean beforeHasBirch = anyIdContains(before, "birch");
			boolean afterHasBirch = anyIdContains(after, "birch");
			helper.assertTrue(afterHasBirch,
					"选过白桦族后，展开结果应出现白桦族原料（说明展开已接上会话选择）。实际=" + idsOf(after));
			helper.assertTrue(!beforeHasBirch,
					"未选族时展开不应出现白桦（应走配置默认橡木族）。实际=" + idsOf(before));
			helper.succeed();
		} catch (Throwable t) {
			// 失败时也清理，避免污染后续用例
			clearVariants();
			// Any Throwable, including a failed assertion, is rethrown wrapped in a
			// RuntimeException with the original as its cause.
			throw new RuntimeException(t);
		} finally {
			clearVariants();
		}
	}

	/**
	 * Scans only the keys of rawMaterials, ignoring their counts.
	 */
	private static boolean anyIdContains(RecipeExpander.Result r, String needle) {
		for (ItemStack k : r.rawMaterials().keySet()) {
			if (RecipeUtils.itemId(k.getItem()).contains(needle)) return true;
		}
		return false;
	}

	/**
	 * Sorted id list, so failure messages print in a stable order.
	 */
	private static String idsOf(RecipeExpander.Result r) {
		List<String> out = new ArrayList<>();
		for (ItemStack k : r.rawMaterials().keySet()) out.add(RecipeUtils.itemId(k.getItem()));
		java.util.Collections.sort(out);
		return out.toString();
	}
}
