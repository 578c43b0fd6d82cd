package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.AtlasIcon;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.SpriteIcon;
import dev.jalvatia.minuit.internal.GameLog;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ItemTipLook;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

@Incubating
public final class PlayerListPart implements TipPart {

    /** Rows per vertical sub-list before the overflow wraps beside it. */
    public static final int ROWS_PER_COLUMN = 20;

    /**
     * The vertical distance from one row's top to the next.
     */
    static final int PITCH = 9;

    /**
     * The head's square side, also used as the icon and row content height.
     */
    static final int HEAD = 8;

    static final int CELL_GAP = 6;

    static final int COLUMN_GAP = 5;

    /**
     * The highest listOrder comes first, then players before spectators, then team, then name
     * ignoring case.
     */
    private static final Comparator<PlayerEntry> ORDER = Comparator
            .comparingInt((PlayerEntry p) -> -p.listOrder())
            .thenComparingInt(p -> p.spectator() ? 1 : 0)
            .thenComparing(PlayerEntry::team)
            .thenComparing(PlayerEntry::name, String::compareToIgnoreCase);

    private final Supplier<List<PlayerEntry>> players;

    private final List<Column> columns = new ArrayList<>();

    /* The latest layout, kept from measuring for the draw that follows. */
    private List<Row> laid;

    public PlayerListPart(Supplier<List<PlayerEntry>> players) {
        this.players = Objects.requireNonNull(players);
    }

    /** A per-player integer column under a colored icon. */
    public PlayerListPart stat(IconArt icon, int rgb, ToIntFunction<PlayerEntry> value) {
        // Alpha is stripped here; rgbInk adds its own when drawing.
        columns.add(new Stat(icon, rgb & 0xFFFFFF, Objects.requireNonNull(value)));
        return this;
    }

    /** A per-player span column, right aligned, under an optional icon. */
    public PlayerListPart stat(IconArt icon, Function<PlayerEntry, Span> value) {
        columns.add(new Cell(icon, Objects.requireNonNull(value)));
        return this;
    }

    /** A per-player span column with no icon. */
    public PlayerListPart text(Function<PlayerEntry, Span> value) {
        columns.add(new Text(Objects.requireNonNull(value)));
        return this;
    }

    /** A per-player score drawn as right-aligned spans. Empty for a spectator. */
    PlayerListPart score(Function<PlayerEntry, List<Span>> value) {
        columns.add(new Score(Objects.requireNonNull(value)));
        return this;
    }

    /** A per-player health column, shown as hearts, or as the HP figure when the hearts
     *  would be packed too tight. Empty for a spectator. */
    PlayerListPart hearts(ToIntFunction<PlayerEntry> value) {
        columns.add(new HeartsColumn(Objects.requireNonNull(value)));
        return this;
    }

    /** A latency column drawn with the game's ping icons; use {@link #ping(IconArt...)} to
     *  supply your own. */
    public PlayerListPart ping() {
        columns.add(new Ping(GAME_PING));
        return this;
    }

    /** Supplies the ping column's six arts, indexed 0 through 5: unmeasured, then levels 1
     *  (1000ms+) to 5 (under 150ms). */
    @Incubating
    public PlayerListPart ping(IconArt... levels) {
        if (levels.length != 6)
            throw new IllegalArgumentException(
                    "ping takes 6 arts, unmeasured then levels 1 to 5, got " + levels.length);
        // The array is copied, so later changes to the caller's array do not reach the column.
        // Exactly six arts are needed because pingLevel indexes them 0 to 5.
        columns.add(new Ping(levels.clone()));
        return this;
    }

    /** How many players the list holds. */
    public int count() {
        return players.get().size();
    }

    /** A latency as a meter level: 5 under 150ms, 4 under 300ms, 3 under 600ms, 2 under
     *  1000ms, 1 above. A negative latency is unmeasured, level 0. */
    public static int pingLevel(int latencyMs) {
        if (latencyMs < 0) return 0;
        if (latencyMs < 150) return 5;
        if (latencyMs < 300) return 4;
        if (latencyMs < 600) return 3;
        if (latencyMs < 1000) return 2;
        return 1;
    }

    /** The game's ping sprites, falling back to the legacy icons sheet. */
    private static final IconArt[] GAME_PING = {
            gamePing("icon/ping_unknown", 216), gamePing("icon/ping_1", 208),
            gamePing("icon/ping_2", 200), gamePing("icon/ping_3", 192),
            gamePing("icon/ping_4", 184), gamePing("icon/ping_5", 176)};

