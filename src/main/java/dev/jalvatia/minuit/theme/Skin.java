package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.draw.Picture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The pictures a template dresses its widgets with: one picture for every surface
 * ({@link #of(Picture)}), named parts such as the button, panel, well, slot and tab
 * ({@link #parts()} and the builders), or both. Skins are immutable; each builder returns a copy.
 */
public final class Skin {
    /** The picture for any surface without its own part, or {@code null}. */
    private final Picture any;
    /** Parts by name. */
    private final Map<String, Picture> parts;

    private Skin(Picture any, Map<String, Picture> parts) {
        this.any = any;
        this.parts = parts;
    }

    /**
     * A skin wearing one picture on every surface.
     *
     * @param any the picture wearing every panel, tab, button, well and slot
     * @return the skin wearing it everywhere
     */
    public static Skin of(Picture any) {
        // The empty map is immutable; part() always copies before changing.
        return new Skin(any, Collections.emptyMap());
    }

    /**
     * An <b>empty</b> skin: hang the parts yourself ({@link #button}, {@link #panel}, …).
     *
     * @return an empty skin
     */
    public static Skin parts() {
        return new Skin(null, Collections.emptyMap());
    }

    /** The button, at rest. */
    public Skin button(Picture rest) { return part("button", rest); }

    /** The button plus its hover / pressed / disabled poses. */
    public Skin button(Picture rest, Picture hover, Picture pressed, Picture disabled) {
        // Each call returns a new skin; a null pose removes that part.
        return part("button", rest).part("button.hover", hover).part("button.pressed", pressed)
                .part("button.disabled", disabled);
    }

    /** The panel surface. */
    public Skin panel(Picture p) { return part("panel", p); }

    /** The well surface. */
    public Skin well(Picture p) { return part("well", p); }

    /** The slot frame plus its hover pose. */
    public Skin slot(Picture rest, Picture hover) {
        return part("slot", rest).part("slot.hover", hover);
    }

    /** The tab frame, unselected and selected poses. */
    public Skin tab(Picture rest, Picture selected) {
        return part("tab", rest).part("tab.selected", selected);
    }

    /**
     * Hang one part by name, for parts the named builders do not reach.
     *
     * @param name the part name
     * @param p    its picture, {@code null} to remove it
     * @return a copy of this skin with the part set or removed
     */
    public Skin part(String name, Picture p) {
        // Copy on write: this skin and any skin sharing its map stay unchanged.
        Map<String, Picture> copy = new HashMap<>(parts);
        if (p == null) copy.remove(name); else copy.put(name, p);
        return new Skin(any, Collections.unmodifiableMap(copy));
    }

    /**
     * The picture for {@code name}, else for {@code fallback} when given, else the picture for any
     * surface.
     *
     * @param name     the part asked for
     * @param fallback the part to use when {@code name} is not set, or {@code null}
     * @return the picture to dress with, or {@code null} when there is none
     */
    public Picture find(String name, String fallback) {
        Picture p = parts.get(name);
        // The fallback part is used only when name has no picture.
        if (p == null && fallback != null) p = parts.get(fallback);
        // The picture for any surface comes last and may itself be null.
        return p != null ? p : any;
    }

    /**
     * The picture stored under exactly this name, or {@code null} - no fallback.
     *
     * @param name the exact part name to query
     * @return the picture stored under that name, or {@code null}
     */
    public Picture exact(String name) { return parts.get(name); }

    /**
     * This skin without its picture for any surface: itself when it has none, else its parts alone.
     *
     * @return the skin minus its picture for any surface, or {@code null} when it has no parts left
     */
    public Skin inherited() {
        // Returns this same instance when there is no picture for any surface, and null rather
        // than an empty skin when no parts remain; the immutable parts map is shared.
        return any == null ? this : parts.isEmpty() ? null : new Skin(null, parts);
    }
}
