// Stand-in for NeoForge 21.1's GameTest server: loads the mods, runs each enabled @GameTest on one server thread, prints the tally.
package net.minecraft.gametest.framework;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestServer {
    private static final int GAP = 2;
    private static final int ROW_LENGTH = 10;

    private GameTestServer() {
    }

    /** Args: [gameDir] (default run/gametest). Exit code 0 only when every test passed. */
    public static void main(String[] args) throws InterruptedException {
        ModLoader.load(Dist.DEDICATED_SERVER, Path.of(args.length > 0 ? args[0] : "run/gametest"));
        int[] failed = {-1};
        Thread serverThread = new Thread(() -> failed[0] = runAll(), "Server thread");
        serverThread.start();
        serverThread.join();
        System.out.flush();
        System.exit(failed[0] == 0 ? 0 : 1);
    }

    /** Builds the server and runs the tests on the calling thread; returns the number of failures. */
    private static int runAll() {
        ServerLevel level = new DedicatedServer().overworld();
        String property = System.getProperty("neoforge.enabledGameTestNamespaces");
        Set<String> enabled = property == null || property.isBlank() ? null : Set.of(property.trim().split("\\s*,\\s*"));
        Map<ResourceLocation, CompoundTag> templates = new HashMap<>();
        int passed = 0;
        int failed = 0;
        int index = 0;
        for (Class<?> holder : ModLoader.findAnnotated(GameTestHolder.class)) {
            Method[] methods = holder.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                GameTest test = method.getAnnotation(GameTest.class);
                if (test == null) continue;
                ResourceLocation template = templateOf(holder, method, test);
                if (enabled != null && !enabled.contains(template.getNamespace())) continue;
                String name = holder.getSimpleName() + "." + method.getName();
                try {
                    CompoundTag structure = templates.computeIfAbsent(template, GameTestServer::readTemplate);
                    ListTag size = structure.getList("size", Tag.TAG_INT);
                    BlockPos origin = new BlockPos((index % ROW_LENGTH) * (intAt(size, 0) + GAP), 0,
                            (index / ROW_LENGTH) * (intAt(size, 2) + GAP));
                    index++;
                    place(level, structure, origin);
                    GameTestHelper helper = new GameTestHelper(level, origin);
                    // Each test runs to completion inside this one call, with no ticks passing; in
                    // Minecraft a test may keep running over later ticks until it succeeds or
                    // times out.
                    method.invoke(null, helper);
                    // A test that has not called succeed() fails at once here, whereas Minecraft
                    // fails it only when its tick timeout runs out.
                    if (!helper.hasSucceeded()) throw new GameTestAssertException("The test never called succeed()");
                    passed++;
                } catch (Throwable t) {
                    failed++;
                    Throwable cause = t instanceof InvocationTargetException e ? e.getCause() : t;
                    System.out.println("FAILED " + name + ": " + cause);
                    if (!(cause instanceof GameTestAssertException)) cause.printStackTrace(System.out);
                }
            }
        }
        System.out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    /** "ns:name" as given, else the holder's namespace; the name is prefixed with the class name unless told not to. */
    private static ResourceLocation templateOf(Class<?> holder, Method method, GameTest test) {
        String name = test.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.template();
        if (name.contains(":")) return ResourceLocation.parse(name);
        PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? method.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null || prefix.value()) name = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + name;
        return ResourceLocation.fromNamespaceAndPath(holder.getAnnotation(GameTestHolder.class).value(), name);
    }

    private static CompoundTag readTemplate(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream in = GameTestServer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing test structure: " + id + " (" + path + ")");
            return NbtIo.readCompressed(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read test structure " + id, e);
        }
    }

    /** Fills the structure's box with air, then sets its blocks (palette entries by block id). */
    private static void place(ServerLevel level, CompoundTag structure, BlockPos origin) {
        ListTag size = structure.getList("size", Tag.TAG_INT);
        for (int x = 0; x < intAt(size, 0); x++) {
            for (int y = 0; y < intAt(size, 1); y++) {
                for (int z = 0; z < intAt(size, 2); z++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        ListTag palette = structure.getList("palette", Tag.TAG_COMPOUND);
        for (Tag t : structure.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) t;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            // Only the block id is read from the palette: block-state properties, block-entity
            // data in the blocks list and the structure's entities are ignored, unlike Minecraft's
            // structure placement.
            String id = palette.getCompound(block.getInt("state")).getString("Name");
            level.setBlock(origin.offset(intAt(pos, 0), intAt(pos, 1), intAt(pos, 2)),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState(), 3);
        }
    }

    private static int intAt(ListTag list, int i) {
        return ((NumericTag) list.get(i)).getAsInt();
    }
}