    private static IconArt gamePing(String sprite, int v) {
        return SpriteIcon.gui("minecraft:" + sprite, 10, 8).orElse(
                new AtlasIcon("minecraft:textures/gui/icons.png", 0, v, 10, 8, 256, 256));
    }

    private static final String ICONS = "minecraft:textures/gui/icons.png";

    /** Rows per stacked sub-list: the fewest columns that keep each at most
     *  {@link #ROWS_PER_COLUMN} rows, with the rows split evenly across them. */
    static int rowsFor(int count) {
        int columns = 1;
        int rows = count;
        while (rows > ROWS_PER_COLUMN) {
            columns++;
            rows = (count + columns - 1) / columns;
        }
        return rows;
    }

    @Override
    public int width(Draw d) {
        List<Row> rows = layout();
        if (rows.isEmpty()) return 0;
        int perColumn = rowsFor(rows.size());
        // The number of sub-lists, rounded up. For example, 45 rows at 15 per list give 3, and so
        // 2 gaps.
        int lists = (rows.size() + perColumn - 1) / perColumn;
        return lists * rowWidth(d, rows) + (lists - 1) * COLUMN_GAP;
    }

    @Override
    public int height(Draw d) {
        List<Row> rows = layout();
        // One pitch per row in the tallest sub-list, less the last row's trailing pixel. For
        // example, 15 rows give 134.
        return rows.isEmpty() ? 0 : rowsFor(rows.size()) * PITCH - 1;
    }

