// Stand-in for Fabric Loader and Fabric API's host side: finds the mods, runs their entrypoints,
// carries payloads between the in-process server and client, fires the events.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** {@code --loader fabric}: Fabric Loader, Fabric API and Mod Menu as the stand-in launcher drives them. */
public final class FabricMode implements LoaderMode {
    /** The game's version as the stand-in reports it (mod id "minecraft"). */
    public static final String GAME_VERSION = "stand-in";

    private static FabricMode running;

    private Host host;
    private final List<Mod> mods = new ArrayList<>();
    /** Channels the server announced to the connected modded client; empty while not connected. */
    private final Set<Identifier> serverChannels = new LinkedHashSet<>();
    private ClientPacketListener connection;
    private final Map<String, ModMenuApi> modMenu = new LinkedHashMap<>();

    @Override public String name() {
        return "fabric";
    }

    static FabricMode running() {
        if (running == null) {
            throw new IllegalStateException("Fabric Loader is not running (start the stand-in launcher with --loader fabric)");
        }
        return running;
    }

    /** FabricLoader.getInstance(). */
    public static FabricLoader loader() {
        return running().loader;
    }

    private final FabricLoader loader = new FabricLoader() {
        @Override public Optional<ModContainer> getModContainer(String id) {
            for (Mod mod : mods) {
                if (mod.id.equals(id)) {
                    return Optional.of(mod);
                }
            }
            return Optional.empty();
        }

        @Override public Collection<ModContainer> getAllMods() {
            return Collections.unmodifiableList(new ArrayList<>(mods));
        }

        // Always false here; Fabric Loader returns true when the game runs in a development
        // environment.
        @Override public boolean isDevelopmentEnvironment() {
            return false;
        }
    };

    // ------------------------------------------------------------------ start

    @Override public void start(Host host) throws Exception {
        this.host = host;
        running = this;
        // Both built-in entries report the fixed GAME_VERSION; Fabric Loader reports the real game
        // version and its own.
        mods.add(Mod.builtin("minecraft", "Minecraft", GAME_VERSION));
        mods.add(Mod.builtin("fabricloader", "Fabric Loader", GAME_VERSION));
        ClassLoader classes = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(classes.getResources("fabric.mod.json"))) {
            JsonObject json;
            try (InputStream in = url.openStream()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            Mod mod = new Mod(json, root(url));
            if (loader.getModContainer(mod.id).isPresent()) {
                throw new IllegalStateException("mod " + mod.id + " found twice on the class path (" + url + ")");
            }
            mods.add(mod);
        }
        // All mods' main entrypoints run first, then all client ones, as Fabric Loader does on a client.
        for (Mod mod : mods) {
            for (String type : mod.entrypoints("main")) {
                host.say("fabric: main entrypoint " + type + " (" + mod.id + ")");
                ((ModInitializer) construct(classes, type)).onInitialize();
            }
        }
        for (Mod mod : mods) {
            for (String type : mod.entrypoints("client")) {
                host.say("fabric: client entrypoint " + type + " (" + mod.id + ")");
                ((ClientModInitializer) construct(classes, type)).onInitializeClient();
            }
        }
        // Mod Menu reads its entrypoints once it starts, after the game's client exists.
        for (Mod mod : mods) {
            for (String type : mod.entrypoints("modmenu")) {
                host.say("fabric: modmenu entrypoint " + type + " (" + mod.id + ")");
                modMenu.put(mod.id, (ModMenuApi) construct(classes, type));
            }
        }
        host.say("fabric: payload types serverbound " + PayloadTypeRegistry.serverboundPlay().types().keySet()
                + ", clientbound " + PayloadTypeRegistry.clientboundPlay().types().keySet());
        host.say("fabric: server receivers " + ServerPlayNetworking.channels());
        host.say("fabric: key mappings " + KeyMappingHelper.mappings().stream().map(KeyMapping::getName).toList());
        host.say("fabric: HUD elements " + HudElementRegistry.elements().keySet());
        host.say("fabric: reload listeners " + ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().stream()
                .map(l -> l.getClass().getName()).toList());
    }

    private static Object construct(ClassLoader classes, String entrypoint) throws ReflectiveOperationException {
        // "pkg.Type" or "pkg.Type::member"; only the type form is used by the mods here.
        String type = entrypoint.contains("::") ? entrypoint.substring(0, entrypoint.indexOf("::")) : entrypoint;
        // The language adapter key is ignored and a member after "::" is dropped, so this always
        // builds a new instance through the no-argument constructor; Fabric's default adapter
        // would return the named field or wrap the named method instead.
        return Class.forName(type, true, classes).getDeclaredConstructor().newInstance();
    }

    /** The folder or jar that holds a fabric.mod.json: the mod's own root for findPath. */
    private static Path root(URL url) throws Exception {
        if ("jar".equals(url.getProtocol())) {
            String text = url.toString();
            URI jar = URI.create(text.substring(0, text.indexOf("!/")));
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(jar, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(jar);
            }
            return fs.getPath("/");
        }
        return Path.of(url.toURI()).getParent();
    }

