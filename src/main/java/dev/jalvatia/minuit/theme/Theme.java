package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.SmoothIcons;
import dev.jalvatia.minuit.internal.GameHotbarStyle;
import dev.jalvatia.minuit.internal.GlassFrame;
import dev.jalvatia.minuit.internal.GlassPalette;
import dev.jalvatia.minuit.widget.ItemArt;
import dev.jalvatia.minuit.widget.MarkSize;
import dev.jalvatia.minuit.widget.SkinStyle;
import dev.jalvatia.minuit.widget.TitleFont;

import java.util.EnumMap;
import java.util.Map;

/**
 * A complete look: a palette, the frame that draws it, and any custom icon art.
 */
public record Theme(
        String id, Palette palette, FrameStyle frame, Map<Icon, IconArt> icons) {

    public Theme {
        // The map is copied so later changes to the caller's map don't reach the theme. A null
        // map, key or value throws NullPointerException.
        icons = icons.isEmpty() ? Map.of() : Map.copyOf(icons);
    }

    /** A theme with no custom icons. */
    public Theme(String id, Palette palette, FrameStyle frame) {
        this(id, palette, frame, Map.of());
    }

    /** The custom art for {@code icon}, or its 16-pixel glyph. */
    public IconArt icon(Icon icon) {
        IconArt custom = icons.get(icon);
        return custom != null ? custom : icon.glyph16();
    }

    /**
     * The small mark for {@code icon}: custom art fitted to 9 pixels, otherwise the smooth glyph on
     * a smooth frame and the plain glyph elsewhere.
     */
    @Incubating
    public IconArt mark(Icon icon) {
        IconArt custom = icons.get(icon);
        // Custom art always wins and is fitted to 9 pixels whatever the frame.
        return custom != null ? ItemArt.fitted(custom, 9)
                : frame.smooth() ? SmoothIcons.of(icon) : icon.glyph();
    }

    /**
     * {@link #mark(Icon)} for {@code icon} at {@code size} in a row of {@code row}: when the size is
     * large for the row, the icon art is fitted to {@code row - 2} (at least 1).
     */
    @Incubating
    public IconArt mark(Icon icon, MarkSize size, int row) {
        // The large case fits the custom art or the 16-pixel glyph, not the smooth mark. For
        // example, row 12 fits to 10 and row 2 fits to 1.
        return size.large(row) ? ItemArt.fitted(icon(icon), Math.max(1, row - 2)) : mark(icon);
    }

    /** The same palette, frame and icons under a new id. */
    public Theme as(String newId) {
        return new Theme(newId, palette, frame, icons);
    }

    /** This theme with {@code icon} drawn by {@code art}. */
    public Theme withIcon(Icon icon, IconArt art) {
        // A mutable copy replaces any art already set for this icon. The constructor then freezes
        // it again.
        Map<Icon, IconArt> copy = new EnumMap<>(Icon.class);
        copy.putAll(icons);
        copy.put(icon, art);
        return new Theme(id, palette, frame, copy);
    }

    /** This look with its frame wrapped in the game hotbar style, everything else unchanged. */
    @Incubating
    public Theme withGameHotbar() {
        return new Theme(id, palette, new GameHotbarStyle(frame), icons);
    }

    /**
     * This look with {@code font} on its titles, replacing any title font already set. A
     * {@code null} font removes the title font.
     */
    @Incubating
    public Theme withTitleFont(TitleFont font) {
        // Only an outermost TitledFrame is unwrapped, so repeated calls don't stack fonts. One
        // beneath another wrapper stays, and the new font wraps around it.
        FrameStyle base = frame instanceof TitledFrame titled ? titled.base() : frame;
        return new Theme(id, palette, font == null ? base : new TitledFrame(base, font), icons);
    }

    /** {@link #withTitleFont(TitleFont)} with the built-in title font. */
    @Incubating
    public Theme withTitleFont() {
        return withTitleFont(TitleFont.builtIn());
    }

    /** This look dressed in {@code skin}; a {@code null} skin returns this theme unchanged. */
    @Incubating
    public Theme withSkin(Skin skin) {
        // The skin wraps the current frame, so the order of the with calls decides the nesting.
        return skin == null ? this : new Theme(id, palette,
                new SkinStyle(frame, skin, null), icons);
    }

    /** {@link #withFace(float, int)} with a dim of 75 percent. */
    @Incubating
    public Theme withFace(float opacity) {
        return withFace(opacity, 75);
    }

    /**
     * This look drawn at {@code opacity}, with its palette dimmed by {@code dimPercent}. Returned
     * unchanged at full opacity, on a {@link GlassFrame} and with a glass palette.
     *
     * @param opacity    the fraction kept
     * @param dimPercent the dim from {@code 0} to {@code 100}
     */
    @Incubating
    public Theme withFace(float opacity, int dimPercent) {
        // Opacity is not clamped below. Only values of 1 or more skip the face.
        if (opacity >= 1f || frame instanceof GlassFrame || GlassPalette.isGlass(palette)) {
            return this;
        }
        // The palette is derived from the unwrapped frame before that frame is wrapped.
        return new Theme(id, FaceStyle.palette(palette, frame, opacity, dimPercent),
                new FaceStyle(frame, opacity), icons);
    }
}