    @Override
    public void draw(Draw d, int x, int y, int w, TipInk ink) {
        // The draw reuses the rows measured for width and height, so the cells match the widths
        // reserved for them. It lays out afresh only if nothing was measured.
        List<Row> rows = laid != null ? laid : layout();
        if (rows.isEmpty()) return;
        int perColumn = rowsFor(rows.size());
        int nameW = nameWidth(d, rows);
        int[] cellW = cellWidths(d, rows);
        int rowW = rowWidth(nameW, cellW);
        int lists = (rows.size() + perColumn - 1) / perColumn;
        // This centres the sub-lists in the given width. If the width is narrower than the lists,
        // it starts at x rather than shifting left.
        x += Math.max(0, (w - (lists * rowW + (lists - 1) * COLUMN_GAP)) / 2);
        for (int i = 0; i < rows.size(); ++i) {
            Row row = rows.get(i);
            // Row i goes in sub-list i / perColumn, at line i % perColumn, filling each sub-list
            // top to bottom.
            int rx = x + (i / perColumn) * (rowW + COLUMN_GAP);
            int ry = y + (i % perColumn) * PITCH;
            head(d, ink, row.entry().skin(), rx, ry);
            Span name = row.entry().displayName();
            drawSpan(d, ink, row.entry().spectator() ? name.dim().italic() : name,
                    rx + HEAD + 1, ry);
            // Cells start after the head, one pixel, and the widest name. Each cell is preceded by
            // a gap, matching rowWidth.
            int cx = rx + HEAD + 1 + nameW;
            for (int c = 0; c < columns.size(); ++c) {
                cx += CELL_GAP;
                columns.get(c).draw(d, ink, row.cells().get(c), cx, ry, cellW[c]);
                cx += cellW[c];
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality builds the other part's current rows, which reads its supplier and updates its
        // health states, and compares them with this part's last layout, so two parts that show
        // the same thing compare equal.
        return o instanceof PlayerListPart other && other.players == players
                && other.columns.equals(columns)
                /* This part's last layout against the other's current rows. */
                && Objects.equals(laid, other.rows());
    }

    @Override
    public int hashCode() {
        // The layout is left out so that parts which are equal hash alike. The supplier is hashed
        // by identity, matching the identity check in equals.
        return 31 * System.identityHashCode(players) + columns.hashCode();
    }

    private List<Row> layout() {
        laid = rows();
        return laid;
    }

    private List<Row> rows() {
        // The supplier's list is copied before sorting, so it is not reordered.
        List<PlayerEntry> sorted = new ArrayList<>(players.get());
        sorted.sort(ORDER);
        List<Row> out = new ArrayList<>(sorted.size());
        Set<UUID> present = new HashSet<>();
        for (PlayerEntry p : sorted) {
            present.add(p.id());
            List<Object> cells = new ArrayList<>(columns.size());
            for (Column c : columns) cells.add(c.value(p));
            out.add(new Row(p, cells));
        }
        /* Drop health states of players no longer listed, so joins and leaves do not
           accumulate. */
        for (Column c : columns)
            if (c instanceof HeartsColumn h) h.states().keySet().retainAll(present);
        return out;
    }

    private int rowWidth(Draw d, List<Row> rows) {
        return rowWidth(nameWidth(d, rows), cellWidths(d, rows));
    }

    private static int rowWidth(int nameW, int[] cellW) {
        int w = HEAD + 1 + nameW;
        for (int c : cellW) w += CELL_GAP + c;
        return w;
    }

    private static int nameWidth(Draw d, List<Row> rows) {
        int w = 0;
        for (Row r : rows) {
            Span name = r.entry().displayName();
            // Spectator names are measured italic, as they are drawn, so the column fits them.
            w = Math.max(w, spanWidth(d, r.entry().spectator() ? name.italic() : name));
        }
        return w;
    }

    private int[] cellWidths(Draw d, List<Row> rows) {
        int[] w = new int[columns.size()];
        for (Row r : rows)
            for (int c = 0; c < w.length; ++c)
                w[c] = Math.max(w[c], columns.get(c).width(d, r.cells().get(c)));
        return w;
    }

    private static void head(Draw d, TipInk ink, AsyncImage skin, int x, int y) {
        // Until the skin has loaded, a plain well with an edge ring fills the head's square.
        if (skin != null && skin.state() == AsyncImage.State.READY && skin.texture() != null) {
            PlayerHeadComponent.draw(d, null, skin, x, y, HEAD);
            return;
        }
        d.fill(x, y, x + HEAD, y + HEAD, ink.get(Palette.Role.WELL));
        Shapes.ring(d, x, y, HEAD, HEAD, 0, ink.get(Palette.Role.WELL_EDGE));
    }

    static int spanWidth(Draw d, Span s) {
        return s.isIcon() ? HEAD : d.styledWidth(s.text(), s.style());
    }

    private static void drawSpan(Draw d, TipInk ink, Span s, int x, int y) {
        int c = colour(ink, s);
        if (s.isIcon()) {
            // Icons are fitted to the head's square unless already placed. A dimmed icon is drawn
            // at 0.55 alpha.
            IconArt art = s.icon() instanceof PlacedIcon ? s.icon() : new PlacedIcon(s.icon(), HEAD);
            art.draw(d, x, y, c, s.dimmed() ? 0.55f : 1f);
        } else {
            d.styled(s.text(), x, y, c, s.style());
        }
    }

    private static int colour(TipInk ink, Span s) {
        if (s.role() != null) return ink.get(s.role());
        /* A span without a role uses its literal colour. */
        return rgbInk(ink, s.rgb() & 0xFFFFFF);
    }

    /** The colour a literal {@code RGB} reads as in this ink. */
    private static int rgbInk(TipInk ink, int rgb) {
        // A literal colour gets full alpha unless the ink is an item tip look, which maps it.
        return ink instanceof ItemTipLook look ? look.inkOf(rgb) : 0xFF000000 | rgb;
    }

    private record Row(PlayerEntry entry, List<Object> cells) {}

    private sealed interface Column
            permits Stat, Cell, Text, Score, HeartsColumn, Ping {
        Object value(PlayerEntry p);
        int width(Draw d, Object value);
        void draw(Draw d, TipInk ink, Object value, int x, int y, int w);
    }

    private record Stat(IconArt icon, int rgb, ToIntFunction<PlayerEntry> fn)
            implements Column {
        public Object value(PlayerEntry p) {
            return Integer.toString(fn.applyAsInt(p));
        }
        public int width(Draw d, Object value) {
            return HEAD + 1 + d.width((String) value);
        }
        public void draw(Draw d, TipInk ink, Object value, int x, int y, int w) {
            int c = rgbInk(ink, rgb);
            new PlacedIcon(icon, HEAD).draw(d, x, y, c, 1f);
            String text = (String) value;
            d.text(text, x + w - d.width(text), y, c);
        }
    }

    /**
     * A per-player span column, right aligned, with an optional icon before it.
     */
    private record Cell(IconArt icon, Function<PlayerEntry, Span> fn) implements Column {
        public Object value(PlayerEntry p) {
            Span s = fn.apply(p);
            // A missing span, or an icon span, becomes empty text, because this column draws only
            // the span's text.
            return s == null || s.isIcon() ? Span.of("", Palette.Role.TEXT) : s;
        }
        public int width(Draw d, Object value) {
            return (icon == null ? 0 : HEAD + 1) + spanWidth(d, (Span) value);
        }
        public void draw(Draw d, TipInk ink, Object value, int x, int y, int w) {
            Span s = (Span) value;
            int c = colour(ink, s);
            if (icon != null) new PlacedIcon(icon, HEAD).draw(d, x, y, c, 1f);
            d.styled(s.text(), x + w - spanWidth(d, s), y, c, s.style());
        }
    }

    /** A per-player span column without an icon. */
    private record Text(Function<PlayerEntry, Span> fn) implements Column {
        public Object value(PlayerEntry p) {
            Span s = fn.apply(p);
            return s == null ? Span.of("", Palette.Role.TEXT) : s;
        }
        public int width(Draw d, Object value) {
            return spanWidth(d, (Span) value);
        }
        public void draw(Draw d, TipInk ink, Object value, int x, int y, int w) {
            drawSpan(d, ink, (Span) value, x, y);
        }
    }

    /**
     * The score: a run of spans drawn right aligned in the column, empty for a spectator.
     */
    private record Score(Function<PlayerEntry, List<Span>> fn) implements Column {
        public Object value(PlayerEntry p) {
            if (p.spectator()) return List.of();
            List<Span> runs = fn.apply(p);
            return runs != null ? runs : List.of();
        }
        public int width(Draw d, Object value) {
            int w = 0;
            for (Object s : (List<?>) value) w += spanWidth(d, (Span) s);
            return w;
        }
        public void draw(Draw d, TipInk ink, Object value, int x, int y, int w) {
            // The whole run is right aligned by starting at the column's right edge less its total
            // width.
            int at = x + w - width(d, value);
            for (Object o : (List<?>) value) {
                Span s = (Span) o;
                drawSpan(d, ink, s, at, y);
                at += spanWidth(d, s);
            }
        }
    }

    /** The hearts a player's HP shows as: at least ten containers, one per two points,
     *  spread closer as they grow. When they would be packed too tight, the HP figure is
     *  shown instead.
     *
     *  <p>The displayed figure is what the bar draws; it lags a change until the blink
     *  settles. */
    record Hearts(int score,
                  int containers,
                  int full,
                  boolean half,
                  int step,
                  int displayed,
                  boolean blinking) {
        /** The heart sprite's size. */
        static final int SIZE = 9;
        /** The widest HP text shown with its suffix; wider falls back to the bare number. */
        private static final int COLUMN = 90;
        /** The room the containers spread across. */
        private static final int SPAN = 86;
        /** The translation key for the HP text. */
        private static final String HP = "multiplayer.player.list.hp";
        /** How many logged texts are remembered. */
        private static final int SEEN_MAX = 64;

        static Hearts of(int score) {
            return of(score, score, false);
        }

        /**
         * Containers are half the highest of score, displayed and 20, so there are at least ten.
         * The step is the spread room over the containers, capped at the sprite size. For example,
         * 20 HP gives 10 containers and a step of floor(8.6) = 8. At 44 HP or more there are 22
         * containers and a step of 3, so the figure is shown instead.
         */
        static Hearts of(int score, int displayed, boolean blinking) {
            int s = Math.max(score, 0);
            int shown = Math.max(displayed, 0);
            int containers = Math.max(Math.max(s, shown), 20) / 2;
            int step = (int) Math.floor(Math.min((float) SPAN / containers, (float) SIZE));
            return new Hearts(s, containers, s / 2, s % 2 == 1, step,
                    shown, blinking);
        }

        /** Nothing to show. */
        boolean empty() {
            return score == 0 && displayed == 0;
        }

        /**
         * True when the hearts would be packed three pixels apart or closer, so the figure
         * is shown instead.
         */
        boolean asText() {
            return step <= 3;
        }

        /** The health as text, through the translation when there is one, or the bare number
         *  when the text is too wide. */
        String text(Draw d, Words words) {
            // An odd score shows a half, for example 45 gives "22.5".
            String number = Float.toString(score / 2.0f);
            String hp = words == null ? null : words.get(HP, number);
            // A translation that returns its own key counts as missing.
            if (hp == null || hp.equals(HP)) hp = number + "hp";
            String shown = d.width(hp) <= COLUMN ? hp : number;
            logCellText(shown);
            return shown;
        }

        /** Recently logged texts, so each is logged once while it is remembered. */
        private static final Map<String, Boolean> SEEN =
                new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
                    protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                        return size() > SEEN_MAX;
                    }
                };

        private static void logCellText(String text) {
            if (SEEN.put(text, Boolean.TRUE) == null)
                GameLog.info("minuit: list cell text " + text);
        }

        /** The text colour: red to green as the score goes from zero to twenty. */
        int textRgb() {
            // Scores at or above 20 are pure green. For example, 10 gives 0x7F7F00. The result has
            // no alpha; rgbInk supplies it.
            float pct = Math.max(0.0f, Math.min(1.0f, score / 20.0f));
            return ((int) ((1.0f - pct) * 255.0f)) << 16 | ((int) (pct * 255.0f)) << 8;
        }

        /** The hearts drawn: enough for the containers and for the higher of the score and
         *  the displayed figure. */
        int slots() {
            // The higher of score and displayed is rounded up to whole hearts, so an odd figure
            // still gets its half heart. For example, 25 HP gives 12 containers and 13 slots.
            return Math.max(containers, (Math.max(score, displayed) + 1) / 2);
        }
    }