    @Override public List<String> mods() {
        List<String> lines = new ArrayList<>();
        for (Mod mod : mods) {
            lines.add(mod.id + " " + mod.version + " (" + mod.name + ")"
                    + (mod.custom.isEmpty() ? "" : " custom " + mod.custom.keySet())
                    + (mod.icons.isEmpty() ? "" : " icon " + mod.icons.values()));
        }
        return lines;
    }

    // ------------------------------------------------------------------ network

    public static Set<Identifier> serverChannels() {
        return running().serverChannels;
    }

    private static byte[] encode(PayloadTypeRegistry registry, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registry.codec(payload.type().id()).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private static CustomPacketPayload decode(PayloadTypeRegistry registry, Identifier id, byte[] bytes) {
        return registry.codec(id).decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }

    /** ServerPlayNetworking.send: server to one player's client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        FabricMode mode = running();
        Identifier id = payload.type().id();
        byte[] bytes = encode(PayloadTypeRegistry.clientboundPlay(), payload);
        String who = player.getGameProfile().name();
        if (!mode.host.modded(player) || mode.connection == null) {
            mode.host.say("payload " + id + " server -> " + who + " (" + bytes.length + " bytes): dropped, the client has no Minuit");
            return;
        }
        mode.host.say("payload " + id + " server -> " + who + " (" + bytes.length + " bytes)");
        ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.receiver(id);
        if (handler == null) {
            mode.host.say("  client has no receiver for " + id);
            return;
        }
        // The context gives only the client; Fabric API's context also offers the player and a
        // response sender.
        handler.receive(decode(PayloadTypeRegistry.clientboundPlay(), id, bytes), (ClientPlayNetworking.Context) Minecraft::getInstance);
    }

    /** ClientPlayNetworking.send: the local client to the server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void toServer(CustomPacketPayload payload) {
        FabricMode mode = running();
        if (Minecraft.getInstance().getConnection() == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        ServerPlayer player = mode.host.localPlayer();
        Identifier id = payload.type().id();
        if (player == null || mode.connection == null) {
            mode.host.say("payload " + id + " -> server: dropped, the connection is closed");
            return;
        }
        byte[] bytes = encode(PayloadTypeRegistry.serverboundPlay(), payload);
        mode.host.say("payload " + id + " " + player.getGameProfile().name() + " -> server (" + bytes.length + " bytes)");
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.receiver(id);
        if (handler == null) {
            mode.host.say("  server has no receiver for " + id);
            return;
        }
        MinecraftServer server = mode.host.server();
        // No response sender here, unlike Fabric API's server context.
        handler.receive(decode(PayloadTypeRegistry.serverboundPlay(), id, bytes), new ServerPlayNetworking.Context() {
            @Override public MinecraftServer server() {
                return server;
            }

            @Override public ServerPlayer player() {
                return player;
            }
        });
    }

    private final PacketSender clientSender = FabricMode::toServer;

    // ------------------------------------------------------------------ hooks

    @Override public void joined(ServerPlayer player, boolean modded) {
        MinecraftServer server = host.server();
        PacketSender toPlayer = payload -> toClient(player, payload);
        if (!modded) {
            host.say("fabric: " + player.getGameProfile().name() + " joined with a vanilla client (no channels, no payloads back)");
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, toPlayer, server);
            return;
        }
        Minecraft client = Minecraft.getInstance();
        connection = client.getConnection();
        // The server announces the channels it receives while the connection is configured,
        // before either side's join event.
        serverChannels.addAll(ServerPlayNetworking.channels());
        connection.remoteChannels.addAll(serverChannels);
        ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(connection, clientSender, client, List.copyOf(serverChannels));
        // No INIT connection events fire before JOIN here; Fabric API fires
        // ServerPlayConnectionEvents.INIT and ClientPlayConnectionEvents.INIT first.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, toPlayer, server);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, clientSender, client);
    }

    @Override public void left(ServerPlayer player, boolean modded) {
        if (modded && connection != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, Minecraft.getInstance());
            connection = null;
            serverChannels.clear();
        }
        MinecraftServer server = host.server();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
    }

    @Override public void serverTick() {
        // Only the end-of-tick event fires; START_SERVER_TICK listeners never run here, unlike
        // Fabric API.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(host.server());
    }

    @Override public void clientTick() {
        // Likewise, START_CLIENT_TICK is never fired here.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
    }

    @Override public void chatReceived(Component message, GameProfile sender) {
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message,
                sender == null ? null : new PlayerChatMessage(sender.id(), message),
                sender, ChatType.CHAT.bind(Component.literal(sender == null ? "" : sender.name())), Instant.now());
    }

    @Override public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        HudElementRegistry.elements().values().forEach(element -> element.render(graphics, delta));
    }

    @Override public void renderLevel(PoseStack pose, SubmitNodeCollector collector, LevelRenderState levelState) {
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override public PoseStack poseStack() {
                return pose;
            }

            @Override public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }

            @Override public LevelRenderState levelState() {
                return levelState;
            }
        });
    }

    @Override public List<PreparableReloadListener> reloadListeners() {
        return ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners();
    }

    @Override public Screen configScreen(String modId, Screen parent) {
        ModMenuApi api = modMenu.get(modId);
        return api == null ? null : api.getModConfigScreenFactory().create(parent);
    }

    @Override public List<KeyMapping> keyMappings() {
        return KeyMappingHelper.mappings();
    }

    @Override public ClientTooltipComponent tooltipComponent(TooltipComponent data) {
        return ClientTooltipComponentCallback.EVENT.invoker().getComponent(data);
    }

    // ------------------------------------------------------------------ metadata

    /** One mod as read from its fabric.mod.json. */
    private static final class Mod implements ModContainer, ModMetadata {
        final String id;
        final String name;
        final String version;
        final Path root;
        final Map<String, CustomValue> custom = new LinkedHashMap<>();
        /** Icon paths by size; a single icon path is stored under size 0. */
        final TreeMap<Integer, String> icons = new TreeMap<>();
        final Map<String, List<String>> entrypoints = new LinkedHashMap<>();

        static Mod builtin(String id, String name, String version) {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("version", version);
            return new Mod(json, null);
        }

        Mod(JsonObject json, Path root) {
            this.id = json.get("id").getAsString();
            this.name = json.has("name") ? json.get("name").getAsString() : id;
            // A missing version becomes "0" here; Fabric Loader refuses a fabric.mod.json without
            // one.
            this.version = json.has("version") ? json.get("version").getAsString() : "0";
            this.root = root;
            if (json.has("custom")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("custom").entrySet()) {
                    custom.put(e.getKey(), new Value(e.getValue()));
                }
            }
            JsonElement icon = json.get("icon");
            if (icon != null && icon.isJsonPrimitive()) {
                icons.put(0, icon.getAsString());
            } else if (icon != null && icon.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : icon.getAsJsonObject().entrySet()) {
                    icons.put(Integer.parseInt(e.getKey()), e.getValue().getAsString());
                }
            }
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> types = new ArrayList<>();
                    for (JsonElement v : e.getValue().getAsJsonArray()) {
                        // An entry is a class name, or an object with "value" (and a language adapter).
                        types.add(v.isJsonObject() ? v.getAsJsonObject().get("value").getAsString() : v.getAsString());
                    }
                    entrypoints.put(e.getKey(), types);
                }
            }
        }

        List<String> entrypoints(String key) {
            return entrypoints.getOrDefault(key, List.of());
        }

        @Override public ModMetadata getMetadata() {
            return this;
        }

        @Override public Optional<ModContainer> getContainingMod() {
            // Every mod the stand-in finds sits directly on the class path; none is nested in another.
            return Optional.empty();
        }

        @Override public Optional<Path> findPath(String file) {
            // The built-in minecraft and fabricloader entries have no root, so every lookup for
            // them is empty; Fabric Loader resolves them against their jars.
            if (root == null) {
                return Optional.empty();
            }
            Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }

        @Override public String getId() {
            return id;
        }

        @Override public String getName() {
            return name;
        }

        @Override public Version getVersion() {
            return () -> version;
        }

        @Override public CustomValue getCustomValue(String key) {
            return custom.get(key);
        }

        @Override public Optional<String> getIconPath(int size) {
            if (icons.isEmpty()) {
                return Optional.empty();
            }
            // The smallest icon at least this large, else the largest one there is.
            Map.Entry<Integer, String> fit = icons.ceilingEntry(size);
            return Optional.of(fit != null ? fit.getValue() : icons.lastEntry().getValue());
        }
    }

    /** A "custom" JSON value. */
    private record Value(JsonElement json) implements CustomValue {
        @Override public CvType getType() {
            if (json.isJsonObject()) return CvType.OBJECT;
            if (json.isJsonArray()) return CvType.ARRAY;
            if (json.isJsonNull()) return CvType.NULL;
            var p = json.getAsJsonPrimitive();
            return p.isString() ? CvType.STRING : p.isNumber() ? CvType.NUMBER : CvType.BOOLEAN;
        }

        @Override public CvArray getAsArray() {
            if (!json.isJsonArray()) {
                throw new ClassCastException("can't convert " + getType() + " to Array");
            }
            var array = json.getAsJsonArray();
            return new CvArray() {
                @Override public int size() {
                    return array.size();
                }

                @Override public CustomValue get(int index) {
                    return new Value(array.get(index));
                }

                @Override public Iterator<CustomValue> iterator() {
                    List<CustomValue> all = new ArrayList<>();
                    array.forEach(e -> all.add(new Value(e)));
                    return all.iterator();
                }
            };
        }

        @Override public String getAsString() {
            if (getType() != CvType.STRING) {
                throw new ClassCastException("can't convert " + getType() + " to String");
            }
            return json.getAsString();
        }

        @Override public String toString() {
            return json.toString();
        }
    }
}
