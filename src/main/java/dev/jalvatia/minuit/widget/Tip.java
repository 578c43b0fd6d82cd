package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A composable tooltip card: an optional header (icon, title, subtitle, badge), optional
 * decoration, and a list of body {@link Part parts}.
 *
 * <p>A {@linkplain #hasHeld() held} tip carries an alternate {@linkplain #parts(boolean)
 * held‑down form}, built with {@link Builder#held()} / {@link Builder#always()}.
 */
public final class Tip {

    /** Default card width. */
    public static final int WIDTH = 190;

    /** Default number of lines the title may take. */
    public static final int TITLE_LINES = 2;

    /** Shared empty tip, returned by {@link #of(String...)} / {@link #lines(List)} for blank input. */
    private static final Tip EMPTY = new Tip(null, null, null, null, WIDTH, TITLE_LINES, List.of(),
            java.util.Set.<Decor>of(), null, 0);

    private final IconArt icon;
    private final String title;
    private final String badge;
    private final Palette.Role badgeInk;
    private final int width;
    private final int titleLines;
    /** The compact form — shown by default. */
    private final List<Part> parts;
    /** Decoration looks. */
    private final Set<Decor> decor;
    /** Tinting role of the decoration. */
    private final Palette.Role decorRole;
    /** Baked tint colour of the decoration. */
    private final int decorRgb;
    private final boolean iconFramed;
    private final String subtitle;
    private final Palette.Role titleInk;
    private final int titleRgb;
    private final Palette.Role badgeFill;
    private final int badgeFillRgb;
    /** The held‑down form, or {@code null} when the tip isn't {@linkplain #hasHeld held}. */
    private final List<Part> longParts;
    /** The held‑down form as a standalone tip with the same header, or {@code null}. */
    private final Tip longForm;
    /** Cold interactive adornments (see {@link Extra}); {@link Extra#NONE} when unused. */
    private final Extra extra;

    // Cold interactive state & adornments, grouped so the hot fields above stay compact.
    /** Frame name, shine flag, title chip and corner mark of a card. */
    private record Extra(String frameName, boolean shine, Span titleChip,
            String cornerLetter, IconArt cornerIcon) {
        static final Extra NONE = new Extra(null, false, null, null, null);
    }

    /** Hash over all fields, computed once. */
    private final int hash;

    /** Marks an unset colour. */
    private static final int NONE = -1;

    private Tip(IconArt icon, String title, String badge, Palette.Role badgeInk, int width, int titleLines, List<Part> parts,
            Set<Decor> decor, Palette.Role decorRole, int decorRgb) {
        // This form has no held form, no subtitle, no framing, unset title and badge colours, and
        // no adornments.
        this(icon, title, badge, badgeInk, width, titleLines, parts, decor, decorRole, decorRgb,
                false, null, null, NONE, null, NONE, null, Extra.NONE);
    }

    private Tip(IconArt icon, String title, String badge, Palette.Role badgeInk, int width, int titleLines, List<Part> parts,
            Set<Decor> decor, Palette.Role decorRole, int decorRgb, boolean iconFramed, String subtitle,
            Palette.Role titleInk, int titleRgb, Palette.Role badgeFill, int badgeFillRgb, List<Part> longParts,
            Extra extra) {
        this.extra = extra;
        this.iconFramed = iconFramed;
        this.subtitle = subtitle;
        this.titleInk = titleInk;
        this.titleRgb = titleRgb;
        this.badgeFill = badgeFill;
        this.badgeFillRgb = badgeFillRgb;
        this.longParts = longParts;
        // A held form is itself a tip: its parts plus the same header and decoration.
        this.longForm = longParts == null ? null : new Tip(icon, title, badge, badgeInk, width,
                titleLines, longParts, decor, decorRole, decorRgb, iconFramed, subtitle, titleInk, titleRgb,
                badgeFill, badgeFillRgb, null, extra);
        this.icon = icon;
        this.title = title;
        this.badge = badge;
        this.badgeInk = badgeInk;
        this.width = width;
        this.titleLines = titleLines;
        this.parts = parts;
        this.decor = decor;
        this.decorRole = decorRole;
        this.decorRgb = decorRgb;
        // The hash joins two Objects.hash groups, header fields times 31 plus the rest, and is
        // computed once, which works because every field is final. longForm is left out because it
        // is built entirely from fields already hashed.
        this.hash = Objects.hash(icon, title, badge, badgeInk, width, titleLines, parts, decor,
                decorRole, decorRgb) * 31
              + Objects.hash(iconFramed, subtitle, titleInk, titleRgb, badgeFill, badgeFillRgb,
                longParts, extra);
    }

    /** Plain left-aligned tooltip, one text line per argument. */
    public static Tip of(String... lines) {
        return lines(Arrays.asList(lines));
    }

    /**
     * Plain left-aligned tooltip, one text line per element. {@code null} elements become empty
     * lines; a null or empty list yields {@link #EMPTY}.
     */
    public static Tip lines(List<String> lines) {
        // Blank input returns the one shared EMPTY instance instead of a new tip.
        if (lines == null || lines.isEmpty()) return EMPTY;
        List<Part> parts = new ArrayList<>(lines.size());
        // Null lines become empty strings, so a Text built here never holds a null.
        for (String one : lines) parts.add(new Text(one == null ? "" : one, false));
        return new Tip(null, null, null, null, WIDTH, TITLE_LINES, List.copyOf(parts), java.util.Set.of(), null, 0);
    }

    /** A tooltip holding a single item part. */
    public static Tip item(ItemView item) {
        return new Tip(null, null, null, null, WIDTH, TITLE_LINES, List.of(new Item(item)), java.util.Set.of(), null, 0);
    }

    /** Start composing a card — icon/title/badge header, optional decoration, then body lines. */
    public static Builder card() {
        return new Builder();
    }

    /**
     * A copy of this card with the {@code more} cards appended below its own body. Each extra
     * is separated by a small gap and contributes its title (if any) followed by its parts;
     * its own header and decoration are dropped. The copy has no held form.
     */
    @Internal
    public Tip under(List<Tip> more) {
        // An empty or null list returns this tip unchanged, held form included. Any other input
        // drops the held form.
        if (more == null || more.isEmpty()) return this;
        List<Part> all = new ArrayList<>(parts);
        for (Tip tip : more) {
            // A 3px gap goes before every extra card, the first one included.
            all.add(new Gap(3));
            // Of an extra card's header only the title survives, as a plain left-aligned line.
            if (tip.title != null) all.add(new Text(tip.title, false));
            all.addAll(tip.parts);
        }
        return new Tip(icon, title, badge, badgeInk, width, titleLines, List.copyOf(all),
                decor, decorRole, decorRgb, iconFramed, subtitle, titleInk, titleRgb,
                badgeFill, badgeFillRgb, null, extra);
    }

    /**
     * Replace the icon and body parts, keeping the title, badge, decoration and width.
     * The copy has no held form.
     */
    @Internal
    public Tip withBody(IconArt icon, List<Part> parts) {
        return new Tip(icon, title, badge, badgeInk, width, titleLines, List.copyOf(parts),
                decor, decorRole, decorRgb, iconFramed, subtitle, titleInk, titleRgb,
                badgeFill, badgeFillRgb, null, extra);
    }

    /**
     * A copy keeping at most {@code max} body parts (hints are dropped and never counted) and
     * the header; the copy has no held form. When parts were cut off, the last kept one is
     * replaced by {@code more}.
     */
    @Internal
    public Tip firstParts(int max, Part more) {
        List<Part> kept = new ArrayList<>();
        boolean cut = false;
        for (Part part : parts) {
            // Dropping hints also removes the expand hint. Since longParts is not passed on, the
            // copy cannot be expanded.
            if (part instanceof Hint) continue; // hints are dropped
            // The size test runs before the add, so cut is set only when one more non-hint part
            // exists. With exactly max parts nothing is replaced. A negative max never matches, so
            // every non-hint part is kept.
            if (kept.size() == max) { cut = true; break; }
            kept.add(part);
        }
        // The last kept part is overwritten, not appended to, so the copy still has at most max
        // parts. With 5 parts and max 3, it keeps 2 parts plus more. With max 0, kept is empty and
        // more is dropped.
        if (cut && more != null && !kept.isEmpty()) kept.set(kept.size() - 1, more);
        return new Tip(icon, title, badge, badgeInk, width, titleLines, List.copyOf(kept),
                decor, decorRole, decorRgb, iconFramed, subtitle, titleInk, titleRgb,
                badgeFill, badgeFillRgb, null, extra);
    }

    public boolean isEmpty() {
        // Subtitle, decoration and the adornments in extra are not counted. A tip with only those
        // is empty, and TipCardComponent skips drawing it.
        return icon == null && title == null && badge == null && parts.isEmpty();
    }

    /** True when a body part is an {@link Item}. */
    public boolean hasGameContent() {
        for (Part part : parts) if (part instanceof Item) return true;
        return false;
    }

    public IconArt icon() { return icon; }
    public String title() { return title; }
    public String badge() { return badge; }
    /** Badge text colour, or {@code null}. */
    public Palette.Role badgeInk() { return badgeInk; }
    public int width() { return width; }
    @Incubating public int titleLines() { return titleLines; }
    /** The compact body — what shows without {@code Shift}. */
    public List<Part> parts() { return parts; }
    /** The body for the {@code held} state: the held-down form when the tip has one, else {@link #parts}. */
    @Incubating public List<Part> parts(boolean held) { return held && longParts != null ? longParts : parts; }
    /** True when this tip has an alternate held-down form ({@link Builder#held()}/{@link Builder#always()}). */
    @Incubating public boolean hasHeld() { return longParts != null; }
    /** The tip for the {@code held} state: the held-down form when the tip has one, else this tip. */
    @Incubating public Tip form(boolean held) { return held && longForm != null ? longForm : this; }
    @Incubating public boolean iconFramed() { return iconFramed; }
    @Incubating public String subtitle() { return subtitle; }
    /** Title ink role, or {@code null} when {@link #titleRgb()} is set / the default applies. */
    @Incubating public Palette.Role titleInk() { return titleInk; }
    /** Baked title colour, or {@link #NONE} when {@link #titleInk()} is set / the default applies. */
    @Incubating public int titleRgb() { return titleRgb; }
    /** Badge fill role, or {@code null} when {@link #badgeFillRgb()} is set / the default applies. */
    @Incubating public Palette.Role badgeFill() { return badgeFill; }
    /** Baked badge fill colour, or {@link #NONE} when {@link #badgeFill()} is set / the default applies. */
    @Incubating public int badgeFillRgb() { return badgeFillRgb; }
    public Set<Decor> decor() { return decor; }
    /** The tinting role of the decoration. */
    public Palette.Role decorRole() { return decorRole; }
    /** The baked tint colour of the decoration. */
    public int decorRgb() { return decorRgb; }

    /** The name of the {@linkplain TipFrame} this card decorates with, or {@code null}. */
    @Incubating public String frameName() { return extra.frameName(); }
    /** Whether the card shines, taken from the frame's {@linkplain TipFrame#shines() shine flag}. */
    @Incubating public boolean shine() { return extra.shine(); }
    /** The chip shown with the {@linkplain #title title}, or {@code null} for none. */
    @Incubating public Span titleChip() { return extra.titleChip(); }
    /** The one-letter corner mark ({@linkplain Builder#cornerMark(String)}), or
     *  {@code null}. Exclusive with {@link #cornerIcon()}. */
    @Incubating public String cornerLetter() { return extra.cornerLetter(); }
    /** The icon corner mark ({@linkplain Builder#cornerMark(IconArt)}), or
     *  {@code null}. Exclusive with {@link #cornerLetter()}. */
    @Incubating public IconArt cornerIcon() { return extra.cornerIcon(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing the cached hash first turns most unequal pairs away cheaply. longForm is not
        // compared because it follows from longParts and the header, which are.
        return o instanceof Tip tip && hash == tip.hash
                && width == tip.width && titleLines == tip.titleLines
                && Objects.equals(icon, tip.icon)
                && Objects.equals(title, tip.title)
                && Objects.equals(badge, tip.badge)
                && badgeInk == tip.badgeInk
                && parts.equals(tip.parts)
                && decor.equals(tip.decor)
                && decorRole == tip.decorRole
                && decorRgb == tip.decorRgb
                && iconFramed == tip.iconFramed
                && Objects.equals(subtitle, tip.subtitle)
                && titleInk == tip.titleInk
                && titleRgb == tip.titleRgb
                && badgeFill == tip.badgeFill
                && badgeFillRgb == tip.badgeFillRgb
                && Objects.equals(longParts, tip.longParts)
                && extra.equals(tip.extra);
    }

    @Override
    public int hashCode() { return hash; }

    /** Decoration looks of a card. */
    @Incubating
    public enum Decor { BORDER, GLOW, CORNERS, BAND, BAR }

    // ---- parts (a sealed set: exhaustive switches, no "unknown part" fallback) ----

    /** One tooltip row. See {@link Text}, {@link Line}, {@link Row}, {@link Item}, {@link Custom}. */
    public sealed interface Part permits Text, Line, Row, Hint, Rule, Gap, Item, Custom {}

    /**
     * A plain text line with an alignment and a {@link TextStyle}; the 2-arg constructor uses
     * {@link TextStyle#DEFAULT}.
     */
    public record Text(String text, boolean centred, TextStyle style) implements Part {
        /** A {@code null} style falls back to {@link TextStyle#DEFAULT}. */
        @Incubating
        public Text {
            // A null style is replaced in the compact constructor, so style() never returns null.
            style = style == null ? TextStyle.DEFAULT : style;
        }

        public Text(String text, boolean centred) { this(text, centred, TextStyle.DEFAULT); }
    }

    /** A line composed of several differently-styled {@link Span spans}, drawn centred or left. */
    public record Line(List<Span> spans, boolean centred) implements Part {}

    /** A row with a left span and right-hand spans. */
    public record Row(Span left, List<Span> right) implements Part {}
    /** A hint line from a template, with an optional ink. */
    public record Hint(String template, Palette.Role ink, boolean centred) implements Part {}
    public record Rule(RuleStyle style, String label) implements Part {}

    /** How a {@link Rule} is drawn. */
    @Incubating
    public enum RuleStyle { PLAIN, DASHED, ORNAMENT }

    /** Vertical gap. */
    public record Gap(int px) implements Part {}
    /** A game-aware item line. */
    public record Item(ItemView item) implements Part {}
    /** An escape hatch: a custom {@link TipPart}. */
    @Incubating
    public record Custom(TipPart part) implements Part {}

    /** Fluent {@link Tip} assembly: header, decoration ({@link #decor}), then body lines. */
    @Incubating
    public static final class Builder {
        private IconArt icon;
        private String title;
        private String badge;
        private Palette.Role badgeInk;
        private int width = WIDTH;
        private int titleLines = TITLE_LINES;
        private boolean centred;
        private TextStyle textStyle = TextStyle.DEFAULT;
        private final List<Part> parts = new ArrayList<>();
        private Set<Decor> decor = java.util.Set.of();
        private Palette.Role decorRole;
        /**
         * Unlike the title and badge colours, the decoration tint starts at 0 rather than NONE.
         */
        private int decorRgb;
        private boolean iconFramed;
        private String subtitle;
        private Palette.Role titleInk;
        private int titleRgb = NONE;
        private Palette.Role badgeFill;
        private int badgeFillRgb = NONE;
        // Part indices where held()/always() toggled: [start, end) pairs of held runs; an odd
        // size means the last run is still open.
        private final java.util.List<Integer> heldRuns = new java.util.ArrayList<>();
        private boolean expandHintSet;
        private String expandHint;

        // Cold interactive adornments — see Extra. Unset (null/false) for almost every tip.
        private String frameName;
        private boolean shine;
        private Span titleChip;
        private String cornerLetter;
        private IconArt cornerIcon;

        private Builder() {}

        /** Set the header icon and draw it framed. {@code null} clears the frame. */
        @Incubating
        public Builder iconFramed(IconArt icon) {
            this.icon = icon;
            this.iconFramed = icon != null;
            return this;
        }

        /** A subtitle under the title; {@code null} clears it. */
        @Incubating
        public Builder subtitle(String text) {
            this.subtitle = text;
            return this;
        }

        /** Colour the title from a palette role; clears a fixed title colour. */
        @Incubating
        public Builder titleInk(Palette.Role role) {
            // The role and the fixed colour exclude each other. At most one of titleInk and
            // titleRgb is set at a time.
            this.titleInk = Objects.requireNonNull(role, "role");
            this.titleRgb = NONE;
            return this;
        }

        /** Fixed title colour (0xRRGGBB); clears a title role. */
        @Incubating
        public Builder titleInk(int rgb) {
            this.titleInk = null;
            // Masking to 24 bits keeps the value non-negative, so a fixed colour can never equal
            // NONE (-1). For example, 0xFF112233 becomes 0x112233.
            this.titleRgb = rgb & 0xFFFFFF;
            return this;
        }

        /** Fill the badge from a palette role; clears a fixed badge fill. */
        @Incubating
        public Builder badgeFill(Palette.Role role) {
            this.badgeFill = Objects.requireNonNull(role, "role");
            this.badgeFillRgb = NONE;
            return this;
        }

        /** Fixed badge fill (0xRRGGBB); clears a badge fill role. */
        @Incubating
        public Builder badgeFill(int rgb) {
            this.badgeFill = null;
            // The same 24-bit mask applies here, so a fixed fill never equals NONE.
            this.badgeFillRgb = rgb & 0xFFFFFF;
            return this;
        }

        /**
         * Open a held-down section: the parts added from here until {@link #always()} appear only
         * in the held form of the tip.
         */
        @Incubating
        public Builder held() {
            // The parity check makes a repeated held() a no-op. With held() at 2 parts and
            // always() at 5, parts 2 to 4 are held.
            if (heldRuns.size() % 2 == 0) heldRuns.add(parts.size());
            return this;
        }

        /** Close a {@link #held()} section: the parts added from here show in both forms. */
        @Incubating
        public Builder always() {
            // An always() with no open run is ignored, so it never adds a stray end index.
            if (heldRuns.size() % 2 == 1) heldRuns.add(parts.size());
            return this;
        }

        /**
         * Template of the hint that stands in for the held parts in the shown form. Unset, it
         * defaults to the {@code minuit.tip.more} text ({@code "{Shift} More"}); {@code null} or
         * empty shows no hint.
         */
        @Incubating
        public Builder expandHint(String template) {
            // The flag tells an explicit null, which means no hint, apart from never set, which
            // means the default text.
            this.expandHintSet = true;
            this.expandHint = template;
            return this;
        }

        public Builder icon(IconArt icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** Badge with the default ink. */
        public Builder badge(String text) {
            return badge(text, null);
        }

        /** Badge with an explicit ink role. */
        public Builder badge(String text, Palette.Role ink) {
            this.badge = text;
            this.badgeInk = ink;
            return this;
        }

        /** Centre subsequent lines. */
        public Builder center() {
            centred = true;
            return this;
        }

        /** Left-align subsequent lines. */
        public Builder left() {
            centred = false;
            return this;
        }

        /** A text line with the current alignment and text style. {@code null} draws an empty line. */
        public Builder line(String text) {
            // The alignment and text style are read when the line is added. Changing them later
            // does not affect lines already added.
            parts.add(new Text(text == null ? "" : text, centred, textStyle));
            return this;
        }

        /** A line composed of differently-styled {@link Span spans} at the current alignment. */
        public Builder line(Span... spans) {
            parts.add(new Line(List.of(spans), centred));
            return this;
        }

        /** A spans line opened with a leading {@link Span#icon icon}. A {@code null} icon draws the bare line. */
        public Builder line(IconArt icon, Span... spans) {
            if (icon == null) return line(spans);
            // The icon span is placed first, ahead of a copy of the given spans.
            Span[] with = new Span[spans.length + 1];
            with[0] = Span.icon(icon);
            System.arraycopy(spans, 0, with, 1, spans.length);
            return line(with);
        }

        /** A line from a {@link TipStat}'s spans. */
        @Incubating
        public Builder stat(TipStat stat) {
            return line(Objects.requireNonNull(stat, "stat").spans().toArray(new Span[0]));
        }

        /** One-liner of {@link TipStat#of(String, String)} with an optional icon. */
        @Incubating
        public Builder stat(IconArt icon, String label, String value) {
            TipStat s = TipStat.of(label, value);
            return stat(icon == null ? s : s.icon(icon));
        }

        /** A money line: soft {@code label} then one {@link Span#amount}. */
        @Incubating
        public Builder money(String label, Currency currency, long amount) {
            return money(label, Span.amount(currency, amount));
        }

        /** A money line: soft {@code label} (skipped when null or empty) then the amounts, joined by spaces. */
        @Incubating
        public Builder money(String label, Span... amounts) {
            // The capacity fits the label plus one separator and one span per amount.
            List<Span> spans = new ArrayList<>(2 * amounts.length + 1);
            if (label != null && !label.isEmpty()) {
                spans.add(Span.of(label, Palette.Role.TEXT_SOFT));
            }
            for (Span amount : amounts) {
                // Separators go only between spans, so with no label the first amount has no
                // leading space. Label "Cost" with two amounts gives Cost, " ", a1, " ", a2.
                if (!spans.isEmpty()) spans.add(Span.of(" ", Palette.Role.TEXT));
                spans.add(amount);
            }
            return line(spans.toArray(new Span[0]));
        }

        /** Several tags on one line, joined by spaces. */
        @Incubating
        public Builder tags(Span... tags) {
            // Without a label, n tags need at most 2n - 1 spans.
            List<Span> spans = new ArrayList<>(2 * tags.length);
            for (Span t : tags) {
                if (!spans.isEmpty()) spans.add(Span.of(" ", Palette.Role.TEXT));
                spans.add(t);
            }
            return line(spans.toArray(new Span[0]));
        }

        /** A row with {@code left} on the left and the {@code right} spans on the right. */
        public Builder row(Span left, Span... right) {
            parts.add(new Row(Objects.requireNonNull(left, "left"), List.of(right)));
            return this;
        }

        /** A hint line from a template, with the default ink. */
        public Builder hint(String template) {
            return hint(template, null);
        }

        /** A hint line from a template; a {@code null} ink keeps the default. */
        public Builder hint(String template, Palette.Role ink) {
            parts.add(new Hint(Objects.requireNonNull(template, "template"), ink, centred));
            return this;
        }

        /** A plain divider. */
        public Builder rule() {
            return rule(RuleStyle.PLAIN, "");
        }

        /** A {@linkplain RuleStyle styled} divider. */
        public Builder rule(RuleStyle style) {
            return rule(style, "");
        }

        /** A plain divider with a {@code label}. */
        public Builder rule(String label) {
            return rule(RuleStyle.PLAIN, label);
        }

        /** A {@linkplain RuleStyle styled} divider with an optional {@code label}. */
        public Builder rule(RuleStyle style, String label) {
            // A null style or label is turned into PLAIN or "", so a Rule built here never holds
            // nulls.
            parts.add(new Rule(style == null ? RuleStyle.PLAIN : style, label == null ? "" : label));
            return this;
        }

        public Builder gap(int px) {
            // Zero or negative gaps add nothing.
            if (px > 0) parts.add(new Gap(px));
            return this;
        }

        /** A game-aware item line. */
        public Builder item(ItemView item) {
            parts.add(new Item(Objects.requireNonNull(item, "item")));
            return this;
        }

        /** Escape hatch &mdash; a custom {@link TipPart} as a tooltip line. */
        public Builder part(TipPart part) {
            parts.add(new Custom(Objects.requireNonNull(part, "part")));
            return this;
        }

        /** Embed a {@link BaseComponent} as a tooltip line; its own size is the line's footprint. */
        @Incubating
        public Builder component(BaseComponent component) {
            return part(new TipComponent(Objects.requireNonNull(component, "component")));
        }

        /** Decorate with a role tint and one or more {@link Decor} looks. */
        public Builder decor(Palette.Role role, Decor... looks) {
            // Going through frame replaces all frame state, including name and shine, not only the
            // tint and looks.
            return frame(TipFrame.of(role).looks(looks));
        }

        /** Decorate with a fixed tint and one or more {@link Decor} looks. */
        public Builder decor(int rgb, Decor... looks) {
            return frame(TipFrame.of(rgb).looks(looks));
        }

        /** Use a {@linkplain TipFrame frame}: its tint, looks, name and shine flag. */
        @Incubating
        public Builder frame(TipFrame frame) {
            Objects.requireNonNull(frame, "frame");
            this.decorRole = frame.role();
            this.decorRgb = frame.rgb();
            this.decor = frame.looks();
            this.frameName = frame.name();
            this.shine = frame.shines();
            return this;
        }

        /** A chip shown with the {@linkplain #title title}, or {@code null} for none. */
        @Incubating
        public Builder titleChip(Span chip) {
            this.titleChip = chip;
            return this;
        }

        /**
         * A one-letter corner mark: the first character of {@code letter}, or none for a null or
         * empty string. Exclusive with {@link #cornerMark(IconArt)} — the last one set wins.
         */
        @Incubating
        public Builder cornerMark(String letter) {
            // keep only the first code point
            this.cornerLetter = letter == null || letter.isEmpty() ? null
                    : letter.substring(0, letter.offsetByCodePoints(0, 1));
            // Clearing the icon mark keeps the two corner marks exclusive. Whichever cornerMark
            // call comes last wins.
            this.cornerIcon = null;
            return this;
        }

        /** An icon corner mark. Exclusive with {@link #cornerMark(String)} — the last one set wins. */
        @Incubating
        public Builder cornerMark(IconArt icon) {
            this.cornerIcon = icon;
            this.cornerLetter = null;
            return this;
        }

        /**
         * Adopt {@code from}'s header as this builder's state — icon, framed flag, title, title
         * lines, subtitle, title ink, badge, badge ink and fill, decoration, width, frame name,
         * shine, title chip and corner mark. Body parts are not copied.
         */
        @Incubating
        public Builder header(Tip from) {
            // Body parts, held runs, alignment, text style and the expand hint are not copied. The
            // decor set is taken as the same instance.
            Objects.requireNonNull(from, "from");
            this.icon = from.icon;
            this.iconFramed = from.iconFramed;
            this.title = from.title;
            this.titleLines = from.titleLines;
            this.subtitle = from.subtitle;
            this.titleInk = from.titleInk;
            this.titleRgb = from.titleRgb;
            this.badge = from.badge;
            this.badgeInk = from.badgeInk;
            this.badgeFill = from.badgeFill;
            this.badgeFillRgb = from.badgeFillRgb;
            this.decor = from.decor;
            this.decorRole = from.decorRole;
            this.decorRgb = from.decorRgb;
            this.width = from.width;
            this.frameName = from.extra.frameName();
            this.shine = from.extra.shine();
            this.titleChip = from.extra.titleChip();
            this.cornerLetter = from.extra.cornerLetter();
            this.cornerIcon = from.extra.cornerIcon();
            return this;
        }

        public Builder width(int max) {
            // The width never drops below 16.
            this.width = Math.max(16, max);
            return this;
        }

        /** Number of lines the {@link #title} may take, at least 1. */
        @Incubating
        public Builder titleLines(int lines) {
            // The title always gets at least one line.
            this.titleLines = Math.max(1, lines);
            return this;
        }

        /** Text style of subsequent {@link #line(String)} lines; {@code null} restores the default. */
        @Incubating
        public Builder textStyle(TextStyle style) {
            this.textStyle = style == null ? TextStyle.DEFAULT : style;
            return this;
        }

        public Tip build() {
            // The indices in heldRuns count positions in parts, so they line up with this snapshot
            // one for one.
            List<Part> all = List.copyOf(parts);
            boolean[] held = heldMask(all.size());
            // Without held parts, longParts stays null, so parts(true) and form(true) fall back to
            // this tip.
            if (held == null) return new Tip(icon, title, badge, badgeInk, width, titleLines, all, decor,
                    decorRole, decorRgb, iconFramed, subtitle, titleInk, titleRgb, badgeFill, badgeFillRgb, null, extra());
            // The shown form drops the held parts; the expand hint stands in for the first one.
            String hint = expandHintSet ? expandHint
                    : BaseComponent.text(null, Platform.words(), "minuit.tip.more", "{Shift} More");
            List<Part> shown = new ArrayList<>(all.size());
            boolean hinted = false;
            // Only one hint is ever added, at the position of the first held part, even across
            // several runs. For A, [B, C], D, [E] the shown form is A, hint, D.
            for (int i = 0; i < all.size(); i++) {
                if (!held[i]) { shown.add(all.get(i)); continue; }
                if (hinted) continue; // the cue already stands in place of the first dropped part
                hinted = true;
                if (hint != null && !hint.isEmpty()) shown.add(new Hint(hint, null, false));
            }
            // The full list, held parts included, becomes the held form. The shown list becomes
            // the default parts.
            return new Tip(icon, title, badge, badgeInk, width, titleLines,
                    List.copyOf(shown), decor, decorRole, decorRgb, iconFramed, subtitle, titleInk, titleRgb,
                    badgeFill, badgeFillRgb, all, extra());
        }

        /** The cold-adornment bundle, or {@link Extra#NONE} when nothing interactive is set. */
        private Extra extra() {
            // When nothing interactive is set, the shared NONE is used. Record equality would
            // still make a fresh all-empty Extra equal to NONE.
            return frameName == null && !shine && titleChip == null
                    && cornerLetter == null && cornerIcon == null
                    ? Extra.NONE
                    : new Extra(frameName, shine, titleChip, cornerLetter, cornerIcon);
        }

        /** Held runs → a mask over the built parts; null when no part is held. */
        private boolean[] heldMask(int n) {
            boolean[] held = new boolean[n];
            boolean any = false;
            for (int r = 0; r < heldRuns.size(); r += 2) {
                // A run still open at build time reaches to the end. A held() followed at once by
                // always() records start == end, which marks nothing.
                int end = r + 1 < heldRuns.size() ? heldRuns.get(r + 1) : n;
                for (int i = heldRuns.get(r); i < end; i++) { held[i] = true; any = true; }
            }
            // Returning null when nothing is marked means a tip with only empty runs gets no held
            // form, so hasHeld() stays false.
            return any ? held : null;
        }
    }
}
