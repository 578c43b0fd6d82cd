package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.internal.ThemeFiles;

import java.util.Arrays;
import java.util.Objects;

/**
 * How a chart's stacked or grouped segments colour themselves: a <em>series palette</em>. The
 * built-ins are {@link #THEME}, {@link #SHADES}, {@link #CONTRAST}, {@link #VIVID} and
 * {@link #PASTEL}; a custom one is {@link #of(int...) of(colour …)}.
 */
public final class SeriesPalette {
    /**
     * THEME and SHADES hold no colours; fixed() returns null for them.
     */
    public static final SeriesPalette THEME = new SeriesPalette("minuit:theme", null);
    public static final SeriesPalette SHADES = new SeriesPalette("minuit:shades", null);
    public static final SeriesPalette CONTRAST = new SeriesPalette("minuit:contrast", new int[] {
            0xFFE69F00, 0xFF56B4E9, 0xFF009E73, 0xFFF0E442, 0xFF0072B2,
            0xFFD55E00, 0xFFCC79A7, 0xFF882255
    });
    public static final SeriesPalette VIVID = new SeriesPalette("minuit:vivid", new int[] {
            0xFFE53935, 0xFF1E88E5, 0xFFFDD835, 0xFF43A047, 0xFF8E24AA,
            0xFFFB8C00, 0xFF00ACC1, 0xFFD81B60
    });
    public static final SeriesPalette PASTEL = new SeriesPalette("minuit:pastel", new int[] {
            0xFFF4A3A3, 0xFFA3C4F4, 0xFFF7DC8F, 0xFFA8DCA0, 0xFFCDB0EA,
            0xFFF8C49A, 0xFF9EDDE3, 0xFFF0AACB
    });

    private static final SeriesPalette[] BUILT_IN = { THEME, SHADES, CONTRAST, VIVID, PASTEL };

    /** The palette's id; {@code null} for a {@linkplain #of custom} one. */
    private final String id;
    /** The fixed colours, or {@code null} for a palette derived from the theme. */
    private final int[] colors;

    private SeriesPalette(String id, int[] colors) {
        this.id = id;
        this.colors = colors;
    }

    /** A custom palette from fixed colours, made fully opaque.
     *
     * @throws IllegalArgumentException when no colour is given */
    public static SeriesPalette of(int... colors) {
        // A null array throws NullPointerException; an empty one throws IllegalArgumentException.
        if (Objects.requireNonNull(colors, "colors").length == 0) {
            throw new IllegalArgumentException("a series palette needs at least one colour");
        }
        int[] copy = new int[colors.length];
        // Copied and forced opaque, so later changes to the caller's array do not reach the
        // palette.
        for (int i = 0; i < colors.length; i++) copy[i] = colors[i] | 0xFF000000;
        return new SeriesPalette(null, copy);
    }

    /**
     * The palette by id: one of the built-ins, else one loaded from theme files, else {@code null}.
     *
     * @param id the palette's id, e.g. {@code minuit:vivid}
     * @return the palette, or {@code null}
     */
    public static SeriesPalette byId(String id) {
        // Built-ins are checked first, so a theme file cannot replace them under the same id.
        for (SeriesPalette p : BUILT_IN) if (p.id.equals(id)) return p;
        int[] loaded = ThemeFiles.seriesPalette(id);
        // Builds a new instance on each call; equals compares id and colours, so repeat lookups
        // still compare equal.
        return loaded == null ? null : new SeriesPalette(id, loaded);
    }

    /** This palette's id - {@code null} for a {@linkplain #of custom} one. */
    public String id() { return id; }

    /** A readable label: the id, or the colours for a custom palette. */
    @Override
    public String toString() {
        return id != null ? id : "SeriesPalette" + java.util.Arrays.toString(colors);
    }

    /** The fixed colours, or {@code null} for a palette derived from the theme. */
    public int[] fixed() { return colors; }

    @Override
    public boolean equals(Object o) {
        // Custom palettes with the same colours are equal; a loaded palette never equals a custom
        // one, since only custom ones have a null id.
        return o instanceof SeriesPalette p && Objects.equals(id, p.id) && java.util.Arrays.equals(colors, p.colors);
    }

    @Override
    public int hashCode() { return 31 * Objects.hashCode(id) + java.util.Arrays.hashCode(colors); }
}
