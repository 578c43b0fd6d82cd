// Stand-in for the game (blaze3d input): key and mouse-button codes and their saved names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Keys of this game are SDL scancodes (Minuit's {@code port/mc/GameInput.CODES}: escape 41, enter 40,
 * tab 43, a 4); mouse buttons are SDL buttons (left 1, middle 2, right 3). Every key is named
 * {@code key.keyboard.<name>} or {@code key.mouse.<name>}, the names options save.
 */
public final class InputConstants {

    public static final int KEY_ESCAPE = 41;
    public static final int KEY_LSHIFT = 225;
    public static final int KEY_RSHIFT = 229;
    public static final int KEY_LCONTROL = 224;
    public static final int KEY_RCONTROL = 228;
    public static final int KEY_LALT = 226;
    public static final int KEY_RALT = 230;

    /** Modifier bits of key and mouse events. */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;

    /** Scancode to key name (without the {@code key.keyboard.} prefix). */
    private static final Map<Integer, String> KEYBOARD_NAMES = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) KEYBOARD_NAMES.put(4 + i, String.valueOf((char) ('a' + i)));
        for (int i = 1; i <= 9; i++) KEYBOARD_NAMES.put(29 + i, String.valueOf(i));
        KEYBOARD_NAMES.put(39, "0");
        String[] named = {
            "40 enter", "41 escape", "42 backspace", "43 tab", "44 space", "45 minus", "46 equal",
            "47 left.bracket", "48 right.bracket", "49 backslash", "51 semicolon", "52 apostrophe",
            "53 grave.accent", "54 comma", "55 period", "56 slash", "57 caps.lock",
            "70 print.screen", "71 scroll.lock", "72 pause", "73 insert", "74 home", "75 page.up",
            "76 delete", "77 end", "78 page.down", "79 right", "80 left", "81 down", "82 up",
            "88 keypad.enter", "224 left.control", "225 left.shift", "226 left.alt", "227 left.win",
            "228 right.control", "229 right.shift", "230 right.alt", "231 right.win"};
        for (String n : named) {
            int space = n.indexOf(' ');
            KEYBOARD_NAMES.put(Integer.parseInt(n.substring(0, space)), n.substring(space + 1));
        }
        for (int i = 1; i <= 12; i++) KEYBOARD_NAMES.put(57 + i, "f" + i);
    }

    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {}

    /** The key saved under this name; {@link #UNKNOWN} for a name no key has. */
    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        for (Type type : Type.values()) {
            if (!name.startsWith(type.prefix + ".")) continue;
            String rest = name.substring(type.prefix.length() + 1);
            if (type == Type.KEYBOARD) {
                for (Map.Entry<Integer, String> e : KEYBOARD_NAMES.entrySet()) {
                    if (e.getValue().equals(rest)) return type.getOrCreate(e.getKey());
                }
            } else if (type == Type.MOUSE) {
                switch (rest) {
                    case "left": return type.getOrCreate(1);
                    case "middle": return type.getOrCreate(2);
                    case "right": return type.getOrCreate(3);
                    default:
                        try {
                            return type.getOrCreate(Integer.parseInt(rest));
                        } catch (NumberFormatException e) {
                            return UNKNOWN;
                        }
                }
            }
        }
        // An unknown name gives UNKNOWN in this stub, where the game's getKey throws an
        // IllegalArgumentException.
        return UNKNOWN;
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int code) {
            // Not computeIfAbsent: naming a key can run this class's static set-up, which makes a key too.
            Key known = keys.get(code);
            if (known != null) return known;
            Key key = new Key(name(code), this, code);
            keys.put(code, key);
            BY_NAME.put(key.getName(), key);
            return key;
        }

        private String name(int code) {
            return switch (this) {
                case KEYBOARD -> prefix + "." + KEYBOARD_NAMES.getOrDefault(code, code == -1 ? "unknown" : String.valueOf(code));
                case MOUSE -> prefix + "." + switch (code) {
                    case 1 -> "left";
                    case 2 -> "middle";
                    case 3 -> "right";
                    default -> String.valueOf(code);
                };
                case SCANCODE -> prefix + "." + code;
            };
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public int getValue() { return value; }
        public String getName() { return name; }
        public Type getType() { return type; }

        /** Letters and digits show as themselves; other keys show their translated name. */
        public Component getDisplayName() {
            String tail = name.substring(name.lastIndexOf('.') + 1);
            if (type == Type.KEYBOARD && tail.length() == 1) return Component.literal(tail.toUpperCase(java.util.Locale.ROOT));
            return Component.translatable(name);
        }

        @Override public String toString() { return name; }
    }
}
