package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialogue panel: a framed body with a name plate for the speaker and an
 * optional portrait, either a stamped {@link IconArt} or a downloaded
 * {@link AsyncImage} skin. The text reveals itself at {@link #reveal(int)}
 * characters per second ({@code 0} shows it whole); once it is full a caret
 * blinks, and the player advances reveal → next page →
 * {@link #choice(String, Runnable) choices} → the continue callback.
 *
 * <p>Choices are rows: the lit row wears a {@code NEXT} arrow, and the
 * digits {@code 1}–{@code 9} lead the words and choose the row when typed.
 * {@link #seen(int, boolean) Seen} choices dim to the soft ink, disabled
 * ones go faint and show their reason as a tooltip, and a truncated label
 * shows in full as a tooltip. Each choice may lead with an
 * {@linkplain ItemArt item} art. {@link #tail(SurfaceSide, int)} adds a
 * tail on the top or bottom edge and {@link #speakerSide(SurfaceSide)}
 * mirrors the plate and portrait to the right.
 *
 * <p>Experimental; it may change or be removed.
 */
@Incubating
public class DialogueComponent extends BaseComponent {

    /** Height of one text line. */
    public static final int LINE = 10;

    /** Height of one choice row. */
    public static final int CHOICE_H = 12;

    /** How far the speech tail reaches out of the body. */
    public static final int TAIL = 4;

    /** The portrait cartouche's side. */
    static final int PORTRAIT = 20;

    /** Inset of text, portrait and choices from the frame. */
    static final int PAD = 6;

    /** Height of the name tab. */
    static final int NAME_H = LINE + 1;

    private static final int NAME_GAP = 3;
    private static final int CHOICE_GAP = 3;
    private static final int ARROW_W = 7;
    private static final int KEY_W = 6;
    private static final int COLUMN_GAP = 3;
    private static final int BLINK_MS = 400;
    /** Default for {@link #keepLines(int)}. */
    static final int DEFAULT_KEEP_LINES = 2;

    /** The form feed: an explicit page break in the text. Pagination
     *  splits on it, so it is never drawn. */
    public static final char PAGE_BREAK = '\f';

    /**
     * One choice row. The label is never null; seen and off only change how it looks and whether
     * it can be chosen, never its position.
     */
    private static final class Choice {
        final IconArt icon;
        final String label;
        final Runnable action;
        boolean seen;
        boolean off;
        List<String> reason = List.of();

        Choice(IconArt icon, String label, Runnable action) {
            this.icon = icon;
            // A null label becomes empty, so measuring and ellipsizing never see null.
            this.label = label == null ? "" : label;
            this.action = action;
        }
    }

    private String speaker = "";
    private IconArt portrait;
    private AsyncImage portraitSkin;
    private String text = "";
    private int charsPerSecond;
    private Runnable onContinue;
    private final List<Choice> choices = new ArrayList<>();

    /**
     * One empty page from the start, so pages.get(page) works before the first lay().
     */
    private List<List<String>> pages = List.of(List.of());
    /**
     * The text is never null, so the first lay() always paginates.
     */
    private String laidText;
    private int laidWidth = -1;
    private int laidPerPage = -1;
    private int keepLines = DEFAULT_KEEP_LINES;
    private int laidKeep = -1;
    private int laidFont = -1;
    private boolean fixedPages;
    private boolean laidFixed;
    private final ScrollBar scroll = new ScrollBar();
    private Class<?> laidBy;
    private Draw measure;

    private int page;
    private long revealAt;
    /**
     * The reveal counts as finished until restartReveal() starts one.
     */
    private boolean revealDone = true;
    private int cursor = -1;
    private int hoverChoice = -1;

    private SurfaceSide tailEdge;
    private int tailX;
    private boolean speakerRight;

    @Incubating
    public DialogueComponent(Box box) {
        super(box);
    }

    /** The speaker's name, shown on the tab (empty hides the tab). */
    @Incubating
    public DialogueComponent speaker(String name) {
        this.speaker = name == null ? "" : name;
        return this;
    }

    /** A stamped portrait in the cartouche; replaces any
     *  {@link #skin(AsyncImage) skin}. */
    @Incubating
    public DialogueComponent picture(IconArt art) {
        this.portrait = art;
        this.portraitSkin = null;
        return this;
    }

    /** A downloaded skin's face in the cartouche, painted the way
     *  {@link AvatarComponent} paints it; replaces any
     *  {@link #picture(IconArt) picture}. */
    @Incubating
    public DialogueComponent skin(AsyncImage skin) {
        this.portraitSkin = skin;
        this.portrait = null;
        return this;
    }

    /** Joins the panel to its speaker with a tail on the top or bottom
     *  edge at the given x, the tip clamped away from the corners; any
     *  other side removes the tail. */
    @Incubating
    public DialogueComponent tail(SurfaceSide edge, int anchorX) {
        // LEFT, RIGHT and null all clear the tail. bodyY() and bodyBottom() only give up TAIL
        // pixels for TOP or BOTTOM.
        tailEdge = edge == SurfaceSide.TOP || edge == SurfaceSide.BOTTOM ? edge : null;
        tailX = anchorX;
        return this;
    }

    /** The portrait and plate mirror to the right for a right speaker. */
    @Incubating
    public DialogueComponent speakerSide(SurfaceSide side) {
        this.speakerRight = side == SurfaceSide.RIGHT;
        return this;
    }

    /** The text; changing it goes back to the first page and restarts the
     *  reveal. Newlines break paragraphs, {@link #PAGE_BREAK} breaks
     *  pages. */
    @Incubating
    public DialogueComponent text(String text) {
        String next = text == null ? "" : text;
        // Setting the same text again keeps the current page, scroll and reveal.
        if (next.equals(this.text)) return this;
        this.text = next;
        return restart();
    }

    /** Back to the first page, scrolled to the top, with the reveal
     *  restarted. */
    @Incubating
    public DialogueComponent restart() {
        page = 0;
        scroll.offset(0);
        restartReveal();
        return this;
    }

    @Incubating
    public String text() {
        return text;
    }

    /** Characters revealed per second; {@code 0} shows the page whole,
     *  as do reduced motion and {@link MotionStyle#NONE}. */
    @Incubating
    public DialogueComponent reveal(int charsPerSecond) {
        // Negative speeds clamp to 0, which shows the page whole.
        this.charsPerSecond = Math.max(0, charsPerSecond);
        restartReveal();
        return this;
    }

    /** The fewest lines of a paragraph kept on each side of a page break
     *  that lands inside it: the break moves up until both sides hold this
     *  many, or to the paragraph's start. Pages shorter than three lines
     *  are cut greedily, and {@code keepLines(1)} turns the balancing
     *  off. */
    @Incubating
    public DialogueComponent keepLines(int lines) {
        // Values below 1 clamp to 1, which turns the balancing off in cut().
        this.keepLines = Math.max(1, lines);
        lay();
        return this;
    }

    /** Only {@link #PAGE_BREAK} splits pages; each page shows
     *  {@link #linesPerPage()} lines at a time and scrolls through the
     *  rest, with a bar on the right edge. */
    @Incubating
    public DialogueComponent fixedPages(boolean on) {
        this.fixedPages = on;
        lay();
        return this;
    }

    /** Called on the click or key that advances past the last page when
     *  there are no choices. */
    @Incubating
    public DialogueComponent onContinue(Runnable onContinue) {
        this.onContinue = onContinue;
        return this;
    }

    /** A choice row; its action runs when chosen and does not advance
     *  the page — follow with {@link #text(String)} to speak on. */
    @Incubating
    public DialogueComponent choice(String label, Runnable action) {
        return choice(null, label, action);
    }

    /** A choice row leading with an art tile, drawn by {@link ItemArt}. */
    @Incubating
    public DialogueComponent choice(IconArt icon, String label, Runnable action) {
        choices.add(new Choice(icon, label, action));
        return this;
    }

    @Incubating
    public DialogueComponent clearChoices() {
        choices.clear();
        cursor = -1;
        return this;
    }

    @Incubating
    public int choiceCount() {
        return choices.size();
    }

    /** Mark a choice as seen; seen choices dim to the soft ink. */
    @Incubating
    public DialogueComponent seen(int index, boolean seen) {
        if (index >= 0 && index < choices.size()) choices.get(index).seen = seen;
        return this;
    }

    /** Disable a choice; the row stays but cannot be chosen, and its
     *  tooltip shows the reason. */
    @Incubating
    public DialogueComponent disabled(int index, boolean on, String... reason) {
        if (index >= 0 && index < choices.size()) {
            Choice c = choices.get(index);
            c.off = on;
            // The reason is kept only while disabled. List.of rejects a null element, so a null
            // among the reasons throws.
            c.reason = on && reason != null ? List.of(reason) : List.of();
        }
        return this;
    }

    @Override
    public DialogueComponent active(boolean active) {
        super.active(active);
        return this;
    }

    @Override
    public DialogueComponent tooltip(String... lines) {
        super.tooltip(lines);
        return this;
    }

    // --- derivation ---

    /** Which page is showing. */
    @Incubating
    public int page() {
        lay();
        return page;
    }

    @Incubating
    public int pageCount() {
        lay();
        return pages.size();
    }

    /** Is the page still revealing itself? Advancing completes it. */
    @Incubating
    public boolean revealing() {
        lay();
        if (revealDone) return false;
        if (charsPerSecond <= 0 || still()) {
            revealDone = true;
            return false;
        }
        // Characters shown so far, from the milliseconds since the reveal began. For example, 1500
        // ms at 20 per second gives 1500 * 20 / 1000 = 30. Once the page's total is reached,
        // revealDone stays set until restartReveal().
        long shown = (clock().getAsLong() - revealAt) * charsPerSecond / 1000L;
        if (shown >= pageChars()) revealDone = true;
        return !revealDone;
    }

    /** Are the choices live — the last page, fully revealed and scrolled
     *  to its end? */
    @Incubating
    public boolean choosing() {
        lay();
        // On a fixed page the scroll must also be at its end, so choices never go live while lines
        // are still hidden below.
        return !choices.isEmpty()
                && page == pages.size() - 1
                && !revealing()
                && scroll.offset() >= scroll.max();
    }

    /** The cursored choice, {@code -1} for none. */
    @Incubating
    public int cursor() {
        return cursor;
    }

    /** Finish the reveal, scroll on, turn the page, or run the continue
     *  callback — whichever comes first. */
    @Incubating
    public boolean advance() {
        lay();
        // The order here is the order of a press: finish the reveal, then scroll, then turn the
        // page, then continue. Each press does only one of these.
        if (revealing()) {
            revealDone = true;
            return true;
        }
        if (scroll.offset() < scroll.max()) {
            // Scrolls a whole view's worth of lines.
            scroll.offset(scroll.offset() + linesPerPage());
            return true;
        }
        // A new page starts at the top with a fresh reveal.
        if (page < pages.size() - 1) {
            page++;
            scroll.offset(0);
            restartReveal();
            return true;
        }
        // With choices present the last page never continues; only choose() moves on.
        if (choices.isEmpty() && onContinue != null) {
            onContinue.run();
            return true;
        }
        return false;
    }

    /** Pick a choice: its action runs and the page does not turn. */
    @Incubating
    public boolean choose(int index) {
        // The cursor moves to the chosen row before the action runs. The action may replace the
        // text or the choices.
        if (active() && choosing() && index >= 0 && index < choices.size() && !choices.get(index).off) {
            cursor = index;
            click();
            Runnable action = choices.get(index).action;
            if (action != null) action.run();
            return true;
        }
        return false;
    }

    private void restartReveal() {
        revealAt = clock().getAsLong();
        // With no speed or with still motion, the page is complete at once.
        revealDone = charsPerSecond <= 0 || still();
    }

    private boolean still() {
        return reducedMotion() || motion() == MotionStyle.NONE;
    }

    private int pageChars() {
        int n = 0;
        // Guards against a page index past the end before lay() has clamped it.
        for (String line : pages.get(Math.min(page, pages.size() - 1))) n += line.length();
        return n;
    }

    // --- geometry ---

    private boolean hasPortrait() {
        return portrait != null || portraitSkin != null;
    }

    private int portraitRoom() {
        return hasPortrait() ? 25 : 0;
    }

    private int textLeft() {
        // A mirrored speaker parks its cartouche on the right instead.
        return x + PAD + (speakerRight ? 0 : portraitRoom());
    }

    private int textRight() {
        return x + w - PAD - (speakerRight ? portraitRoom() : 0);
    }

    /** Top of the body, below a tail on the top edge. */
    private int bodyY() {
        return y + (tailEdge == SurfaceSide.TOP ? TAIL : 0);
    }

    private int bodyBottom() {
        return y + h - (tailEdge == SurfaceSide.BOTTOM ? TAIL : 0);
    }

    private int textTop() {
        return bodyY() + PAD + (speaker.isEmpty() ? 0 : NAME_H + NAME_GAP);
    }

    private int choicesTop() {
        int fromBottom = bodyBottom() - PAD - choices.size() * choiceH();
        // Rows under a portrait stay below the cartouche.
        return hasPortrait() && !rowsBeside() ? Math.max(fromBottom, textTop() + PORTRAIT + CHOICE_GAP) : fromBottom;
    }

    /** Choice rows go beside the portrait rather than under it when they
     *  would not fit below the cartouche. */
    private boolean rowsBeside() {
        // For example, with textTop 20, the cartouche plus gap reaches 20 + 20 + 3 = 43. Three
        // 12-pixel rows then end at 79, which is past a bodyBottom of 70, so the rows go beside
        // the portrait.
        return hasPortrait() && textTop() + PORTRAIT + CHOICE_GAP + choices.size() * choiceH() > bodyBottom();
    }

    /** Left edge of the choice rows — past the cartouche when beside it,
     *  mirrored for a right speaker. */
    private int rowX() {
        return x + PAD + (rowsBeside() && !speakerRight ? portraitRoom() : 0);
    }

    private int rowW() {
        return w - 2 * PAD - (rowsBeside() ? portraitRoom() : 0);
    }

    private int textBottom() {
        return choices.isEmpty() ? bodyBottom() - PAD : choicesTop() - CHOICE_GAP;
    }

    /** The choice-row height: taller when any choice wears item art. */
    int choiceH() {
        for (Choice c : choices) {
            // A single item-art choice makes every row 18 tall, keeping all rows the same height
            // for choiceAt().
            if (c.icon != null && ItemArt.isItem(c.icon)) return 18;
        }
        return CHOICE_H;
    }

    /** The tile side a choice art wears: its own height, but never the
     *  row's whole height. */
    private int iconSide(IconArt icon) {
        // For example, a 16-tall art in 12-pixel rows is drawn at 10.
        return Math.min(icon.height(), choiceH() - 2);
    }

    /** The width of the icon column, zero when no choice wears art. */
    private int iconColumn() {
        int widest = 0;
        for (Choice c : choices) if (c.icon != null) widest = Math.max(widest, iconSide(c.icon));
        return widest == 0 ? 0 : widest + COLUMN_GAP;
    }

    /** Offset of the choice words, past the arrow, the digit and the icon
     *  column. */
    private int wordsX() {
        return ARROW_W + KEY_W + COLUMN_GAP + iconColumn();
    }

    /** The lines one page keeps in view. */
    int linesPerPage() {
        // Each line takes LINE pixels except the last, which needs only 8. A 28-pixel area gives
        // (28 + 2) / 10 = 3 lines and a 27-pixel area gives 2. At least one line is always kept.
        return Math.max(1, (textBottom() - textTop() + LINE - 8) / LINE);
    }

    /** The most a {@linkplain #fixedPages(boolean) fixed} page scrolls. */
    int scrollRange() {
        lay();
        return scroll.max();
    }

    /** The text split into pages of wrapped lines, measured on the
     *  {@link TextMeasure} context draw. */
    static List<List<String>> paginate(String text, int width, int perPage) {
        return paginate(TextMeasure.draw(), text, width, perPage);
    }

    /** {@link #paginate(String, int, int)} on the given draw. */
    static List<List<String>> paginate(Draw measure, String text, int width, int perPage) {
        return paginate(measure, text, width, perPage, DEFAULT_KEEP_LINES);
    }

    /** {@link #paginate(Draw, String, int, int)} keeping at least
     *  {@code keep} lines of a paragraph together where it can. */
    static List<List<String>> paginate(Draw measure, String text, int width, int perPage, int keep) {
        return paginate(measure, text, width, perPage, keep, false);
    }

    /** Splits on {@link #PAGE_BREAK} and cuts each part into pages of at
     *  most {@code perPage} lines; with {@code fixed}, each part is a
     *  single page. Always at least one (possibly empty) page. */
    static List<List<String>> paginate(Draw measure, String text, int width, int perPage, int keep, boolean fixed) {
        List<List<String>> out = new ArrayList<>();
        // The -1 limit keeps empty parts between and after breaks; they are then skipped below.
        for (String part : text.split(String.valueOf(PAGE_BREAK), -1)) {
            // A part of nothing but newlines makes no page.
            String words = trimBreaks(part);
            if (words.isEmpty()) continue;
            // With fixed, the whole part is one page. start is 0 on that single pass, so start +
            // MAX_VALUE in cut() cannot overflow.
            out.addAll(cut(measure, words, width, fixed ? Integer.MAX_VALUE : perPage, keep));
        }
        // Text that is empty, or only breaks, still yields one empty page, so page 0 always
        // exists.
        if (out.isEmpty()) out.add(List.of());
        return out;
    }

    /** The part with its leading and trailing newlines stripped. */
    private static String trimBreaks(String part) {
        int from = 0;
        int to = part.length();
        while (from < to && part.charAt(from) == '\n') from++;
        while (to > from && part.charAt(to - 1) == '\n') to--;
        return part.substring(from, to);
    }

    /**
     * Wraps each paragraph and cuts the lines into pages of {@code perPage}.
     * A break inside a paragraph moves up to the first point that leaves at
     * least {@code keep} of its lines on each side, or to the paragraph's
     * start; if neither is found the full page stands.
     */
    private static List<List<String>> cut(Draw measure, String text, int width, int perPage, int keep) {
        List<String> lines = new ArrayList<>();
        List<Integer> first = new ArrayList<>();
        List<Integer> last = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            // A zero or negative width is passed as 1.
            List<String> wrapped = measure.wrapAll(paragraph, Math.max(1, width));
            int from = lines.size();
            lines.addAll(wrapped);
            // For each wrapped line, first holds the index of its paragraph's first line and last
            // holds the index just past its last line.
            for (int k = 0; k < wrapped.size(); k++) {
                first.add(from);
                last.add(from + wrapped.size());
            }
        }
        int n = lines.size();
        // Pages of fewer than three lines, and keep(1), cut greedily.
        boolean keeping = keep > 1 && perPage >= 3;
        List<List<String>> out = new ArrayList<>();
        int start = 0;
        while (start < n) {
            // end < n below guarantees first.get(e) and last.get(e) stay in range.
            int end = Math.min(n, start + perPage);
            if (keeping && end < n) {
                // Walks back from the full page. A paragraph boundary is always an acceptable cut.
                // If the walk finds nothing, the full page stands. Since e > start, every page
                // holds at least one line and the loop always advances.
                for (int e = end; e > start; e--) {
                    if (first.get(e).intValue() != first.get(e - 1)) {
                        end = e; // a paragraph boundary
                        break;
                    }
                    // Lines counted before the break stop at this page's start, for a paragraph
                    // that began on the previous page. For example, with perPage 5, keep 2 and one
                    // 6-line paragraph: e=5 leaves 5 before and 1 after, while e=4 leaves 4 and 2,
                    // so the page ends at 4.
                    int before = e - Math.max(start, first.get(e));
                    int after = last.get(e) - e;
                    if (before >= keep && after >= keep) {
                        end = e; // the split fits the keep
                        break;
                    }
                }
            }
            // Each page is its own copy, not a view of the shared line list.
            out.add(List.copyOf(lines.subList(start, end)));
            start = end;
        }
        return out;
    }

    private void lay() {
        // Seven pixels are held back for the scroll bar on fixed pages; the caret moves in by the
        // same amount.
        int width = textRight() - textLeft() - (fixedPages ? 7 : 0);
        int perPage = linesPerPage();
        // The live draw once rendered; the context draw before that.
        Draw m = measure != null ? measure : TextMeasure.draw();
        // The measure's class is part of the key, so a new draw re-lays
        // the pages.
        if (!text.equals(laidText) || width != laidWidth || perPage != laidPerPage
                || keepLines != laidKeep || fixedPages != laidFixed
                || laidFont != TextMeasure.fontGeneration() || laidBy != m.getClass()) {
            laidBy = m.getClass();
            laidText = text;
            laidWidth = width;
            laidPerPage = perPage;
            laidKeep = keepLines;
            laidFixed = fixedPages;
            laidFont = TextMeasure.fontGeneration();
            pages = paginate(m, text, width, perPage, keepLines, fixedPages);
            // A relay can yield fewer pages, so the page index is pulled back into range.
            page = Math.min(page, pages.size() - 1);
        }
        // Runs on every lay(), so the scroll range follows the current page and view height. Paged
        // mode has no scroll range.
        scroll.content(fixedPages ? pages.get(page).size() : 0, perPage);
    }

    /** Index of the line the {@code shown}-th character lands on, which
     *  the fixed-page scroll follows. */
    private static int lineAt(List<String> lines, long shown) {
        long left = shown;
        for (int i = 0; i < lines.size(); i++) {
            if (left <= lines.get(i).length()) return i;
            left -= lines.get(i).length();
        }
        return Math.max(0, lines.size() - 1);
    }

    private int choiceAt(double mx, double my) {
        if (!choosing() || mx < rowX() || mx >= rowX() + rowW()) return -1;
        int top = choicesTop();
        if (my < top) return -1;
        // my is at least top here, so the index is never negative.
        int i = (int) ((my - top) / choiceH());
        return i < choices.size() ? i : -1;
    }

    // --- the card ---

    @Override
    protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
        this.measure = d;
        lay();
        Palette p = t.palette();
        FrameStyle frame = t.frame();
        int top = bodyY(), right = x + w;
        frame.panel(d, p, x, top, w, bodyBottom() - top);
        if (tailEdge != null) {
            // The tip stays PAD + TAIL from each corner. With x 0 and w 100, anchors clamp to
            // 10..89.
            int tip = Math.max(x + PAD + TAIL, Math.min(right - PAD - TAIL - 1, tailX));
            boolean down = tailEdge == SurfaceSide.BOTTOM;
            frame.tail(d, p, tip, down ? bodyBottom() - 1 : top, TAIL, down);
        }
        int ink = active() ? p.text() : p.textFaint();
        int faint = p.textFaint();

        // The name tab: a little plate hanging off the top shoulder.
        if (!speaker.isEmpty()) {
            int room = w - 2 * PAD - 8;
            String name = d.ellipsize(speaker, Math.max(0, room));
            int nw = d.width(name) + 7;
            int nx = speakerRight ? right - PAD - nw : x + PAD;
            frame.plate(d, p, nx, top + PAD, nw, NAME_H,
                    active() ? p.primary() : FormLook.disabledFace(p), 0);
            d.text(name, nx + 4, top + PAD + 1 + 1,
                    active() ? p.primaryText() : p.disabledText());
        }

        // The portrait cartouche: a skin's face, or the stamped art.
        if (hasPortrait()) {
            int px = speakerRight ? right - PAD - PORTRAIT : x + PAD;
            int py = textTop();
            frame.well(d, p, px, py, PORTRAIT, PORTRAIT, false);
            if (portraitSkin != null) {
                AvatarComponent.paint(d, t, AvatarComponent.initialsOf(speaker),
                        AvatarComponent.faceOf(p, speaker), portraitSkin, active(), px + 2, py + 2, PORTRAIT - 4);
            } else
                ItemArt.fit(d, p, portrait, px + 2, py + 2, PORTRAIT - 4, ink, active());
        }

        boolean still = revealing();
        // Once the reveal is done, every character shows.
        long shown = still ? (clock().getAsLong() - revealAt) * charsPerSecond / 1000L : Long.MAX_VALUE;
        List<String> lines = pages.get(page);
        int tx = textLeft(), ty = textTop();
        int rows = fixedPages ? linesPerPage() : lines.size();
        if (still) {
            int writing = lineAt(lines, shown);
            if (writing >= scroll.offset() + rows) scroll.offset(writing - rows + 1);
        }
        int first = scroll.offset();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Lines scrolled out of view still use up their share of the shown characters.
            if (shown <= 0) break;
            if (i >= first && i < first + rows)
                d.text(shown >= line.length() ? line : line.substring(0, (int) shown), tx, ty + (i - first) * LINE, ink);
            shown -= line.length();
        }
        if (fixedPages) scroll.draw(d, t, ScrollBar.x(frame, textRight()), ty, textBottom() - ty, false);

        boolean more = scroll.offset() < scroll.max()
                || page < pages.size() - 1 || (choices.isEmpty() && onContinue != null);
        if (!still && more && active()) {
            // The caret blinks, or stays lit when motion is reduced.
            long now = clock().getAsLong();
            // At 400 ms per phase the caret is lit for 400 ms and dark for 400 ms.
            if (still() || now / BLINK_MS % 2 == 0) {
                IconArt mark = t.mark(Icon.CARET);
                mark.draw(d, textRight() - (fixedPages ? 7 : 0) - mark.width(), textBottom() - mark.height(), p.markInk(), 1f);
            }
        }

        // The choices: the lit row wears the tint and the arrow.
        hoverChoice = hovered ? choiceAt(mx, my) : -1;
        if (!choosing()) return;
        int rowsTop = choicesTop(), rx = rowX(), rw = rowW(), rowH = choiceH();
        int iconX = rx + ARROW_W + KEY_W + COLUMN_GAP;
        int wordsX = rx + wordsX();
        IconArt arrow = t.mark(Icon.NEXT);
        for (int i = 0; i < choices.size(); i++) {
            Choice c = choices.get(i);
            int ry = rowsTop + i * rowH;
            boolean live = active() && !c.off;
            // Lit when hovered, or when it holds the cursor while the
            // keyboard leads.
            boolean lit = live && (i == hoverChoice || keyboardOn() && i == cursor);
            if (lit) {
                frame.row(d, p, rx, ry, rw, rowH, RowLook.tint(p, 1f));
                arrow.draw(d, rx + 1 + (ARROW_W - 1 - arrow.width()) / 2,
                        ry + (rowH - arrow.height()) / 2, p.markInk(), 1f);
            }
            int rowInk = !live ? faint : c.seen ? p.textSoft() : ink;
            int textY = RowLook.textY(ry, rowH);
            // Only the first nine rows get a digit, matching the keys charTyped() accepts.
            if (i < 9) {
                String key = Integer.toString(i + 1);
                d.text(key, rx + ARROW_W + (KEY_W - (d.width(key) - 1)) / 2, textY, faint);
            }
            if (c.icon != null) {
                int side = iconSide(c.icon);
                ItemArt.fit(d, p, c.icon, iconX, ry + (rowH - side) / 2, side, rowInk, live);
            }
            int room = rx + rw - 2 - wordsX;
            d.text(d.ellipsize(c.label, Math.max(0, room)), wordsX, textY, rowInk);
        }
    }

    // --- surface ---

    @Override
    public List<String> tooltipAt(double mx, double my) {
        if (!visible() || !isOver(mx, my)) return null;
        int i = choiceAt(mx, my);
        if (i >= 0) {
            Choice c = choices.get(i);
            // A disabled choice shows its reason.
            if (c.off && !c.reason.isEmpty()) return c.reason;
            // A truncated label shows in full.
            int room = rowW() - wordsX() - 2;
            if (TextMeasure.width(c.label) > room) return List.of(c.label);
        }
        return super.tooltipAt(mx, my);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible() || !active() || button != 0 || !isOver(mx, my)) return false;
        int i = choiceAt(mx, my);
        if (i >= 0) {
            choose(i);
            return true;
        }
        // Any left click on the panel is consumed, even when advance() has nothing to do.
        advance();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (!visible() || !isOver(mx, my)) return false;
        lay();
        // With nothing to scroll the wheel is not consumed, so it passes on.
        if (scroll.max() == 0) return false;
        scroll.wheel(amount, 1);
        return true;
    }

    // --- keys ---

    @Override
    protected boolean navigable() {
        return active();
    }

    @Override
    protected void enter(boolean forward) {
        // Entering while the choices are up puts the cursor on the first
        // (or last) enabled row.
        if (choosing() && !enabled(cursor))
            cursor = step(forward ? -1 : choices.size(), forward ? 1 : -1);
    }

    private boolean enabled(int i) {
        return i >= 0 && i < choices.size() && !choices.get(i).off;
    }

    /** The next choosable row from {@code from} by {@code dir}, wrapping —
     *  {@code -1} when none is. */
    int step(int from, int dir) {
        int n = choices.size();
        for (int k = 1; k <= n; k++) {
            // floorMod wraps both ways, so from -1 going forward starts at row 0 and from the
            // count going back starts at the last row. With no choices the loop never runs and
            // nothing is divided by zero.
            int i = Math.floorMod(from + dir * k, n);
            if (enabled(i)) return i;
        }
        return -1;
    }

    @Override
    protected boolean activate() {
        if (!active()) return false;
        // Choose the cursored row, else place the cursor on the first
        // enabled row, else advance the text.
        if (choosing() && enabled(cursor)) return choose(cursor);
        if (choosing()) {
            int first = step(-1, 1);
            if (first >= 0) {
                cursor = first;
                return true;
            }
        }
        return advance();
    }

    @Override
    public boolean keyPressed(InputKey key, boolean shift) {
        if (!visible() || !active()) return false;
        lay();
        // A scrolling page: Home and End jump to its ends, and Up and Down
        // scroll a line unless the choices are up.
        boolean arrow = key == InputKey.UP || key == InputKey.DOWN;
        // Home subtracts the whole range and End adds it, reaching the top or the end from any
        // offset. Up and Down are left to the cursor once the choices are live.
        if (scroll.max() > 0 && (key == InputKey.HOME || key == InputKey.END || arrow && !choosing())) {
            scroll.offset(scroll.offset()
                    + switch (key) {
                        case UP -> -1;
                        case DOWN -> 1;
                        case HOME -> -scroll.max();
                        default -> scroll.max();
                    });
            return true;
        }
        // Up and Down move the cursor through the choices, wrapping.
        return switch (key) {
            case UP, DOWN -> {
                // Before the choices go live, Up and Down are still consumed if choices exist, so
                // they do not move focus away.
                if (!choosing()) yield !choices.isEmpty();
                // With no cursor, Down starts at the first enabled row and Up at the last.
                int from = cursor < 0 ? (key == InputKey.DOWN ? -1 : choices.size()) : cursor;
                int next = step(from, key == InputKey.DOWN ? 1 : -1);
                if (next < 0) yield false;
                cursor = next;
                yield true;
            }
            case ENTER, SPACE -> activate();
            default -> false;
        };
    }

    /**
     * '1' maps to row 0. choose() rejects rows past the end and rows while choosing() is false, so
     * such digits do nothing.
     */
    @Override
    public boolean charTyped(int codepoint) {
        // The digits 1–9 choose the matching row.
        if (visible() && active() && codepoint >= '1' && codepoint <= '9')
            return choose(codepoint - '1');
        return false;
    }

    // --- focus ---

    // While the choices are up, the focus ring rings the cursored row.
    @Override
    protected Box focusBox() {
        if (choosing() && cursor >= 0 && cursor < choices.size())
            return new Box("choice", rowX(), choicesTop() + cursor * choiceH(), rowW(), choiceH());
        return super.focusBox();
    }

}
