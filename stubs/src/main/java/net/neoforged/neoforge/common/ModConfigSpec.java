// Stand-in for NeoForge 21.1: config spec built from commented, validated values, backed by a TOML config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private UnmodifiableConfig loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public boolean isCorrect(UnmodifiableConfig config) {
        if (config.size() != values.size()) {
            return false;
        }
        for (ConfigValue<?> v : values) {
            if (!config.contains(v.path) || !v.validator.test(config.get(v.path))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CommentedConfig correct(UnmodifiableConfig config) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path);
            out.set(v.path, raw != null && v.validator.test(raw) ? raw : v.corrector.apply(raw));
            out.setComment(v.path, v.comment);
        }
        return out;
    }

    @Override
    public void acceptConfig(UnmodifiableConfig config) {
        loaded = config;
        values.forEach(v -> v.cached = null);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        /** A non-empty list; invalid elements are dropped on load, a wrong or empty list becomes the default. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> valid = o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator);
            UnaryOperator<Object> fix = o -> {
                List<?> kept = o instanceof List<?> l ? l.stream().filter(elementValidator).collect(Collectors.toList()) : List.of();
                return kept.isEmpty() ? new ArrayList<>(defaultValue) : kept;
            };
            @SuppressWarnings("unchecked")
            Function<Object, List<? extends T>> read = o -> (List<? extends T>) o;
            return add(new ConfigValue<>(path, takeComment(null), defaultValue, valid, fix, read));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            Predicate<Object> valid = o -> o instanceof Boolean
                    || o instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"));
            return add(new BooleanValue(path, takeComment(null), defaultValue, valid));
        }

        /** Out-of-range numbers are clamped to the range on load; a non-integer becomes the default. */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, takeComment("Range: " + min + " ~ " + max), defaultValue, min, max));
        }

        /** Names are matched ignoring case; an unknown name becomes the default. */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            String allowed = Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
            return add(new EnumValue<>(path, takeComment("Allowed Values: " + allowed), defaultValue, type));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        private String takeComment(String extra) {
            String c = comment == null ? "" : comment;
            comment = null;
            return extra == null ? c : c.isEmpty() ? extra : c + "\n" + extra;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final String comment;
        final Predicate<Object> validator;
        final UnaryOperator<Object> corrector;
        private final T defaultValue;
        private final Function<Object, T> reader;
        ModConfigSpec spec;
        T cached;

        ConfigValue(String path, String comment, T defaultValue, Predicate<Object> validator,
                UnaryOperator<Object> corrector, Function<Object, T> reader) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.corrector = corrector;
            this.reader = reader;
        }

        /** The loaded value, or the default while no config file has been loaded yet. */
        @Override
        public T get() {
            // Before a config is loaded this returns the default, whereas NeoForge's
            // ConfigValue.get throws IllegalStateException.
            if (spec == null || spec.loaded == null) {
                return defaultValue;
            }
            if (cached == null) {
                cached = reader.apply(spec.loaded.get(path));
            }
            return cached;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue, Predicate<Object> validator) {
            super(path, comment, defaultValue, validator, o -> defaultValue,
                    o -> o instanceof Boolean b ? b : Boolean.parseBoolean((String) o));
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, o -> o instanceof Integer i && i >= min && i <= max,
                    o -> o instanceof Integer i ? Math.max(min, Math.min(max, i)) : defaultValue,
                    o -> ((Number) o).intValue());
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, String comment, T defaultValue, Class<T> type) {
            super(path, comment, defaultValue, o -> byName(type, o) != null, o -> defaultValue.name(),
                    o -> byName(type, o));
        }

        private static <T extends Enum<T>> T byName(Class<T> type, Object o) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
            for (T c : type.getEnumConstants()) {
                if (o instanceof String s && c.name().equalsIgnoreCase(s)) {
                    return c;
                }
            }
            return null;
        }
    }
}