    /**
     * The last score and the figure shown for it: a score change starts a blink and holds
     * the shown figure until it settles.
     *
     * @param changedAt the tick of the last change.
     * @param blinkUntil the tick the blink ends.
     */
    record HealthState(int last, int displayed, long changedAt, long blinkUntil) {
        /** Ticks after a change before the shown figure catches up. */
        static final long SETTLE = 20;

        /** A loss blinks twenty ticks, a gain ten. */
        static final long LOSS_BLINK = 20;

        static final long GAIN_BLINK = 10;

        static HealthState of(int score) {
            return new HealthState(score, score, 0, 0);
        }

        /** The state at a tick: a new score starts its blink, and the shown figure follows
         *  the score once the change has settled. */
        HealthState at(int score, long tick) {
            // A changed score restarts the blink, 20 ticks for a loss and 10 for a gain. The
            // displayed figure catches up only once more than SETTLE ticks have passed since the
            // change: a change at tick 100 holds the old figure through tick 120.
            long changed = changedAt;
            long until = blinkUntil;
            if (score != last) {
                until = tick + (score < last ? LOSS_BLINK : GAIN_BLINK);
                changed = tick;
            }
            return new HealthState(score, tick - changed > SETTLE ? score : displayed,
                    changed, until);
        }

        /** On in alternating three-tick halves until the blink ends. */
        boolean blinking(long tick) {
            // The blink is on while 3 to 5 ticks remain modulo 6. With 20 left it is off, with 17
            // left it is on, and with 14 left it is off again.
            return blinkUntil > tick && (blinkUntil - tick) % 6 >= 3;
        }
    }

