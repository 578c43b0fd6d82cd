package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.KeyBinding;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

/**
 * A settings panel: tabs in a rail on the left, rows of settings beside it,
 * with search, a modified-only filter, undo and per-row reset.
 *
 * <p>Row builders return {@code this} for chaining. Rows are laid out in a
 * grid of one or more columns; a control too wide for the row's text goes
 * under it instead of beside it.
 */
public class SettingsPanel extends PanelComponent {

    /** Default width of the centred panel. */
    public static final int WIDTH = 376;
    /** Default height of the centred panel. */
    public static final int HEIGHT = 240;
    /** Default width of the tab rail - the floor. Wider labels grow it, up to
     * {@link #RAIL_MAX}. */
    public static final int RAIL = 86;
    /** The rail never grows past this. */
    private static final int RAIL_MAX = 128;

    /** Height of the rail badge's cell. */
    static final int BADGE_H = 28;

    /** Padding from the panel edge to anything on it. */
    private static final int EDGE = 6;
    /**
     * Top of the header plate on the centred panel.
     */
    private static final int HEADER_Y = EDGE;
    /** Height of the header plate. */
    private static final int HEADER_H = 18;
    /** Where the rail and rows begin. */
    private static final int BODY_Y = 28;
    /** Narrowest a grid column gets. */
    private static final int ROW_MIN = 280;
    /** Widest a grid column gets before another column is added. */
    private static final int ROW_MAX = 340;

    /** A control taking more than this share of a row goes under its text
     * rather than beside it. */
    private static final float INLINE_SHARE = 0.55f;

    /** Room kept for the text when a row is forced onto one line. */
    private static final int ONE_LINE_TEXT = 80;

    /**
     * Vertical space between lines of the grid.
     */
    private static final int ROW_GAP = 2;
    /** Extra space before a group heading. */
    private static final int GROUP_GAP = 6;

    private static final int CHIP_H = 14;
    /** Height of a header button. */
    private static final int HEADER_BUTTON_H = 16;
    /** Height of the search field. */
    private static final int FIELD_H = 14;
    private static final int HEADER_GAP = 4;
    /** Height of the footer line under the rail. */
    private static final int FOOTER_H = 12;
    /** Height of the bottom strip that holds the bottom buttons. */
    private static final int BOTTOM_H = 24;
    /** Narrowest a bottom button gets. */
    private static final int BOTTOM_BUTTON_MIN = 56;
    /** Height of the bar and the bottom buttons. */
    private static final int BAR_H = 20;
    /** Largest size a centred panel with a rail grows to. */
    static final int ROOMY_W = 640;
    /**
     * Height limit paired with ROOMY_W.
     */
    static final int ROOMY_H = 384;
    /** Margin kept between a grown panel and the screen's edge. */
    private static final int ROOMY_MARGIN = 12;
    /** Margin kept on a narrow screen. */
    private static final int ROOMY_MARGIN_NARROW = 6;
    /** Screens narrower than this get the narrow margin. */
    private static final int NARROW_SCREEN = 480;

    /** A single tab with this many rows or fewer is shown compact. */
    static final int SMALL_ROWS = 8;
    /**
     * Narrowest a rail-less panel fitted to its rows becomes.
     */
    private static final int MIN_WIDTH = 200;
    private final SettingsModel model;
    private final String title;

    public enum Density {
        /** Rows with their descriptions. */
        COMFORTABLE,
        /** Rows without descriptions, for small windows. */
        COMPACT
    }

    private enum Kind {
        GROUP, ROW, BLOCK
    }

    private interface Control {
        BaseComponent build(Box box);
    }

    static final class Row {
        final Kind kind;
        final String title;
        final String description;
        final Tab tab;

        /**
         * Control width; a negative value means it is sized when the row is built.
         */
        int controlW;
        /** Width the control wants when {@link #controlW} is negative. */
        IntSupplier fitW;
        /** What {@link #fitW} gave when the row was last built. */
        int fittedW;
        int controlH;
        /**
         * Builds the control into the box buildRow hands it, as a fresh widget on every build.
         */
        Control control;
        /** A row without title or description: the control fills it. */
        boolean bare;
        /**
         * Settings the row's reset and changed mark cover. When empty, the row has no reset button
         * unless resetWith is set.
         */
        final List<Setting<?>> tracked = new ArrayList<>();
        final List<String> keywords = new ArrayList<>();

        /**
         * Never null.
         */
        String details = "";

        Supplier<String> detailsFrom;
        /** Set on {@link #section} rows. */
        String section;
        /** The rail item of a section row. */
        SidebarComponent.Item sectionItem;

        /**
         * Set on choice and dropdown rows; marked requires it.
         */
        boolean choice;
        List<String> choiceNames;
        IntSupplier choiceNow;
        IntConsumer choicePick;
        /** Which option a choice marks, when set. */
        IntSupplier mark;

        /** The choice picks segments or a dropdown by width. */
        boolean choiceAuto;

        /**
         * Shape forced by oneLine or stacked; null lets the width decide.
         */
        SettingRowComponent.Shape shapeWanted;
        /** Spans every column of the grid. */
        boolean spans;
        ToggleGroupComponent.MarkStyle markStyle = ToggleGroupComponent.MarkStyle.UNDERLINE;
        /**
         * The control keeps its own reset column, so buildRow reserves none.
         */
        boolean ownsResetColumn;

        // Live labels: the static strings stand when no supplier is given or it
        // returns null.
        Supplier<String> titleFrom;
        Supplier<String> descriptionFrom;
        /** Height of a block for a given width. */
        IntUnaryOperator heightAt;
        BooleanSupplier enabledWhen;

        /** Overrides reading {@link #tracked} for whether the row changed. */
        BooleanSupplier changedWhen;
        /**
         * Runs instead of resetting each tracked setting.
         */
        Runnable resetWith;
        /** A colour row, which may take an auto button. */
        boolean color;
        String autoLabel;
        String autoTip;
        Supplier<AsyncImage> picture;
        String pictureLetter;

        /** The row's widget from the last build, or {@code null}. */
        SettingRowComponent built;
        /**
         * The description the row was built with, or last measured at the same line count.
         */
        String builtDescription;

        /**
         * A null title or description becomes empty.
         */
        Row(Kind kind, Tab tab, String title, String description) {
            this.kind = kind;
            this.tab = tab;
            this.title = title == null ? "" : title;
            this.description = description == null ? "" : description;
        }

        String titleNow() {
            String t = titleFrom == null ? null : titleFrom.get();
            return t == null ? title : t;
        }

        String descriptionNow() {
            String t = descriptionFrom == null ? null : descriptionFrom.get();
            return t == null ? description : t;
        }

        /** Reads {@link #changedWhen}, {@link #tracked} otherwise. */
        boolean changed() {
            if (changedWhen != null) return changedWhen.getAsBoolean();
            for (Setting<?> s : tracked) if (!s.isDefault()) return true;
            return false;
        }
    }

    static final class Tab {
        final String id;
        final String title;
        /** The rail heading the tab was declared under. */
        final String heading;
        /** The rail item that opens this tab. */
        final SidebarComponent.Item item;

        /**
         * Rows in the order they were declared.
         */
        final List<Row> rows = new ArrayList<>();

        Tab(String id, String title, String heading, SidebarComponent.Item item) {
            this.id = id;
            this.title = title;
            this.heading = heading;
            this.item = item;
        }

        /** Every setting the tab's rows track. */
        Set<Setting<?>> settings() {
            Set<Setting<?>> all = new LinkedHashSet<>();
            for (Row row : rows) all.addAll(row.tracked);
            return all;
        }
    }

    private interface Layouts {
        Layout at(int rail, int most, int rowMax);
    }


    private final List<Tab> tabs = new ArrayList<>();

    /**
     * Parallel to railItems: each rail group's heading, null for an untitled group.
     */
    private final List<String> railTitles = new ArrayList<>();
    private final List<List<SidebarComponent.Item>> railItems = new ArrayList<>();


    /**
     * Heading for the tabs declared next; null before any railHeading.
     */
    private String heading;

    /**
     * The row that modifier calls act on.
     */
    private Row last;

    private final ButtonComponent close;

    private final ButtonComponent undo;

    /** The modified-only filter: in the rail when it shows, otherwise on the bar. */
    private final ButtonComponent changedChip;

    private final List<ButtonComponent> headerButtons = new ArrayList<>();

    /** Bottom strip buttons, placed right to left; the first is the primary one. */
    private final List<ButtonComponent> bottomButtons = new ArrayList<>();
    private ButtonComponent resetAllButton;
    private int bottomH;

    /**
     * Keyed by identity, so two links with the same title stay distinct.
     */
    private final Map<SidebarComponent.Item, Runnable> railLinks = new IdentityHashMap<>();

    private final SidebarComponent rail;

    private final ScrollComponent content;

    private TextFieldComponent search;
    /** Sits above the rail: turns the whole panel's settings off. */
    private ToggleComponent masterSwitch;
    private Setting<Boolean> master;
    /**
     * Never null.
     */
    private String footer = "";
    /** Id of the tab rows are added to; the last tab when none matches. */
    String addingTo;
    /** Widgets built for rows outside the content, rebuilt with the rows. */
    private final List<BaseComponent> rowExtras = new ArrayList<>();
    /** Set when the rail's items change, so the next refresh rebuilds them. */
    private boolean railStale = true;
    /** Whether the model's saved scroll has been applied. */
    private boolean scrollRestored;
    /** Present for a full-screen panel; {@code null} for the centred one. */
    private final FullScreen.Mode mode;
    /** The full-screen frame, or {@code null}. */
    private final Box frame;
    /**
     * Null for the centred panel.
     */
    private final HintBarComponent hints;
    private FullScreen.Look look = FullScreen.Look.NONE;
    /**
     * The theme before the look is applied; null for the centred panel.
     */
    private Theme baseTheme;
    private int width;
    private int height;

    /** Screen area the centred panel centres in, {@code 0} when unknown. */
    private int areaW;
    private int areaH;
    // Caller overrides; {@code null} lets the content decide.
    private Boolean railWanted;
    private Boolean searchWanted;
    private Density densityWanted;
    /** Pinned size, {@code 0} when the panel sizes itself to its content. */
    private int fixedW;
    private int fixedH;

    /**
     * Settled by fitShape.
     */
    private boolean railOn = true;
    /** Rows drop their descriptions. */
    private boolean compact;
    /**
     * Set while fitShape runs.
     */
    private boolean fitting;
    /** Builds the layout for a rail width and column limits. */
    private final Layouts layoutFor;
    /** Most columns the grid may have. */
    private int mostCols = 2;
    /** Widest a grid column may be. */
    private int rowMax = ROW_MAX;
    /** The strip above the rows, and its height. */
    private BaseComponent above;
    private Function<Box, BaseComponent> aboveMaker;
    private int aboveH;
    /** The row shown as the strip above the rows, if it is one. */
    private Row aboveRow;

    /**
     * The fitted rail width, kept while the rail is hidden.
     */
    private int railW = RAIL;


    /** Badge drawn in the rail for a rail width, or {@code null}. */
    private IntFunction<IconArt> badge;
    /**
     * Absolute y of the badge's cell, set by placeRail.
     */
    private int badgeY;

    // Layout, recomputed by relayout().
    private int railX;
    /**
     * Fixed at construction; only bodyBottom moves, with resizes and the bottom strip.
     */
    private final int bodyY;
    private int bodyBottom;
    private int contentX;
    private int contentW;
    private int rowW;
    private int cols;
    /** Rail lists the sections of every tab rather than the tabs. */
    private boolean railSections;
    /** The section lit in the rail. */
    private Row litSection;
    /** The section last scrolled to, which stays lit while the scroll is where
     * the jump left it. */
    private Row pinned;
    /**
     * The scroll value the last jump produced.
     */
    private int pinnedScroll;
    // Header row.
    private final int headerTop;
    private final int headerH;
    private int headerRight;

    /**
     * Whether any row of the group around {@code at} has a picture, so every
     * row in it keeps a picture column.
     */
    private static boolean groupPictured(List<Row> rows, int at) {
        // Walks back to the nearest group heading, or the list start, then forward until the next
        // heading. Heading rows themselves never count as pictured.
        int from = at;
        while (from > 0 && rows.get(from).kind != Kind.GROUP) from--;
        for (int i = from; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (i > from && r.kind == Kind.GROUP) break;
            if (r.kind != Kind.GROUP && r.picture != null) return true;
        }
        return false;
    }


    public SettingsPanel(Theme theme, Words words, int left, int top, SettingsModel model, String title, Runnable close, Runnable back) {
        this((rail, most, rowMax) -> Layout.centred(theme, left, top, rail, WIDTH, HEIGHT), words, model, title, close, back);
    }

    /** A panel filling the full-screen frame of {@code mode}. */
    @Incubating
    public static SettingsPanel fullScreen(FullScreen.Mode mode, Theme theme, Words words,
                                           int screenW, int screenH, SettingsModel model, String title,
                                           Runnable close, Runnable back) {
        SettingsPanel panel = fullScreenThemed(mode, FullScreen.theme(theme), words, screenW, screenH, model, title, close, back);
        // The unresolved theme is kept so look and retheme can resolve it again.
        panel.baseTheme = theme;
        return panel;
    }

    /** Sets the full-screen look and rethemes the panel for it. */
    @Incubating
    public SettingsPanel look(FullScreen.Look look) {
        if (mode == null) {
            throw new IllegalStateException("look: only a full-screen settings panel has a look");
        }
        this.look = Objects.requireNonNull(look, "look");
        // A panel made through fullScreenThemed has no base theme, so its look is recorded but its
        // theme left as it is.
        if (baseTheme != null) {
            super.retheme(FullScreen.theme(baseTheme, look));
        }
        return this;
    }

