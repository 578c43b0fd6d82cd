// Stand-in for the game (Minecraft): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * Unlike the game's class, toString gives the plain resolved text rather than the contents
 * followed by the style and siblings.
 */
public final class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    public MutableComponent withStyle(Style over) { return setStyle(over.applyTo(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style)
                && c.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    /** The resolved text, so printed frames and logs read as the player would see it. */
    @Override public String toString() { return getString(); }
}
