package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Incubating;

/**
 * The frame's color contract: a small fixed set of semantic roles every component
 * and style reads, so the frame is one-sheet reskinnable. Colors are packed ARGB.
 */
public record Palette(
        // frame: strokes, bevels, brackets, and dividers
        int frame,
        int frameDark,
        int frameLight,
        int trim,
        // surfaces: pane ground, raised face, sunken field
        int surface,
        int surfaceEdge,
        int section,
        int well,
        int wellEdge,
        // ink ladder: body ink, secondary, tertiary
        int text,
        int textSoft,
        int textFaint,
        // raised controls
        int raised,
        int raisedHover,
        int raisedText,
        // primary action
        int primary,
        int primaryHover,
        int primaryText,
        // accent
        int accent,
        int accentDeep,
        // status
        int good,
        int warn,
        int bad,
        // destructive action
        int destructive,
        int destructiveHover,
        int destructiveText,
        // chrome
        int track,
        int disabled,
        int disabledText,
        int shadow,
        // extended roles; 0 means unset
        int link,
        int backdrop,
        int line,
        int mark,
        int slot,
        int value) {

    /** The link ink: {@code link}, or {@code accent} when unset. */
    public int linkInk() {
        // A role stored as 0 counts as unset, so fully transparent black can never be chosen for
        // these extended roles; it always falls back.
        return link == 0 ? accent : link;
    }

    /** The item slot face: {@code slot}, or {@code well} when unset. */
    public int slotFace() {
        return slot == 0 ? well : slot;
    }

    /** Ink for a live value readout: {@code value}, or {@code good} when unset. */
    @Incubating
    public int valueInk() {
        return value == 0 ? good : value;
    }

    /** The guide mark color: {@code mark}, or {@code accent} when unset. */
    public int markInk() {
        return mark == 0 ? accent : mark;
    }

    /** The role's color. */
    public int get(Role role) {
        // Returns the raw stored value. Unset extended roles come back as 0, without the fallbacks
        // of linkInk(), slotFace(), valueInk() and markInk().
        return switch (role) {
            case FRAME -> frame;
            case FRAME_DARK -> frameDark;
            case FRAME_LIGHT -> frameLight;
            case TRIM -> trim;
            case SURFACE -> surface;
            case SURFACE_EDGE -> surfaceEdge;
            case SECTION -> section;
            case WELL -> well;
            case WELL_EDGE -> wellEdge;
            case TEXT -> text;
            case TEXT_SOFT -> textSoft;
            case TEXT_FAINT -> textFaint;
            case RAISED -> raised;
            case RAISED_HOVER -> raisedHover;
            case RAISED_TEXT -> raisedText;
            case PRIMARY -> primary;
            case PRIMARY_HOVER -> primaryHover;
            case PRIMARY_TEXT -> primaryText;
            case ACCENT -> accent;
            case ACCENT_DEEP -> accentDeep;
            case GOOD -> good;
            case WARN -> warn;
            case BAD -> bad;
            case DESTRUCTIVE -> destructive;
            case DESTRUCTIVE_HOVER -> destructiveHover;
            case DESTRUCTIVE_TEXT -> destructiveText;
            case TRACK -> track;
            case DISABLED -> disabled;
            case DISABLED_TEXT -> disabledText;
            case SHADOW -> shadow;
            case LINK -> link;
            case BACKDROP -> backdrop;
            case LINE -> line;
            case MARK -> mark;
            case SLOT -> slot;
            case VALUE -> value;
        };
    }

    /**
     * This palette with one role replaced, e.g.
     * {@code palette.with(Palette.Role.ACCENT, argb)}.
     */
    public Palette with(Role role, int argb) {
        // Each call copies all 36 roles into a fresh builder. Several changes at once are cheaper
        // through builder(base).
        return builder(this).set(role, argb).build();
    }

    /** A palette seeded from {@code base}, with roles overridden by {@link Builder#set}. */
    public static Builder builder(Palette base) {
        // The builder copies base's roles when it is made, and base itself is never changed.
        return new Builder(base);
    }

    /** The palette's color roles, in record component order. */
    public enum Role {
        /**
         * Declaration order must match the record components exactly. build() maps ordinal n to
         * component n, so reordering or inserting a role silently swaps colors.
         */
        FRAME, FRAME_DARK, FRAME_LIGHT, TRIM,
        SURFACE, SURFACE_EDGE, SECTION, WELL, WELL_EDGE,
        TEXT, TEXT_SOFT, TEXT_FAINT,
        RAISED, RAISED_HOVER, RAISED_TEXT,
        PRIMARY, PRIMARY_HOVER, PRIMARY_TEXT,
        ACCENT, ACCENT_DEEP,
        GOOD, WARN, BAD,
        DESTRUCTIVE, DESTRUCTIVE_HOVER, DESTRUCTIVE_TEXT,
        TRACK, DISABLED, DISABLED_TEXT, SHADOW,
        LINK, BACKDROP, LINE, MARK, SLOT, VALUE
    }

    /** Role-by-role palette editing; unset roles keep the base's color. */
    public static final class Builder {
        private final int[] values;

        private Builder(Palette base) {
            // One slot per role. Unset extended roles are copied as 0, not as their fallbacks.
            this.values = new int[Role.values().length];
            for (Role r : Role.values()) values[r.ordinal()] = base.get(r);
        }

        public Builder set(Role role, int argb) {
            // A null role fails here on ordinal(). When a role is set more than once, the last
            // value wins.
            values[role.ordinal()] = argb;
            return this;
        }

        public Palette build() {
            // role ordinals follow the record component order
            int[] v = values;
            // 36 arguments for 36 roles. A new role needs an index here as well as entries in Role
            // and get().
            return new Palette(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8],
                    v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20],
                    v[21], v[22], v[23], v[24], v[25], v[26], v[27], v[28], v[29], v[30], v[31], v[32],
                    v[33], v[34], v[35]);
        }
    }

    // ---- Shorter constructors -------------------------------------------------

    /** Without {@code value}, which stays unset. */
    public Palette(int frame, int frameDark, int frameLight, int trim, int surface, int surfaceEdge,
            int section, int well, int wellEdge, int text, int textSoft, int textFaint,
            int raised, int raisedHover, int raisedText, int primary, int primaryHover,
            int primaryText, int accent, int accentDeep, int good, int warn, int bad,
            int destructive, int destructiveHover, int destructiveText, int track,
            int disabled, int disabledText, int shadow, int link, int backdrop,
            int line, int mark, int slot) {
        // value is passed as 0, meaning unset, so valueInk() falls back to good.
        this(frame, frameDark, frameLight, trim, surface, surfaceEdge, section, well, wellEdge,
                text, textSoft, textFaint, raised, raisedHover, raisedText, primary, primaryHover,
                primaryText, accent, accentDeep, good, warn, bad, destructive, destructiveHover,
                destructiveText, track, disabled, disabledText, shadow,
                link, backdrop, line, mark, slot, 0);
    }

    /** Without the extended roles, which all stay unset. */
    public Palette(int frame, int frameDark, int frameLight, int trim, int surface, int surfaceEdge,
            int section, int well, int wellEdge, int text, int textSoft, int textFaint,
            int raised, int raisedHover, int raisedText, int primary, int primaryHover,
            int primaryText, int accent, int accentDeep, int good, int warn, int bad,
            int destructive, int destructiveHover, int destructiveText, int track,
            int disabled, int disabledText, int shadow) {
        // link, backdrop, line, mark and slot are passed as 0, and the 35-argument constructor
        // then leaves value at 0 as well.
        this(frame, frameDark, frameLight, trim, surface, surfaceEdge, section, well, wellEdge,
                text, textSoft, textFaint, raised, raisedHover, raisedText, primary, primaryHover,
                primaryText, accent, accentDeep, good, warn, bad, destructive, destructiveHover,
                destructiveText, track, disabled, disabledText, shadow,
                0, 0, 0, 0, 0);
    }

    /** Without the destructive roles: they take {@code bad} faces and {@code raisedText} ink. */
    public Palette(int frame, int frameDark, int frameLight, int trim, int surface, int surfaceEdge,
            int section, int well, int wellEdge, int text, int textSoft, int textFaint,
            int raised, int raisedHover, int raisedText, int primary, int primaryHover,
            int primaryText, int accent, int accentDeep, int good, int warn, int bad,
            int track, int disabled, int disabledText, int shadow) {
        // destructive and destructiveHover both take bad, and destructiveText takes raisedText.
        // The call then goes through the 30-argument constructor, so every extended role stays
        // unset.
        this(frame, frameDark, frameLight, trim, surface, surfaceEdge, section, well, wellEdge,
                text, textSoft, textFaint, raised, raisedHover, raisedText, primary, primaryHover,
                primaryText, accent, accentDeep, good, warn, bad, bad, bad,
                raisedText, track, disabled, disabledText, shadow);
    }
}
