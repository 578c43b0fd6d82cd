package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.showcase.Showcase.Category;
import dev.jalvatia.minuit.internal.showcase.Showcase.Entry;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.widget.CopyFieldComponent;
import dev.jalvatia.minuit.widget.ListComponent;
import dev.jalvatia.minuit.widget.PanelComponent;
import dev.jalvatia.minuit.widget.ScrollComponent;
import dev.jalvatia.minuit.widget.SideRailComponent;

import java.util.List;
import java.util.function.Consumer;

/**
 * The showcase frame, a {@link PanelComponent}: a frame and header from the
 * theme, an icon rail of categories along the panel's left edge, the scene
 * list and the live scene (or the home cards on the start page), and an
 * info line with a copy field for the scene's page.
 */
public final class ShowcasePanel extends PanelComponent {

    public static final String HOME = "home";

    private static final int RAIL = 18;
    private static final int LIST_MIN = 84;
    private static final int ROW_H = 14;
    private static final int GAP = 6;
    private static final int HEAD = 28;   // top of the body, below the header
    private static final int FOOT = 32;   // the info row's band

    private final int pw;
    private final int ph;
    private final Entry entry;       // null on home
    private final Category category;
    private final Box list;          // scene list column, null on home
    private final Box live;          // the scene or the home stage
    private final Box info;          // the class name and sentence, left of the copy field

    /**
     * A place's page: the full-screen panel when {@link ScreenScenes} has one
     * for the place, the showcase panel otherwise.
     */
    public static PanelComponent page(Words words, Theme theme, int screenWidth, int screenHeight,
                                      String place, Consumer<String> open, Runnable back) {
        // A full-screen page takes precedence over the showcase panel. World tags are switched off
        // for it, and its home action reopens the start page.
        PanelComponent full = ScreenScenes.fullScreen(place, words, theme, screenWidth, screenHeight,
            () -> open.accept(HOME), back);
        if (full != null) {
            ScreenScenes.tags(false);
            return full;
        }
        return new ShowcasePanel(words, theme, screenWidth, screenHeight, place, open, back);
    }

    /**
     * Width of the scene list: the longest name plus padding, clamped
     * between {@link #LIST_MIN} and half the panel.
     */
    static int listWidth(int pw) {
        int name = 0;
        for (Entry e : Showcase.ENTRIES) name = Math.max(name, TextMeasure.width(e.name()));
        // This measures all entries, not just this category, so the list keeps one width across
        // pages. pw is at least 300, so half of it never drops under LIST_MIN. A longest name 100
        // px wide gives 100 + 20 = 120.
        return Math.max(LIST_MIN, Math.min(pw / 2, name + 4 + 4 + GAP + GAP));
    }

    private int copyWidth(String url) {
        int button = Math.max(TextMeasure.width(words.get("minuit.copy.action")),
                              TextMeasure.width(words.get("minuit.copy.done"))) - 1 + 12;
        // The button is sized for the wider of its two labels, so one width fits either. A 150-px
        // url with a 40-px label gives 150 - 1 + 8 + 51 + 1 = 209.
        return TextMeasure.width(url) - 1 + 8 + button + 1;
    }

    private String label() {
        return entry == null ? "minuit 3.0.1" : entry.className();
    }

    public ShowcasePanel(Words words, Theme theme, int screenWidth, int screenHeight,
                         String place, Consumer<String> open, Runnable back) {
        super(theme, words, left(screenWidth), top(screenHeight));
        pw = width(screenWidth);
        ph = height(screenHeight);

        entry = Showcase.entry(place);
        category = entry == null ? Showcase.Category.HOME : entry.category();
        McScenes.words = words;
        // Only the world-tags scene shows block markers.
        ScreenScenes.tags("worldtag/near".equals(place));

        // On the start page, back leaves the showcase; on a scene, it returns to the start page.
        addBack(entry == null ? back : () -> open.accept(HOME));
        addRail(open);

        Box body = at(new Box("body", 8, HEAD, pw - 16, ph - HEAD - FOOT));

        String url = entry == null ? Showcase.SITE : entry.url();
        // The copy field gives way so the label keeps its room. The info box takes what is left
        // between its 10-px inset and an 8-px gap before the field.
        int copyW = Math.min(copyWidth(url), pw - 28 - TextMeasure.width(label()));
        info = at(new Box("info", 10, ph - FOOT + 4, pw - 20 - copyW - 8, 22));
        add(new CopyFieldComponent(at(new Box("page", pw - 8 - copyW, ph - FOOT + 7, copyW, 16)), url));

        // A null list marks the start page, and drawBackground frames the list and live areas only
        // when it is set.
        if (entry == null) {
            list = null;
            live = body;
            addHome(body, open);
        } else {
            int listW = listWidth(pw);
            list = new Box("scenes", body.x(), body.y(), listW, body.h());
            live = new Box("live", body.x() + listW + GAP, body.y(), body.w() - listW - GAP, body.h());
            addScene(open);
        }
    }

    /** Page width for a screen, clamped between 300 and 480. */
    public static int width(int screenWidth) {
        // This keeps 18 + 12 px free: a 427-wide screen gives 397, and 600 gives 480. Below 330
        // the width stays 300, which is more than the room left.
        return Math.max(300, Math.min(480, screenWidth - 18 - 12));
    }

    /** Page height for a screen, clamped between 200 and 320. */
    public static int height(int screenHeight) {
        // Screens under 212 keep 200, so top() goes negative; 150 gives -25.
        return Math.max(200, Math.min(320, screenHeight - 12));
    }

