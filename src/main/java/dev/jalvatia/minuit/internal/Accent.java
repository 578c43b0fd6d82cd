package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;

import java.util.List;
import java.util.Locale;

/**
 * One accent colour: its fill on light surfaces and its fill on dark surfaces, with the hover,
 * deep and text-on steps derived from whichever applies.
 */
public record Accent(String id, int light, int dark) {

    /** Ids of the bundled accents. */
    static final List<String> BUILT_IN = List.of("blue", "green", "orange", "rose", "violet", "midnight");

    private static volatile List<Accent> presets;
    private static final double WHITE_FLOOR = 2.2;

    public static List<Accent> presets() { // the bundled accents, loaded on first use
        List<Accent> list = presets;
        // Unsynchronised lazy load: two first callers may each load the set, and the last write is
        // kept. The field is volatile, so every caller gets a fully built list.
        if (list == null) presets = list = ThemeFiles.builtInAccents();
        return list;
    }

    static void load(List<Accent> accents) { // replaces the loaded set
        // The list is copied, so later changes to the caller's list do not reach the loaded set.
        presets = List.copyOf(accents);
    }

    public static Accent byId(String id) {
        if (id == null) return null;
        // Ids are trimmed and lowercased, so " Blue" matches "blue", and hex ids are stored in
        // lowercase.
        String key = id.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("#")) return custom(key); // a raw hex from the colour picker
        for (Accent a : presets()) if (a.id.equals(key)) return a;
        return null;
    }

    public static boolean isHex(String id) {
        return id != null && id.trim().matches("#[0-9a-fA-F]{6}");
    }

    /** A user-picked accent: its fill, lightened a little for dark surfaces. Null for anything not a hex colour. */
    public static Accent custom(String hex) {
        if (!isHex(hex)) return null;
        String id = hex.trim().toLowerCase(Locale.ROOT);
        // The six hex digits are read with alpha forced opaque: "#3366cc" gives 0xFF3366CC.
        int c = 0xFF000000 | Integer.parseInt(id.substring(1), 16);
        // The dark-surface fill is the picked colour mixed with white at 0.15.
        return new Accent(id, c, Shapes.mix(c, 0xFFFFFFFF, 0.15f));
    }

    public static boolean dark(Palette p) {
        // Any surface with luminance under 0.18 counts as dark.
        return Shapes.luminance(p.surface()) < 0.18;
    }

    public int on(Palette p) {
        return dark(p) ? dark : light;
    }

    public Palette over(Palette p) {
        Palette twin = DarkTwin.of(p);
        Palette out = paint(p);
        // A palette with a distinct twin has the twin painted too and paired with the result, so
        // both keep this accent.
        if (twin != p) DarkTwin.pair(out, paint(twin));
        return out;
    }

    private Palette paint(Palette p) {
        boolean dark = dark(p);
        int c = dark ? this.dark : light;
        int deep = RoleSteps.deep(c), onFill = RoleSteps.textOn(c), hover = RoleSteps.hover(c);
        // The chosen fill takes two role slots, with hover, text-on and deep derived from it.
        // Every other role is carried over from p.
        return OfficialPalettes.derive(p, new Palette(
                p.frame(), p.frameDark(), p.frameLight(), p.trim(), p.surface(), p.surfaceEdge(),
                p.section(), p.well(), p.wellEdge(), p.text(), p.textSoft(), p.textFaint(),
                p.raised(), p.raisedHover(), p.raisedText(),
                c, hover, onFill, c, deep, p.good(), p.warn(), p.bad(),
                p.destructive(), p.destructiveHover(), p.destructiveText(), p.track(), p.disabled(),
                p.disabledText(), p.shadow(), p.link(), p.backdrop(), p.line(), 0, p.slot()
        ));
    }

    /** True when white has at least a 2.2:1 contrast over {@code fill}. */
    public static boolean whiteOn(int fill) {
        // Alpha is forced opaque, so a translucent fill is judged as its solid colour.
        return Shapes.contrast(0xFFFFFFFF, fill | 0xFF000000) >= WHITE_FLOOR;
    }

    public static Palette apply(Palette p, String id) {
        Accent a = byId(id);
        return a == null ? p : a.over(p);
    }
}
