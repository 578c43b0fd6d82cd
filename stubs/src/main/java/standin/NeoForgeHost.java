// Stand-in for NeoForge (loader): the NeoForge loader as the stand-in launcher drives it (--loader neoforge).
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

/**
 * Finds every {@code META-INF/neoforge.mods.toml} on the class path, constructs each mod's classes
 * annotated {@link Mod} for the client (common ones first) with their bus and container, posts the
 * mod-bus events (payload registrar, key mappings, tooltip factories, reload listeners, GUI layers,
 * client setup) and then the game's events on {@link NeoForge#EVENT_BUS} for the launcher's
 * commands. Payloads cross between the in-process server and client through their codecs.
 */
public final class NeoForgeHost implements LoaderMode {
    private LoaderMode.Host host;
    private final List<String> modLines = new ArrayList<>();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<KeyMapping> keys = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> tooltips = new LinkedHashMap<>();
    private final Map<Identifier, PreparableReloadListener> reloads = new LinkedHashMap<>();
    private RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
    private final ForgeHost.Wire wire = new ForgeHost.Wire();

    @Override
    public String name() {
        return "neoforge";
    }

    @Override
    public void start(Host host) throws Exception {
        this.host = host;
        FMLLoader.setCurrent(new FMLLoader(Dist.CLIENT, false));
        NetworkRegistry.transport = this::send;

        List<IModFileInfo> files = new ArrayList<>();
        Map<String, Path> seen = new LinkedHashMap<>();
        for (ForgeHost.ModRoot root : ForgeHost.ModRoot.find("META-INF/neoforge.mods.toml")) {
            ModFileInfo file = new ModFileInfo(root, root.toml());
            if (!ForgeHost.loadedTwice(host, "neoforge", seen, file.getMods().stream().map(IModInfo::getModId).toList(), root.path)) files.add(file);
        }
        Map<String, IEventBus> buses = new LinkedHashMap<>();
        for (IModFileInfo file : files) {
            for (IModInfo mod : file.getMods()) {
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                buses.put(mod.getModId(), bus);
                containers.add(new ModContainer(mod, bus));
            }
        }
        ModList.of(files, containers);

        for (IModFileInfo file : files) {
            List<Class<?>> types = new ArrayList<>(((ModFileInfo) file).root.annotated(Mod.class));
            // Classes for every side are constructed before the client-only ones.
            types.sort(Comparator.comparing(t -> t.getAnnotation(Mod.class).dist().length == 1));
            for (Class<?> type : types) {
                Mod mod = type.getAnnotation(Mod.class);
                if (!List.of(mod.dist()).contains(Dist.CLIENT)) continue;
                ModContainer container = ModList.get().getModContainerById(mod.value()).orElseThrow(
                        () -> new IllegalStateException(type.getName() + " is @Mod(\"" + mod.value() + "\"), which no neoforge.mods.toml names"));
                construct(type, container);
                host.say("neoforge: constructed " + mod.value() + " from " + type.getName()
                        + (mod.dist().length == 1 ? " (dist " + mod.dist()[0] + ")" : ""));
            }
        }
        for (IModInfo mod : ModList.get().getMods())
            modLines.add(mod.getModId() + " " + mod.getVersion() + " (" + mod.getDisplayName() + ")");

        // The mod-bus events of a client start, in the loader's order: the game's registries first.
        for (Registry<?> registry : ForgeHost.builtInRegistries()) {
            int before = registry.size();
            post(new RegisterEvent(registry.key(), registry));
            if (registry.size() > before) host.say("neoforge: registered " + (registry.size() - before) + " in " + registry.key().location());
        }
        post(new RegisterPayloadHandlersEvent());
        post(new RegisterClientPayloadHandlersEvent());
        for (var payload : NetworkRegistry.payloads())
            host.say("neoforge: payload " + payload.type.id() + " " + payload.flows + " (version " + payload.version
                    + (payload.optional ? ", optional" : "") + ")");
        post(new RegisterKeyMappingsEvent(keys, categories));
        for (KeyMapping.Category category : categories) host.say("neoforge: key category " + category.id());
        for (KeyMapping key : keys) {
            // Each mod key is appended to the game's options array here, before the options load,
            // so the saved bindings for these keys are read from the start.
            Minecraft.getInstance().options.keyMappings = append(Minecraft.getInstance().options.keyMappings, key);
            host.say("neoforge: key " + key.getName() + " (" + key.getCategory().id() + ")");
        }
        // NeoForge holds every mapping with a modifier, NONE unless one is set.
        for (KeyMapping key : KeyMapping.all())
            if (key.getKeyModifier() == null) key.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.getKey(key.saveString()));
        // The game reads its options (saved keys, with their modifiers) once every mapping is known.
        Minecraft.getInstance().options.load();
        post(new RegisterMenuScreensEvent());
        post(new RegisterClientTooltipComponentFactoriesEvent(tooltips));
        for (var type : tooltips.keySet()) host.say("neoforge: tooltip component factory for " + type.getName());
        post(new AddClientReloadListenersEvent(reloads));
        for (var entry : reloads.entrySet()) host.say("neoforge: reload listener " + entry.getKey() + " " + entry.getValue().getClass().getName());
        post(layers);
        List<RegisterGuiLayersEvent.Entry> entries = layers.entries();
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).layer() != null)
                host.say("neoforge: GUI layer " + entries.get(i).id() + (i + 1 < entries.size() ? " below " + entries.get(i + 1).id() : ""));
        // Work a mod enqueues in client setup runs as soon as that mod's own setup event returns,
        // before the next mod sees the event. NeoForge instead dispatches setup to the mods in
        // parallel and runs the queued work after all of them.
        for (ModContainer container : containers) {
            FMLClientSetupEvent setup = new FMLClientSetupEvent();
            container.getEventBus().post(setup);
            setup.work().forEach(Runnable::run);
            if (container.getCustomExtension(IConfigScreenFactory.class).isPresent())
                host.say("neoforge: config screen for " + container.getModId());
        }
    }

    private void post(Event event) {
        for (ModContainer container : containers) container.getEventBus().post(event);
    }

    /** Calls the constructor with what its parameters ask for: the mod's bus, its container, the side. */
    private static void construct(Class<?> type, ModContainer container) throws Exception {
        // Only the first public constructor is used, and its parameters may only be the mod's bus,
        // its container or the side. NeoForge also accepts its own mod container class as a
        // parameter and rejects a mod class that has more than one public constructor.
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] wanted = constructor.getParameterTypes();
        Object[] args = new Object[wanted.length];
        for (int k = 0; k < wanted.length; k++) {
            if (wanted[k] == IEventBus.class) args[k] = container.getEventBus();
            else if (wanted[k] == ModContainer.class) args[k] = container;
            else if (wanted[k] == Dist.class) args[k] = Dist.CLIENT;
            else throw new IllegalStateException(type.getName() + ": cannot pass a " + wanted[k].getName());
        }
        constructor.newInstance(args);
    }

    private static KeyMapping[] append(KeyMapping[] mappings, KeyMapping key) {
        KeyMapping[] more = java.util.Arrays.copyOf(mappings, mappings.length + 1);
        more[mappings.length] = key;
        return more;
    }

    // ---- the wire: payload bytes from one side to the other, in the order sent ----

    private void send(Identifier id, byte[] bytes, PacketFlow flow, ServerPlayer player) {
        // Payloads never touch a network connection. The encoded bytes are queued on the shared
        // wire and decoded in-process for the other side's receiver, in the order they were sent.
        if (flow == PacketFlow.CLIENTBOUND) {
            if (!host.modded(player)) {
                host.say("neoforge: " + id + " to " + player.getGameProfile().name() + " dropped (vanilla client)");
                return;
            }
            deliver("neoforge: " + id + " server -> client, " + bytes.length + " bytes" + ForgeHost.text(bytes),
                    () -> NetworkRegistry.receive(id, bytes, flow, player));
        } else {
            ServerPlayer sender = host.localPlayer();
            if (sender == null) {
                host.say("neoforge: " + id + " client -> server dropped (not joined)");
                return;
            }
            deliver("neoforge: " + id + " client -> server, " + bytes.length + " bytes" + ForgeHost.text(bytes),
                    () -> NetworkRegistry.receive(id, bytes, flow, sender));
        }
    }

    private void deliver(String line, Runnable delivery) {
        wire.deliver(() -> {
            host.say(line);
            delivery.run();
        });
    }

    // ---- the launcher's hooks ----

    @Override
    public List<String> mods() {
        return modLines;
    }

    @Override
    public void joined(ServerPlayer player, boolean modded) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (!modded) return;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The in-process server runs the same mods, so it has every payload the client has.
        if (connection != null)
            for (var payload : NetworkRegistry.payloads()) connection.remoteChannels.add(payload.type.id());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(connection));
    }

    @Override
    public void left(ServerPlayer player, boolean modded) {
        if (modded) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().getConnection()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    @Override
    public void serverTick() {
        // Pre and Post are posted back to back with no world tick in between, unlike the game,
        // which runs the server tick between them.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
    }

    @Override
    public void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // As with the server tick, no client tick runs between Pre and Post here.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void chatReceived(Component message, GameProfile sender) {
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message, sender == null ? null : sender.id(), false));
    }

    @Override
    public void renderHud(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (RegisterGuiLayersEvent.Entry entry : layers.entries())
            if (entry.layer() != null) entry.layer().render(graphics, delta);
    }

    @Override
    public void renderLevel(PoseStack pose, SubmitNodeCollector collector, LevelRenderState levelState) {
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(pose, collector, levelState));
    }

    @Override
    public void gatherTooltip(ItemStack stack, List<Either<FormattedText, TooltipComponent>> elements) {
        NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(stack, elements));
    }

    @Override
    public List<PreparableReloadListener> reloadListeners() {
        return List.copyOf(reloads.values());
    }

    @Override
    public Screen configScreen(String modId, Screen parent) {
        return ModList.get().getModContainerById(modId)
                .flatMap(c -> c.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(c, parent)))
                .orElse(null);
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(keys);
    }

    @Override
    public ClientTooltipComponent tooltipComponent(TooltipComponent data) {
        return ForgeHost.factory(tooltips, data);
    }

    @Override
    public float cameraRoll(float roll) {
        // Yaw and pitch are always passed as 0, whereas the game fills this event with the
        // camera's real angles. A listener that reads them sees 0 here.
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(0, 0, roll)).getRoll();
    }

    // ---- mod files ----

    /** NeoForge's view of one mod file: its [[mods]] entries and properties. */
    static final class ModFileInfo implements IModFileInfo, IModFile {
        final ForgeHost.ModRoot root;
        private final List<IModInfo> mods = new ArrayList<>();

        @SuppressWarnings("unchecked")
        ModFileInfo(ForgeHost.ModRoot root, Map<String, Object> toml) {
            this.root = root;
            Object logo = toml.get("logoFile");
            Map<String, Object> properties = (Map<String, Object>) toml.getOrDefault("modproperties", Map.of());
            for (Map<String, Object> mod : (List<Map<String, Object>>) toml.getOrDefault("mods", List.of()))
                mods.add(new ModInfo(this, mod, (Map<String, Object>) properties.getOrDefault(mod.get("modId"), Map.of()), (String) logo));
        }

        public IModFile getFile() { return this; }

        public List<IModInfo> getMods() { return mods; }

        public List<IModInfo> getModInfos() { return mods; }

        public Path getFilePath() { return root.path; }

        /** Mods on the class path are found directly, never nested in another mod's jar. */
        public ModFileDiscoveryAttributes getDiscoveryAttributes() { return new ModFileDiscoveryAttributes(null); }
    }

    record ModInfo(ModFileInfo file, Map<String, Object> entry, Map<String, Object> properties, String fileLogo) implements IModInfo {
        public String getModId() { return (String) entry.get("modId"); }

        public String getDisplayName() { return (String) entry.getOrDefault("displayName", getModId()); }

        public String getVersion() { return file.root.version((String) entry.getOrDefault("version", "1")); }

        public Map<String, Object> getModProperties() { return properties; }

        public Optional<String> getLogoFile() { return Optional.ofNullable((String) entry.getOrDefault("logoFile", fileLogo)); }

        public IModFileInfo getOwningFile() { return file; }
    }
}
