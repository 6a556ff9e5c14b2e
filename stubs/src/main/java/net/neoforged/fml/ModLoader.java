// Stand-in for FML (NeoForge 21.1): what the loader does at game start: finds, constructs and sets up the @Mod classes.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.javafmlmod.FMLModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final List<FMLModContainer> CONTAINERS = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static Dist loadedDist;

    private ModLoader() {
    }

    /**
     * Loads the mods once per JVM. A later call with the same dist only moves the game directory and loads the COMMON
     * configs from there; with another dist it throws.
     */
    public static synchronized void load(Dist dist, Path gameDir) {
        if (loadedDist != null) {
            if (loadedDist != dist) throw new IllegalStateException("Mods are already loaded for " + loadedDist);
            FMLPaths.loadAbsolutePaths(gameDir);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
            return;
        }
        loadedDist = dist;
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        Bootstrap.bootStrap();

        List<Class<?>> modClasses = new ArrayList<>();
        for (Class<?> c : findAnnotated(Mod.class)) {
            if (Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(dist)) modClasses.add(c);
        }
        // common mods (both dists) are constructed before dist-only ones; the sort is stable
        modClasses.sort(Comparator.comparing(c -> c.getAnnotation(Mod.class).dist().length < Dist.values().length));
        Map<String, String> versions = readVersions();
        Map<String, FMLModContainer> byId = new LinkedHashMap<>();
        for (Class<?> c : modClasses) {
            byId.computeIfAbsent(c.getAnnotation(Mod.class).value(), id -> {
                String version = versions.get(id);
                if (version == null) throw new IllegalStateException("Mod " + id + " is not declared in any " + MODS_TOML);
                FMLModContainer container = new FMLModContainer(id, version,
                        BusBuilder.builder().markerType(IModBusEvent.class).build());
                ModList.get().addMod(container);
                CONTAINERS.add(container);
                return container;
            });
        }
        for (Class<?> c : modClasses) construct(c, byId.get(c.getAnnotation(Mod.class).value()), dist);

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            postModBusEvent(new RegisterEvent(registry.key(), registry));
        }
        // Only COMMON configs are loaded; FML also loads CLIENT configs when running on the
        // client, which load does not do.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        // load posts no setup events such as FMLCommonSetupEvent or FMLClientSetupEvent, which FML
        // posts on the mod buses during loading.
        for (FMLModContainer c : CONTAINERS) c.getEventBus().post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            for (FMLModContainer c : CONTAINERS) c.getEventBus().post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        }
    }

    /** The key mappings the mods registered (RegisterKeyMappingsEvent), in registration order. */
    public static List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(KEY_MAPPINGS);
    }

    /** Posts the event on every loaded mod's bus, in load order. */
    public static void postModBusEvent(Event event) {
        for (FMLModContainer c : CONTAINERS) c.getEventBus().post(event);
    }

    /** The one public constructor, its parameters injected by type (IEventBus, ModContainer, Dist). */
    private static void construct(Class<?> modClass, FMLModContainer container, Dist dist) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(modClass + " needs exactly one public constructor");
        Class<?>[] types = constructors[0].getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i].isAssignableFrom(FMLModContainer.class)) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException(modClass + ": cannot inject a constructor parameter of " + types[i]);
        }
        try {
            constructors[0].newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod class " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod class " + modClass.getName(), e);
        }
    }

    /**
     * The classes carrying the annotation in the mods' class-path entries (those holding a mods.toml), sorted by name.
     * Only classes whose bytes name the annotation are loaded, and none is initialised.
     */
    public static List<Class<?>> findAnnotated(Class<? extends Annotation> annotation) {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        ClassLoader loader = ModLoader.class.getClassLoader();
        Map<String, Class<?>> found = new TreeMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                Map<String, byte[]> classes = new HashMap<>();
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    try (JarFile file = new JarFile(Path.of(jar.getJarFileURL().toURI()).toFile())) {
                        for (JarEntry e : Collections.list(file.entries())) {
                            if (e.getName().endsWith(".class")) {
                                try (InputStream in = file.getInputStream(e)) {
                                    classes.put(e.getName(), in.readAllBytes());
                                }
                            }
                        }
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                            classes.put(root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                        }
                    }
                }
                for (Map.Entry<String, byte[]> e : classes.entrySet()) {
                    if (!new String(e.getValue(), StandardCharsets.ISO_8859_1).contains(descriptor)) continue;
                    String name = e.getKey().substring(0, e.getKey().length() - ".class".length()).replace('/', '.');
                    Class<?> c = Class.forName(name, false, loader);
                    if (c.isAnnotationPresent(annotation)) found.put(name, c);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the mods for @" + annotation.getSimpleName(), e);
        }
        return new ArrayList<>(found.values());
    }

    /** modId -> version from every mods.toml on the class path. */
    private static Map<String, String> readVersions() {
        Map<String, String> versions = new HashMap<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(MODS_TOML))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> mods = TomlFormat.instance().createParser().parse(r).get("mods");
                    for (Config mod : mods == null ? List.<Config>of() : mods) {
                        // The version is taken exactly as written, whereas FML replaces a
                        // ${file.jarVersion} placeholder with the jar's Implementation-Version.
                        versions.putIfAbsent(mod.get("modId"), String.valueOf(mod.<Object>get("version")));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return versions;
    }
}
