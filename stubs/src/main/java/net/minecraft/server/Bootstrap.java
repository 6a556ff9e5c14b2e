// Stand-in for Minecraft 1.21.1: starts the game's static content: blocks, items, Create's content, then the game data.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean started;

    private Bootstrap() {}

    /** Idempotent. */
    public static synchronized void bootStrap() {
        if (started) return;
        started = true;
        for (String c : List.of(Blocks.class.getName(), Items.class.getName(), DataComponents.class.getName(),
                CreativeModeTabs.class.getName(), "com.simibubi.create.AllBlocks", "com.simibubi.create.AllBlockEntityTypes",
                "com.simibubi.create.AllDataComponents")) {
            try {
                Class.forName(c, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Each block that has no item yet gets a plain block item here. Minecraft's own
            // bootstrap does not do this, so there some blocks have no item at all.
            if (block != Blocks.AIR && Item.byBlock(block) == Items.AIR && !BuiltInRegistries.ITEM.containsKey(id)) Items.registerBlock(block);
        }
        loadData();
        Language.getInstance();
    }

    /** Items named by the data get registered; then item properties, item tags and creative tab contents. */
    private static void loadData() {
        // Minecraft's bootstrap reads no data files. Its item tags are bound from data packs when
        // a server loads them, and no data file can add an item. Here, any id named in a recipe,
        // an item tag or a creative tab file becomes a new plain item.
        Map<ResourceLocation, List<String>> tagFiles = new LinkedHashMap<>();
        Map<ResourceLocation, List<String>> tabFiles = new LinkedHashMap<>();
        JsonObject properties = new JsonObject();
        for (Map.Entry<String, URL> e : listResources("data").entrySet()) {
            if (e.getKey().equals("data/minecraft/item_properties.json")) {
                properties = read(e.getValue()).getAsJsonObject();
                continue;
            }
            String[] p = e.getKey().split("/", 4);
            if (p.length < 4 || !p[3].endsWith(".json")) continue;
            String name = p[3].substring(0, p[3].length() - 5);
            if (p[2].equals("recipe")) {
                registerMentioned(read(e.getValue()));
            } else if (p[2].equals("tags") && name.startsWith("item/")) {
                List<String> values = new ArrayList<>();
                for (JsonElement v : read(e.getValue()).getAsJsonObject().getAsJsonArray("values")) {
                    values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                }
                tagFiles.put(ResourceLocation.fromNamespaceAndPath(p[1], name.substring(5)), values);
            } else if (p[2].equals("creative_tab")) {
                List<String> values = new ArrayList<>();
                read(e.getValue()).getAsJsonObject().getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
                tabFiles.put(ResourceLocation.fromNamespaceAndPath(p[1], name), values);
            }
        }
        tagFiles.values().forEach(v -> v.stream().filter(s -> !s.startsWith("#")).forEach(Bootstrap::item));
        tabFiles.values().forEach(v -> v.forEach(Bootstrap::item));
        for (Map.Entry<String, JsonElement> e : properties.entrySet()) {
            JsonObject props = e.getValue().getAsJsonObject();
            if (props.has("max_stack_size")) Items.overrideMaxStackSize(item(e.getKey()), props.get("max_stack_size").getAsInt());
        }
        Map<TagKey<Item>, List<Item>> tags = new LinkedHashMap<>();
        for (ResourceLocation id : tagFiles.keySet()) {
            tags.put(TagKey.create(Registries.ITEM, id), new ArrayList<>(resolveTag(id, tagFiles, new LinkedHashSet<>())));
        }
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTags(tags);
        tabFiles.forEach((tab, ids) -> CreativeModeTabs.setTabData(tab, ids.stream().map(Bootstrap::item).toList()));
    }

    /** The registered item, or a new plain item under that id. */
    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl)
                : Items.registerItem(rl.toString(), new Item(new Item.Properties()));
    }

    /** Every "item" / "id" string of a recipe. */
    private static void registerMentioned(JsonElement json) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(Bootstrap::registerMentioned);
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                if ((e.getKey().equals("item") || e.getKey().equals("id")) && e.getValue().isJsonPrimitive()) item(e.getValue().getAsString());
                else registerMentioned(e.getValue());
            }
        }
    }

    /** Members in file order; "#tag" entries are expanded in place; duplicates keep their first place. */
    private static Set<Item> resolveTag(ResourceLocation id, Map<ResourceLocation, List<String>> files, Set<ResourceLocation> visiting) {
        Set<Item> out = new LinkedHashSet<>();
        if (!visiting.add(id)) throw new IllegalStateException("Tag cycle through #" + id);
        // A referenced tag with no file expands to nothing here, and an object entry's "required"
        // flag is ignored. Minecraft's tag loader instead skips a tag whose required references
        // are missing.
        for (String v : files.getOrDefault(id, List.of())) {
            if (v.startsWith("#")) out.addAll(resolveTag(ResourceLocation.parse(v.substring(1)), files, visiting));
            else out.add(item(v));
        }
        visiting.remove(id);
        return out;
    }

    private static JsonElement read(URL url) {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
        }
    }

    /**
     * Every classpath resource under {@code root} ("data" or "assets"), from directories and jars, keyed and sorted by
     * its resource path ("data/minecraft/recipe/stick.json"); the first classpath entry wins a duplicate path.
     */
    public static SortedMap<String, URL> listResources(String root) {
        Set<Path> bases = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(Bootstrap.class.getClassLoader().getResources(root))) {
                URLConnection c = url.openConnection();
                if (c instanceof JarURLConnection j) bases.add(Path.of(j.getJarFileURL().toURI()));
                else if (url.getProtocol().equals("file")) bases.add(Path.of(url.toURI()).getParent());
            }
            bases.add(Path.of(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            SortedMap<String, URL> out = new TreeMap<>();
            for (Path base : bases) {
                Map<String, URL> found = new LinkedHashMap<>();
                if (Files.isDirectory(base)) {
                    Path dir = base.resolve(root);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            found.put(base.relativize(f).toString().replace('\\', '/'), f.toUri().toURL());
                        }
                    }
                } else if (Files.isRegularFile(base)) {
                    try (JarFile jar = new JarFile(base.toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                                found.put(entry.getName(), new URL("jar:" + base.toUri() + "!/" + entry.getName()));
                            }
                        }
                    }
                }
                found.forEach(out::putIfAbsent);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list classpath resources under " + root, e);
        }
    }
}
