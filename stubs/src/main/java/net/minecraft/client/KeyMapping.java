// Stand-in for the game (client): a named key binding with its key, category and press count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Every mapping made is kept by name ({@link #get(String)}); the bound key of each points back at
 * its mappings, so a key press ({@link #set}, {@link #click}) reaches them as the game's keyboard
 * handler does.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    protected InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    // ---- the keyboard handler's side ----

    /** One press of the key: every mapping bound to it whose modifier is held counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) if (mapping.modifierHeld()) mapping.clickCount++;
    }

    /** The key went down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) mapping.setDown(down);
    }

    /** Rebuilds the key-to-mappings lookup after keys changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.release();
    }

    /** The mapping made under this name, or null. */
    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** Every mapping made, in the order they were made. */
    public static Collection<KeyMapping> all() {
        return Collections.unmodifiableCollection(ALL.values());
    }

    // ---- state ----

    /** Whether the key is held, with the loader's modifier when the mapping has one. */
    public boolean isDown() { return isDown && modifierHeld(); }

    public void setDown(boolean down) { isDown = down; }

    /** Takes one counted click; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    // ---- the binding ----

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDefault() { return key.equals(defaultKey); }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public String saveString() { return key.getName(); }

    /** The key's name; a loader's modifier (Forge, NeoForge) is named with it, as "Ctrl + J". */
    public Component getTranslatedKeyMessage() {
        String held = keyModifier == null ? null : switch (keyModifier.name()) {
            case "CONTROL" -> "Ctrl";
            case "SHIFT" -> "Shift";
            case "ALT" -> "Alt";
            default -> null;
        };
        return held == null ? key.getDisplayName() : Component.literal(held + " + ").append(key.getDisplayName());
    }

    /** Whether a key event is this mapping's keyboard key. */
    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key() && !isUnbound();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    // ---- loader additions (Forge, NeoForge): a held modifier with the key ----

    /** The loader's modifier (its KeyModifier), null until the loader gives one. */
    private Enum<?> keyModifier;
    /** The first modifier the loader gave: the default. */
    private Enum<?> defaultKeyModifier;

    public Enum<?> getKeyModifier() {
        return keyModifier;
    }

    public void setKeyModifierAndCode(net.minecraftforge.client.settings.KeyModifier modifier, InputConstants.Key key) {
        keyModifier(modifier);
        setKey(key);
    }

    public void setKeyModifierAndCode(net.neoforged.neoforge.client.settings.KeyModifier modifier, InputConstants.Key key) {
        keyModifier(modifier);
        setKey(key);
    }

    /**
     * Restores a saved key and modifier by the modifier's name, as the same loader's constant;
     * the name is ignored when no loader gave this mapping a modifier.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setKeyModifierAndCode(String modifierName, InputConstants.Key key) {
        if (defaultKeyModifier != null && modifierName != null) {
            keyModifier = Enum.valueOf((Class) defaultKeyModifier.getDeclaringClass(), modifierName);
        }
        setKey(key);
    }

    /** Whether this mapping's modifier key is held; a mapping with none (or NONE) needs none. */
    private boolean modifierHeld() {
        if (keyModifier == null) return true;
        Minecraft minecraft = Minecraft.getInstance();
        return switch (keyModifier.name()) {
            case "CONTROL" -> minecraft.hasControlDown();
            case "SHIFT" -> minecraft.hasShiftDown();
            case "ALT" -> minecraft.hasAltDown();
            default -> true;
        };
    }

    private void keyModifier(Enum<?> modifier) {
        if (defaultKeyModifier == null) defaultKeyModifier = modifier;
        keyModifier = modifier;
    }

    /** Back to the default key and modifier. */
    public void setToDefault() {
        keyModifier = defaultKeyModifier;
        setKey(getDefaultKey());
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Categories sort here by their id text and mappings by their raw names; the game sorts
        // categories by registration order and names by their translated text.
        return category.equals(other.category) ? name.compareTo(other.name) : category.id().compareTo(other.category.id());
    }

    @Override
    public String toString() {
        return name + " (" + key.getName() + ")";
    }

    /** A group of key mappings in the controls list. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));
        public static final Category MULTIPLAYER = register(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));

        /** Registers a category; an id registered twice throws. */
        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (SORT_ORDER.contains(category)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
            SORT_ORDER.add(category);
            return category;
        }

        public static List<Category> registered() {
            return Collections.unmodifiableList(SORT_ORDER);
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