    /** The page's left edge: centred, shifted right by half the rail. */
    public static int left(int screenWidth) {
        // A 427-wide screen gives (427 - 397 + 18) / 2 = 24.
        return (screenWidth - width(screenWidth) + 18) / 2;
    }

    /** The page's top edge: centred vertically. */
    public static int top(int screenHeight) {
        return (screenHeight - height(screenHeight)) / 2;
    }

    @Override public int width() { return pw; }
    @Override public int height() { return ph; }

    private void addRail(Consumer<String> open) {
        SideRailComponent rail = add(new SideRailComponent(bounds(), SideRailComponent.Edge.LEFT));
        for (Category c : Category.values()) {
            String tip = words.get(c.nameKey());
            Runnable go = () -> open.accept(c == Category.HOME ? HOME
                : Showcase.of(c).get(0).id());
            if (c.art() != null) rail.action(c.art(), tip, go);
            else rail.action(c.icon(), tip, go);
        }
        // Selection is by ordinal. That matches the rail index only because the actions are added
        // in Category.values() order.
        rail.selected(category.ordinal(), true);
    }

    private void addHome(Box body, Consumer<String> open) {
        ScrollComponent scroll = add(new ScrollComponent(body));
        scroll.step(20);
        scroll.bottomRoom(4); // a little room under the last row
        int usable = body.w() - 6 - 2; // room for the scroll bar on the right
        int cardW = 172;
        // Cards are 172 px wide with GAP between them, and each card drops into the shortest
        // column, with ties going left. With pw 480 the body is 464 wide and usable is 456, so
        // cols is 462 / 178 = 2. The pair is then shifted right by (456 - 350) / 2 = 53 px to
        // centre it.
        int cols = Math.max(1, (usable + GAP) / (cardW + GAP));
        int x0 = body.x() + Math.max(0, (usable - (cols * cardW + (cols - 1) * GAP)) / 2);
        int[] heights = new int[cols];
        for (String[] card : Showcase.HOME) {
            SiteScenes.Stage stage = SiteScenes.home(card[0], theme);
            // Cards that SiteScenes cannot fill are skipped and take no column space.
            if (stage == null) continue;
            int col = 0;
            for (int i = 1; i < cols; i++) if (heights[i] < heights[col]) col = i;
            Box box = new Box(card[0], x0 + col * (cardW + GAP),
                body.y() + 2 + heights[col], Math.min(stage.w, usable), stage.h);
            String target = card[1];
            // A null target gives a card that opens nothing.
            scroll.add(new StageView(box, stage, target == null ? null : () -> open.accept(target)));
            heights[col] += stage.h + GAP;
        }
    }

    private void addScene(Consumer<String> open) {
        ListComponent<Entry> rows = add(new ListComponent<>(
            new Box("scenes", list.x() + 2, list.y() + 3, list.w() - 4, list.h() - 6),
                ROW_H, ShowcasePanel::row, (Entry picked) -> open.accept(picked.id())))
            .deselectOnEmpty(false); // the page's entry stays selected on a click on empty space
        rows.setItems(Showcase.of(category));
        rows.selected(entry);
        SiteScenes.Stage stage = SiteScenes.stage(entry.id(), theme, false);
        if (stage != null) {
            add(new StageView(new Box("stage", live.x() + 4, live.y() + 4, live.w() - 8, live.h() - 8),
                stage, null));
        }
    }

    private static void row(Draw d, Theme theme, Entry e, Box row, boolean hovered, boolean selected) {
        Palette p = theme.palette();
        int ink = selected ? Shapes.textFor(p, p.primaryText(), p.primary())
            : hovered ? Shapes.textOn(p, p.raised()) : p.text();
        d.textFit(e.name(), row.x() + 4, row.y() + 3, row.w() - 6 - 6, ink);
    }

    @Override public java.util.List<String> tooltipAt(double mx, double my) {
        java.util.List<String> tip = super.tooltipAt(mx, my);
        // Child tooltips win. The class name and sentence show only on scene pages, and only over
        // the info box.
        if (tip == null && entry != null && info.contains(mx, my)) {
            return java.util.List.of(entry.className(), entry.sentence());
        }
        return tip;
    }

    @Override
    protected void drawBackground(Draw d, int mx, int my) {
        Palette p = theme.palette();
        FrameStyle frame = theme.frame();
        frame.panel(d, p, left, top, pw, ph);
        // Header band across the top.
        Box header = at(new Box("header", 6, 6, pw - 12, 18));
        frame.header(d, p, header.x(), header.y(), header.w(), header.h());
        // The title, then the category name in softer ink on the same line.
        String title = words.get("minuit.demo.title");
        int tx = left + titleX(), ty = top + 10;
        d.text(title, tx, ty, p.text());
        d.textFit(words.get(category.nameKey()), tx + d.width(title) + 8, ty,
                  pw - 14 - titleX() - d.width(title) - 8, p.textSoft());
        if (list != null) { // scene pages frame the list and the live area
            frame.section(d, p, list.x(), list.y(), list.w(), list.h());
            frame.section(d, p, live.x(), live.y(), live.w(), live.h());
        }
        d.textFit(label(), info.x(), info.y(), info.w(), p.text());
        if (entry != null) {
            d.textFit(entry.sentence(), info.x(), info.y() + ROW_H - 3, info.w(), p.textSoft());
        }
    }
}
