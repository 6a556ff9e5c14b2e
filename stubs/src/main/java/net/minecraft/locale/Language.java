// Stand-in for Minecraft 1.21.1: en_us translations merged from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.Bootstrap;

public final class Language {
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Language load() {
        Map<String, String> table = new HashMap<>();
        for (Map.Entry<String, URL> e : Bootstrap.listResources("assets").entrySet()) {
            if (!e.getKey().matches("assets/[^/]+/lang/en_us\\.json")) continue;
            try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> t : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                    table.put(t.getKey(), t.getValue().getAsString());
                }
            } catch (Exception ex) {
                throw new IllegalStateException("Bad language file " + e.getKey(), ex);
            }
        }
        return new Language(table);
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
