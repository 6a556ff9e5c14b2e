// Stand-in for Minecraft 1.21.1: the crafting recipes of data/<ns>/recipe/*.json, in resource-path order, built once.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private static RecipeManager builtIn;
    private final List<RecipeHolder<?>> recipes;
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new HashMap<>();

    private RecipeManager(List<RecipeHolder<?>> recipes) {
        this.recipes = Collections.unmodifiableList(recipes);
        for (RecipeHolder<?> h : recipes) byType.computeIfAbsent(h.value().getType(), t -> new ArrayList<>()).add(h);
    }

    /** The shared manager; the same list and recipe objects on every call. */
    public static synchronized RecipeManager loadBuiltIn() {
        if (builtIn == null) {
            Bootstrap.bootStrap();
            List<RecipeHolder<?>> loaded = new ArrayList<>();
            for (Map.Entry<String, URL> e : Bootstrap.listResources("data").entrySet()) {
                String[] p = e.getKey().split("/", 4);
                if (p.length < 4 || !p[2].equals("recipe") || !p[3].endsWith(".json")) continue;
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(p[1], p[3].substring(0, p[3].length() - 5));
                try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                    CraftingRecipe recipe = parse(JsonParser.parseReader(r).getAsJsonObject());
                    if (recipe != null) loaded.add(new RecipeHolder<>(id, recipe));
                } catch (Exception ex) {
                    LOGGER.error("Parsing error loading recipe {}", id, ex);
                }
            }
            builtIn = new RecipeManager(loaded);
        }
        return builtIn;
    }

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return (List<RecipeHolder<T>>) (List<?>) Collections.unmodifiableList(byType.getOrDefault(type, List.of()));
    }

    /** Shaped or shapeless crafting recipe; null for other recipe types. */
    private static CraftingRecipe parse(JsonObject json) {
        String type = json.get("type").getAsString();
        JsonObject res = json.getAsJsonObject("result");
        // Only the result's id and count are read; a components object on the result is ignored,
        // unlike Minecraft, which applies it to the result stack.
        ItemStack result = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(res.get("id").getAsString())),
                res.has("count") ? res.get("count").getAsInt() : 1);
        if (type.equals("minecraft:crafting_shapeless")) {
            NonNullList<Ingredient> ings = NonNullList.create();
            for (JsonElement e : json.getAsJsonArray("ingredients")) ings.add(ingredient(e));
            return new ShapelessRecipe(ings, result);
        }
        // Every other recipe type, smelting included, gives null and is left out, unlike
        // Minecraft, which loads recipes of all registered types.
        if (!type.equals("minecraft:crafting_shaped")) return null;
        List<String> rows = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("pattern")) rows.add(e.getAsString());
        Map<Character, Ingredient> key = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet()) key.put(e.getKey().charAt(0), ingredient(e.getValue()));
        // Shrink the pattern to the box around its non-blank cells.
        int top = rows.size(), bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) == ' ') continue;
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        int w = right - left + 1;
        int h = bottom - top + 1;
        NonNullList<Ingredient> cells = NonNullList.withSize(w * h, Ingredient.EMPTY);
        for (int y = 0; y < h; y++) {
            String row = rows.get(top + y);
            for (int x = 0; x < w; x++) {
                // A row shorter than the others is padded with blanks, whereas Minecraft rejects a
                // pattern whose rows differ in width; a key symbol the pattern never uses also
                // passes here, though Minecraft rejects it.
                char c = left + x < row.length() ? row.charAt(left + x) : ' ';
                if (c == ' ') continue;
                Ingredient ing = key.get(c);
                if (ing == null) throw new IllegalArgumentException("Pattern key '" + c + "' is not defined");
                cells.set(y * w + x, ing);
            }
        }
        return new ShapedRecipe(w, h, cells, result);
    }

    /** {"item":id}, {"tag":id}, or an array of those. */
    private static Ingredient ingredient(JsonElement json) {
        JsonArray all = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        if (!json.isJsonArray()) all.add(json);
        List<Object> values = new ArrayList<>();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("item")) values.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.get("item").getAsString())));
            else if (o.has("tag")) values.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString())));
            else throw new IllegalArgumentException("Ingredient needs \"item\" or \"tag\": " + o);
        }
        return values.isEmpty() ? Ingredient.EMPTY : new Ingredient(values);
    }
}