    /** The look currently in effect. */
    @Incubating
    public FullScreen.Look look() {
        return look;
    }


    /**
     * Full-screen panel drawn on the theme it is handed; {@link #fullScreen}
     * differs only by resolving that theme first.
     */
    static SettingsPanel fullScreenThemed(FullScreen.Mode mode, Theme theme, Words words,
                                          int screenW, int screenH, SettingsModel model, String title,
                                          Runnable close, Runnable back) {
        Objects.requireNonNull(mode, "mode");
        return new SettingsPanel((rail, most, rowMax) ->
                Layout.fullScreen(mode, theme, screenW, screenH, rail, most, rowMax),
                words, model, title, close, back);
    }

    private SettingsPanel(
            Layouts layoutFor, Words words, SettingsModel model, String title, Runnable close, Runnable back) {
        // The layout must exist before super() runs, so it is computed here and handed to a second
        // constructor. RAIL, 2 and ROW_MAX match the starting railW, mostCols and rowMax.
        this(layoutFor, layoutFor.at(RAIL, 2, ROW_MAX), words, model, title, close, back);
    }

    private SettingsPanel(
            Layouts layoutFor, Layout l, Words words, SettingsModel model, String title, Runnable close, Runnable back) {
        super(l.theme, words, l.left, l.top);
        peekOnDrag(true);
        this.layoutFor = layoutFor;
        this.mode = l.mode;
        this.frame = l.frame;
        this.width = l.width;
        this.height = l.height;
        this.railX = l.railX;
        this.bodyY = l.bodyY;
        this.bodyBottom = l.bodyBottom;
        this.contentX = l.contentX;
        this.contentW = l.contentW;
        this.rowW = l.rowW;
        this.cols = l.cols;
        this.headerTop = l.headerTop;
        this.headerH = l.headerH;
        this.headerRight = l.headerRight;
        this.model = Objects.requireNonNull(model, "model");
        this.title = title == null ? "" : title;
        addBack(back);

        // The close button is 15 square, 19 in from the header's right edge, leaving a 4 gap. The
        // centred panel puts it 8 down; full-screen centres it in the header.
        this.close = add(new ButtonComponent(at(new Box("close", headerRight - 19, mode == null ? 8 : headerTop + (headerH - 15) / 2, 15, 15)),
            "", close).icon(Icon.CLOSE).style(ButtonComponent.Style.GHOST));
        this.close.tooltip(word("minuit.close", "Close"));

        // These boxes are placeholders; placeRail and placeBottom set the real size and place once
        // the labels are known.
        this.undo = add(ButtonComponent.small(at(new Box("undo", 0, bodyBottom - BAR_H + 4, 10, 16)),
            "", this::undoChanges));
        this.undo.tooltip(word("minuit.settings.undo_tip",
            "Puts back every setting as it was when the page opened"));
        // Hidden until refresh counts a change since the page opened.
        this.undo.shown(false);

        this.changedChip = add(ButtonComponent.small(at(new Box("changed", railX, bodyY, 10, 16)), "", this::toggleChanged));
        this.changedChip.tooltip(word("minuit.settings.changed_tip",
            "Shows only the settings changed from their default"));
        this.changedChip.shown(false);

        search = add(new TextFieldComponent(at(new Box("search", railX, bodyY, railW, FIELD_H)),
            model.query, this::searched)
            .onSubmit(text -> jumpFirst())
            .leadingIcon(Icon.SEARCH).placeholder(word("minuit.settings.search", "Search")));

        rail = add(new SidebarComponent(at(new Box("rail", railX, bodyY, railW, bodyBottom - bodyY)), this)
            .foldable(false)
            .onSelect(this::railPicked));

        content = add(new ScrollComponent(at(new Box("rows", contentX, bodyY, contentW, bodyBottom - bodyY))));
        content.bottomRoom(4);
        hints = mode != null ? add(new HintBarComponent(FullScreen.hints(theme, mode, frame))) : null;
        // Weak, so the model's watcher does not keep a closed panel alive; it
        // unregisters once the panel is gone.
        WeakReference<SettingsPanel> self = new WeakReference<>(this);
        model.watch(() -> { SettingsPanel panel = self.get(); if (panel == null) return false; panel.modelChanged(); return true; });
        // placeRail runs before refresh; refresh then sets labels and visibility and places the
        // rail again.
        placeRail();
        refresh();
    }

    /** The X that centres a {@code WIDTH} panel on a screen of
     * {@code screenWidth}. */
    public static int left(int screenWidth) {
        // For a 1280-wide screen: (1280 - 376) / 2 = 452. A screen narrower than 376 gives a
        // negative X.
        return (screenWidth - WIDTH) / 2;
    }

    /** The Y that centres a {@code HEIGHT} panel on a screen of
     * {@code screenHeight}. */
    public static int top(int screenHeight) {
        // For a 720-high screen: (720 - 240) / 2 = 240.
        return (screenHeight - HEIGHT) / 2;
    }

    /**
     * The geometry a panel is built at: the centred panel's fixed shape, or one
     * measured from a full-screen frame. Coordinates are relative to the
     * panel's left and top.
     */
    private static final class Layout {
        Theme theme;
        FullScreen.Mode mode;
        Box frame;
        int left, top;
        int width, height;
        /**
         * The centred layout never changes cols from 1.
         */
        int railX, bodyY, bodyBottom, contentX, contentW, rowW, cols = 1;
        int headerTop = HEADER_Y, headerH = HEADER_H, headerRight;

        static Layout centred(Theme theme, int left, int top, int rail, int width, int height) {
            Layout l = new Layout();
            l.theme = theme;
            l.left = left;
            l.top = top;
            l.width = width;
            l.height = height;
            l.headerRight = width - EDGE;
            l.railX = EDGE;
            l.bodyY = BODY_Y;
            l.bodyBottom = height - EDGE;
            // With rail 86: contentX = 6 + 86 + 4 = 96, contentW = 376 - 6 - 96 = 274, rowW = 274
            // - 6 - 2 = 266. Without a rail contentX is 6. cols stays 1 here.
            l.contentX = rail > 0 ? EDGE + rail + 4 : EDGE;
            l.contentW = width - EDGE - l.contentX;
            l.rowW = l.contentW - EDGE - ROW_GAP;
            return l;
        }

        static Layout fullScreen(FullScreen.Mode mode, Theme theme, int screenW, int screenH,
                                 int rail, int most, int rowMax) {
            Layout l = new Layout();
            Box frame = FullScreen.frame(mode, screenW, screenH);
            Box body = FullScreen.body(frame, true);
            Box header = FullScreen.header(theme, mode, frame);
            l.theme = theme;
            l.mode = mode;
            l.frame = frame;
            l.left = frame.x();
            l.top = frame.y();
            l.width = frame.w();
            l.height = frame.h();
            // The header and body boxes are absolute, so subtracting the frame's origin makes them
            // panel-relative like every other Layout field.
            l.headerTop = header.y() - frame.y();
            l.headerH = header.h();
            l.headerRight = header.right() - frame.x();
            l.bodyY = body.y() - frame.y() + 4;
            l.bodyBottom = body.bottom() - frame.y() - 2;

            int railBlock = rail > 0 ? EDGE + rail + 4 : EDGE;
            // Room for the content's scroll bar.
            int barBlock = EDGE + 2;

            // Rail, rows and scroll bar form one group, centred in the body.
            int groupX;
            int cells;
            // FRAMED takes one column of the frame's column width. Other modes split the space
            // into 1..most columns, each between ROW_MIN and rowMax wide.
            if (mode == FullScreen.Mode.FRAMED) {
                Box column = FullScreen.column(body, WIDTH);
                groupX = column.x() - frame.x();
                cells = column.w() - railBlock - barBlock - EDGE;
                l.rowW = cells;
            } else {
                // Clamped at 0 so a body narrower than the rail and bars never hands columns() a
                // negative width.
                int space = Math.max(0, body.w() - railBlock - barBlock - EDGE);
                Box[] split = FullScreen.columns(new Box("space", 0, 0, space, body.h()),
                        ROW_MIN, rowMax, most);
                l.cols = split.length;
                l.rowW = split[0].w();
                // Columns sit 12 apart, as in lineWidth and place: two columns of 300 take 612.
                cells = l.cols * l.rowW + (l.cols - 1) * 12;
                // Whatever the group leaves unused is split evenly on either side of it.
                groupX = body.x() - frame.x()
                        + (body.w() - (railBlock + cells + barBlock + EDGE)) / 2;
            }
            l.railX = groupX + EDGE;
            l.contentX = groupX + railBlock;
            l.contentW = cells + barBlock;
            return l;
        }
    }

    /** Header buttons centred on the header plate. */
    private int headerButtonY() {
        return headerTop + (headerH - HEADER_BUTTON_H) / 2;
    }