    /* Heart sprites, falling back to the legacy icons sheet. */
    private static final IconArt HEART_CONTAINER = heart("container", 16);
    private static final IconArt HEART_CONTAINER_BLINK = heart("container_blinking", 25);
    private static final IconArt HEART_WHITE_FULL = heart("full_blinking", 70);
    private static final IconArt HEART_WHITE_HALF = heart("half_blinking", 79);
    private static final IconArt HEART_FULL = heart("full", 52);
    private static final IconArt HEART_HALF = heart("half", 61);

    /** Drawn for hearts past the tenth. */
    private static final IconArt HEART_GOLD_FULL = heart("absorbing_full_blinking", 160);
    private static final IconArt HEART_GOLD_HALF = heart("absorbing_half_blinking", 169);

    private static IconArt heart(String sprite, int u) {
        return SpriteIcon.gui("minecraft:hud/heart/" + sprite, Hearts.SIZE, Hearts.SIZE).orElse(
                new AtlasIcon(ICONS, u, 0, Hearts.SIZE, Hearts.SIZE, 256, 256));
    }

    private static final GuiTicks GUI_TICKS = new GuiTicks();

    /** The tick clock the blink reads, advanced from wall time at 50ms a tick. */
    private static long guiTick() {
        return GUI_TICKS.now();
    }

    static final class GuiTicks {
        /* Advances by the wall time elapsed since the last read while not paused. */
        private long lastMs = Long.MIN_VALUE;
        private long ms;

