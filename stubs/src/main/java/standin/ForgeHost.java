// Stand-in for Forge (loader): the Forge loader as the stand-in launcher drives it (--loader forge).
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Finds every {@code META-INF/mods.toml} on the class path, constructs each mod's class annotated
 * {@link Mod} with its loading context, posts the mod-bus events (key mappings, tooltip factories,
 * reload listeners, HUD layers, client setup) and then the game's events for the launcher's
 * commands. Channel payloads cross between the in-process server and client as bytes.
 */
public final class ForgeHost implements LoaderMode {
    private LoaderMode.Host host;
    private final List<String> modLines = new ArrayList<>();
    private final Map<String, FMLJavaModLoadingContext> contexts = new LinkedHashMap<>();
    private final List<KeyMapping> keys = new ArrayList<>();
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltips = new LinkedHashMap<>();
    private final List<PreparableReloadListener> reloads = new ArrayList<>();
    private final ForgeLayeredDraw layers = new ForgeLayeredDraw();
    private final Wire wire = new Wire();

    @Override
    public String name() {
        return "forge";
    }

    @Override
    public void start(Host host) throws Exception {
        this.host = host;
        // In this stub the side and environment are fixed: dist is always CLIENT and production
        // always false. Forge sets dist from the side being launched and sets production to true
        // outside a development run.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLEnvironment.production = false;
        EventNetworkChannel.transport = this::send;

        List<ModRoot> roots = ModRoot.find("META-INF/mods.toml");
        List<IModFileInfo> files = new ArrayList<>();
        Map<String, Path> seen = new LinkedHashMap<>();
        for (ModRoot root : roots) {
            ModFileInfo file = new ModFileInfo(root, root.toml());
            if (!loadedTwice(host, "forge", seen, file.getMods().stream().map(IModInfo::getModId).toList(), root.path)) files.add(file);
        }
        ModList.of(files);

        for (IModFileInfo file : files) {
            ModRoot root = ((ModFileInfo) file).root;
            for (Class<?> type : root.annotated(Mod.class)) {
                String id = type.getAnnotation(Mod.class).value();
                ModContainer container = ModList.getModContainerById(id).orElseThrow(
                        () -> new IllegalStateException(type.getName() + " is @Mod(\"" + id + "\"), which no mods.toml names"));
                var context = new FMLJavaModLoadingContext(container, BusGroup.create(id));
                contexts.put(id, context);
                construct(type, context);
                host.say("forge: constructed " + id + " from " + type.getName());
                if (context.displayTest() != null) host.say("forge: " + id + " display test " + context.displayTest().version());
            }
        }
        for (IModInfo mod : ModList.getMods())
            modLines.add(mod.getModId() + " " + mod.getVersion() + " (" + mod.getDisplayName() + ")");

        // The mod-bus events of a client start, in the loader's order: the game's registries first.
        for (Registry<?> registry : ForgeHost.builtInRegistries()) {
            RegisterEvent event = new RegisterEvent(registry.key(), registry);
            int before = registry.size();
            for (var context : contexts.values()) RegisterEvent.getBus(context.getModBusGroup()).post(event);
            if (registry.size() > before) host.say("forge: registered " + (registry.size() - before) + " in " + registry.key().location());
        }
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(keys));
        for (KeyMapping key : keys) {
            Minecraft.getInstance().options.keyMappings = append(Minecraft.getInstance().options.keyMappings, key);
            host.say("forge: key " + key.getName() + " (" + key.getCategory().id() + ")");
        }
        // Forge holds every mapping with a modifier, NONE unless one is set.
        for (KeyMapping key : KeyMapping.all())
            if (key.getKeyModifier() == null) key.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.getKey(key.saveString()));
        // The game reads its options (saved keys, with their modifiers) once every mapping is known.
        Minecraft.getInstance().options.load();
        RegisterClientTooltipComponentFactoriesEvent.BUS.post(new RegisterClientTooltipComponentFactoriesEvent(tooltips));
        for (var type : tooltips.keySet()) host.say("forge: tooltip component factory for " + type.getName());
        RegisterClientReloadListenersEvent reloadEvent = RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent());
        reloads.addAll(reloadEvent.listeners());
        for (var listener : reloads) host.say("forge: reload listener " + listener.getClass().getName());
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(layers));
        List<ForgeLayeredDraw.Entry> entries = layers.entries();
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).layer() != null)
                host.say("forge: HUD layer " + entries.get(i).id() + " in " + entries.get(i).stack()
                        + (i + 1 < entries.size() ? " below " + entries.get(i + 1).id() : ""));
        for (var entry : contexts.entrySet()) {
            // Each mod's client setup runs here in turn on the calling thread, and its queued work
            // runs right after that mod's own event. Forge dispatches this event to mods in
            // parallel and runs the enqueued work afterwards on the main thread.
            FMLClientSetupEvent setup = FMLClientSetupEvent.getBus(entry.getValue().getModBusGroup()).post(new FMLClientSetupEvent());
            setup.work().forEach(Runnable::run);
            if (entry.getValue().getContainer().getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).isPresent())
                host.say("forge: config screen for " + entry.getKey());
        }
        for (EventNetworkChannel channel : EventNetworkChannel.all())
            host.say("forge: channel " + channel.getName() + " (protocol " + channel.getProtocolVersion()
                    + (channel.isOptional() ? ", optional" : "") + ", " + channel.listenerCount() + " listener)");
        for (EventBus<?> bus : BusGroup.DEFAULT.buses())
            if (bus.hasListeners()) host.say("forge: " + bus.listenerCount() + " listener on " + bus.type().getName());
    }

    /**
     * Whether a mod of this file was already found in an earlier file (the same mod twice on the
     * class path, e.g. its jar and its classes): then the file is left out. {@code seen} maps the
     * mod ids found so far to their file.
     */
    static boolean loadedTwice(Host host, String loader, Map<String, Path> seen, List<String> ids, Path file) {
        for (String id : ids) {
            if (seen.containsKey(id)) {
                host.say(loader + ": " + id + " in " + file + " left out: already found in " + seen.get(id));
                return true;
            }
        }
        for (String id : ids) seen.put(id, file);
        return false;
    }

    private static void construct(Class<?> type, FMLJavaModLoadingContext context) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == FMLJavaModLoadingContext.class) {
                constructor.newInstance(context);
                return;
            }
        }
        type.getConstructor().newInstance();
    }

    /** The game's built-in registries (BuiltInRegistries' fields), for the RegisterEvent of each. */
    static List<Registry<?>> builtInRegistries() throws IllegalAccessException {
        List<Registry<?>> registries = new ArrayList<>();
        for (java.lang.reflect.Field field : BuiltInRegistries.class.getFields())
            if (Registry.class.isAssignableFrom(field.getType())) registries.add((Registry<?>) field.get(null));
        return registries;
    }

    private static KeyMapping[] append(KeyMapping[] mappings, KeyMapping key) {
        KeyMapping[] more = java.util.Arrays.copyOf(mappings, mappings.length + 1);
        more[mappings.length] = key;
        return more;
    }

    // ---- the wire: payload bytes from one side to the other, in the order sent ----

    private void send(EventNetworkChannel channel, byte[] bytes, PacketDistributor.PacketTarget target) {
        if (target.direction() == PacketFlow.CLIENTBOUND) {
            if (!host.modded(target.player())) {
                host.say("forge: " + channel.getName() + " to " + target.player().getGameProfile().name() + " dropped (vanilla client)");
                return;
            }
            deliver("forge: " + channel.getName() + " server -> client, " + bytes.length + " bytes" + ForgeHost.text(bytes),
                    () -> channel.receive(bytes, null));
        } else {
            ServerPlayer sender = host.localPlayer();
            if (sender == null) {
                host.say("forge: " + channel.getName() + " client -> server dropped (not joined)");
                return;
            }
            deliver("forge: " + channel.getName() + " client -> server, " + bytes.length + " bytes" + ForgeHost.text(bytes),
                    () -> channel.receive(bytes, sender));
        }
    }

    /** The payload's readable words (runs of 3 or more printable characters, the first 100 characters), for the log line. */
    static String text(byte[] bytes) {
        StringBuilder words = new StringBuilder();
        int start = -1;
        for (int i = 0; i <= bytes.length; i++) {
            boolean printable = i < bytes.length && bytes[i] >= 0x21 && bytes[i] < 0x7F;
            if (printable && start < 0) start = i;
            if (!printable && start >= 0) {
                if (i - start >= 3) words.append(' ').append(new String(bytes, start, i - start, StandardCharsets.US_ASCII));
                start = -1;
            }
        }
        if (words.length() > 100) words.setLength(100);
        return words.isEmpty() ? "" : ":" + words + (words.length() == 100 ? "..." : "");
    }

    private void deliver(String line, Runnable delivery) {
        wire.deliver(() -> {
            host.say(line);
            delivery.run();
        });
    }

    /** Deliveries in the order sent; the first sender drains the queue, so a handler's own sends arrive after it returns. */
    static final class Wire {
        private final Deque<Runnable> queue = new ArrayDeque<>();
        private boolean delivering;

        /**
         * Deliveries run on the caller's thread inside one process, so a payload reaches the other
         * side's handler before the outermost send returns. In Forge the bytes travel over the
         * game's network connection and arrive later.
         */
        void deliver(Runnable delivery) {
            queue.add(delivery);
            if (delivering) return;
            delivering = true;
            try {
                while (!queue.isEmpty()) queue.poll().run();
            } finally {
                delivering = false;
            }
        }
    }

    // ---- the launcher's hooks ----

    @Override
    public List<String> mods() {
        return modLines;
    }

    @Override
    public void joined(ServerPlayer player, boolean modded) {
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (!modded) return;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The in-process server runs the same mods, so it has every channel the client has.
        if (connection != null)
            for (EventNetworkChannel channel : EventNetworkChannel.all()) connection.remoteChannels.add(channel.getName());
        ClientPlayerNetworkEvent.LoggingIn.BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
    }

    @Override
    public void left(ServerPlayer player, boolean modded) {
        if (modded)
            ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().getConnection()));
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverTick() {
        // Only the Post phase is posted each tick here. Forge posts both a Pre and a Post server
        // tick event.
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post());
    }

    @Override
    public void clientTick() {
        // Only Post is posted here as well, while Forge also posts ClientTickEvent.Pre every
        // client tick.
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    @Override
    public void chatReceived(Component message, GameProfile sender) {
        ClientChatReceivedEvent.Player.BUS.post(new ClientChatReceivedEvent.Player(message, sender == null ? null : sender.id()));
    }

    @Override
    public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        layers.render(graphics, delta);
    }

    @Override
    public List<PreparableReloadListener> reloadListeners() {
        return Collections.unmodifiableList(reloads);
    }

    @Override
    public Screen configScreen(String modId, Screen parent) {
        return ModList.getModContainerById(modId)
                .flatMap(c -> c.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class))
                .map(f -> f.screenFunction().apply(Minecraft.getInstance(), parent))
                .orElse(null);
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(keys);
    }

    @Override
    public ClientTooltipComponent tooltipComponent(TooltipComponent data) {
        return factory(tooltips, data);
    }

    static ClientTooltipComponent factory(Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories,
                                          TooltipComponent data) {
        for (Class<?> type = data.getClass(); type != null; type = type.getSuperclass()) {
            var factory = factories.get(type);
            if (factory != null) return factory.apply(data);
        }
        return null;
    }

    @Override
    public float cameraRoll(float roll) {
        // Yaw and pitch are always passed as 0 and only the roll comes in, so listeners here never
        // see the camera's real yaw and pitch. Forge fills in all three from the camera.
        return ViewportEvent.ComputeCameraAngles.BUS.post(new ViewportEvent.ComputeCameraAngles(0, 0, roll)).getRoll();
    }

    // ---- mod files ----

    /** Forge's view of one mod file: its [[mods]] entries and properties. */
    static final class ModFileInfo implements IModFileInfo, IModFile {
        final ModRoot root;
        private final List<IModInfo> mods = new ArrayList<>();

        @SuppressWarnings("unchecked")
        ModFileInfo(ModRoot root, Map<String, Object> toml) {
            this.root = root;
            Object logo = toml.get("logoFile");
            Map<String, Object> properties = (Map<String, Object>) toml.getOrDefault("modproperties", Map.of());
            for (Map<String, Object> mod : (List<Map<String, Object>>) toml.getOrDefault("mods", List.of()))
                mods.add(new ModInfo(this, mod, (Map<String, Object>) properties.getOrDefault(mod.get("modId"), Map.of()), (String) logo));
        }

        public IModFile getFile() { return this; }

        public List<IModInfo> getMods() { return mods; }

        public Path getFilePath() { return root.path; }

        public String getFileName() { return root.path.getFileName().toString(); }

        public Path findResource(String... pathName) { return root.resource(String.join("/", pathName)); }
    }

    record ModInfo(ModFileInfo file, Map<String, Object> entry, Map<String, Object> properties, String fileLogo) implements IModInfo {
        public String getModId() { return (String) entry.get("modId"); }

        public String getDisplayName() { return (String) entry.getOrDefault("displayName", getModId()); }

        public String getVersion() { return file.root.version((String) entry.getOrDefault("version", "1")); }

        public Map<String, Object> getModProperties() { return properties; }

        public Optional<String> getLogoFile() { return Optional.ofNullable((String) entry.getOrDefault("logoFile", fileLogo)); }

        public IModFileInfo getOwningFile() { return file; }
    }

    /** A class-path root (folder or jar) holding a loader's metadata file. */
    static final class ModRoot {
        final Path path;
        final String metadata;
        private FileSystem jar;

        private ModRoot(Path path, String metadata) {
            this.path = path;
            this.metadata = metadata;
        }

        /** Every class-path root that has this metadata file. */
        static List<ModRoot> find(String metadata) throws Exception {
            List<ModRoot> roots = new ArrayList<>();
            var found = Thread.currentThread().getContextClassLoader().getResources(metadata);
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                String text = url.toString();
                Path path = text.startsWith("jar:")
                        ? Path.of(URI.create(text.substring(4, text.indexOf("!/"))))
                        : Path.of(URI.create(text.substring(0, text.length() - metadata.length())));
                roots.add(new ModRoot(path, metadata));
            }
            return roots;
        }

        /** An entry inside the root (it may not exist). */
        Path resource(String name) {
            try {
                if (Files.isDirectory(path)) return path.resolve(name);
                if (jar == null) jar = FileSystems.newFileSystem(path);
                return jar.getPath(name);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        Map<String, Object> toml() throws IOException {
            return Toml.read(Files.readString(resource(metadata), StandardCharsets.UTF_8));
        }

        /** A declared version; ${file.jarVersion} is the jar's Implementation-Version (a folder has none). */
        String version(String declared) {
            if (!declared.startsWith("${")) return declared;
            Path manifest = resource("META-INF/MANIFEST.MF");
            try {
                if (Files.exists(manifest))
                    try (InputStream in = Files.newInputStream(manifest)) {
                        String v = new java.util.jar.Manifest(in).getMainAttributes().getValue("Implementation-Version");
                        if (v != null) return v;
                    }
            } catch (IOException ignored) {
                // an unreadable manifest gives no version
            }
            return "0.0NONE";
        }

        /** The classes in this root annotated with the given annotation. */
        List<Class<?>> annotated(Class<? extends java.lang.annotation.Annotation> annotation) throws Exception {
            byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
            Path top = Files.isDirectory(path) ? path : resource("/");
            List<Class<?>> found = new ArrayList<>();
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(top)) {
                classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
            }
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (Path file : classes) {
                if (!contains(Files.readAllBytes(file), descriptor)) continue;
                String name = top.relativize(file).toString().replace('\\', '/');
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(annotation)) found.add(type);
            }
            return found;
        }

        private static boolean contains(byte[] bytes, byte[] part) {
            outer:
            for (int i = 0; i + part.length <= bytes.length; i++) {
                for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
                return true;
            }
            return false;
        }
    }

    /** Just enough TOML for the loaders' metadata files: tables, arrays of tables, strings, numbers, booleans, arrays, inline tables. */
    static final class Toml {
        private final String s;
        private int i;

        private Toml(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> read(String text) {
            Toml t = new Toml(text);
            Map<String, Object> root = new LinkedHashMap<>();
            Map<String, Object> table = root;
            while (true) {
                t.skipBlank();
                if (t.i >= t.s.length()) return root;
                if (t.s.charAt(t.i) == '[') {
                    boolean array = t.s.startsWith("[[", t.i);
                    t.i += array ? 2 : 1;
                    List<String> path = t.key();
                    t.i += array ? 2 : 1;
                    table = root;
                    for (int k = 0; k < path.size() - 1; k++) table = t.child(table, path.get(k));
                    String last = path.get(path.size() - 1);
                    if (array) {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        ((List<Object>) table.computeIfAbsent(last, x -> new ArrayList<>())).add(entry);
                        table = entry;
                    } else {
                        // A table header met a second time reopens the same map here and keeps
                        // adding to it, whereas the TOML standard makes a table defined twice a
                        // parse error.
                        table = (Map<String, Object>) table.computeIfAbsent(last, x -> new LinkedHashMap<>());
                    }
                } else {
                    t.pair(table);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> child(Map<String, Object> table, String key) {
            Object value = table.computeIfAbsent(key, x -> new LinkedHashMap<>());
            if (value instanceof List<?> list) return (Map<String, Object>) list.get(list.size() - 1);
            return (Map<String, Object>) value;
        }

        private void pair(Map<String, Object> table) {
            List<String> path = key();
            skipSpaces();
            if (s.charAt(i++) != '=') throw error("'=' expected");
            skipSpaces();
            Map<String, Object> target = table;
            for (int k = 0; k < path.size() - 1; k++) target = child(target, path.get(k));
            // A key given twice keeps the last value here, while TOML rejects a key that is
            // defined again.
            target.put(path.get(path.size() - 1), value());
        }

        private List<String> key() {
            List<String> parts = new ArrayList<>();
            while (true) {
                skipSpaces();
                char c = s.charAt(i);
                if (c == '"' || c == '\'') {
                    parts.add((String) value());
                } else {
                    int start = i;
                    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '-')) i++;
                    if (start == i) throw error("key expected");
                    parts.add(s.substring(start, i));
                }
                skipSpaces();
                if (i < s.length() && s.charAt(i) == '.') i++;
                else return parts;
            }
        }

        private Object value() {
            char c = s.charAt(i);
            if (s.startsWith("\"\"\"", i) || s.startsWith("'''", i)) {
                String quote = s.substring(i, i + 3);
                int end = s.indexOf(quote, i + 3);
                if (end < 0) throw error("unclosed string");
                String text = s.substring(i + 3, end);
                i = end + 3;
                if (text.startsWith("\n")) text = text.substring(1);
                else if (text.startsWith("\r\n")) text = text.substring(2);
                return quote.equals("'''") ? text : unescape(text);
            }
            if (c == '\'') {
                int end = s.indexOf('\'', i + 1);
                String text = s.substring(i + 1, end);
                i = end + 1;
                return text;
            }
            if (c == '"') {
                int end = i + 1;
                while (s.charAt(end) != '"') end += s.charAt(end) == '\\' ? 2 : 1;
                String text = s.substring(i + 1, end);
                i = end + 1;
                return unescape(text);
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    skipBlank();
                    if (s.charAt(i) == ']') {
                        i++;
                        return list;
                    }
                    list.add(value());
                    skipBlank();
                    if (s.charAt(i) == ',') i++;
                }
            }
            if (c == '{') {
                i++;
                Map<String, Object> table = new LinkedHashMap<>();
                while (true) {
                    skipSpaces();
                    if (s.charAt(i) == '}') {
                        i++;
                        return table;
                    }
                    pair(table);
                    skipSpaces();
                    if (s.charAt(i) == ',') i++;
                }
            }
            int start = i;
            while (i < s.length() && ",]}\n\r#".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i).trim();
            // Only booleans and plain decimal integers or floats are read as bare values here.
            // TOML dates and times, hex, octal and binary integers, and inf or nan all end in
            // "value expected", though the TOML standard defines them.
            if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
            try {
                return Long.parseLong(word.replace("_", ""));
            } catch (NumberFormatException e) {
                try {
                    return Double.parseDouble(word.replace("_", ""));
                } catch (NumberFormatException e2) {
                    throw error("value expected");
                }
            }
        }

        private static String unescape(String text) {
            StringBuilder out = new StringBuilder();
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(++k);
                // The escapes \b and \f and the eight-digit \U are not decoded here; the letter
                // after the backslash is kept as it is. TOML maps these to backspace, form feed
                // and a code point.
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(k + 1, k + 5), 16));
                        k += 4;
                    }
                    case '\n' -> {
                        while (k + 1 < text.length() && Character.isWhitespace(text.charAt(k + 1))) k++;
                    }
                    default -> out.append(e);
                }
            }
            return out.toString();
        }

        private void skipSpaces() {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++;
        }

        /** Spaces, line ends and comments. */
        private void skipBlank() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '#') while (i < s.length() && s.charAt(i) != '\n') i++;
                else if (Character.isWhitespace(c)) i++;
                else return;
            }
        }

        private IllegalArgumentException error(String what) {
            int line = 1;
            for (int k = 0; k < Math.min(i, s.length()); k++) if (s.charAt(k) == '\n') line++;
            return new IllegalArgumentException("TOML line " + line + ": " + what);
        }
    }
}