    /** The width a full line of the grid spans: every column and the gaps
     * between them. */
    private int lineWidth() {
        // Two columns of 300 span 612; one column spans just rowW.
        return cols * rowW + (cols - 1) * 12;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public boolean fullScreen() {
        return mode != null;
    }

    /** Full-screen only: adds a shortcut to the hint bar. */
    @Incubating
    public SettingsPanel hint(String keys, String verb) {
        if (hints == null) {
            throw new IllegalStateException("hint: only a full-screen settings panel has a hint bar");
        }
        hints.hint(keys, verb, null);
        return this;
    }

    /** Full-screen keeps the theme as its base under the current look. */
    @Override
    public void retheme(Theme theme) {
        // The centred panel takes the theme as is; full-screen stores it as the base and applies
        // the look on top.
        if (mode == null) {
            super.retheme(theme);
            return;
        }
        baseTheme = theme;
        super.retheme(FullScreen.theme(theme, look));
    }

    @Override
    protected int headerOffset() {
        return mode == null ? 0 : FullScreen.headerOffset(mode);
    }

    public SettingsModel model() {
        return model;
    }

    /** Adds the On/Off above the tab rail. While it is off, every row greys. */
    public SettingsPanel master(Setting<Boolean> enabled, String label) {
        master = Objects.requireNonNull(enabled, "enabled");
        // A second call replaces the earlier switch widget.
        if (masterSwitch != null) widgets.remove(masterSwitch);
        // The toggle writes quietly, so the model's watcher does not rebuild; afterChange then
        // refreshes.
        masterSwitch = add(new ToggleComponent(at(new Box("master", railX, bodyY, railW, FIELD_H - 2)),
            label == null ? "" : label, Boolean.TRUE.equals(enabled.get()),
            on -> { quietly(() -> enabled.set(on)); afterChange(); }));
        placeRail();
        refresh();
        rebuildContent();
        return this;
    }

    /** Shows or hides the search field. */
    public SettingsPanel search(boolean shown) {
        searchWanted = shown;
        showSearch(shown);
        placeRail();
        rebuildContent();
        return this;
    }

    /** Shows or hides the search field; hiding it clears the query. */
    private void showSearch(boolean shown) {
        search.shown(shown);
        // Hiding clears the query only when there is one.
        if (!shown && !model.query.isEmpty()) {
            model.query = "";
            search.setText("");
        }
    }

    /** Shows or hides the rail, overriding the content's choice. */
    @Incubating
    public SettingsPanel rail(boolean shown) {
        railWanted = shown;
        rebuildContent();
        return this;
    }

    /** Sets the density, overriding the content's choice. */
    @Incubating
    public SettingsPanel density(Density density) {
        densityWanted = Objects.requireNonNull(density, "density");
        rebuildContent();
        return this;
    }

    /** Pins the centred panel's size. */
    @Incubating
    public SettingsPanel size(int width, int height) {
        if (mode != null) {
            throw new IllegalStateException("size: a full-screen settings panel takes the window's frame");
        }
        // A width or height of zero or less throws.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("size: " + width + " x " + height);
        fixedW = width;
        fixedH = height;
        rebuildContent();
        return this;
    }

    /** Centres the panel in a screen area and remembers it for later resizes. */
    @Incubating
    public SettingsPanel centredIn(int screenW, int screenH) {
        // Full-screen panels ignore this; the frame decides where they sit.
        if (mode != null) return this;
        areaW = screenW;
        areaH = screenH;
        moveTo((screenW - width) / 2, (screenH - height) / 2, width, height);
        relayout(railW);
        fitShape();
        return this;
    }

    /** The density in effect. */
    @Incubating
    public Density density() {
        return compact ? Density.COMPACT : Density.COMFORTABLE;
    }

    /** Whether the rail is shown. */
    @Incubating
    public boolean railShown() {
        return railOn;
    }

    /** A button on the header, left of the close button. */
    public SettingsPanel headerButton(String label, String tooltip, Runnable run) {
        ButtonComponent button = add(ButtonComponent.small(at(new Box("header button", 0,
            headerButtonY(), 10, HEADER_BUTTON_H)), label, run));
        if (tooltip != null && !tooltip.isEmpty()) button.tooltip(tooltip);
        headerButtons.add(button);
        placeHeader();
        return this;
    }

    /** Adds a bottom-strip button, placed right to left. The first one is the
     *  primary action. */
    @Incubating
    public SettingsPanel bottomButton(String label, String tooltip, Runnable run) {
        ButtonComponent button = add(new ButtonComponent(at(new Box("bottom button", 0, 0, 10, BAR_H)),
            label, run));
        if (tooltip != null && !tooltip.isEmpty()) button.tooltip(tooltip);
        // Only the first bottom button gets the primary style.
        button.style(bottomButtons.isEmpty() ? ButtonComponent.Style.PRIMARY : ButtonComponent.Style.RAISED);
        bottomButtons.add(button);
        openBottom();
        return this;
    }

    /** Adds a reset-all button at the bottom strip's left edge; it asks for a
     *  confirming second click. */
    @Incubating
    public SettingsPanel resetAllButton() {
        if (resetAllButton == null) {
            resetAllButton = add(new ButtonComponent(at(new Box("reset all", 0, 0, 10, BAR_H)),
                word("minuit.settings.reset_all", "Reset all"), this::resetAll)
                .clickToConfirm(word("minuit.settings.reset_all_confirm", "Reset all?"), 3000));
            resetAllButton.tooltip(word("minuit.settings.reset_all_tip",
                "Puts every setting back to its default"));
            openBottom();
            refresh();
        }
        return this;
    }

    private void openBottom() {
        // Only the first call shrinks the body by BOTTOM_H; later calls only place the buttons
        // again.
        if (bottomH == 0) {
            bottomH = BOTTOM_H;
            bodyBottom -= BOTTOM_H;
            placeRail();
            placeAbove();
        }
        placeBottom();
        rebuildContent();
    }

    private void placeBottom() {
        if (bottomH == 0) return;
        int y = top + bodyBottom + 4;
        int right = left + contentX + contentW;
        // Working from the end of the list, the last-added button goes rightmost and each earlier
        // one to its left, 4 apart.
        for (int i = bottomButtons.size() - 1; i >= 0; i--) {
            ButtonComponent b = bottomButtons.get(i);
            b.w = bottomButtonW(b.label());
            b.x = right - b.w;
            b.y = y;
            right = b.x - 4;
        }
        // Undo goes left of the buttons, 2 pixels lower, since it is 16 high in a 20-high row.
        if (undo.visible()) {
            undo.w = TextMeasure.width(undo.label()) + 12;
            undo.x = right - undo.w;
            undo.y = y + 2;
        }
        if (resetAllButton != null) {
            ButtonComponent b = resetAllButton;
            b.w = bottomButtonW(word("minuit.settings.reset_all", "Reset all"));
            // Reset-all sits at the rail's left edge, or the content's when the rail is off.
            b.x = left + (railOn ? railX : contentX);
            b.y = y;
        }
    }

    private static int bottomButtonW(String label) {
        // "OK" stays at 56 wide; a label 60 wide gets 76.
        return Math.max(BOTTOM_BUTTON_MIN, TextMeasure.width(label) + 16);
    }

    /** Width the bottom strip needs, with room for the undo button. */
    private int bottomNeed() {
        // Each button adds 4 for its gap, reset-all adds 12, and undo is measured at a count of 9
        // with its padding and gap. The trailing 4 comes off and 12 of margin goes on.
        int w = 0;
        for (ButtonComponent b : bottomButtons) w += bottomButtonW(b.label()) + 4;
        if (resetAllButton != null) {
            w += bottomButtonW(word("minuit.settings.reset_all", "Reset all")) + 12;
        }
        if (w > 0) w += TextMeasure.width(word("minuit.settings.undo", "Undo changes (%s)", 9)) + 12 + 4;
        return w == 0 ? 0 : w - 4 + 12;
    }

    void resetAll() {
        // The reset writes quietly, so this method does its own rebuild.
        quietly(model::resetAll);
        rebuildContent();
        afterChange();
    }

    /** A rail item that runs {@code run} instead of opening a tab. */
    void railLink(String title, Runnable run) {
        SidebarComponent.Item item = SidebarComponent.Item.of(title);
        // A link before any heading opens an untitled group, as tab() does.
        if (railItems.isEmpty()) {
            railTitles.add(null);
            railItems.add(new ArrayList<>());
        }
        railItems.get(railItems.size() - 1).add(item);
        railLinks.put(item, Objects.requireNonNull(run, "run"));
        railStale = true;
    }

    /** Footer text under the rail. Empty removes it. */
    public SettingsPanel footer(String text) {
        this.footer = text == null ? "" : text;
        placeRail();
        rebuildContent();
        return this;
    }

    /** Starts a rail group heading for the tabs declared after it. */
    public SettingsPanel railHeading(String text) {
        this.heading = text == null ? "" : text;
        railTitles.add(heading);
        railItems.add(new ArrayList<>());
        railStale = true;
        return this;
    }

    /**
     * Starts a tab; the rows added after it belong to it. The first tab becomes
     * the model's tab when the model has none.
     */
    @Incubating
    public SettingsPanel tab(String id, String title) {
        return tab(id, SidebarComponent.Item.of(title), title);
    }

    public SettingsPanel tab(String id, Icon icon, String title) {
        return tab(id, SidebarComponent.Item.of(title).icon(icon), title);
    }

    public SettingsPanel tab(String id, IconArt icon, String title) {
        return tab(id, SidebarComponent.Item.of(title).icon(icon), title);
    }

    private SettingsPanel tab(String id, SidebarComponent.Item item, String title) {
        Objects.requireNonNull(id, "id");
        // A repeated id throws before anything is added.
        for (Tab tab : tabs) if (tab.id.equals(id)) throw new IllegalArgumentException("duplicate tab id " + id);
        if (railItems.isEmpty()) {
            // A tab before any heading goes in a group without a title.
            railTitles.add(null);
            railItems.add(new ArrayList<>());
        }
        Tab tab = new Tab(id, title == null ? "" : title, heading, item);
        tabs.add(tab);
        railItems.get(railItems.size() - 1).add(item);
        railStale = true;
        // Cleared so modifiers called now cannot reach a row of the previous tab.
        last = null;
        // Only the first tab sets the model's tab; a tab the model already holds stays.
        if (model.tab() == null) model.tab(id);
        rebuildContent();
        return this;
    }

    /** A group heading - a title spanning the row, no control. */
    public SettingsPanel group(String title) {
        return row(new Row(Kind.GROUP, currentTab("group"), title, null));
    }

    /**
     * A group heading the rail lists when {@link #railSections} is on, and that
     * {@link #scrollTo} can jump to.
     */
    @Incubating
    public SettingsPanel section(String id, String title) {
        Objects.requireNonNull(id, "id");
        // Section ids must be unique across all tabs, since findSection searches every tab.
        if (findSection(id) != null) throw new IllegalArgumentException("duplicate section id " + id);
        Row row = new Row(Kind.GROUP, currentTab("section"), title, null);
        row.section = id;
        // The rail item takes the static title; titleFrom does not reach it.
        row.sectionItem = SidebarComponent.Item.of(row.title);
        railStale = true;
        return row(row);
    }

    /**
     * Makes the rail list the sections of every tab, with all tabs' rows shown
     * in one list; clicking a section scrolls to it.
     */
    @Incubating
    public SettingsPanel railSections(boolean on) {
        railSections = on;
        railStale = true;
        litSection = null;
        pinned = null;
        // The list changes between one tab and all tabs, so scrolling starts over at the top.
        content.setScroll(0);
        rebuildContent();
        return this;
    }

    /**
     * Scrolls a section's heading to the top, clearing any filter and
     * switching to its tab first when needed, and lights it in the rail.
     */
    @Incubating
    public SettingsPanel scrollTo(String id) {
        Row target = findSection(Objects.requireNonNull(id, "id"));
        if (target == null) throw new IllegalArgumentException("no section " + id);
        // A filter may hide the section, so it comes off.
        boolean rebuild = !model.query.isEmpty() || model.changedOnly;
        if (rebuild) {
            model.query = "";
            search.setText("");
            model.changedOnly = false;
        }
        // In sections mode every tab is on show, so only the tab view needs to switch tabs.
        if (!railSections && !target.tab.id.equals(model.tab())) {
            model.tab(target.tab.id);
            railStale = true;
            rebuild = true;
        }
        if (rebuild || target.built == null) {
            content.setScroll(0);
            rebuildContent();
        }
        SettingRowComponent built = target.built;
        if (built != null) {
            // built.y + scroll - content.y is the heading's offset within the list. Taking off the
            // 2-pixel inset puts the heading at the very top.
            content.setScroll(built.y + content.scroll() - content.y - 2);
            pinned = target;
            // Records the scroll the jump actually produced; followScroll compares against it to
            // keep the section lit.
            pinnedScroll = content.scroll();
            model.scroll = pinnedScroll;
        }
        followScroll();
        return this;
    }

    /** The id of the section lit in the rail, or {@code null}. */
    @Incubating
    public String shownSection() {
        return litSection == null ? null : litSection.section;
    }

    private Row findSection(String id) {
        for (Tab tab : tabs) for (Row row : tab.rows)
            if (id.equals(row.section)) return row;
        return null;
    }

    /** Lights the section the scroll has reached. A section just jumped to
     *  stays lit until the scroll moves. */
    private void followScroll() {
        if (!railSections) return;
        int scroll = content.scroll();
        Row lit = null;
        // A jumped-to section stays lit only while the scroll is exactly where the jump left it.
        if (pinned != null && pinned.built != null && scroll == pinnedScroll) lit = pinned;
        else {
            pinned = null;
            // Otherwise the last built section whose heading has reached the list top is lit. The
            // first built section counts even below the top, so something is lit whenever any
            // section is built.
            for (Tab tab : tabs) for (Row row : tab.rows)
                if (row.section != null && row.built != null
                        && (lit == null || row.built.y + scroll - content.y - 2 <= scroll)) lit = row;
        }
        // The rail is told only when the lit section changes.
        if (lit != litSection) {
            litSection = lit;
            rail.select(lit == null ? null : lit.sectionItem);
        }
    }

    /** On/Off. */
    public SettingsPanel toggle(Setting<Boolean> s, String title, String desc) {
        Row row = setting(s, title, desc, 22, 12);
        row.control = b -> new ToggleComponent(b, "",
            Boolean.TRUE.equals(s.get()), on -> write(s, on));
        return row(row);
    }

    /** A number in {@code [min, max]} in steps of {@code step}; {@code format}
     *  labels the value, {@code null} leaves it unlabelled. */
    public SettingsPanel slider(Setting<Integer> s, String title, String desc, int min, int max, int step, IntFunction<String> format) {
        Row row = setting(s, title, desc, 120, 12);
        row.control = b -> {
            SliderComponent slider = new SliderComponent(b, min, max, intOf(s, min), v -> write(s, v)).step(step);
            // The cast gives both branches of the conditional a common type.
            return format == null ? (BaseComponent) slider : slider.label(format);
        };
        return row(row);
    }

    /** A float in {@code [min, max]}, slid in steps of {@code step} (a
     *  hundredth of the range when {@code step} is not positive). Without a
     *  {@code format} the value shows with up to two decimals. */
    @Incubating
    public SettingsPanel slider(Setting<Float> s, String title, String desc, float min, float max, float step,
                                Function<Float, String> format) {
        // A step that is not positive means a hundredth of the range; a range of 0 to 2 then moves
        // in steps of 0.02.
        float unit = step > 0 ? step : (max - min) / 100;
        // Never fewer than one step, so the slider always has at least positions 0 and 1, even for
        // an empty range.
        int last = Math.max(1, Math.round((max - min) / unit));
        // The last index returns max itself rather than min + last * unit, so float drift never
        // leaves the top of the range short of max. With min 0, max 1 and a step of 0, the unit is
        // 0.01 and last is 100.
        IntFunction<Float> at = i -> i >= last ? max : min + i * unit;
        // Float.toString gives the float's shortest decimal form, so 0.3f shows as 0.3 rather than
        // its binary expansion. Rounding is half up to two places, so 0.125 shows as 0.13.
        // Trailing zeros are dropped, so 0.50 shows as 0.5, and toPlainString keeps 10 from
        // showing as 1E+1.
        Function<Float, String> shown = format != null ? format
            : v -> new BigDecimal(Float.toString(v)).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
        Row row = setting(s, title, desc, 120, 12);
        row.control = b -> {
            Float now = s.get();
            // A null value reads as min, and a value outside the range clamps to the nearest end.
            int index = Math.max(0, Math.min(last, Math.round(((now == null ? min : now) - min) / unit)));
            return new SliderComponent(b, 0, last, index, i -> write(s, at.apply(i)))
                .label(i -> shown.apply(at.apply(i)));
        };
        return row(row);
    }

    /** A double in {@code [min, max]} in steps of {@code step}. */
    @Incubating
    public SettingsPanel slider(Setting<Double> s, String title, String desc, double min, double max, double step,
                                DoubleFunction<String> format) {
        Row row = setting(s, title, desc, 120, 12);
        row.control = b -> {
            Double now = s.get();
            return SliderComponent.decimal(b, min, max, step, now == null ? min : now, v -> write(s, v), format);
        };
        return row(row);
    }

    /** A slider with named notches; {@code notch} names each one. */
    public SettingsPanel steps(Setting<Integer> s, String title, String desc, int min, int max, int step, IntFunction<String> notch) {
        Row row = setting(s, title, desc, 120, 20);
        row.control = b -> new SliderComponent(b, min, max, intOf(s, min), v -> write(s, v)).step(step).notches(notch);
        return row(row);
    }

    /** One of several named values, shown as segments. */
    public SettingsPanel choice(Setting<Integer> s, String title, String desc, String... labels) {
        // List.of throws on a null label.
        List<String> names = List.of(labels);
        Row row = setting(s, title, desc, segmentsWidth(names), 14);
        choiceOf(row, names, () -> intOf(s, 0), i -> write(s, i));
        row.control = b -> segments(b, names, intOf(s, 0), i -> write(s, i));
        return row(row);
    }

    /** One of an enum's constants, in declaration order; segments when they fit
     *  the row, a dropdown otherwise. */
    public <E extends Enum<E>> SettingsPanel choice(Setting<E> s, String title, String desc, Function<E, String> label) {
        // A control width of 0 is a placeholder here; choiceRow sets the real width.
        return row(choiceRow(setting(s, title, desc, 0, 14), s, label, rowW));
    }

    /** Makes {@code row} an enum choice, as a dropdown when its segments would
     *  take more than {@link #INLINE_SHARE} of {@code width}. */
    private <E extends Enum<E>> Row choiceRow(Row row, Setting<E> s, Function<E, String> label, int width) {
        // The constants come from the default value's declaring class, so the default must not be
        // null. getDeclaringClass also covers constants that have bodies.
        E[] values = s.defaultValue().getDeclaringClass().getEnumConstants();
        List<String> names = new ArrayList<>(values.length);
        for (E value : values) names.add(label.apply(value));
        // A null current value reads as the first constant.
        choiceOf(row, names, () -> ordinal(s.get()), i -> write(s, values[i]));
        row.choiceAuto = true;
        // For rowW 300 the threshold is 165, and segments wider than that become a dropdown. A
        // width of 0 always keeps segments.
        fitChoice(row, width > 0 && segmentsWidth(names) > (int) (width * INLINE_SHARE));
        return row;
    }

    /** Builds the choice's control as a dropdown or as segments. */
    private void fitChoice(Row row, boolean dropdown) {
        List<String> names = row.choiceNames;
        IntSupplier now = row.choiceNow;
        IntConsumer pick = row.choicePick;
        if (dropdown) {
            row.controlW = dropdownWidth(names);
            // The open list is kept in overlay, which rebuildContent clears and keyPressed and
            // mouseClicked check.
            row.control = b -> DropdownComponent.of(b, names, now.getAsInt(), pick)
                .hostedBy(open -> overlay = open);
        } else {
            row.controlW = segmentsWidth(names);
            row.control = b -> segments(b, names, now.getAsInt(), pick);
        }
    }

    private static void choiceOf(Row row, List<String> names, IntSupplier now, IntConsumer pick) {
        row.choice = true;
        row.choiceNames = names;
        row.choiceNow = now;
        row.choicePick = pick;
    }

    private static int ordinal(Enum<?> value) {
        return value == null ? 0 : value.ordinal();
    }

    /** A row that steps through options; each option's title is prefixed with
     *  {@code title}. */
    @Incubating
    public SettingsPanel cycler(Setting<Integer> s, String title, List<CyclerRowComponent.Option> options) {
        // Each option's title gets the row title in front, as in "Quality: High". An empty or null
        // title leaves the options as given.
        List<CyclerRowComponent.Option> shown = new ArrayList<>(options.size());
        for (CyclerRowComponent.Option o : options)
            shown.add(new CyclerRowComponent.Option(title != null && !title.isEmpty() ? title + ": " + o.title() : o.title(), o.description()));

        Row row = new Row(Kind.ROW, currentTab("cycler"), "", "");
        row.tracked.add(s);
        // The row itself has no title, so the title is kept as a keyword for search.
        row.keywords.add(title == null ? "" : title);
        row.bare = true;
        // The width is fixed at the rowW in effect when the row is added.
        row.controlW = rowW;
        row.controlH = 24;
        row.control = b -> new CyclerRowComponent(b, shown, intOf(s, 0), i -> write(s, i));
        return row(row);
    }

    /** One of a list of values, picked from a dropdown. */
    public SettingsPanel dropdown(Setting<Integer> s, String title, String desc, List<String> labels) {
        // List.copyOf takes a snapshot of the labels and throws on a null label.
        List<String> names = List.copyOf(labels);
        Row row = setting(s, title, desc, dropdownWidth(names), 14);
        choiceOf(row, names, () -> intOf(s, 0), i -> write(s, i));
        row.control = b -> DropdownComponent.of(b, names, intOf(s, 0), i -> write(s, i))
            .hostedBy(open -> overlay = open);
        return row(row);
    }

    /** An ARGB colour: preset swatches, the current colour and a picker.
     *  {@code null} or empty leaves the swatches out. */
    public SettingsPanel color(Setting<Integer> s, String title, String desc, int[] swatches) {
        // The swatches are cloned, so later changes to the caller's array do not alter them; null
        // gives no swatches.
        int[] colours = swatches == null ? new int[0] : swatches.clone();
        Row row = setting(s, title, desc, colorWidth(colours.length, null), 14);
        row.color = true;
        row.control = b -> colorControl(b, s, colours, row);
        return row(row);
    }

    /** Free text, written to the setting on every edit. */
    public SettingsPanel text(Setting<String> s, String title, String desc) {
        Row row = setting(s, title, desc, 120, 14);
        row.control = b -> new TextFieldComponent(b, s.get() == null ? "" : s.get(), v -> write(s, v));
        return row(row);
    }

    /** A key binding; reset puts the binding back to its default. */
    public SettingsPanel keybind(Setting<KeyBinding> s, String title, String desc) {
        Row row = setting(s, title, desc, 110, 14);
        // Whether the row changed is read from the binding itself, not by comparing the setting to
        // its default.
        row.changedWhen = () -> s.get() != null && !s.get().isDefault();
        // The binding is reset in place and then set again, so the setting is written and its
        // watchers hear of it.
        row.resetWith = () -> {
            KeyBinding binding = s.get();
            if (binding != null) { binding.reset(); s.set(binding); }
        };
        row.control = b -> new KeybindFieldComponent(b, words, s.get()).onChange(() -> write(s, s.get()));
        return row(row);
    }

    /** A button that runs {@code run}. */
    public SettingsPanel action(String title, String desc, String button, Runnable run) {
        Row row = new Row(Kind.ROW, currentTab("action"), title, desc);
        String label = button == null ? "" : button;
        row.controlW = TextMeasure.width(label) + 16;
        row.controlH = 14;
        row.control = b -> ButtonComponent.small(b, label, run);
        return row(row);
    }

    /** A row with a caller-built control of the given height. */
    public SettingsPanel custom(String title, String desc, int height, Function<Box, BaseComponent> control) {
        Objects.requireNonNull(control, "control");
        Row row = new Row(Kind.ROW, currentTab("custom"), title, desc);
        row.controlH = Math.max(1, height);
        // A width of -1 sizes the control when it is built, at INLINE_SHARE of the row's width. If
        // the built control comes out wider than a cell, the row stacks.
        row.controlW = -1;
        row.control = control::apply;
        return row(row);
    }

    /** A caller-built block spanning the whole line. */
    public SettingsPanel block(int height, Function<Box, BaseComponent> content) {
        Objects.requireNonNull(content, "content");
        Row row = new Row(Kind.BLOCK, currentTab("block"), "", "");
        row.bare = true;
        row.controlW = rowW;
        row.controlH = Math.max(1, height);
        row.control = content::apply;
        return row(row);
    }

    /** {@link #block} whose height depends on the width it is given. */
    SettingsPanel block(IntUnaryOperator height, Function<Box, BaseComponent> content) {
        Objects.requireNonNull(content, "content");
        Row row = new Row(Kind.BLOCK, currentTab("block"), "", "");
        row.bare = true;
        row.controlW = rowW;
        // The height at the current rowW seeds controlH; buildRow asks heightAt again for the
        // width the block is actually placed at.
        row.controlH = Math.max(1, height.applyAsInt(rowW));
        row.heightAt = height;
        row.control = content::apply;
        return row(row);
    }

    /** A read-only value, right-aligned and re-read every frame. */
    @Incubating
    public SettingsPanel status(String title, String desc, Supplier<String> value) {
        Objects.requireNonNull(value, "value");
        Row row = new Row(Kind.ROW, currentTab("status"), title, desc);
        row.controlW = -1;
        // Without title or description the value has the whole line.
        row.bare = row.title.isEmpty() && row.description.isEmpty();
        row.fitW = () -> {
            String now = value.get();
            // Room for the text, plus the reset column StatusText keeps clear, plus 2 pixels of
            // slack.
            return TextMeasure.width(now == null ? "" : now) + StatusText.RESET_COLUMN + 2;
        };
        row.controlH = 10;
        // The value is drawn left of its own reset column, so buildRow reserves no 22-pixel slot
        // for the row.
        row.ownsResetColumn = true;
        row.control = b -> new StatusText(b, value);
        return row(row);
    }

    /**
     * A caller-built strip above the rows, spanning the line. It stays shown
     * under search and filters.
     */
    @Incubating
    public SettingsPanel aboveRows(int height, Function<Box, BaseComponent> content) {
        aboveMaker = Objects.requireNonNull(content, "content");
        // A previous row-form strip is replaced, so later calls cannot modify it.
        if (last == aboveRow) last = null;
        aboveRow = null;
        aboveH = Math.max(1, height);
        placeAbove();
        rebuildContent();
        return this;
    }

    /** An enum choice as the strip above the rows, sized against the full line. */
    @Incubating
    public <E extends Enum<E>> SettingsPanel aboveRowsChoice(Setting<E> s, String title, Function<E, String> label) {
        // Sized against lineWidth, since the strip spans every column.
        return aboveRow(choiceRow(detached(s, title, 0, 14), s, label, lineWidth()));
    }

    /** A toggle as the strip above the rows. It stays active while the master
     *  switch is off if it is the master setting. */
    @Incubating
    public SettingsPanel aboveRowsToggle(Setting<Boolean> s, String title) {
        Row row = detached(s, title, 22, 12);
        row.control = b -> new ToggleComponent(b, "", Boolean.TRUE.equals(s.get()), on -> write(s, on));
        return aboveRow(row);
    }

    /** A setting row that belongs to no tab. */
    private Row detached(Setting<?> s, String title, int controlW, int controlH) {
        Objects.requireNonNull(s, "setting");
        // A null tab keeps the row out of every tab's list, so search never finds it.
        Row row = new Row(Kind.ROW, null, title, "");
        row.tracked.add(s);
        row.controlW = controlW;
        row.controlH = controlH;
        return row;
    }

    private SettingsPanel aboveRow(Row row) {
        // Starts at a one-line row's height and grows to what the built row needs.
        int inlineH = SettingRowComponent.heightFor(
            SettingRowComponent.Shape.INLINE, false, row.controlH);
        aboveMaker = b -> {
            SettingRowComponent built = buildRow(row, b.x(), b.y(), b.w(), false);
            // The built height is written back before placeAbove reads aboveH for the gap, so a
            // taller row pushes the content down in the same pass.
            aboveH = Math.max(inlineH, built.h);
            return built;
        };
        aboveRow = row;
        last = row;
        // The strip starts at a one-line height until the first build measures it.
        aboveH = inlineH;
        placeAbove();
        rebuildContent();
        return this;
    }

    /**
     * Limits the grid: the most columns, and the widest a column may be
     * (never below {@link #ROW_MIN}).
     */
    @Incubating
    public SettingsPanel columns(int most, int rowMax) {
        // A most below 1 becomes 1, and a rowMax below ROW_MIN becomes ROW_MIN.
        mostCols = Math.max(1, most);
        this.rowMax = Math.max(ROW_MIN, rowMax);
        relayout(railW);
        return this;
    }

    /** The last row's title, read from {@code title}; a {@code null} answer
     *  keeps the static title. */
    @Incubating
    public SettingsPanel titleFrom(Supplier<String> title) {
        last("titleFrom").titleFrom = Objects.requireNonNull(title, "title");
        rebuildContent();
        return this;
    }

    /** The last row's description, read from {@code description}; the row is
     *  rebuilt when the text needs another line count. */
    @Incubating
    public SettingsPanel descriptionFrom(Supplier<String> description) {
        last("descriptionFrom").descriptionFrom = Objects.requireNonNull(description, "description");
        rebuildContent();
        return this;
    }

    /** Shows the last choice as a dropdown, whatever its width. */
    @Incubating
    public SettingsPanel asDropdown() {
        Row row = last("asDropdown");
        if (row.choiceNames == null) {
            throw new IllegalStateException("asDropdown follows a choice or dropdown row");
        }
        // Clearing choiceAuto stops spanColumns from choosing the form again.
        row.choiceAuto = false;
        fitChoice(row, true);
        rebuildContent();
        return this;
    }

    /** Shows the last choice as segments, whatever its width. */
    @Incubating
    public SettingsPanel asSegments() {
        Row row = last("asSegments");
        if (row.choiceNames == null) {
            throw new IllegalStateException("asSegments follows a choice or dropdown row");
        }
        row.choiceAuto = false;
        fitChoice(row, false);
        rebuildContent();
        return this;
    }

    /** Marks one option of the last choice, as read from {@code index}. */
    @Incubating
    public SettingsPanel marked(IntSupplier index) {
        Row row = last("marked");
        if (!row.choice) {
            throw new IllegalStateException("marked follows a choice or dropdown row");
        }
        row.mark = Objects.requireNonNull(index, "index");
        rebuildContent();
        return this;
    }

    /** As {@link #marked(IntSupplier)}, with a mark style for segments. */
    @Incubating
    public SettingsPanel marked(IntSupplier index, ToggleGroupComponent.MarkStyle style) {
        Row row = last("marked");
        if (!row.choice) {
            throw new IllegalStateException("marked follows a choice or dropdown row");
        }
        row.mark = Objects.requireNonNull(index, "index");
        row.markStyle = style == null ? ToggleGroupComponent.MarkStyle.UNDERLINE : style;
        rebuildContent();
        return this;
    }

    /** Keeps the last row's control beside its text. */
    @Incubating
    public SettingsPanel oneLine() {
        return shaped("oneLine", SettingRowComponent.Shape.INLINE);
    }

    /** Puts the last row's control under its text. */
    @Incubating
    public SettingsPanel stacked() {
        return shaped("stacked", SettingRowComponent.Shape.STACKED);
    }

    private SettingsPanel shaped(String what, SettingRowComponent.Shape shape) {
        Row row = last(what);
        // Groups, blocks and bare rows have no text and control split for a shape to apply to.
        if (row.kind != Kind.ROW || row.bare) {
            throw new IllegalStateException(what + " follows a setting row");
        }
        row.shapeWanted = shape;
        rebuildContent();
        return this;
    }

    /** Makes the last row span every column of the grid. */
    @Incubating
    public SettingsPanel spanColumns() {
        Row row = last("spanColumns");
        // The strip above the rows is already full-width and is not placed in the grid.
        if (row.kind != Kind.ROW || row == aboveRow) {
            throw new IllegalStateException("spanColumns follows a row of the list");
        }
        row.spans = true;
        // An auto choice is fitted again against the full line: a 612-wide line gives a threshold
        // of 336 instead of 165 for a 300-wide cell.
        if (row.choiceAuto && rowW > 0) {
            fitChoice(row, segmentsWidth(row.choiceNames) > (int) (lineWidth() * INLINE_SHARE));
        }
        rebuildContent();
        return this;
    }

    /** Extra terms the search matches, beyond the title. */
    public SettingsPanel keywords(String... words) {
        // No rebuild is needed, since keywords are read only when results() ranks rows.
        last("keywords").keywords.addAll(Arrays.asList(words));
        return this;
    }

    /** Longer text for the last row, shown on request. */
    @Incubating
    public SettingsPanel details(String text) {
        last("details").details = text == null ? "" : text;
        rebuildContent();
        return this;
    }

    /** As {@link #details}, read from {@code text}. */
    @Incubating
    public SettingsPanel detailsFrom(Supplier<String> text) {
        last("detailsFrom").detailsFrom = Objects.requireNonNull(text, "text");
        rebuildContent();
        return this;
    }

    /** A small picture beside the last row's title, with a fallback letter. */
    @Incubating
    public SettingsPanel picture(Supplier<AsyncImage> image, String letter) {
        Row row = last("picture");
        row.picture = Objects.requireNonNull(image, "image");
        row.pictureLetter = letter;
        rebuildContent();
        return this;
    }

    /** The last row is active only while {@code on} answers true. */
    public SettingsPanel enabledWhen(BooleanSupplier on) {
        last("enabledWhen").enabledWhen = on;
        refresh();
        return this;
    }

    /** Adds a button to the last colour row that sets the colour back to its
     *  default. */
    public SettingsPanel autoColor(String label, String desc) {
        Row row = last("autoColor");
        // A second call throws, so the button and its width are added only once.
        if (!row.color || row.autoLabel != null) {
            throw new IllegalStateException("autoColor follows a color row");
        }
        row.autoLabel = label == null ? "" : label;
        row.autoTip = desc;
        // The button's text plus 12 padding and a 3-pixel gap, matching how colorControl lays it
        // out.
        row.controlW += TextMeasure.width(row.autoLabel) + 12 + 3;
        rebuildContent();
        return this;
    }

    /** Extra settings the last row also edits, for its reset and changed mark. */
    public SettingsPanel tracks(Setting<?>... settings) {
        Row row = last("tracks");
        // Duplicates are skipped so one setting is not reset twice.
        for (Setting<?> s : settings) if (!row.tracked.contains(s)) row.tracked.add(s);
        rebuildContent();
        return this;
    }

    /** The focus stops of the shown choice control for {@code s}, or an empty
     * list when none is built. */
    @Incubating
    public List<BaseComponent> choiceStops(Setting<?> s) {
        List<Row> rows = new ArrayList<>();
        // The strip row is searched first, then either the current results or the rows on show.
        if (aboveRow != null) rows.add(aboveRow);
        if (!shownResults.isEmpty()) {
            rows.addAll(shownResults);
        } else {
            for (Tab tab : tabs) {
                if (!railSections && tab != shownTab()) continue;
                rows.addAll(tab.rows);
            }
        }
        for (Row row : rows) {
            if (row.built == null || !row.tracked.contains(s)) continue;
            // Only segment controls give stops here; a choice drawn as a dropdown is passed over.
            if (!(row.built.control() instanceof ToggleGroupComponent group)) continue;
            return group.stops();
        }
        return List.of();
    }

    /**
     * Rows listed by the last results() call, headings excluded; empty while no filter is on.
     */
    private final List<Row> shownResults = new ArrayList<>();
    /** Set while the panel writes settings itself, so the model's watcher does
     * not rebuild on it. */
    private boolean writing;

    /** The rows matching the search or the modified-only filter, built under
     *  their tabs' headings; {@code null} when neither is on. */
    List<BaseComponent> results() {
        shownResults.clear();
        // The query is trimmed and folded once, so an all-blank query counts as no search.
        String wanted = TextMatch.foldQuery(model.query == null ? "" : model.query.trim());
        boolean searching = !wanted.isEmpty();
        if (!searching && !model.changedOnly) return null;
        List<Row> matches = new ArrayList<>();
        if (searching) {
            // Only plain rows are searched, never blocks or headings. With modified-only on,
            // unchanged rows drop out first.
            List<Row> candidates = new ArrayList<>();
            for (Tab tab : tabs) for (Row row : tab.rows)
                if (row.kind == Kind.ROW && (!model.changedOnly || row.changed())) candidates.add(row);
            // Only the first count slots are filled, because rows that match nowhere are skipped,
            // so the sort below covers just 0..count.
            long[] ranks = new long[candidates.size()];
            int count = 0;
            for (int i = 0; i < candidates.size(); i++) {
                long rank = rankRow(candidates.get(i), wanted);
                // The rank is ORed with the candidate's position, so sorting the longs orders rows
                // by rank first and by candidate order second.
                if (rank != -1) ranks[count++] = rank | i; // Index in the low bits breaks the tie.
            }
            Arrays.sort(ranks, 0, count);
            List<Tab> done = new ArrayList<>();
            // Tabs in the order of their best match, each with its matches in rank order.
            for (int i = 0; i < count; i++) {
                // Masking with INDEX_MASK reads back the candidate position that ranking stored in
                // the low bits.
                Tab tab = candidates.get((int) (ranks[i] & TextMatch.INDEX_MASK)).tab;
                // A tab is emitted once, at its best match. The inner loop collects that tab's
                // rows from here onward in rank order, and every entry before i belongs to a tab
                // already handled.
                if (done.contains(tab)) continue;
                done.add(tab);
                for (int k = i; k < count; k++) { Row row = candidates.get((int) (ranks[k] & TextMatch.INDEX_MASK));
                    if (row.tab == tab) matches.add(row); }
            }
        } else {
            for (Tab tab : tabs) for (Row row : tab.rows) {
                // The modified-only list on its own also shows changed blocks.
                if (row.kind != Kind.ROW && row.kind != Kind.BLOCK) continue;
                if (!row.changed()) continue;
                matches.add(row);
            }
        }
        // A heading with the tab's title before each tab's matches.
        List<Row> lines = new ArrayList<>();
        Tab current = null;
        for (Row row : matches) {
            if (row.tab != current) {
                current = row.tab;
                // A heading made on the spot with the tab's title. It is not in shownResults, so
                // clicking it does not jump.
                lines.add(new Row(Kind.GROUP, current, current.title, ""));
            }
            lines.add(row);
        }
        shownResults.addAll(matches);
        if (matches.isEmpty()) {
            // The placeholder heading has a null tab; every matched row has a tab.
            lines.add(new Row(Kind.GROUP, null,
                word("minuit.settings.no_match", "No setting matches"), ""));
        }
        return place(lines);
    }

    /**
     * Builds {@code rows} in reading order, wrapping them into the grid's
     * columns: a group, a bare row or a spanning row takes a whole line.
     */
    private List<BaseComponent> place(List<Row> rows) {
        List<BaseComponent> built = new ArrayList<>();
        // Rows start 2 below the content's top; scrollTo and followScroll subtract the same 2.
        int y = content.y + 2;
        int cell = 0;
        int lineH = 0;
        for (int at = 0; at < rows.size(); at++) {
            Row row = rows.get(at);
            boolean span = row.kind != Kind.ROW || row.bare || row.spans;
            // A line closes when it is full or when the next row takes a whole line. Before the
            // line closes, its last row is handed the room of any empty cells.
            if (cell > 0 && (span || cell == cols)) {
                giveRoom(built.get(built.size() - 1), cell, lineH);
                y += lineH + ROW_GAP;
                cell = 0;
                lineH = 0;
            }
            // A group heading that opens the list gets no gap above it.
            if (row.kind == Kind.GROUP && !built.isEmpty()) y += GROUP_GAP;
            // Columns sit rowW + 12 apart: with rowW 300, cell 1 starts 312 right of cell 0.
            int x = content.x + 2 + cell * (rowW + 12);
            SettingRowComponent widget = buildRow(row, x, y, span ? lineWidth() : rowW, groupPictured(rows, at));
            built.add(widget);
            lineH = Math.max(lineH, widget.h);
            // A spanning row marks its line as full, so the next row starts a new line.
            cell = span ? cols : cell + 1;
        }
        if (!built.isEmpty()) {
            // The final line's room reaches down to the content's bottom when that is taller than
            // the line itself.
            giveRoom(built.get(built.size() - 1), cell, Math.max(lineH, content.y + content.h - y));
        }
        return built;
    }

    /** Hands the last row of a line the room of the columns left empty. */
    private void giveRoom(BaseComponent last, int cell, int lineH) {
        if (cell < cols && last instanceof SettingRowComponent row) {
            row.roomGap = 12;
            // With 2 columns of 300 and one cell used: roomW = 1 * 312 - 12 = 300, the empty
            // cell's width.
            row.roomW = (cols - cell) * (rowW + 12) - 12;
            row.roomH = lineH;
        }
    }

    /**
     * How well a row matches the query, lower being better: the title first,
     * then keywords, description, details and the tab's title; {@code -1} for
     * no match.
     */
    private static long rankRow(Row row, String wanted) {
        // Tiers, best first: title (ranked by TextMatch), keywords at 4 (0 for a prefix, else 1),
        // description at 5, details at 6, the tab's title at 7. Within tiers 5 to 7, an earlier
        // position ranks better.
        long rank = TextMatch.rank(TextMatch.fold(row.title).text, wanted);
        if (rank != -1) return rank;
        for (String keyword : row.keywords) {
            String folded = TextMatch.fold(keyword).text;
            if (folded.contains(wanted))
                return TextMatch.rankOf(TextMatch.KEYWORD, folded.startsWith(wanted) ? 0 : 1);
        }
        int at = TextMatch.fold(row.description).text.indexOf(wanted);
        if (at >= 0) return TextMatch.rankOf(5, at);
        at = TextMatch.fold(row.details).text.indexOf(wanted);
        if (at >= 0) return TextMatch.rankOf(6, at);
        at = TextMatch.fold(row.tab.title).text.indexOf(wanted);
        if (at >= 0) return TextMatch.rankOf(7, at);
        return -1;
    }

    private void searched(String text) {
        model.query = text == null ? "" : text;
        // A new query starts at the top of the list.
        content.setScroll(0);
        rebuildContent();
    }

    private void toggleChanged() {
        model.changedOnly = !model.changedOnly;
        content.setScroll(0);
        rebuildContent();
        refresh();
    }

    private void jumpFirst() {
        // Enter in the search field jumps to the best result, and does nothing when there are
        // none.
        if (!shownResults.isEmpty()) jump(shownResults.get(0));
    }

    /** Clears the filters, opens the row's tab and scrolls the row into view. */
    private void jump(Row row) {
        model.query = "";
        search.setText("");
        model.changedOnly = false;
        model.tab(row.tab.id);
        content.setScroll(0);
        railStale = true;
        rebuildContent();
        SettingRowComponent built = row.built;
        if (built != null) {
            // reveal runs after rebuildContent, because the rebuild gives the row a freshly placed
            // widget.
            content.reveal(new Box("row", built.x, built.y, built.w, built.h));
            built.flash();
        }
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        // Escape clears a search before it closes anything.
        if (key == InputKey.ESCAPE && overlay == null && !model.query.isEmpty()) {
            // This runs only with no overlay open; with an overlay, Escape goes to super instead.
            model.query = "";
            search.setText("");
            content.setScroll(0);
            rebuildContent();
            return true;
        }
        return super.keyPressed(key, shift) || hints != null && hints.press(key);
    }

    @Override
    public boolean charTyped(int codepoint) {
        if (super.charTyped(codepoint)) return true;
        return hints != null && hints.typed(codepoint);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (super.mouseScrolled(mx, my, amount)) return true;
        // Full-screen: a wheel anywhere over the body scrolls the rows.
        if (mode != null && !popupOpen()) {
            Box body = FullScreen.body(frame, true);
            if (mx >= body.x() && mx < body.right() && my >= body.y() && my < body.bottom()) {
                // The y is clamped into the content and x placed just inside its left edge, so the
                // content takes the wheel as though the pointer were over it.
                double y = Math.max(content.y, Math.min(content.y + content.h - 1, my));
                return content.mouseScrolled(content.x + 1, y, amount);
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Under a search or filter, clicking a result's text jumps to it.
        if (button == 0 && overlay == null && !shownResults.isEmpty()
            && my >= content.y && my < content.y + content.h) {
            // Only result rows jump. The headings that results() inserts are not in shownResults,
            // and bare rows have no text to click.
            for (Row row : shownResults) {
                SettingRowComponent built = row.built;
                if (built == null || row.bare) continue;
                if (mx < built.x || mx >= built.x + built.w || my < built.y || my >= built.y + built.h) continue;
                // Stacked rows count their top 23 pixels as text; inline rows count the left 45%
                // of their width. A click elsewhere falls through to the control.
                boolean text = built.shape() == SettingRowComponent.Shape.STACKED
                    ? my < built.y + 4 + 19
                    : mx < built.x + built.w * 0.45f;
                if (text) { jump(row); return true; }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void modelChanged() {
        // Writes made through quietly already rebuild or refresh on their own, so the watcher's
        // call is dropped.
        if (writing) return;
        rebuildContent();
        afterChange();
    }

    private void quietly(Runnable action) {
        // The previous value is restored rather than false, so nested calls keep the flag set
        // until the outermost one ends, even if the action throws.
        boolean before = writing;
        writing = true;
        try {
            action.run();
        } finally {
            writing = before;
        }
    }

    private Row setting(Setting<?> s, String title, String desc, int controlW, int controlH) {
        Objects.requireNonNull(s, "setting");
        Row row = new Row(Kind.ROW, currentTab("row"), title, desc);
        row.tracked.add(s);
        row.controlW = controlW;
        row.controlH = controlH;
        return row;
    }

    private SettingsPanel row(Row row) {
        row.tab.rows.add(row);
        last = row;
        // Rows of a tab not on show need no rebuild, but refresh still runs to update the marks
        // and counts.
        if (railSections || row.tab == shownTab()) rebuildContent();
        refresh();
        return this;
    }

    private Tab currentTab(String what) {
        if (tabs.isEmpty()) throw new IllegalStateException(what + " needs a tab(...) first");
        // addingTo sends rows to a named tab; an id matching no tab falls back to the last tab
        // declared.
        for (Tab tab : tabs) if (tab.id.equals(addingTo)) return tab;
        return tabs.get(tabs.size() - 1);
    }

    private Row last(String what) {
        // last is null before any row and right after tab(), so a modifier called then throws
        // instead of touching a row of the previous tab.
        if (last == null) throw new IllegalStateException(what + " follows a row");
        return last;
    }

    Tab shownTab() {
        for (Tab tab : tabs) if (tab.id.equals(model.tab())) return tab;
        // A model tab id that matches no tab shows the first tab; with no tabs at all the result
        // is null.
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    List<Tab> tabs() {
        return tabs;
    }

    private <T> void write(Setting<T> s, T value) {
        quietly(() -> s.set(value));
        afterChange();
    }

    private void undoChanges() {
        quietly(model::undoChanges);
        rebuildContent();
        afterChange();
    }

    private void reset(Row row) {
        quietly(() -> {
            if (row.resetWith != null) {
                row.resetWith.run();
            } else {
                for (Setting<?> s : row.tracked) model.reset(s);
            }
        });
        rebuildContent();
        afterChange();
    }

    /** Greys rows while the master switch is off or their condition fails. */
    private void regrey() {
        // Without a master setting, rows grey only when their own condition fails.
        boolean on = master == null || Boolean.TRUE.equals(master.get());
        for (Tab tab : tabs) for (Row row : tab.rows)
            if (row.built != null)
                row.built.active(on && (row.enabledWhen == null || row.enabledWhen.getAsBoolean()));
        if (aboveRow != null && aboveRow.built != null) {
            // With the master off, the strip stays active only if it tracks the master setting
            // itself, so the switch can be turned back on from there.
            aboveRow.built.active((on || aboveRow.tracked.contains(master))
                && (aboveRow.enabledWhen == null || aboveRow.enabledWhen.getAsBoolean()));
        }
    }

    private void afterChange() {
        if (masterSwitch != null && master != null) masterSwitch.value(Boolean.TRUE.equals(master.get()));
        // The modified-only filter turns itself off once nothing is modified.
        if (model.changedOnly && model.changedFromDefault() == 0) {
            model.changedOnly = false;
            rebuildContent();
        }
        refresh();
    }

    private void refresh() {
        regrey();
        if (aboveRow != null && aboveRow.built != null) aboveRow.built.changed(aboveRow.changed());
        for (Tab tab : tabs) for (Row row : tab.rows)
            if (row.built != null) row.built.changed(row.changed());
        // The bar's height is compared after undo and the chip change visibility; a change reflows
        // the content under the strip, and a panel fitted to its rows takes its shape again.
        int barBefore = bar();
        int undoCount = model.changesSinceBegin();
        undo.label(word("minuit.settings.undo", "Undo changes (%s)", undoCount));
        // Undo counts changes since the page opened, while the chip and reset-all count changes
        // from default.
        undo.shown(undoCount > 0);
        changedChip.label(word("minuit.settings.changed", "Modified only"));
        int changed = model.changedFromDefault();
        // The chip also stays visible while the filter is on, though afterChange turns the filter
        // off once nothing is modified.
        changedChip.shown(changed > 0 || model.changedOnly);
        changedChip.style(model.changedOnly ? ButtonComponent.Style.PRIMARY : ButtonComponent.Style.RAISED);
        if (resetAllButton != null) resetAllButton.active(changed > 0);
        refreshRail();
        placeHeader();
        placeRail();
        if (bar() != barBefore) {
            placeAbove();
            fitShape();
        }
    }

    private void refreshRail() {
        boolean moved = railStale;
        if (!moved) return;
        List<SidebarComponent.Group> groups = new ArrayList<>(railItems.size());
        if (railSections) {
            for (Tab tab : tabs) {
                List<SidebarComponent.Item> items = new ArrayList<>();
                for (Row row : tab.rows) if (row.section != null) items.add(row.sectionItem);
                // With a single tab, its group of sections has no title.
                groups.add(SidebarComponent.Group.of(tabs.size() > 1 ? tab.title : "", items));
            }
            rail.groups(groups);
            rail.select(litSection == null ? null : litSection.sectionItem);
        } else {
            for (int i = 0; i < railItems.size(); i++)
                groups.add(SidebarComponent.Group.of(railTitles.get(i), railItems.get(i)));
            rail.groups(groups);
            Tab shown = shownTab();
            rail.select(shown == null ? null : shown.item);
        }
        railStale = false;
        // Rebuilt items may change label widths, so the rail is fitted again.
        fitRail();
    }

    /** Widens the rail to its labels, within {@link #RAIL} and {@link #RAIL_MAX}. */
    private void fitRail() {
        // Labels 150 wide give 128; labels 60 wide give 86.
        int wanted = Math.max(RAIL, Math.min(RAIL_MAX, rail.wholeWidth()));
        if (wanted == railW) return;
        relayout(wanted);
    }

    private void relayout(int rail) {
        // The layout gets 0 for a hidden rail, while railW keeps the fitted width for when the
        // rail returns.
        int shown = railOn ? rail : 0;
        Layout l = mode == null ? Layout.centred(theme, left, top, shown, width, height)
            : layoutFor.at(shown, mostCols, rowMax);
        railW = rail;
        railX = l.railX;
        contentX = l.contentX;
        contentW = l.contentW;
        rowW = l.rowW;
        cols = l.cols;
        for (BaseComponent widget : new BaseComponent[]{search, masterSwitch}) {
            if (widget != null) {
                widget.x = left + railX;
                widget.w = railW;
            }
        }
        this.rail.x = left + railX;
        this.rail.openWidth(railW);
        this.rail.shown(railOn);
        if (masterSwitch != null) masterSwitch.shown(railOn);
        // Unless the caller chose, search shows exactly when the rail does.
        showSearch(searchWanted != null ? searchWanted : railOn);
        placeRail();
        content.x = left + contentX;
        content.w = contentW;
        placeAbove();
        placeBottom();
        rebuildContent();
    }

    /** Whether the rail shows: the caller's choice, else whenever it has
     *  something to hold. */
    private boolean railRule() {
        if (railWanted != null) return railWanted;
        // A rail appears for several tabs, sections, a master switch, a footer, or a search field
        // asked for explicitly.
        return tabs.size() > 1 || railSections || masterSwitch != null || !footer.isEmpty()
            || Boolean.TRUE.equals(searchWanted);
    }

    /** The caller's density, else compact for a single short tab. */
    private Density densityRule() {
        if (densityWanted != null) return densityWanted;
        // A single tab of 8 rows is compact; a ninth row or a second tab makes it comfortable.
        boolean small = tabs.size() <= 1 && !railSections && (tabs.isEmpty() || tabs.get(0).rows.size() <= SMALL_ROWS);
        return small ? Density.COMPACT : Density.COMFORTABLE;
    }

    /** Settles rail, density and size, a few passes at most since each change
     *  re-lays the rows. */
    private void fitShape() {
        // relayout ends in rebuildContent, which calls back into this method; the flag stops that
        // recursion.
        if (fitting) return;
        fitting = true;
        try {
            // Rail and density are read from the content, which each relayout rebuilds. The loop
            // returns as soon as a pass changes nothing, and gives up after three passes rather
            // than oscillating.
            for (int pass = 0; pass < 3; pass++) {
                boolean rail = railRule();
                boolean compactNow = densityRule() == Density.COMPACT;
                int w = width;
                int h = height;
                if (mode == null) {
                    // Width precedence: a pinned width first; then, with a rail, the roomy size
                    // for the screen area; then the default width for comfortable rows. Only a
                    // compact rail-less panel is fitted to its content.
                    w = fixedW > 0 ? fixedW : rail ? roomy(WIDTH, ROOMY_W, areaW, areaW) : !compactNow ? WIDTH : fitWidth();
                    // Without a rail the height is always fitted to the rows. The screen's width,
                    // not its height, picks the narrow or normal margin.
                    h = fixedH > 0 ? fixedH : rail ? roomy(HEIGHT, ROOMY_H, areaH, areaW) : fitHeight();
                }
                if (rail == railOn && compactNow == compact && w == width && h == height) return;
                railOn = rail;
                compact = compactNow;
                resize(w, h);
                relayout(railW);
            }
        } finally {
            fitting = false;
        }
    }

    /** Grows {@code base} toward {@code roomy} within {@code area}, less a margin. */
    static int roomy(int base, int roomy, int area, int screenW) {
        // An unknown area (0 or less) keeps the base size. Worked: base 376, roomy 640, a
        // 1000-wide area gives 1000 - 24 = 976, capped at 640. A 400-wide area on a 400-wide
        // screen uses the 6 margin and gives 388. A 300-wide area caps the result below base, at
        // 300.
        if (area <= 0) return base;
        int margin = screenW < NARROW_SCREEN ? ROOMY_MARGIN_NARROW : ROOMY_MARGIN;
        return Math.min(area, Math.min(roomy, Math.max(base, area - 2 * margin)));
    }

    private void resize(int w, int h) {
        if (mode == null && (w != width || h != height)) {
            // The panel is centred again in the remembered area; without one its top-left corner
            // stays put.
            int left = areaW > 0 ? (areaW - w) / 2 : this.left;
            int top = areaH > 0 ? (areaH - h) / 2 : this.top;
            moveTo(left, top, w, h);
        }
    }

    private void moveTo(int left, int top, int w, int h) {
        int dx = left - this.left;
        int dy = top - this.top;
        // Every widget moves by the same offset, so all keep their place relative to the panel.
        for (BaseComponent widget : widgets) {
            widget.x += dx;
            widget.y += dy;
        }
        this.left = left;
        this.top = top;
        width = w;
        height = h;
        headerRight = w - EDGE;
        // The bottom strip's height stays out of the body.
        bodyBottom = h - EDGE - bottomH;
        // The close button sits 19 in from the header's right edge.
        close.x = this.left + headerRight - 19;
        placeBottom();
    }

    /** Width a rail-less panel needs for its rows, header and bars. */
    private int fitWidth() {
        int rows = 0;
        Tab tab = shownTab();
        if (tab != null) for (Row row : tab.rows) rows = Math.max(rows, rowNeed(row));
        // Header need: where the title starts, the title, a 4 gap, 19 for the close button,
        // another 4, and the edge.
        int header = titleX() + TextMeasure.width(title) + HEADER_GAP + 19 + HEADER_GAP + EDGE;
        // Body need: the widest row plus edge and gap, or the bar's chip and undo (measured at a
        // count of 9) if wider, plus 12.
        int body = 12 + Math.max(rows + EDGE + ROW_GAP,
            TextMeasure.width(word("minuit.settings.changed", "Modified only")) + 12 + 4
                + TextMeasure.width(word("minuit.settings.undo", "Undo changes (%s)", 9)) + 12);
        // The result lies in 200..376; the bottom strip's need is capped at 376 like the rest.
        return Math.max(MIN_WIDTH, Math.min(WIDTH, Math.max(Math.max(header, body), bottomNeed())));
    }

    private static int rowNeed(Row row) {
        int slot = StatusText.RESET_COLUMN;
        if (row.kind != Kind.ROW) return TextMeasure.width(row.titleNow()) + 8;
        // A control sized when built is counted as 120 wide.
        int control = Math.max(0, row.controlW < 0 ? 120 : row.controlW);
        if (row.bare) return control + slot;
        int line = 4 + TextMeasure.width(row.titleNow()) + 6 + control + slot;
        // The second term keeps the control within INLINE_SHARE of the row: a 120-wide control
        // needs ceil(120 / 0.55) + 1 = 220.
        return Math.max(line, (int) Math.ceil(control / INLINE_SHARE) + 1);
    }

    private int fitHeight() {
        int above = content.y - (top + bodyY);
        // above is the strip's share of the body; the height never exceeds HEIGHT.
        return Math.min(HEIGHT, bodyY + above + content.contentHeight() + bottomH + bar() + EDGE);
    }

    /** Rebuilds the strip above the rows and fits the content under it. */
    private void placeAbove() {
        if (above != null) {
            // The old strip always comes off, since aboveMaker builds a fresh widget on every
            // call.
            widgets.remove(above);
            above = null;
        }
        int gap = 0;
        if (aboveMaker != null) {
            above = aboveMaker.apply(new Box("above", left + contentX + 2, top + bodyY, lineWidth(), aboveH));
            if (above != null) {
                add(above);
                // 4 pixels separate the strip from the rows.
                gap = aboveH + 4;
            }
        }
        content.y = top + bodyY + gap;
        content.heightGiven(bodyBottom - bodyY - gap - bar());
    }

    /** Height of the bar under the rows: shown for undo without a bottom strip,
     *  or for the chip without a rail. */
    private int bar() {
        return undo.visible() && bottomH == 0 || changedChip.visible() && !railOn ? BAR_H : 0;
    }

    ScrollComponent list() {
        return content;
    }

    SidebarComponent rail() {
        return rail;
    }

    private void railPicked(SidebarComponent.Item item) {
        Runnable link = railLinks.get(item);
        if (link != null) {
            // A link keeps the current tab selected.
            Tab shown = shownTab();
            rail.select(shown == null ? null : shown.item);
            link.run();
            return;
        }
        if (railSections) {
            for (Tab tab : tabs) for (Row row : tab.rows) {
                if (row.sectionItem == item) {
                    scrollTo(row.section);
                    return;
                }
            }
            return;
        }
        for (Tab tab : tabs) {
            // Picking the tab already shown does nothing, so its scroll is kept.
            if (tab.item == item && !tab.id.equals(model.tab())) {
                model.tab(tab.id);
                model.scroll = 0.0;
                content.setScroll(0);
                rebuildContent();
                refresh();
                return;
            }
        }
    }

    void rebuildContent() {
        // The strip row's widget is rebuilt too, so its built field stays current.
        if (aboveRow != null) placeAbove();
        // Every row forgets its widget first. Rows not placed this time keep null, which refresh,
        // regrey, scrollTo and choiceStops rely on to skip them.
        for (Tab tab : tabs) for (Row row : tab.rows) row.built = null;
        widgets.removeAll(rowExtras);
        rowExtras.clear();
        // Any open dropdown belonged to a widget that is about to be replaced.
        if (overlay != null) overlay = null;
        List<BaseComponent> shown = results();
        if (shown == null && railSections) {
            List<Row> all = new ArrayList<>();
            for (Tab tab : tabs) all.addAll(tab.rows);
            shown = place(all);
        } else if (shown == null) {
            Tab tab = shownTab();
            shown = tab == null ? new ArrayList<>() : place(tab.rows);
        }
        alignSliders(shown);
        content.replaceChildren(shown);
        refresh();
        followScroll();
        // This runs last, because a new content height or rail need may resize the panel, which
        // relayouts and rebuilds once more.
        fitShape();
    }

    /** Gives every slider the same value column, so their tracks line up. */
    private static void alignSliders(List<BaseComponent> rows) {
        List<SliderComponent> sliders = new ArrayList<>();
        int column = 0;
        for (BaseComponent row : rows) {
            if (row instanceof SettingRowComponent built && built.control() instanceof SliderComponent slider) {
                sliders.add(slider);
                // Value texts 18 and 30 wide give every slider a 30-wide column.
                column = Math.max(column, slider.valueWidth());
            }
        }
        for (SliderComponent slider : sliders) slider.valueColumn = column;
    }

    SettingRowComponent buildRow(Row row, int x, int y) {
        // A detached row, or one no longer in its tab's list, gets no picture column from a group.
        int at = row.tab == null ? -1 : row.tab.rows.indexOf(row);
        return buildRow(row, x, y, rowW, at >= 0 && groupPictured(row.tab.rows, at));
    }

    private SettingRowComponent buildRow(Row row, int x, int y, int width, boolean groupPictured) {
        String description = compact ? "" : row.descriptionNow();
        row.builtDescription = description;
        SettingRowComponent built;
        if (row.kind == Kind.GROUP) {
            built = new SettingRowComponent(new Box("group", x, y, width,
                SettingRowComponent.heightFor(SettingRowComponent.Shape.HEADER, description,
                    SettingRowComponent.textWidth(SettingRowComponent.Shape.HEADER, width, 0, false), 0)),
                row.titleNow(), description, null).shape(SettingRowComponent.Shape.HEADER).details(row.details);
        } else {
            boolean resettable = !row.tracked.isEmpty() || row.resetWith != null;
            boolean reserved = resettable || !row.bare && !row.ownsResetColumn && row.control != null;
            // 22 pixels at the right hold the reset button. The slot is also kept for rows that
            // show a control but have nothing to reset, so controls line up. Status rows draw
            // their own column.
            int slot = reserved ? StatusText.RESET_COLUMN : 0;
            // A row without a picture, in a group where some row has one, keeps an empty picture
            // column so the titles line up.
            boolean pictureSlot = row.picture == null && groupPictured;
            int lead = row.picture == null && !pictureSlot ? 0 : 22;
            int cap = (int) (width * INLINE_SHARE);
            // The control width is the set width if there is one, else the fitted width capped at
            // the share, else the share itself. For width 300 the share is 165.
            if (row.fitW != null) row.fittedW = row.fitW.getAsInt();
            int wanted = row.controlW >= 0 ? row.controlW : row.fitW != null ? Math.min(cap, row.fittedW) : cap;
            // A spanning row decides its shape as a single cell would.
            int cellCap = row.spans ? (int) (rowW * INLINE_SHARE) : cap;
            // Controls sized at build time are judged against the share of their own width. A
            // spanning row with a set width is judged by a single cell's share.
            SettingRowComponent.Shape shape = !row.bare && wanted <= (row.controlW < 0 ? cap : cellCap)
                ? SettingRowComponent.Shape.INLINE : SettingRowComponent.Shape.STACKED;
            if (!row.bare && row.shapeWanted != null) {
                shape = row.shapeWanted;
                if (shape == SettingRowComponent.Shape.INLINE) {
                    // A forced one-line row keeps ONE_LINE_TEXT for its text: width 300 less the
                    // 22 slot caps the control at 198.
                    wanted = Math.min(wanted, Math.max(0, width - slot - ONE_LINE_TEXT));
                }
            }
            int h;
            Box box;
            if (row.bare) {
                // A width-dependent block is measured at the width it is actually placed at, less
                // the slot.
                int controlH = row.heightAt != null ? Math.max(1, row.heightAt.applyAsInt(width - slot)) : row.controlH;
                h = SettingRowComponent.heightBare(controlH);
                box = new Box("control", x, y + 4, width - slot, controlH);
            } else if (shape == SettingRowComponent.Shape.INLINE) {
                h = SettingRowComponent.heightFor(shape, description,
                    Math.max(1, SettingRowComponent.textWidth(shape, width, wanted, reserved) - lead), row.controlH);
                // The control is right-aligned against the reset slot and centred vertically in
                // the row.
                box = new Box("control", x + width - slot - wanted, y + (h - row.controlH) / 2, wanted, row.controlH);
            } else {
                h = SettingRowComponent.heightFor(shape, description,
                    Math.max(1, SettingRowComponent.textWidth(shape, width, 0, reserved) - lead), row.controlH);
                // A stacked control spans the row's width along its bottom, 4 pixels above the
                // edge.
                box = new Box("control", x, y + h - 4 - row.controlH, width, row.controlH);
            }
            BaseComponent control = row.control.build(box);
            if (row.mark != null && control instanceof ToggleGroupComponent group) {
                group.marked(row.mark).markStyle(row.markStyle);
            } else if (row.mark != null && control instanceof DropdownComponent dropdown) {
                dropdown.marked(row.mark);
            }
            // A custom control that came out wider than a cell goes under its text.
            if (row.controlW < 0 && control != null && control.w > cellCap && row.shapeWanted == null) {
                shape = SettingRowComponent.Shape.STACKED;
                h = SettingRowComponent.heightFor(shape, description,
                    Math.max(1, SettingRowComponent.textWidth(shape, width, 0, reserved) - lead), row.controlH);
            }
            built = new SettingRowComponent(new Box("row", x, y, width, h), row.titleNow(), description, control)
                .shape(shape).details(row.details).reserveResetSlot(reserved);
            if (row.picture != null) built.picture(row.picture, row.pictureLetter);
            built.pictureSlot = pictureSlot;
            // The forced one-line shape passes the same 80-pixel text floor on to the widget.
            if (row.shapeWanted == SettingRowComponent.Shape.INLINE && !row.bare) built.keepText = ONE_LINE_TEXT;
            if (resettable) {
                built.onReset(() -> reset(row)).resetTip(word("minuit.settings.reset", "Reset to default"));
            }
        }
        if (row.titleFrom != null || row.descriptionFrom != null) {
            // Compact rows get an empty live description, matching the empty static one.
            built.textFrom(row::titleNow, compact ? (() -> "") : row::descriptionNow);
        }
        // Compact rows show their description as a tooltip.
        if (compact) built.descriptionTip = row::descriptionNow;
        if (row.detailsFrom != null) built.detailsFrom(row.detailsFrom);
        if (words != null) built.words(words);
        row.built = built;
        return built;
    }

    private ToggleGroupComponent segments(Box box, List<String> names, int at, IntConsumer pick) {
        Set<Integer> on = new LinkedHashSet<>();
        // An index out of range, such as -1 or past the end, shows no segment picked.
        if (at >= 0 && at < names.size()) on.add(at);
        ToggleGroupComponent group = new ToggleGroupComponent(box, names, ToggleGroupComponent.Mode.SINGLE, on,
            picked -> {
                // An empty pick writes nothing.
                if (!picked.isEmpty()) pick.accept(picked.iterator().next());
            });
        group.required(true);
        return group;
    }

    private static int dropdownWidth(List<String> names) {
        // Clamped between 20 and 140 whatever the label lengths.
        return Math.min(Math.max(20, DropdownComponent.closedWidth(names)), 140);
    }

    /** Width of segments as wide as the widest name each. */
    static int segmentsWidth(List<String> names) {
        int widest = 0;
        for (String name : names) widest = Math.max(widest, TextMeasure.width(name) + 10);
        // Every segment is as wide as the widest: names 18 and 30 wide give 40 * 2 = 80.
        return widest * names.size();
    }

    private static int colorWidth(int swatches, String auto) {
        // For 8 swatches: 8 * 15 - 3 + 2 + 3 = 122, before the current colour and the Pick button.
        int w = swatches == 0 ? 0 : swatches * 15 - 3 + 2 + 3;
        // 17 covers the 14-wide current colour and its gap; the Pick button takes its text plus
        // 12.
        w += 17 + TextMeasure.width("Pick...") + 12;
        if (auto != null) w += TextMeasure.width(auto) + 12 + 3;
        return w;
    }

    /** The colour row's strip: an optional auto button, the swatches, the
     *  current colour and a button opening the picker. */
    private BaseComponent colorControl(Box box, Setting<Integer> s, int[] colours, Row row) {
        Strip strip = new Strip(box);
        int now = intOf(s, 0);
        // One-element arrays let the pick lambda reach widgets created after it.
        SwatchPickerComponent[] swatches = new SwatchPickerComponent[1];
        ColorPickerComponent[] picker = new ColorPickerComponent[1];
        // Keeps the swatches and the picker in step with the written colour.
        IntConsumer pick = argb -> {
            write(s, argb);
            if (swatches[0] != null) swatches[0].select(indexOf(colours, argb));
            // setColor runs only when the colour differs, so a write that came from the picker is
            // not fed back into it.
            if (picker[0] != null && picker[0].color() != argb) picker[0].setColor(argb);
        };
        if (row.autoLabel != null) {
            // The auto button writes the setting's default colour, a null default counting as 0.
            ButtonComponent auto = ButtonComponent.small(new Box("auto", 0, 0, TextMeasure.width(row.autoLabel) + 12, 14),
                row.autoLabel, () -> pick.accept(intOf(s.defaultValue(), 0)));
            if (row.autoTip != null && !row.autoTip.isEmpty()) auto.tooltip(row.autoTip);
            strip.add(auto);
        }
        if (colours.length > 0) {
            swatches[0] = strip.add(new SwatchPickerComponent(new Box("swatches", 0, 0, 0, 0), colours,
                indexOf(colours, now), i -> pick.accept(colours[i])).columns(colours.length));
        }
        ColorPickerComponent colorPicker = new ColorPickerComponent(new Box("picker", 0, 0, 140, 0), now, pick);
        colorPicker.h = colorPicker.height();
        picker[0] = colorPicker;
        String pickLabel = word("minuit.settings.pick", "Pick...");
        PopoverComponent[] popover = new PopoverComponent[1];
        ButtonComponent pickButton = ButtonComponent.small(new Box("pick", 0, 0, TextMeasure.width(pickLabel) + 12, 14),
            pickLabel, () -> popover[0].toggle());
        popover[0] = new PopoverComponent(pickButton, this).width(154);
        popover[0].add(colorPicker, 7, 7);
        // Alpha is forced opaque, so a colour stored without alpha still shows.
        strip.add(new ButtonComponent(new Box("current", 0, 0, 14, 14), "", () -> popover[0].toggle())
            .content((d, x, y, w, h, ink) -> d.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xff000000 | intOf(s, 0))));
        strip.add(pickButton);
        // The popover lives among the panel's widgets, outside the strip; listing it in rowExtras
        // removes it on the next rebuild.
        rowExtras.add(add(popover[0]));
        return strip;
    }

    private static int indexOf(int[] colours, int argb) {
        for (int i = 0; i < colours.length; i++) if (colours[i] == argb) return i;
        return -1;
    }

    private static int intOf(Setting<Integer> s, int fallback) {
        Integer v = s.get();
        return v == null ? fallback : v;
    }

    private static int intOf(Integer v, int fallback) {
        return v == null ? fallback : v;
    }

    /** Places the header buttons right to left, left of the close button. */
    private void placeHeader() {
        // 19 for the close button and a 4-pixel gap.
        int right = left + headerRight - 19 - HEADER_GAP;
        for (int i = headerButtons.size() - 1; i >= 0; i--) {
            ButtonComponent button = headerButtons.get(i);
            if (button.visible()) {
                button.w = TextMeasure.width(button.label()) + 12;
                button.x = right - button.w;
                // headerButtonY is panel-relative, so top is added.
                button.y = top + headerButtonY();
                right = button.x - HEADER_GAP;
            }
        }
    }

    /** A badge drawn in the rail, chosen for the rail's width. */
    @Incubating
    public SettingsPanel railBadge(IntFunction<IconArt> fit) {
        badge = fit;
        placeRail();
        return this;
    }

    private IconArt shownBadge() {
        // A hidden rail shows no badge.
        return badge != null && railOn ? badge.apply(railW) : null;
    }

    /** Stacks search, master switch, badge and chip above the rail, and puts
     *  the chip and undo on the bar when they are not in the rail. */
    private void placeRail() {
        int y = top + bodyY;
        if (search.visible()) {
            search.y = y;
            // Stack steps: search 14 plus 4, switch 12 plus 4, badge 32, chip 16 plus 4.
            y += 18;
        }
        if (masterSwitch != null) {
            masterSwitch.y = y;
            y += 16;
        }
        // Bar buttons are 16 high and sit on the last 16 pixels of the body.
        int barY = top + bodyBottom - 16;
        boolean chipInRail = changedChip.visible() && railOn;
        // With the chip in the rail, the badge goes under the chip instead of above it.
        if (shownBadge() != null && !chipInRail) {
            badgeY = y;
            y += 32;
        }
        if (changedChip.visible()) {
            if (railOn) {
                changedChip.x = left + railX;
                changedChip.w = railW;
                changedChip.y = y;
                y += 20;
                if (shownBadge() != null) {
                    badgeY = y;
                    y += 32;
                }
            } else {
                changedChip.w = TextMeasure.width(changedChip.label()) + 12;
                changedChip.x = left + contentX;
                changedChip.y = barY;
            }
        }
        if (bottomH > 0) {
            placeBottom();
        } else if (undo.visible()) {
            undo.w = TextMeasure.width(undo.label()) + 12;
            undo.x = left + contentX + contentW - undo.w;
            undo.y = barY;
        }
        // A footer takes FOOTER_H off the rail's bottom.
        int bottom = top + bodyBottom - (footer.isEmpty() ? 0 : FOOTER_H);
        rail.y = y;
        // The rail is never under 14 high, even when the stack above crowds it.
        rail.h = Math.max(14, bottom - y);
    }

    @Override
    public void tick() {
        // The model remembers the scroll for the next time the panel opens.
        if (scrollRestored) model.scroll = content.scroll();
        regrey();
        if (textsOutgrown()) rebuildContent();
        followScroll();
    }

    /** Whether a live description now needs another line count, or a status
     *  value another width, than it was built with. */
    private boolean textsOutgrown() {
        for (Tab tab : tabs) for (Row row : tab.rows) {
            if (row.built != null && row.fitW != null && row.fitW.getAsInt() != row.fittedW) return true;
            // Compact rows show no description.
            if (compact || row.built == null || row.descriptionFrom == null) continue;
            String now = row.descriptionNow();
            // Unchanged text is skipped without being measured.
            if (now.equals(row.builtDescription)) continue;
            int column = row.built.textWidth();
            if (SettingRowComponent.lines(now, column)
                    != SettingRowComponent.lines(row.builtDescription, column)) return true;
            // Same line count: remember the text so it is not measured again.
            row.builtDescription = now;
        }
        return false;
    }

    @Override
    public List<BaseComponent> stops() {
        // Focus order: search, master switch, rail, strip above, rows, bottom
        // buttons, then the remaining widgets in reading order.
        List<BaseComponent> order = new ArrayList<>();
        if (search.visible()) order.add(search);
        if (masterSwitch != null) order.add(masterSwitch);
        order.add(rail);
        if (above != null) order.add(above);
        order.add(content);
        order.addAll(bottomButtons);
        if (resetAllButton != null) order.add(resetAllButton);
        for (BaseComponent widget : readingOrder(widgets))
            if (!order.contains(widget)) order.add(widget);
        List<BaseComponent> stops = new ArrayList<>();
        for (BaseComponent widget : order) {
            // Hidden, inactive or unsettled widgets and stops are left out.
            if (!widget.visible() || !widget.active() || !widget.settled()) continue;
            for (BaseComponent stop : widget.stops())
                if (stop.visible() && stop.active() && stop.settled()) stops.add(stop);
        }
        return stops;
    }

    /** The panel's own text boxes: the title, and the footer when the rail shows. */
    @Override
    public List<Box> textBoxes() {
        List<Box> boxes = new ArrayList<>(super.textBoxes());
        boxes.add(at(titleBox()));
        if (!footer.isEmpty() && railOn) boxes.add(at(footerBox()));
        return boxes;
    }

    private Box titleBox() {
        int right = headerRight - 19 - HEADER_GAP;
        // Header buttons hold absolute x, so left is subtracted to match this panel-relative box.
        for (ButtonComponent b : headerButtons) if (b.visible()) right = Math.min(right, b.x - left - HEADER_GAP);
        // 10 down on the centred panel; full-screen centres an 8-high line in the header.
        int titleY = mode == null ? 10 : headerTop + (headerH - 8) / 2;
        return new Box("title", titleX(), titleY, Math.max(1, right - titleX()), 10);
    }

    /** Right edge of the header plate: short of the first visible header button. */
    private int headerPlateRight() {
        int right = left + width - EDGE;
        for (ButtonComponent b : headerButtons) if (b.visible()) right = Math.min(right, b.x - HEADER_GAP);
        return right;
    }

    private Box footerBox() {
        return new Box("footer", railX + 2, bodyBottom - FOOTER_H + 2, railW - 4, 10);
    }

    @Override
    protected void drawBackground(Draw d, int mx, int my) {
        // The saved scroll is applied once, at first draw, after the constructor and the builder
        // calls have filled the list.
        if (!scrollRestored) {
            content.setScroll((int) model.scroll);
            scrollRestored = true;
        }
        Palette p = theme.palette();
        FrameStyle frame = theme.frame();
        if (mode == null) {
            frame.panel(d, p, left, top, width, height);
            frame.header(d, p, left + EDGE, top + HEADER_Y, headerPlateRight() - left - EDGE, HEADER_H);
        } else {
            FullScreen.drawFrame(d, theme, mode, this.frame, true, look.isBarsOnly());
        }
        // The theme's title font when the title fits in it, else the text font.
        Box titleAt = at(titleBox());
        TitleFont titleFont = theme.frame().titleFont();
        // The title font is used when the title fits in it, else plain text when that fits, else
        // text cut to the width.
        if (titleFont != null && titleFont.width(title) <= titleAt.w()) {
            titleFont.draw(d, title, titleAt.x(), titleAt.y() + (titleAt.h() - titleFont.capHeight() + 1) / 2, p.text());
        } else if (TextMeasure.width(title) <= titleAt.w()) d.textIn(title, titleAt, p.text());
        else d.textFit(title, titleAt.x(), titleAt.y(), titleAt.w(), p.text());

        if (!railOn) return;
        IconArt badgeArt = shownBadge();
        if (badgeArt != null && badgeArt.width() > 0) {
            badgeArt.draw(d, left + railX + (railW - badgeArt.width()) / 2,
                badgeY + (BADGE_H - badgeArt.height()) / 2, p.text(), 1);
        }
        // Rule between the rail and the rows.
        int rule = Shapes.alpha(p.textFaint(), 96);
        // A 1-pixel line just right of the rail, running the body's height.
        d.fill(left + railX + railW + 1, top + bodyY, left + railX + railW + 2, top + bodyBottom, rule);
        if (!footer.isEmpty()) {
            Box foot = at(footerBox());
            d.textFit(footer, foot.x(), foot.y(), foot.w(), p.textFaint());
        }
    }

    /** The translation of {@code key}, or {@code fallback} formatted with
     *  {@code args} when there is none. */
    private String word(String key, String fallback, Object... args) {
        // With no Words, or a translation that comes back as the key itself, the fallback is used.
        // Locale.ROOT keeps number formatting the same everywhere.
        String text = words == null ? key : words.get(key, args);
        return text != null && !text.equals(key) ? text : String.format(Locale.ROOT, fallback, args);
    }

    /** Dimmed value text, right-aligned left of the reset column, for
     *  {@link #status}. */
    static final class StatusText extends BaseComponent {
        static final int RESET_COLUMN = 22;
        private final Supplier<String> value;

        StatusText(Box box, Supplier<String> value) { super(box); this.value = value; }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            String text = value.get();
            if (text == null || text.isEmpty()) return;
            // The room excludes the reset column and never drops below 1.
            int room = Math.max(1, w - StatusText.RESET_COLUMN);
            String shown = TextMeasure.draw().ellipsize(text, room);
            Palette p = theme.palette();
            // Dimmed further while the row is inactive.
            d.text(shown, x + room - d.width(shown), y + (h - 8) / 2,
                active() ? p.textSoft() : p.disabledText());
        }
    }

    /**
     * Several widgets laid out left to right as one control, each vertically
     * centred, passing input to the part under the pointer or the focused part.
     */
    static final class Strip extends BaseComponent {
        private static final int GAP = 3;
        private final List<BaseComponent> parts = new ArrayList<>();

        Strip(Box box) { super(box); }

        <W extends BaseComponent> W add(W part) { parts.add(part); return part; }

        @Override
        void words(Words words) { super.words(words); parts.forEach(part -> part.words(words)); }

        /** Positions the parts from the strip's current place. */
        private void place() {
            // The parts are placed again on every render and input, because the strip may be moved
            // after it is built, as moveTo does for every widget.
            int x = this.x;
            for (BaseComponent part : parts) {
                part.x = x;
                part.y = y + (h - part.h) / 2;
                // Parts follow the strip's active state.
                part.active(active());
                x += part.w + GAP;
            }
        }

        @Override
        protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
            place();
            // An unfocused strip clears focus from all its parts.
            if (!focused()) parts.forEach(part -> part.focused(false));
            for (BaseComponent part : parts) part.draw(d, theme, mx, my, delta);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            place();
            // Focus moves to the part clicked.
            for (BaseComponent part : parts)
                part.focused(focused() && part.visible() && part.active()
                    && part.takesFocus() && part.isOver(mx, my));
            // The click goes to the first visible part that takes it.
            for (BaseComponent part : parts)
                if (part.visible() && part.mouseClicked(mx, my, button)) return true;
            return false;
        }

        /**
         * The strip can take focus when any part can.
         */
        @Override
        protected boolean takesFocus() { return parts.stream().anyMatch(BaseComponent::takesFocus); }

        @Override
        public boolean keyPressed(InputKey key, boolean shift) {
            for (BaseComponent part : parts)
                if (part.focused() && part.keyPressed(key, shift)) return true;
            return false;
        }

        @Override
        protected boolean capturesKeys() { return parts.stream()
            .anyMatch(part -> part.focused() && part.capturesKeys()); }

        @Override
        public boolean keyCaptured(KeyPress key) {
            // Captured keys go only to a focused part that captures keys.
            for (BaseComponent part : parts)
                if (part.focused() && part.capturesKeys() && part.keyCaptured(key)) return true;
            return false;
        }

        @Override
        public boolean keyReleasedCaptured(KeyPress key) {
            for (BaseComponent part : parts)
                if (part.focused() && part.keyReleasedCaptured(key)) return true;
            return false;
        }

        @Override
        public boolean charTyped(int codepoint) {
            for (BaseComponent part : parts)
                if (part.focused() && part.charTyped(codepoint)) return true;
            return false;
        }

        @Override
        public boolean mouseReleased(double mx, double my, int button) {
            // Every part hears the release, so a drag begun in one ends there.
            boolean any = false;
            for (BaseComponent part : parts) any |= part.mouseReleased(mx, my, button);
            return any;
        }

        @Override
        public List<String> tooltipAt(double mx, double my) {
            place();
            for (BaseComponent part : parts)
                if (part.visible() && part.isOver(mx, my))
                    return part.tooltipAt(mx, my);
            return null;
        }

        @Override
        public Box tooltipAvoids(double mx, double my) {
            return tipBox(mx, my, false);
        }

        @Override
        public Box tooltipRoom(double mx, double my) {
            return tipBox(mx, my, true);
        }

        private Box tipBox(double mx, double my, boolean room) {
            place();
            for (BaseComponent part : parts)
                if (part.visible() && part.isOver(mx, my))
                    return part.tooltipBox(mx, my, room);
            return null;
        }

        @Override
        public List<BaseComponent> stops() {
            place();
            List<BaseComponent> out = new ArrayList<>();
            for (BaseComponent part : parts) out.addAll(part.stops());
            return out;
        }

        @Override
        public void tick() { parts.forEach(BaseComponent::tick); }
    }


}
