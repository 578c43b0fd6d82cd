package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.theme.Palette;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks which {@link Palette} instances are library-owned. Only palettes
 * marked here count as official, so a third-party palette is never treated as
 * one of the library's own.
 */
public final class OfficialPalettes {

    /**
     * Marks may arrive from any thread. The set cannot hold null, hence the null checks, and marks
     * are never removed.
     */
    private static final Set<Palette> OFFICIAL = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private OfficialPalettes() {}

    /** Marks {@code p} as library-owned and returns it (null-safe). */
    public static Palette mark(Palette p) {
        if (p != null) OFFICIAL.add(p);
        return p;
    }

    public static boolean is(Palette p) {
        return p != null && OFFICIAL.contains(p);
    }

    /**
     * Returns {@code derived}, marked as official when {@code from} is
     * official, otherwise unchanged.
     */
    public static Palette derive(Palette from, Palette derived) {
        // A palette becomes official only by being marked or by derivation from an official one.
        return is(from) ? mark(derived) : derived;
    }
}
