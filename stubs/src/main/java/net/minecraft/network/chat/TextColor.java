// Stand-in for the game (Minecraft): a text colour, 0xRRGGBB, optionally named.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** "#RRGGBB" or a colour name such as "red"; null when neither. */
    public static TextColor parseColor(String text) {
        // Bad text gives null here, where the game's method returns a DataResult error; a '#' form
        // must also have exactly six hex digits in this stub.
        if (text == null) return null;
        if (text.startsWith("#") && text.length() == 7) {
            try { return fromRgb(Integer.parseInt(text.substring(1), 16)); } catch (NumberFormatException e) { return null; }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : String.format(Locale.ROOT, "#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
