// Stand-in for Minecraft 1.21.1's client entry point: loads the mods, joins a world from a JSON save and plays the player's input lines from stdin.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
    private static final KeyMapping KEY_USE = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    private static final Map<String, String> VERBS = new LinkedHashMap<>();
    static {
        for (String syntax : List.of("key <mapping name>", "keys", "use <x> <y> <z>", "tick [n]",
                "click <x> <y> [button]", "press <x> <y> [button]", "release <x> <y> [button]",
                "drag <x1> <y1> <x2> <y2> [button]", "scroll <x> <y> <amount>", "type <text>",
                "keycode <code> [shift] [ctrl] [alt]", "hold [shift] [ctrl] [alt]", "screenshot <file.png> [x y]",
                "show block <x> <y> <z> | show player", "screen", "boxes", "logout", "join", "quit"))
            VERBS.put(syntax.split(" ")[0], syntax);
    }

    private final Minecraft mc = Minecraft.getInstance();
    private final WorldSave world;
    private final Path gameDir;
    private final Commands clientCommands = new Commands();
    private final Commands serverCommands = new Commands();
    private List<LevelRenderer.LineBox> boxes = List.of();
    /** The GUI frame each tick draws the open screen into (as every frame does), and the mouse position over it. */
    private final BufferedImage frame = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private double mouseX, mouseY;
    /** GLFW modifier bits held (hold) for the following input. */
    private int held;

    public static void main(String[] args) throws IOException {
        // Unlike Minecraft's client, which takes named launch options such as the user name, this
        // requires a world JSON file and allows only an optional --gameDir after it, exiting with
        // status 2 otherwise.
        if (args.length != 1 && !(args.length == 3 && args[1].equals("--gameDir"))) {
            System.err.println("usage: Main <world.json> [--gameDir <dir>]");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        JsonObject save = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        Path gameDir = Path.of(args.length == 3 ? args[2] : "run");
        ModList.get().setLoaded("create");
        if (save.has("jei") && save.get("jei").getAsBoolean()) ModList.get().setLoaded("jei");
        ModLoader.load(Dist.CLIENT, gameDir);
        Main game = new Main(new WorldSave(save), gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) game.input(line.trim());
    }

    private Main(WorldSave world, Path gameDir) {
        this.world = world;
        this.gameDir = gameDir;
        // Chat and action-bar messages are printed to standard output rather than shown in the
        // chat window or above the hotbar as in Minecraft.
        mc.chatSink = (message, actionBar) -> print((actionBar ? "[action bar] " : "[chat] ") + message.getString());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.getDispatcher()));
        if (world.serverHasMod()) NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(serverCommands.getDispatcher()));
        world.join(mc);
        guard(this::tick); // the game ticks while the world loads, before the player can type
    }

    /** One input line, then one game tick (time passes while the player acts). */
    private void input(String line) {
        guard(() -> {
            if (line.startsWith("/")) chat(line.substring(1));
            else if (!line.isEmpty()) verb(line.split("\\s+"), line);
        });
        guard(this::tick);
    }

    private void guard(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            LOGGER.error("Game error", e);
            print("[error] " + e);
        }
    }

    private void verb(String[] a, String line) {
        String verb = a[0];
        if (!VERBS.containsKey(verb)) {
            print("unknown input \"" + verb + "\"; verbs: /<command> " + String.join(" ", VERBS.keySet()));
            return;
        }
        try {
            switch (verb) {
                case "key" -> key(arg(a, 1));
                case "keys" -> ModLoader.keyMappings().forEach(k -> print(k.getName() + " (" + k.getDefaultKey() + ")"));
                case "use" -> use(blockPos(a, 1));
                case "tick" -> {
                    for (int i = a.length > 1 ? num(a, 1) : 1; i > 0; i--) tick();
                }
                case "show" -> {
                    if (arg(a, 1).equals("player")) showPlayer();
                    else if (a[1].equals("block")) showBlock(blockPos(a, 2));
                    else throw new Usage();
                }
                case "screen" -> print(mc.screen == null ? "screen: none"
                        : "screen: " + mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"");
                case "boxes" -> {
                    List<String> lines = new ArrayList<>(boxes.stream().map(LevelRenderer.LineBox::toString).sorted().toList());
                    print(lines.isEmpty() ? "no line boxes" : String.join("\n", lines));
                }
                case "logout" -> logout();
                case "join" -> join();
                case "hold" -> InputConstants.modifiers = held = modifiers(a, 1);
                default -> screenVerb(verb, a, line);
            }
        } catch (Usage e) {
            print("usage: " + VERBS.get(verb));
        }
    }

    private void screenVerb(String verb, String[] a, String line) {
        Screen screen = mc.screen;
        if (screen == null) {
            print("no screen is open");
            return;
        }
        if (List.of("click", "press", "release", "drag", "scroll").contains(verb)) {
            mouseX = dbl(a, 1);
            mouseY = dbl(a, 2);
        }
        switch (verb) {
            case "click" -> {
                screen.mouseClicked(mouseX, mouseY, button(a, 3));
                if (mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, button(a, 3));
            }
            case "press" -> screen.mouseClicked(mouseX, mouseY, button(a, 3));
            case "release" -> screen.mouseReleased(mouseX, mouseY, button(a, 3));
            case "drag" -> drag(mouseX, mouseY, dbl(a, 3), dbl(a, 4), button(a, 5));
            case "scroll" -> screen.mouseScrolled(mouseX, mouseY, 0, dbl(a, 3));
            case "type" -> {
                String text = line.length() > 5 ? line.substring(5) : "";
                if (text.isEmpty()) throw new Usage();
                for (char c : text.toCharArray()) if (mc.screen != null) mc.screen.charTyped(c, held);
            }
            case "keycode" -> {
                int code = num(a, 1), mods = held | modifiers(a, 2);
                InputConstants.modifiers = mods;
                try {
                    screen.keyPressed(code, 0, mods);
                } finally {
                    InputConstants.modifiers = held;
                }
            }
            case "screenshot" -> {
                // The file name resolves directly under the game directory, not under its
                // screenshots folder as in Minecraft.
                Path png = gameDir.resolve(arg(a, 1));
                if (a.length > 3) {
                    mouseX = num(a, 2);
                    mouseY = num(a, 3);
                }
                Screenshot.grab(screen, (int) mouseX, (int) mouseY, png);
                print("saved " + png);
            }
            default -> throw new IllegalStateException(verb);
        }
    }

    /** Press, move in steps of at most 4 GUI units, release, as a dragging hand does. */
    private void drag(double x1, double y1, double x2, double y2, int button) {
        mc.screen.mouseClicked(x1, y1, button);
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 4));
        double x = x1, y = y1;
        for (int i = 1; i <= steps && mc.screen != null; i++) {
            double nx = x1 + (x2 - x1) * i / steps, ny = y1 + (y2 - y1) * i / steps;
            mc.screen.mouseDragged(nx, ny, button, nx - x, ny - y);
            x = nx;
            y = ny;
        }
        if (mc.screen != null) mc.screen.mouseReleased(x2, y2, button);
        mouseX = x2;
        mouseY = y2;
    }

    /** Chat: the client's commands first; unknown there, the line goes to the server, as NeoForge does. */
    private void chat(String command) {
        if (mc.player == null) {
            print("not in a world");
            return;
        }
        CommandSourceStack source = new CommandSourceStack(mc.player, mc.player.position(), world.permission,
                mc.getSingleplayerServer(), message -> mc.chatSink.accept(message, false));
        try {
            clientCommands.getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            if (e.getType() == CommandDispatcher.UNKNOWN_COMMAND || e.getType() == CommandDispatcher.UNKNOWN_ARGUMENT) {
                ServerPlayer sp = world.player;
                world.server.execute(() -> serverCommands.performPrefixedCommand(new CommandSourceStack(sp,
                        sp.position(), world.permission, world.server, m -> sp.displayClientMessage(m, false)), "/" + command));
                return;
            }
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                String context = e.getContext();
                source.sendFailure(Component.literal(context.substring(0, context.length() - "<--[HERE]".length())
                        + e.getInput().substring(at) + "<--[HERE]").withStyle(ChatFormatting.ITALIC));
            }
        }
    }

    /** A key press: the open screen gets it; without one the mapping counts a click for the next tick. */
    private void key(String name) {
        KeyMapping mapping = ModLoader.keyMappings().stream().filter(k -> k.getName().equals(name)).findFirst().orElse(null);
        if (mapping == null) print("no key mapping " + name + "; list them with: keys");
        else if (mc.screen != null) mc.screen.keyPressed(mapping.getDefaultKey(), 0, held);
        else if (mc.player != null) mapping.click();
        else print("not in a world");
    }

    /** Right-click on the block's top face with the main hand. */
    private void use(BlockPos pos) {
        if (mc.player == null || mc.screen != null) {
            print(mc.player == null ? "not in a world" : "a screen is open");
            return;
        }
        // Unlike Minecraft, which ray-traces from the crosshair, checks reach and tries both hands
        // before falling back to using the held item, this places the hit at the centre of the
        // block's top face and tries only the main hand.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5),
                Direction.UP, pos, false);
        mc.hitResult = hit;
        if (!NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, KEY_USE, InteractionHand.MAIN_HAND))
                .isCanceled())
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, hit);
    }

    /** Client tick events around the client's and the server's work, then one frame: world line boxes and the open screen.
     *  A tick takes its real time, 50 ms of the wall clock (the game runs 20 ticks a second). */
    private void tick() {
        long end = System.currentTimeMillis() + 50;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.runAllTasks();
        // The server ticks here on the client's thread, exactly once per client tick, whereas
        // Minecraft's integrated server runs its own thread and tick loop and a remote server runs
        // in another process.
        world.server.tickServer();
        mc.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        boxes = LevelRenderer.renderFrame();
        // The open screen is drawn once per tick into an off-screen image, whereas Minecraft
        // renders frames to the window apart from its ticks, usually several per tick.
        if (mc.screen != null) mc.screen.renderWithTooltip(new GuiGraphics(frame, 1), (int) mouseX, (int) mouseY, 0f);
        for (long left; (left = end - System.currentTimeMillis()) >= 0; ) {
            try {
                Thread.sleep(left + 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void logout() {
        if (mc.player == null) {
            print("not in a world");
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.gameMode, mc.player));
        // No screen is left open after leaving, unlike Minecraft, which shows the title screen
        // once it disconnects.
        mc.setScreen(null);
        world.leave();
        mc.player = null;
        mc.level = null;
        mc.gameMode = null;
        mc.hitResult = null;
        mc.setSingleplayerServer(null);
        print("logged out");
    }

    /** Joins the world of the save again after a logout, as the same game session (mods and their state stay). */
    private void join() {
        if (mc.player != null) {
            print("already in a world");
            return;
        }
        world.join(mc);
        print("joined");
    }

    private void showPlayer() {
        ServerPlayer p = world.player;
        Inventory inv = p.getInventory();
        print(String.format(Locale.ROOT, "player %s at %.2f %.2f %.2f, %s, selected slot %d%s", p.getName().getString(),
                p.getX(), p.getY(), p.getZ(), p.gameMode.getGameModeForPlayer().getName(), inv.selected,
                mc.player == null ? ", logged out" : ""));
        for (int i = 0; i < inv.getContainerSize(); i++) showStack("slot " + i, inv.getItem(i));
    }

    private void showBlock(BlockPos pos) {
        var level = world.server.overworld();
        IItemHandler contents = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        boolean empty = true;
        for (int i = 0; contents != null && i < contents.getSlots(); i++) empty &= contents.getStackInSlot(i).isEmpty();
        print("block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": "
                + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())
                + (contents == null ? "" : empty ? " (empty)" : ""));
        for (int i = 0; contents != null && i < contents.getSlots(); i++) showStack("slot " + i, contents.getStackInSlot(i));
    }

    /**
     * "slot 1: 8 minecraft:oak_log", then for a clipboard one line per entry: "slot 0 create:clipboard: [ ] minecraft:chest x2";
     * for a filled barrel or item vault (container component or block-entity "Inventory") what it holds:
     * "slot 1 minecraft:barrel slot 0: 64 minecraft:oak_log".
     */
    private void showStack(String where, ItemStack stack) {
        if (stack.isEmpty()) return;
        print(where + ": " + stack);
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        List<ItemStack> inside = new ArrayList<>(contents == null ? List.of() : contents.stream().toList());
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null && data.copyTag().contains("Inventory")) {
            ItemStackHandler inventory = new ItemStackHandler(0);
            inventory.deserializeNBT(world.server.overworld().registryAccess(), data.copyTag().getCompound("Inventory"));
            for (int i = 0; i < inventory.getSlots(); i++) inside.add(inventory.getStackInSlot(i));
        }
        for (int i = 0; i < inside.size(); i++) showStack(where + " " + stack.getItem() + " slot " + i, inside.get(i));
        for (List<ClipboardEntry> page : ClipboardEntry.readAll(stack)) {
            for (ClipboardEntry e : page) {
                print(where + " " + stack.getItem() + ": [" + (e.checked ? "x" : " ") + "] " + (e.icon.isEmpty()
                        ? "\"" + e.text.getString() + "\"" : e.icon.getItem() + " x" + e.itemAmount));
            }
        }
    }

    private static int modifiers(String[] a, int from) {
        int mods = 0;
        for (int i = from; i < a.length; i++) {
            mods |= switch (a[i]) {
                case "shift" -> GLFW.GLFW_MOD_SHIFT;
                case "ctrl" -> GLFW.GLFW_MOD_CONTROL;
                case "alt" -> GLFW.GLFW_MOD_ALT;
                default -> throw new Usage();
            };
        }
        return mods;
    }

    private static BlockPos blockPos(String[] a, int from) {
        return new BlockPos(num(a, from), num(a, from + 1), num(a, from + 2));
    }

    private static int button(String[] a, int index) {
        return a.length > index ? num(a, index) : 0;
    }

    private static int num(String[] a, int index) {
        return (int) number(arg(a, index), true);
    }

    private static double dbl(String[] a, int index) {
        return number(arg(a, index), false);
    }

    private static double number(String s, boolean integer) {
        try {
            return integer ? Integer.parseInt(s) : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Usage();
        }
    }

    private static String arg(String[] a, int index) {
        if (index >= a.length) throw new Usage();
        return a[index];
    }

    /** A verb typed with missing or malformed arguments. */
    private static final class Usage extends RuntimeException {
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
