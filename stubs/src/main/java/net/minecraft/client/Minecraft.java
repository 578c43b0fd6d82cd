// Stand-in for the game (client): the client: its window, options, screens, HUD, player and world, resources and textures.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The game's client, one per process ({@link #getInstance()}). It runs on the caller's thread:
 * {@link #execute} queues a task until the next {@link #tick()} or {@link #runAllTasks()}, and a
 * frame ({@link #extractFrame()}) draws the HUD, the open screen and the toasts into a recording
 * {@link GuiGraphicsExtractor}.
 *
 * <p>Resources: the class path's {@code assets/} (the built-in pack), every folder or zip in
 * {@code <gameDir>/resourcepacks} (all of them selected), and packs from sources added to
 * {@link #getResourcePackRepository()}; {@link #reloadResourcePacks()} re-lists them and runs the
 * reload listeners (the language, then the loader's listeners).
 *
 * <p>The host's part: {@link #joinWorld}, {@link #leaveWorld}, {@link #addRemotePlayer},
 * {@link #removeRemotePlayer}, {@link #openContainer}, {@link #showAdvancement}, {@link #stop}.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    /** The open screen; change it through {@link #setScreen}. */
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;

    private final Window window = new Window(1L, 854, 480, 2);
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final PackRepository resourcePackRepository;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final Set<PreparableReloadListener> loaderListeners = new HashSet<>();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final PlayerSocialManager playerSocialManager = new PlayerSocialManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Entity cameraEntity;
    private boolean pause;
    private long ticks;
    private int nextContainerId = 1;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.options.load();
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        Pack builtIn = new Pack(VanillaPackResources.LOCATION, location -> new VanillaPackResources(),
                new Pack.Metadata(Component.literal("The default look and feel"), 0),
                new PackSelectionConfig(true, Pack.Position.BOTTOM, true));
        this.resourcePackRepository = new PackRepository(onLoad -> onLoad.accept(builtIn),
                new FolderRepositorySource(new File(gameDirectory, "resourcepacks").toPath(), PackType.CLIENT_RESOURCES, PackSource.DEFAULT));
        resourceManager.registerReloadListener(languageManager);
        reloadResourcePacks();
        setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- parts ----

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public SkinManager getSkinManager() { return skinManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public PlayerSocialManager getPlayerSocialManager() { return playerSocialManager; }
    public ToastManager getToastManager() { return gui.toastManager(); }
    /**
     * Always a fixed partial tick of 1 here; the game gives the timer's actual partial tick for
     * the frame.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    // ---- held keys ----

    public boolean hasControlDown() {
        return keyboardHandler.isDown(InputConstants.KEY_LCONTROL) || keyboardHandler.isDown(InputConstants.KEY_RCONTROL);
    }

    public boolean hasShiftDown() {
        return keyboardHandler.isDown(InputConstants.KEY_LSHIFT) || keyboardHandler.isDown(InputConstants.KEY_RSHIFT);
    }

    public boolean hasAltDown() {
        return keyboardHandler.isDown(InputConstants.KEY_LALT) || keyboardHandler.isDown(InputConstants.KEY_RALT);
    }

    // ---- the game thread ----

    /** Queues the task for the game thread: it runs at the next tick or frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, including ones they queue. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** The in-process server plays the world this client joins. */
    public boolean hasSingleplayerServer() {
        // True whenever a level is loaded here; the game checks that an integrated server is
        // running.
        return level != null;
    }

    public boolean isLocalServer() {
        return hasSingleplayerServer();
    }

    public boolean isPaused() {
        return pause;
    }

    /** Opens the pause menu when no screen is open. */
    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    /** Game time for timers: 50 ms a tick. */
    public long gameTimeMillis() {
        return ticks * 50L;
    }

    // ---- screens and frames ----

    /** Opens a screen; null closes it (the title screen shows when no world is loaded). */
    public void setScreen(Screen next) {
        gui.setScreen(next);
    }

    /** One client tick: queued tasks, the world, the HUD and open screen, the toasts, and the keys. */
    public void tick() {
        ticks++;
        runAllTasks();
        if (level != null) level.tick();
        gui.tick();
        if (screen == null && player != null) handleKeybinds();
        pause = hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    private void handleKeybinds() {
        // Only the hotbar, inventory, attack and use keys are handled here; the game's loop also
        // handles keys such as drop, chat, swap hands and perspective.
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().setSelectedSlot(i);
        }
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        continueAttack(options.keyAttack.isDown());
    }

    /** A fresh recording frame of the window's GUI size. */
    public GuiGraphicsExtractor newFrame() {
        return new GuiGraphicsExtractor(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs queued tasks, then draws one frame (HUD, open screen, toasts) and gives it back. */
    public GuiGraphicsExtractor extractFrame() {
        runAllTasks();
        GuiGraphicsExtractor frame = newFrame();
        gui.extractRenderState(frame, getDeltaTracker());
        return frame;
    }

    // ---- attack and use ----

    /** An attack at what the crosshair hits; false when it hits nothing. */
    private boolean startAttack() {
        // Only reports whether something was hit; the game also attacks the entity or starts
        // breaking the block.
        return hitResult != null && hitResult.getType() != HitResult.Type.MISS;
    }

    /**
     * An empty body here; the game keeps breaking the targeted block while the attack key is held.
     */
    private void continueAttack(boolean leftClick) {}

    /**
     * An empty body here; the game uses the held item on the targeted entity, block or air.
     */
    private void startUseItem() {}

    // ---- the world ----

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** Leaves the world: the given screen opens while the player and connection still exist, then the world goes. */
    public void clearClientLevel(Screen next) {
        setScreen(next);
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        hitResult = null;
        gui.hud.getTabList().reset();
    }

    /**
     * Joins the in-process server's world as this profile: a connection listing the player, a
     * client level, the local player at (0.5, -60, 0.5) (a superflat world's spawn) looking south,
     * in survival; no screen.
     */
    public LocalPlayer joinWorld(GameProfile profile) {
        ClientPacketListener connection = new ClientPacketListener(this, profile);
        ClientLevel joined = new ClientLevel(connection);
        gameMode = new MultiPlayerGameMode(this, connection);
        LocalPlayer local = new LocalPlayer(this, joined, connection);
        local.snapTo(0.5, -60.0, 0.5, 0.0F, 0.0F);
        joined.addEntity(local);
        connection.addPlayer(profile, true);
        setLevel(joined);
        player = local;
        cameraEntity = local;
        setScreen(null);
        return local;
    }

    /** Leaves the world back to the title screen. */
    public void leaveWorld() {
        clearClientLevel(new TitleScreen());
    }

    /**
     * Another player at the place (null: three blocks ahead of the local one), facing the local
     * one, listed in the tab list.
     */
    public RemotePlayer addRemotePlayer(GameProfile profile, Vec3 at) {
        RemotePlayer other = new RemotePlayer(level, profile);
        Vec3 look = player.getLookAngle();
        if (at == null) at = player.position().add(look.x * 3, 0, look.z * 3);
        Vec3 back = player.position().subtract(at);
        other.snapTo(at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(-back.x, back.z)), 0.0F);
        level.addEntity(other);
        player.connection.addPlayer(profile, true);
        return other;
    }

    public void removeRemotePlayer(UUID id) {
        Player other = level == null ? null : level.getPlayerByUUID(id);
        if (other != null) level.removeEntity(other);
        if (player != null) player.connection.removePlayer(id);
    }

    /**
     * Opens a vanilla container screen: {@code inventory}, {@code creative}, {@code chest} (three
     * rows) or {@code large_chest} (six rows). False for another name or with no player.
     */
    public boolean openContainer(String kind) {
        if (player == null) return false;
        switch (kind) {
            case "inventory" -> setScreen(new InventoryScreen(player));
            case "creative" -> setScreen(new CreativeModeInventoryScreen(player));
            case "chest", "large_chest" -> {
                int id = nextContainerId++;
                ChestMenu menu = kind.equals("chest") ? ChestMenu.threeRows(id, player.getInventory())
                        : ChestMenu.sixRows(id, player.getInventory());
                player.containerMenu = menu;
                setScreen(new ContainerScreen(menu, player.getInventory(),
                        Component.translatable(kind.equals("chest") ? "container.chest" : "container.chestDouble")));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The game's toast for a finished task advancement with this title (a book as its icon). */
    public void showAdvancement(String title) {
        DisplayInfo display = new DisplayInfo(new ItemStack(Items.BOOK), Component.literal(title), Component.empty(), AdvancementType.TASK);
        AdvancementHolder holder = new AdvancementHolder(Identifier.withDefaultNamespace("standin/" + Integer.toHexString(title.hashCode())),
                new Advancement(Optional.empty(), Optional.of(display)));
        gui.toastManager().addToast(new AdvancementToast(holder));
    }

    // ---- resources ----

    /**
     * Lists the packs again (every pack found is selected; the required ones, such as the built-in
     * pack at the bottom, take their own place), then runs the reload listeners: the language
     * first, then those the running loader's mods registered.
     */
    public void reloadResourcePacks() {
        // Every pack found is selected and the reload finishes before this returns; the game keeps
        // the player's chosen packs and returns a future for a reload that runs in the background.
        resourcePackRepository.reload();
        resourcePackRepository.setSelected(resourcePackRepository.getAvailablePacks().stream()
                .filter(pack -> !pack.isRequired()).map(Pack::getId).toList());
        standin.LoaderMode mode = standin.Launch.mode();
        if (mode != null) {
            for (PreparableReloadListener listener : mode.reloadListeners()) {
                if (loaderListeners.add(listener)) resourceManager.registerReloadListener(listener);
            }
        }
        resourceManager.createReload(Runnable::run, Runnable::run, resourcePackRepository.openAllSelected()).join();
    }

    /** Saves the options. */
    public void stop() {
        options.save();
    }
}
