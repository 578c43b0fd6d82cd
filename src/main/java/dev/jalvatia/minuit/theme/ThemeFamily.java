package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.internal.GlassPalette;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One motif in several chromas: a {@link FrameStyle} with the palettes it can be drawn in,
 * split into recommended chromas and others.
 *
 * <p>A family without an owner is shared.
 */
public record ThemeFamily(
        String id, String owner, FrameStyle frame,
        List<ThemeFamily.Chroma> recommended, List<ThemeFamily.Chroma> others) {


    public ThemeFamily {
        // A null id throws NullPointerException here.
        id = id.trim().toLowerCase(Locale.ROOT);
        owner = owner == null || owner.isBlank() ? null : owner.trim().toLowerCase(Locale.ROOT);
        // The copies reject null lists and null elements, and later changes to the caller's lists
        // don't show.
        recommended = List.copyOf(recommended);
        others = List.copyOf(others);
        // This check guarantees that first() always finds a chroma.
        if (recommended.isEmpty() && others.isEmpty()) {
            throw new IllegalArgumentException("family " + id + " has no chroma");
        }
    }


    /** The lang key naming the family. */
    public String nameKey() {
        return "minuit.family." + id;
    }

    /** Whether the family has no owner. */
    public boolean shared() {
        return owner == null;
    }

    /** All chromas, recommended ones first. */
    public List<Chroma> chromas() {
        // Each call builds a new mutable list, and chroma() rebuilds it on every lookup.
        final List<Chroma> all = new ArrayList<>(recommended);
        all.addAll(others);
        return all;
    }

    /** The chroma with the given id, {@code null} if the family does not have it. */
    public Chroma chroma(final String name) {
        for (final Chroma chroma : chromas()) {
            // The match is exact. Stored ids are lowercased, so a mixed-case name finds nothing,
            // and a null name returns null.
            if (chroma.id().equals(name)) {
                return chroma;
            }
        }
        return null;
    }

    /** The first recommended chroma, or the first other one when none is recommended. */
    public Chroma first() {
        return recommended.isEmpty() ? others.get(0) : recommended.get(0);
    }

    /**
     * One hue of the motif, with its light, dark and glass palettes. At least one of light and
     * dark is present; a missing glass palette is derived from the dark one, or the light one.
     *
     * @param id      the chroma id, lowercased
     * @param nameKey the lang key naming it
     * @param light   the light palette, {@code null} when there is none
     * @param dark    the dark palette, {@code null} when there is none
     * @param glass   the glass palette
     */
    public record Chroma(String id, String nameKey,
                         Palette light, Palette dark, Palette glass) {

        public Chroma {
            // A null id throws NullPointerException here.
            id = id.trim().toLowerCase(Locale.ROOT);
            if (light == null && dark == null) {
                throw new IllegalArgumentException("chroma " + id + " has no palette");
            }
            if (glass == null) {
                // A derived glass palette prefers the dark palette as its base.
                glass = GlassPalette.of(dark != null ? dark : light);
            }
        }

        /** A chroma with a derived glass palette. */
        public Chroma(String id, String nameKey, Palette light, Palette dark) {
            this(id, nameKey, light, dark, null);
        }


        /** Whether it has a palette for the given variant. Glass and auto always do. */
        public boolean has(ThemeChoice.Variant variant) {
            // A null variant throws NullPointerException.
            return switch (variant) {
                case LIGHT -> light != null;
                case DARK -> dark != null;
                case GLASS, AUTO -> true;
            };
        }

        /** Dark when there is a dark palette, light otherwise. */
        public ThemeChoice.Variant auto() {
            return dark != null ? ThemeChoice.Variant.DARK : ThemeChoice.Variant.LIGHT;
        }

        /**
         * The palette for the given variant. Auto, or a variant without a palette, falls back to
         * {@link #auto()}.
         */
        public Palette palette(ThemeChoice.Variant variant) {
            if (variant == ThemeChoice.Variant.GLASS) {
                return glass;
            }
            // For example, LIGHT requested on a dark-only chroma shows DARK. The result is never
            // null because auto() always names a palette that exists.
            final ThemeChoice.Variant shown = variant == ThemeChoice.Variant.AUTO || !has(variant)
                    ? auto() : variant;
            return shown == ThemeChoice.Variant.DARK ? dark : light;
        }

    }

}
