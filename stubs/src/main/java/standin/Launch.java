// Stand-in for the game's launcher: starts the stand-in game with one loader, then plays a script.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.InputStream;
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
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The stand-in launcher: {@code --loader fabric|forge|neoforge}, {@code --game-dir DIR},
 * {@code --script FILE} (else standard input). It makes the game's client and in-process server,
 * starts the loader ({@link LoaderMode}), runs the first resource reload, then one script command a
 * line (PLAN.md, "The stand-in host"); blank lines and lines starting with {@code #} are skipped.
 * Each command echoes as {@code > command} followed by what it did. Besides PLAN.md's commands:
 * {@code key NAME down} / {@code key NAME up} hold a key over several commands, {@code key
 * control+r} holds modifiers, {@code give ITEM [COUNT]} fills the local player's inventory on
 * the server, {@code answer PLAYER ID {json}} sends a dialog's custom click action to the server,
 * {@code look YAW PITCH} turns the local player's view, {@code spawn PLAYER X Y Z} places another
 * player. Like the game, a tick takes 50 ms of real time, and a frame is drawn after every command
 * and tick.
 */
public final class Launch implements LoaderMode.Host {
    private static LoaderMode mode;

    private final PrintStream out;
    private final Path gameDir;
    private Minecraft client;
    private MinecraftServer server;
    private ServerPlayer local;
    /** Every player on the server by name; the local one is the only modded client. */
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /** A mouse button pressed by {@code click} and not yet released (-1: none). */
    private int held = -1;
    private boolean quit;
    private int failures;

    private Launch(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    /** The running loader mode (null before the launcher started one). */
    public static LoaderMode mode() {
        return mode;
    }

    public static void main(String[] args) throws Exception {
        // Started from the command line, the launcher runs again inside the class loader that
        // applies the mods' mixin configs (standin.mixin); in-process run(...) stays mixin-free.
        if (standin.mixin.MixinBoot.relaunch(args, Launch.class.getName())) {
            return;
        }
        System.exit(run(args, System.in, System.out));
    }

    /** Runs the launcher; returns 0 when every command worked, 1 when one failed. */
    public static int run(String[] args, InputStream stdin, PrintStream out) throws Exception {
        String loader = "fabric";
        Path gameDir = Path.of("run");
        Path script = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--loader" -> loader = args[++i];
                case "--game-dir" -> gameDir = Path.of(args[++i]);
                case "--script" -> script = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("unknown argument " + args[i]
                        + " (use --loader fabric|forge|neoforge --game-dir DIR --script FILE)");
            }
        }
        Files.createDirectories(gameDir);
        Launch launch = new Launch(gameDir.toAbsolutePath(), out);
        try (BufferedReader lines = new BufferedReader(script == null
                ? new InputStreamReader(stdin, StandardCharsets.UTF_8)
                : Files.newBufferedReader(script, StandardCharsets.UTF_8))) {
            launch.start(loader);
            String line;
            while (!launch.quit && (line = lines.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                launch.command(line);
            }
            if (!launch.quit) {
                launch.command("quit");
            }
        }
        return launch.failures == 0 ? 0 : 1;
    }

    private static LoaderMode loaderMode(String loader) throws ReflectiveOperationException {
        return switch (loader) {
            case "fabric" -> new FabricMode();
            case "forge" -> (LoaderMode) Class.forName("standin.ForgeHost").getDeclaredConstructor().newInstance();
            case "neoforge" -> (LoaderMode) Class.forName("standin.NeoForgeHost").getDeclaredConstructor().newInstance();
            default -> throw new IllegalArgumentException("unknown loader " + loader + " (fabric, forge, neoforge)");
        };
    }

    private void start(String loader) throws Exception {
        say("stand-in game starting: loader " + loader + ", game dir " + gameDir);
        // The key table is made before the first key mapping (the game loads its input constants first).
        InputConstants.getKey("key.keyboard.unknown");
        client = new Minecraft(gameDir.toFile());
        server = new MinecraftServer();
        mode = loaderMode(loader);
        mode.start(this);
        // The mods' key mappings join the game's list, then the saved keys are read (the game
        // loads its options after the mods registered their keys).
        List<KeyMapping> keys = new ArrayList<>(List.of(client.options.keyMappings));
        for (KeyMapping mapping : mode.keyMappings()) {
            if (!keys.contains(mapping)) {
                keys.add(mapping);
            }
        }
        client.options.keyMappings = keys.toArray(KeyMapping[]::new);
        client.options.load();
        for (String mod : mode.mods()) {
            say("mod " + mod);
        }
        Viewers.start(mode.name());
        reload();
        frame();
        say("started");
    }

    // ------------------------------------------------------------------ Host

    @Override public Path gameDir() {
        return gameDir;
    }

    @Override public void say(String line) {
        out.println(line);
    }

    @Override public boolean modded(ServerPlayer player) {
        return player != null && player == local;
    }

    @Override public ServerPlayer localPlayer() {
        return local;
    }

    @Override public MinecraftServer server() {
        return server;
    }

    // ------------------------------------------------------------------ commands

    private void command(String line) {
        say("> " + line);
        String[] word = line.split("\\s+");
        String name = word[0].toLowerCase(Locale.ROOT);
        try {
            // A click's button stays down until the next command, unless that drags or releases it.
            if (held >= 0 && !name.equals("drag") && !name.equals("release")) {
                release(client.mouseHandler.xpos(), client.mouseHandler.ypos());
            }
            switch (name) {
                case "join" -> join(word);
                case "leave" -> leave(word.length > 1 ? word[1] : null);
                case "tick" -> tick(word.length > 1 ? Integer.parseInt(word[1]) : 1);
                case "key" -> key(word[1], word.length > 2 ? word[2] : null);
                case "type" -> type(rest(line, 1));
                case "click" -> click(num(word[1]), num(word[2]), word.length > 3 ? button(word[3]) : 1);
                case "drag" -> drag(num(word[1]), num(word[2]));
                case "release" -> release(num(word[1]), num(word[2]));
                case "scroll" -> scroll(num(word[1]), num(word[2]), num(word[3]));
                case "hover" -> hover(num(word[1]), num(word[2]));
                case "chat" -> chat(word[1], rest(line, 2));
                case "spawn" -> spawn(word[1], word.length > 4 ? new Vec3(num(word[2]), num(word[3]), num(word[4])) : null);
                case "look" -> look((float) num(word[1]), (float) num(word[2]));
                case "config" -> config(word.length > 1 ? word[1] : "minuit");
                case "open" -> open(word[1]);
                case "answer" -> answer(word[1], word[2], rest(line, 3));
                case "give" -> give(word[1], word.length > 2 ? Integer.parseInt(word[2]) : 1);
                case "advancement" -> advancement(rest(line, 1));
                case "reload" -> reload();
                case "render" -> render(null);
                case "shot" -> render(gameDir.resolve(word[1]));
                case "screen" -> screen();
                case "quit" -> quit();
                default -> throw new IllegalArgumentException("unknown command " + word[0]);
            }
            if (!quit) {
                // The game draws frames all the time between inputs; one unprinted frame lays the
                // screen and the HUD out as the player would see them before the next command.
                frame();
            }
        } catch (RuntimeException | Error e) {
            failures++;
            say("error: " + e);
            e.printStackTrace(out);
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.strip().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    /** left, right, middle or an SDL button number. */
    private static int button(String text) {
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "left" -> 1;
            case "middle" -> 2;
            case "right" -> 3;
            default -> Integer.parseInt(text);
        };
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins the server; packets sent to it go to the local client, or are printed for another client. */
    @SuppressWarnings("unchecked")
    private ServerPlayer serverPlayer(String name, boolean localClient) {
        if (players.containsKey(name)) {
            throw new IllegalStateException(name + " is already on the server");
        }
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(offlineId(name), name));
        new ServerGamePacketListenerImpl(server, player, packet -> {
            if (localClient && player == local && client.getConnection() instanceof ClientGamePacketListener listener) {
                ((Packet<ClientGamePacketListener>) packet).handle(listener);
            } else {
                say("packet to " + name + " (" + (localClient ? "local client" : "vanilla client") + "): " + packet);
            }
        });
        players.put(name, player);
        return player;
    }

    /** {@code join [NAME]}: the local modded client joins; {@code join vanilla NAME}: a client without the mods. */
    private void join(String[] word) {
        if (word.length > 2 && word[1].equals("vanilla")) {
            ServerPlayer player = serverPlayer(word[2], false);
            server.getPlayerList().placeNewPlayer(player);
            say(word[2] + " joined the server (vanilla client)");
            mode.joined(player, false);
            return;
        }
        if (local != null) {
            throw new IllegalStateException("the local player is already in the game");
        }
        String name = word.length > 1 ? word[1] : "Steve";
        ServerPlayer player = serverPlayer(name, true);
        client.joinWorld(player.getGameProfile());
        // Container clicks, menu buttons and closes the client played go to the server as the game's packets.
        client.gameMode.serverSide = new MultiPlayerGameMode.ServerSide() {
            @Override public void containerInput(int containerId, int slotId, int button, ContainerInput input) {
                server.execute(() -> new ServerboundContainerClickPacket(containerId, slotId, button, input).handle(player.connection));
            }

            @Override public void containerButton(int containerId, int buttonId) {
                server.execute(() -> new ServerboundContainerButtonClickPacket(containerId, buttonId).handle(player.connection));
            }

            @Override public void containerClosed(int containerId) {
                server.execute(() -> new ServerboundContainerClosePacket(containerId).handle(player.connection));
            }
        };
        local = player;
        server.getPlayerList().placeNewPlayer(player);
        say(name + " joined the server (local client)");
        mode.joined(player, true);
        client.runAllTasks();
    }

    private void leave(String name) {
        ServerPlayer player = name == null ? local : players.get(name);
        if (player == null) {
            throw new IllegalStateException(name == null ? "the local player is not in the game" : "no player " + name);
        }
        boolean modded = player == local;
        if (modded) {
            // The connection closes first: what either side sends on it from now on is dropped.
            local = null;
        }
        mode.left(player, modded);
        server.getPlayerList().remove(player);
        players.values().remove(player);
        if (modded) {
            client.leaveWorld();
        } else if (client.level != null) {
            client.removeRemotePlayer(player.getUUID());
        }
        say(player.getGameProfile().name() + " left");
    }

    /** One game tick; like the game, 50 ms of real time pass per tick (animations run on the clock). */
    private void oneTick() {
        try {
            // The sleep is a fixed 50 ms on top of whatever the server and client ticks then take.
            // The game instead schedules each tick against its clock, so the time a tick spends
            // working counts toward its 50 ms.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.tickServer();
        mode.serverTick();
        client.tick();
        mode.clientTick();
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            oneTick();
            frame();
        }
        say("ticked " + count);
        screen();
    }

    /**
     * {@code key NAME [down|up]}: a key mapping's name (key.minuit.themes) or a key's name (escape,
     * enter, tab, r, f1...), optionally with modifiers held ({@code control+r}, {@code shift+tab}).
     * Without {@code down}/{@code up} the key is pressed and released; {@code down} keeps it held
     * over the next commands until {@code key NAME up}.
     */
    private void key(String chord, String phase) {
        boolean press = !"up".equals(phase);
        boolean release = !"down".equals(phase);
        if (phase != null && !phase.equals("up") && !phase.equals("down")) {
            throw new IllegalArgumentException("key NAME [down|up], not " + phase);
        }
        String[] parts = chord.split("\\+");
        String name = parts[parts.length - 1];
        long window = client.getWindow().handle();
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping != null && mapping.getKey() == InputConstants.UNKNOWN) {
            if (phase != null) {
                throw new IllegalArgumentException(name + " has no key to hold");
            }
            pressUnbound(mapping);
            screen();
            return;
        }
        InputConstants.Key key = mapping != null ? mapping.getKey() : InputConstants.getKey("key.keyboard." + switch (name.toLowerCase(Locale.ROOT)) {
            case "control", "ctrl" -> "left.control";
            case "shift" -> "left.shift";
            case "alt" -> "left.alt";
            default -> name.toLowerCase(Locale.ROOT);
        });
        if (key == InputConstants.UNKNOWN) {
            throw new IllegalArgumentException("no key mapping or key named " + name);
        }
        int[] modifierKeys = new int[parts.length - 1];
        int modifiers = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i].toLowerCase(Locale.ROOT)) {
                case "shift" -> { modifierKeys[i] = InputConstants.KEY_LSHIFT; modifiers |= InputConstants.MOD_SHIFT; }
                case "control", "ctrl" -> { modifierKeys[i] = InputConstants.KEY_LCONTROL; modifiers |= InputConstants.MOD_CONTROL; }
                case "alt" -> { modifierKeys[i] = InputConstants.KEY_LALT; modifiers |= InputConstants.MOD_ALT; }
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i] + " (shift, control, alt)");
            }
        }
        Screen screen = client.gui.screen();
        String target = screen == null ? "" : " to " + screen.getClass().getSimpleName();
        if (press) {
            int down = 0;
            for (int modifierKey : modifierKeys) {
                client.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(modifierKey, 0, down));
                down |= modifierBit(modifierKey);
            }
            if (key.getType() == InputConstants.Type.MOUSE) {
                client.mouseHandler.onButton(window, new MouseButtonInfo(key.getValue(), modifiers), 1);
            } else {
                client.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(key.getValue(), 0, modifiers));
            }
            say("key " + chord + " (" + key.getName() + ") down" + target);
            if (screen == null) {
                // The game reads mapping clicks on its next tick.
                oneTick();
            }
        }
        if (release) {
            if (key.getType() == InputConstants.Type.MOUSE) {
                client.mouseHandler.onButton(window, new MouseButtonInfo(key.getValue(), modifiers), 0);
            } else {
                client.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(key.getValue(), 0, modifiers));
            }
            int down = modifiers;
            for (int i = modifierKeys.length - 1; i >= 0; i--) {
                down &= ~modifierBit(modifierKeys[i]);
                client.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(modifierKeys[i], 0, down));
            }
            say("key " + chord + " (" + key.getName() + ") up");
        }
        screen();
    }

    private static int modifierBit(int key) {
        return key == InputConstants.KEY_LSHIFT ? InputConstants.MOD_SHIFT
                : key == InputConstants.KEY_LCONTROL ? InputConstants.MOD_CONTROL : InputConstants.MOD_ALT;
    }

    /**
     * A mapping with no key (unbound by default) is pressed as if the player had bound it: for the
     * press it gets a key of its own, which goes down, clicks once, a tick runs, and it comes back up.
     */
    private void pressUnbound(KeyMapping mapping) {
        InputConstants.Key spare = InputConstants.Type.SCANCODE.getOrCreate(Integer.MAX_VALUE);
        mapping.setKey(spare);
        KeyMapping.resetMapping();
        try {
            KeyMapping.set(spare, true);
            KeyMapping.click(spare);
            say("key " + mapping.getName() + " (unbound) pressed");
            oneTick();
            KeyMapping.set(spare, false);
        } finally {
            mapping.setKey(InputConstants.UNKNOWN);
            KeyMapping.resetMapping();
        }
    }

    private Screen openScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    private void type(String text) {
        Screen screen = openScreen();
        long window = client.getWindow().handle();
        text.codePoints().forEach(c -> client.keyboardHandler.charTyped(window, new CharacterEvent(c, 0)));
        say("typed \"" + text + "\" into " + screen.getClass().getSimpleName());
    }

    private void click(double x, double y, int button) {
        openScreen();
        hover(x, y);
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(button, heldModifiers()), 1);
        held = button;
        say("click " + x + " " + y + " button " + button);
    }

    /** The modifier keys held down (shift, control, alt), which a mouse button event carries as the window reports them. */
    private int heldModifiers() {
        return (client.hasShiftDown() ? InputConstants.MOD_SHIFT : 0) | (client.hasControlDown() ? InputConstants.MOD_CONTROL : 0)
                | (client.hasAltDown() ? InputConstants.MOD_ALT : 0);
    }

    private void drag(double x, double y) {
        openScreen();
        if (held < 0) {
            throw new IllegalStateException("drag needs a click first");
        }
        hover(x, y);
        say("drag to " + x + " " + y);
    }

    private void release(double x, double y) {
        int button = held < 0 ? 1 : held;
        held = -1;
        hover(x, y);
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(button, heldModifiers()), 0);
        say("release " + x + " " + y);
        screen();
    }

    private void scroll(double x, double y, double amount) {
        hover(x, y);
        client.mouseHandler.onScroll(client.getWindow().handle(), 0, amount);
        say("scroll " + amount + " at " + x + " " + y);
    }

    private void hover(double x, double y) {
        client.mouseHandler.onMove(client.getWindow().handle(), x, y);
    }

    /** Another player in range says TEXT: the local client receives it as player chat. */
    private void chat(String name, String text) {
        ServerPlayer sender = players.get(name);
        if (sender == null) {
            throw new IllegalStateException("no player " + name + " (spawn or join it first)");
        }
        Component message = Component.literal("<" + name + "> " + text);
        if (local != null) {
            // The message goes straight into the chat HUD and to the loader as received chat,
            // without passing through the server. In the game, another player's chat reaches the
            // client as a chat packet that the server sends.
            client.gui.getChat().addMessage(message);
            mode.chatReceived(message, sender.getGameProfile());
        }
        say(name + " says \"" + text + "\"" + (local == null ? " (no local client to hear it)" : ""));
    }

    /** Another player (no client of ours) joins and stands at the place, else 3 blocks ahead of the local player. */
    private void spawn(String name, Vec3 at) {
        ServerPlayer player = serverPlayer(name, false);
        server.getPlayerList().placeNewPlayer(player);
        say(name + " joined the server");
        mode.joined(player, false);
        if (client.level != null) {
            client.addRemotePlayer(player.getGameProfile(), at);
            say(name + (at == null ? " is in view, 3 blocks ahead" : " stands at " + at));
        }
    }

    /** {@code look YAW PITCH}: the local player turns to this view (yaw 0 faces south, pitch 90 straight down). */
    private void look(float yaw, float pitch) {
        if (client.player == null) {
            throw new IllegalStateException("look needs the local player (join first)");
        }
        client.player.snapTo(client.player.getX(), client.player.getY(), client.player.getZ(), yaw, Math.clamp(pitch, -90.0F, 90.0F));
        say("looking from " + client.player.getEyePosition() + " along " + client.player.getLookAngle());
    }

    private void config(String modId) {
        Screen screen = mode.configScreen(modId, client.gui.screen());
        if (screen == null) {
            throw new IllegalStateException(modId + " has no config screen on " + mode.name());
        }
        client.setScreen(screen);
        screen();
    }

    private void open(String container) {
        if (!client.openContainer(container)) {
            throw new IllegalArgumentException("cannot open " + container + " (inventory, creative, chest, large_chest; join first)");
        }
        screen();
    }

    /**
     * {@code answer PLAYER ID {json}}: the player's client clicks a dialog action that runs the
     * custom click action ID with the JSON object as its payload (strings, booleans as bytes,
     * whole numbers as ints, other numbers as doubles, objects as compounds).
     */
    private void answer(String name, String id, String json) {
        ServerPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalStateException("no player " + name);
        }
        CompoundTag payload = compound(JsonParser.parseString(json).getAsJsonObject());
        server.execute(() -> player.connection.handleCustomClickAction(
                new ServerboundCustomClickActionPacket(Identifier.parse(id), Optional.of(payload))));
        say(name + " answered " + id + " " + payload);
    }

    private static CompoundTag compound(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonObject()) {
                tag.put(e.getKey(), compound(v.getAsJsonObject()));
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                tag.put(e.getKey(), ByteTag.valueOf(v.getAsBoolean()));
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                double d = v.getAsDouble();
                tag.put(e.getKey(), d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE
                        ? IntTag.valueOf((int) d) : DoubleTag.valueOf(d));
            } else if (v.isJsonPrimitive()) {
                tag.put(e.getKey(), StringTag.valueOf(v.getAsString()));
            } else {
                throw new IllegalArgumentException("answer payloads hold strings, booleans, numbers and objects, not " + v);
            }
        }
        return tag;
    }

    /**
     * {@code give ITEM [COUNT]}: the stack goes into the local player's inventory on the server
     * (hotbar first), and the open menu's changes go to the client, as the game's give command does.
     */
    private void give(String item, int count) {
        if (local == null) {
            throw new IllegalStateException("give needs the local player (join first)");
        }
        Identifier id = Identifier.parse(item);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("no item " + id + " in the stand-in game");
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        // A stack that does not fully fit stays with its remainder here and is only reported
        // below. The game's give command instead drops what is left at the player's feet as an
        // item entity.
        local.getInventory().add(stack);
        local.containerMenu.broadcastChanges();
        say("gave " + count + " " + id + (stack.isEmpty() ? "" : " (" + stack.getCount() + " did not fit)"));
    }

    private void advancement(String title) {
        client.showAdvancement(title);
        say("advancement \"" + title + "\" made");
    }

    /** The resource reload: the packs are listed again and every reload listener runs (the game does both). */
    private void reload() {
        client.reloadResourcePacks();
        say("reload: packs " + client.getResourcePackRepository().getSelectedIds() + ", listeners "
                + mode.reloadListeners().stream().map(l -> l.getClass().getSimpleName()).toList());
    }

    private GuiGraphicsExtractor frame() {
        if (client.level != null) {
            client.gameRenderer.renderLevel(DeltaTracker.ONE);
        }
        return client.extractFrame();
    }

    /** Draws a frame (the level's submissions, the HUD, the open screen, the toasts); prints it or writes a PNG. */
    private void render(Path png) {
        if (png == null && client.level != null) {
            for (String submitted : client.gameRenderer.renderLevel(DeltaTracker.ONE).submitted()) {
                say("level: " + submitted);
            }
        }
        GuiGraphicsExtractor frame = client.extractFrame();
        if (png == null) {
            say(frame.describe());
            if (client.gui.screen() != null) {
                Viewers.render(client.gui.screen());
            }
            return;
        }
        try {
            Files.createDirectories(png.toAbsolutePath().getParent());
            frame.writePng(png);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        say("shot " + png);
    }

    private void screen() {
        Screen screen = client.gui.screen();
        say(screen == null ? "screen: none" : "screen: " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"");
    }

    /** The game stops: the local player leaves first, then every other player, then the server halts. */
    private void quit() {
        if (local != null) {
            leave(null);
        }
        for (String name : List.copyOf(players.keySet())) {
            leave(name);
        }
        server.halt();
        client.stop();
        quit = true;
        say("stopped");
    }
}
