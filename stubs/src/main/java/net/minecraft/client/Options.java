// Stand-in for the game (client): the options: key mappings, HUD and chat settings; key bindings saved to options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.ChatVisiblity;

import org.slf4j.LoggerFactory;

/**
 * The vanilla key mappings sit in {@link #keyMappings}; loaders append their mods' mappings to it
 * (the array is replaced, so it is not final). {@link #save()} writes {@code key_<name>:<key>} lines
 * (with {@code :<modifier>} where a loader gave one other than NONE) to {@code options.txt};
 * {@link #load()} reads them back, so it runs again once the loader registered the mods' keys.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 8, KeyMapping.Category.INVENTORY);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", 9, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 20, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", 23, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 43, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /**
     * Holds only the mappings above; the game's list also has pick-block, screenshot, fullscreen
     * and others.
     */
    public KeyMapping[] keyMappings;

    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>("options.chat.visibility", ChatVisiblity.FULL);
    private final OptionInstance<Double> chatScale = new OptionInstance<>("options.chat.scale", 1.0);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>("options.chat.width", 1.0);
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>("options.chat.height.focused", 1.0);
    private final OptionInstance<Double> chatHeightUnfocused = new OptionInstance<>("options.chat.height.unfocused", 0.44366196);
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>("options.showSubtitles", false);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>("options.notifications.display_time", 1.0);

    private final File optionsFile;

    public Options(Minecraft minecraft, File gameDirectory) {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 30 + i, KeyMapping.Category.INVENTORY);
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump,
                keyShift, keyDrop, keyInventory, keyChat, keyPlayerList, keySwapOffhand));
        all.addAll(List.of(keyHotbarSlots));
        keyMappings = all.toArray(KeyMapping[]::new);
        // Unlike the game's constructor, this one does not read options.txt; load() runs only when
        // called.
        optionsFile = new File(gameDirectory, "options.txt");
    }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatWidth() { return chatWidth; }
    public OptionInstance<Double> chatHeightFocused() { return chatHeightFocused; }
    public OptionInstance<Double> chatHeightUnfocused() { return chatHeightUnfocused; }
    public OptionInstance<Boolean> showSubtitles() { return showSubtitles; }
    public OptionInstance<Double> notificationDisplayTime() { return notificationDisplayTime; }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }

    /** Reads the saved keys of every mapping known now; lines for unknown mappings are kept for later. */
    public void load() {
        if (!optionsFile.isFile()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                // key_<name>:<key>[:<modifier>], the modifier only where a loader keeps one.
                String[] parts = line.split(":");
                // Only key lines are applied here; the game also reads fov and every other option
                // it saved.
                if (!line.startsWith("key_") || parts.length < 2) continue;
                String name = parts[0].substring(4);
                for (KeyMapping mapping : keyMappings) {
                    if (mapping.getName().equals(name)) {
                        mapping.setKeyModifierAndCode(parts.length > 2 ? parts[2] : "NONE", InputConstants.getKey(parts[1]));
                    }
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException e) {
            LoggerFactory.getLogger("minecraft").error("Failed to load options", e);
        }
    }

    /** Writes every mapping's key. */
    public void save() {
        List<String> lines = new ArrayList<>();
        // Only fov, hideGui and the keys are written, where the game writes all of its options.
        lines.add("fov:" + fov.get());
        lines.add("hideGui:" + hideGui);
        for (KeyMapping mapping : keyMappings) {
            Enum<?> modifier = mapping.getKeyModifier();
            lines.add("key_" + mapping.getName() + ":" + mapping.saveString()
                    + (modifier == null || modifier.name().equals("NONE") ? "" : ":" + modifier.name()));
        }
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LoggerFactory.getLogger("minecraft").error("Failed to save options", e);
        }
    }
}