        /**
         * The first read only records the wall time and gives tick 0. Paused time is skipped, but
         * lastMs still moves, so resuming does not jump ahead. A clock that steps backwards adds
         * nothing.
         */
        synchronized long now() {
            long wall = HostState.clock().getAsLong();
            if (lastMs != Long.MIN_VALUE && !HostState.paused())
                ms += Math.max(0, wall - lastMs);
            lastMs = wall;
            return ms / 50L;
        }
    }

    private record HeartsColumn(ToIntFunction<PlayerEntry> fn,
                                Map<UUID, HealthState> states) implements Column {
        HeartsColumn(ToIntFunction<PlayerEntry> fn) {
            this(fn, new HashMap<>());
        }

        public Object value(PlayerEntry p) {
            // A spectator gets an empty Hearts, which is zero wide and draws nothing. Its stored
            // state is left untouched.
            if (p.spectator()) return Hearts.of(0);
            int score = fn.applyAsInt(p);
            long tick = guiTick();
            // A player seen for the first time is seeded with its current score, so joining does
            // not start a blink. The advanced state is stored back for the next read.
            HealthState state = states.computeIfAbsent(p.id(), id -> HealthState.of(score))
                    .at(score, tick);
            states.put(p.id(), state);
            return Hearts.of(score, state.displayed(), state.blinking(tick));
        }

        public int width(Draw d, Object value) {
            Hearts h = (Hearts) value;
            if (h.empty()) return 0;
            return h.asText() ? d.width(h.text(d, Platform.words()))
                    : (h.slots() - 1) * h.step() + Hearts.SIZE;
        }

        public void draw(Draw d, TipInk ink, Object value, int x, int y, int w) {
            Hearts h = (Hearts) value;
            if (h.empty()) return;
            if (h.asText()) {
                String text = h.text(d, Platform.words());
                d.text(text,
                        x + (w - d.width(text)) / 2, y, rgbInk(ink, h.textRgb()));
                return;
            }
            IconArt container = h.blinking() ? HEART_CONTAINER_BLINK : HEART_CONTAINER;
            for (int i = 0; i < h.slots(); ++i) {
                int at = x + i * h.step();
                container.draw(d, at, y, 0xFFFFFFFF, 1f);
                /* While blinking, the displayed figure shows in white beneath the score. */
                if (h.blinking()) {
                    // This uses the same full and half test as the score below, which draws over
                    // it.
                    if (i * 2 + 1 < h.displayed())
                        HEART_WHITE_FULL.draw(d, at, y, 0xFFFFFFFF, 1f);
                    else if (i * 2 + 1 == h.displayed())
                        HEART_WHITE_HALF.draw(d, at, y, 0xFFFFFFFF, 1f);
                }
                // Heart i covers points 2i+1 and 2i+2. A score of 7 fills hearts 0 to 2 and draws
                // heart 3 half.
                if (i * 2 + 1 < h.score()) {
                    /* Hearts past the tenth use the absorbing sprites. */
                    (i >= 10 ? HEART_GOLD_FULL : HEART_FULL)
                            .draw(d, at, y, 0xFFFFFFFF, 1f);
                } else if (i * 2 + 1 == h.score()) {
                    (i >= 10 ? HEART_GOLD_HALF : HEART_HALF)
                            .draw(d, at, y, 0xFFFFFFFF, 1f);
                }
            }
        }
    }

    private record Ping(IconArt[] levels) implements Column {
        public Object value(PlayerEntry p) {
            return pingLevel(p.latency());
        }

        public int width(Draw d, Object value) {
            IconArt art = levels[(Integer) value];
            return Math.round(art.width() * fit(art));
        }

        public void draw(Draw d, TipInk ink, Object value, int x, int y, int w) {
            IconArt art = levels[(Integer) value];
            float s = fit(art);
            /* Centres the art vertically in the row at its scaled height. */
            int top = y + (HEAD - Math.round(art.height() * s)) / 2;
            if (s == 1f) art.draw(d, x, top, 0xFFFFFFFF, 1f);
            else {
                d.push(x, top, s);
                art.draw(d, 0, 0, 0xFFFFFFFF, 1f);
                d.pop();
            }
        }

        /** Scales down an art taller than a head to a head's height. */
        private static float fit(IconArt art) {
            // For example, a 16-pixel-tall art draws at half scale. Shorter arts keep their size.
            return art.height() > HEAD ? (float) HEAD / art.height() : 1f;
        }
    }
}
