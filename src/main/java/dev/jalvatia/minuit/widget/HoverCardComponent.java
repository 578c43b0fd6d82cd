package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Glide;
import dev.jalvatia.minuit.Slide;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Picture;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Objects;

/**
 * A richer hover card for an anchor: a title, a {@linkplain #subtitle(String) subtitle line}
 * plus a {@linkplain #media(IconArt) media swatch} beside them, and wrapped body
 * {@linkplain #text(String) text}, drawn in its own top layer so it never paints under a
 * sibling. It is placed off the anchor by a {@linkplain #side(SurfaceSide) side}, an
 * {@linkplain #align(SurfaceAlign) along-axis alignment}, and an optional beak.
 * <p>
 * It is a {@code PanelComponent} child that glides on open and close, {@linkplain #isOpen() opens}
 * when the cursor stays on the anchor past {@link #delays(int, int) the delay}, and closes when
 * the cursor stays off both the anchor and the card past the close delay. It is <em>not</em> a
 * dialog: it takes no focus, a click on the card does not dismiss it, and the wheel is swallowed
 * while over it.
 * <p>
 * The anchor is either a widget or a fixed {@link Box} (for content that has no widget).
 */
public class HoverCardComponent extends BaseComponent {

	/**
	 * Inset kept between the card edge and its content on every side.
	 */
	private static final int PAD = 6;
	/** Stacked text line height. */
	private static final int LINE = 10;
	/**
	 * Glyph height; LINE - FONT_H is the trailing gap dropped after the last stacked line, so 3
	 * lines take 3 * 10 - 2 = 28 px.
	 */
	private static final int FONT_H = 8;
	/** Gap between the media column and the text beside it. */
	private static final int MEDIA_GAP = 5;
	/**
	 * Gap between the head and the body, counted only when both are present.
	 */
	private static final int TEXT_GAP = 3;
	private static final int OPEN_MS = 110;
	/**
	 * Slide distance handed to the glide offsets while it moves.
	 */
	private static final int SLIDE = 5;
	private static final int MIN_W = 40;
	/**
	 * Marks a dwell or linger timer that is not running.
	 */
	private static final long NEVER = -1L;

	private final PanelComponent host;
	private final SurfaceAnchor anchor;

	private String title = "";
	private String subtitle = "";
	private String text = "";
	private IconArt media;
	/** The card's preferred width; it narrows to fit the anchor's room but never exceeds it. */
	private int cardW = 150;
	private int openDelay = 400;
	private int closeDelay = 150;
	private Runnable onOpen, onClose;

	private Glide glide = new Glide(Slide.UP, OPEN_MS);
	/**
	 * shut holds the card closed until the cursor leaves the anchor; cursorByMouse records that
	 * the host cursor reached the anchor through a click, so it does not count as a keyboard ring.
	 */
	private boolean open, shut, cursorByMouse;
	private boolean dirty = true;
	private List<String> lines = List.of();
	/** Body lines that fit the placed height. */
	private int shownLines;
	/**
	 * Wanted height before placement; the placed height may be smaller.
	 */
	private int cardH;
	/**
	 * Start times on Redraw.quietClock of the dwell over the anchor and the linger away from it.
	 */
	private long overSince = NEVER, awaySince = NEVER;

	/** A card for a live component anchor (a button, a row). */
	public HoverCardComponent(BaseComponent anchor, PanelComponent host) {
		this(Objects.requireNonNull(anchor, "anchor"), null, host);
	}

	/** A card for a fixed on-screen region that has no widget to target. */
	public HoverCardComponent(Box anchor, PanelComponent host) {
		this(null, Objects.requireNonNull(anchor, "anchor"), host);
	}

	private HoverCardComponent(BaseComponent widget, Box box, PanelComponent host) {
		super(0, 0, 0, 0);
		this.host = Objects.requireNonNull(host, "host");
		this.anchor = new SurfaceAnchor(widget, box, host);
		// Start hidden with no glide, so nothing animates before the first open.
		glide.snap(false);
	}

	// ---------------------------------------------------------------------------------------------
	// Content.
	// ---------------------------------------------------------------------------------------------

	public HoverCardComponent title(String text) {
		this.title = text == null ? "" : text;
		dirty = true;
		return this;
	}

	public HoverCardComponent subtitle(String text) {
		this.subtitle = text == null ? "" : text;
		dirty = true;
		return this;
	}

	public HoverCardComponent text(String text) {
		this.text = text == null ? "" : text;
		dirty = true;
		return this;
	}

	public HoverCardComponent media(IconArt art) {
		this.media = art;
		dirty = true;
		return this;
	}

	public HoverCardComponent width(int px) {
		// Never narrower than MIN_W, even for a negative width.
		this.cardW = Math.max(MIN_W, px);
		dirty = true;
		return this;
	}

	/**
	 * The dwell before it opens and the linger before it closes, in milliseconds. A close delay
	 * lets the cursor cross the gap onto the card before the card is allowed to close.
	 */
	public HoverCardComponent delays(int openMs, int closeMs) {
		this.openDelay = Math.max(0, openMs);
		this.closeDelay = Math.max(0, closeMs);
		return this;
	}

	// ---------------------------------------------------------------------------------------------
	// Placement. The geometry is the shared SurfaceAnchor; this names the surface's config over it.
	// ---------------------------------------------------------------------------------------------

	public HoverCardComponent side(SurfaceSide side) {
		// A null side falls back to BOTTOM, and a null align below falls back to START.
		anchor.side = side == null ? SurfaceSide.BOTTOM : side;
		return this;
	}

	public HoverCardComponent align(SurfaceAlign align) {
		anchor.align = align == null ? SurfaceAlign.START : align;
		return this;
	}

	public HoverCardComponent gap(int px) {
		anchor.gap = Math.max(0, px);
		return this;
	}

	/** Whether to draw a beak pointing at the anchor. */
	public HoverCardComponent arrow(boolean show) {
		anchor.arrow = show;
		return this;
	}

	/** The on-screen region the card is placed within. */
	public HoverCardComponent area(Box area) {
		anchor.area = area;
		return this;
	}

	public HoverCardComponent onOpen(Runnable r) {
		this.onOpen = r;
		return this;
	}

	public HoverCardComponent onClose(Runnable r) {
		this.onClose = r;
		return this;
	}

	@Override
	public HoverCardComponent active(boolean active) { super.active(active); return this; }

	/** {@code true} while the card is open (including while it glides in). */
	public boolean isOpen() { return open; }

	// ---------------------------------------------------------------------------------------------
	// Inspection: where it ends up, which side it resolves to, and what fits the height.
	// ---------------------------------------------------------------------------------------------

	/** Where the card sits once placed. */
	Box cardBox() {
		layout();
		// A fresh Box, so the caller cannot move the placed card through it.
		return new Box("card", anchor.x, anchor.y, anchor.w, anchor.h);
	}

	/** The side the card resolves to once placed. */
	public SurfaceSide placedSide() { layout(); return anchor.placed; }

	/** {@code true} when a beak is drawn pointing at the anchor. */
	public boolean showsArrow() { layout(); return anchor.arrowAt >= 0; }

	/** The body lines that fit the placed height -- fewer than the text wraps to when height is cut. */
	int shownLines() { layout(); return shownLines; }

	/**
	 * Forces the card shut; it stays shut, even over the anchor, until the cursor leaves the
	 * anchor.
	 */
	public void close() {
		// Clearing overSince restarts the dwell; follow lifts shut only once the cursor is off the
		// anchor.
		shut = true; overSince = NEVER; setOpen(false);
	}

	// ---------------------------------------------------------------------------------------------
	// Open/close.
	// ---------------------------------------------------------------------------------------------

	private void setOpen(boolean on) {
		// Repeated calls do nothing, so onOpen and onClose fire once per real change.
		if (on == open) { return; }
		open = on;
		awaySince = NEVER;
		if (on) {
			// Re-wrap before opening because the anchor's room may have changed since the last
			// layout; the glide is built after layout because its direction comes from the placed
			// side.
			dirty = true;
			layout();
			glide = new Glide(anchor.slideFrom(), OPEN_MS);
			// Reduced motion shows or hides at once instead of gliding.
			if (reducedMotion()) { glide.snap(true); } else { glide.replay(); }
			if (onOpen != null) { onOpen.run(); }
		} else {
			if (reducedMotion()) { glide.snap(false); } else { glide.hide(); }
			if (onClose != null) { onClose.run(); }
		}
	}

	/** Being drawn at all -- stays true through the glide out, so the card lingers as it leaves. */
	private boolean drawn() {
		return open || glide.moving();
	}

	/** {@code true} when the widget anchor is focused or holds the keyboard cursor. */
	private boolean anchorRinged() {
		BaseComponent widget = anchor.widget();
		if (widget == null) { return false; }
		// Once the cursor leaves the widget the mouse flag resets, so a later keyboard arrival
		// rings it again.
		if (host.cursor() != widget) { cursorByMouse = false; }
		return widget.focused() || (host.cursor() == widget && !cursorByMouse);
	}

	/**
	 * Tracks the cursor: open once it rests on the anchor past the dwell, close once it stays
	 * off both the anchor and the card past the linger. It asks for a redraw while a delay is
	 * still running so the change happens on time under a still mouse.
	 */
	private void follow(int mx, int my) {
		long now = Redraw.quietClock();
		boolean live = active() && anchor.shown();
		boolean onAnchor = live && (anchor.contains(mx, my) || anchorRinged());
		// The card only counts while open, so resting where it would appear never opens it.
		boolean onCard = open && live && overCard(mx, my);
		boolean want = onAnchor || onCard;
		// Leaving the anchor lifts a forced shut.
		if (!onAnchor) { shut = false; }
		if (want && !shut) {
			awaySince = NEVER;
			if (overSince == NEVER) { overSince = now; }
			if (!open && now - overSince >= openDelay) { setOpen(true); }
			// While the dwell is still running, keep frames coming so it opens on time under a
			// still mouse.
			if (!open) { Redraw.ask(); }
		} else {
			overSince = NEVER;
			if (!open) { return; }
			// A hidden or inactive anchor, or a forced shut, closes at once without the linger.
			if (live && !shut) {
				if (awaySince == NEVER) { awaySince = now; }
				if (now - awaySince >= closeDelay) { setOpen(false); } else { Redraw.ask(); }
			} else {
				setOpen(false);
			}
		}
	}

	/** {@code true} while the point is inside the placed card. */
	private boolean overCard(double mx, double my) {
		// Half-open rect: the right and bottom edges are outside.
		return mx >= anchor.x && mx < anchor.x + anchor.w && my >= anchor.y && my < anchor.y + anchor.h;
	}

	// ---------------------------------------------------------------------------------------------
	// Layout.
	// ---------------------------------------------------------------------------------------------

	/** The media width plus its gap, or none with no media. */
	private int mediaW() {
		return media == null ? 0 : media.width() + MEDIA_GAP;
	}

	/** Height of the head: the title + subtitle column or the media, whichever is taller. */
	private int headH() {
		int lines = (title.isEmpty() ? 0 : 1) + (subtitle.isEmpty() ? 0 : 1);
		// Two lines give 2 * 10 - 2 = 18 px; the media wins when it is taller.
		int col = lines == 0 ? 0 : lines * LINE - (LINE - FONT_H);
		return Math.max(col, media == null ? 0 : media.height());
	}

	/** Sizes the card to its content and places it. */
	private void layout() {
		if (dirty) {
			dirty = false;
			// Clamped to at least 1 so the wrap width stays positive; with cardW 150 and ample
			// room it is 150 - 12 = 138.
			int inner = Math.max(1, Math.min(cardW, anchor.maxWidth()) - PAD * 2);
			lines = text.isEmpty() ? List.of() : TextMeasure.wrapAll(text, inner);
			int head = headH();
			// For example, head 18 with 3 body lines gives 12 + 18 + 3 + 28 = 61.
			cardH = PAD * 2 + head + (head > 0 && !lines.isEmpty() ? TEXT_GAP : 0)
					+ (lines.isEmpty() ? 0 : lines.size() * LINE - (LINE - FONT_H));
		}
		// The placed height may be shorter than wanted; count the body lines that still fit.
		anchor.place(Math.min(cardW, anchor.maxWidth()), cardH);
		int head = headH();
		// The trailing gap is added back because the last line needs only FONT_H; a placed height
		// of 61 with head 18 gives 61 - 12 - 18 - 3 + 2 = 30, which is 3 lines.
		int room = anchor.h - PAD * 2 - head - (head > 0 ? TEXT_GAP : 0) + (LINE - FONT_H);
		// Zero lines when the placed height cannot hold even the head.
		shownLines = Math.min(lines.size(), Math.max(0, room / LINE));
	}

	// ---------------------------------------------------------------------------------------------
	// Render: the panel, the media at the top-left, a title, a subtitle, and the body.
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void render(Draw d, Theme t, int mx, int my, boolean hovered) {
		// follow runs before the drawn check because rendering is what drives opening at all.
		follow(mx, my);
		if (!drawn()) { return; }
		layout();
		// The placed rect becomes this widget's own bounds for drawing and the base hit tests.
		this.x = anchor.x;
		this.y = anchor.y;
		this.w = anchor.w;
		this.h = anchor.h;
		d.nextLayer(); // lift above the panel content so a sibling painted later cannot tuck under it
		boolean moving = glide.moving();
		if (moving) {
			int pad = 3;
			// While gliding, clip to the placed rect widened by 3 px so the offset card is cut
			// near its resting box.
			d.scissor(x - pad, y - pad, x + w + pad, y + h + pad);
		}
		d.push(Math.round(glide.offsetX(SLIDE)), Math.round(glide.offsetY(SLIDE)), 1f);
		t.frame().popup(d, t.palette(), x, y, w, h);
		anchor.drawArrow(d, t);
		drawWords(d, t);
		d.pop();
		if (moving) { d.endScissor(); }
	}

	/** The media, the title, optional subtitle, and the wrapped body. */
	private void drawWords(Draw d, Theme t) {
		Palette p = t.palette();
		// The surface is forced opaque, so ink contrast is picked against a solid background.
		int under = p.surface() | 0xFF000000;
		int inner = w - PAD * 2;
		// Too narrow for even one glyph: skip all content, the media included.
		if (inner < FONT_H) { return; }
		int ink = Ink.on(p, under);
		int soft = Ink.soft(p, under);
		int head = headH();
		int line = y + PAD;

		// Clip everything to the card's own rect.
		d.scissor(x, y, x + w, y + h);

		if (media != null) {
			if (media instanceof Picture picture) {
				// A picture keeps its own colour instead of taking the ink.
				picture.draw(d, t, x + PAD, line + (head - media.height()) / 2, media.width(), media.height());
			} else {
				media.draw(d, x + PAD, line + (head - media.height()) / 2, ink, 1f);
			}
		}

		int words = (title.isEmpty() ? 0 : 1) + (subtitle.isEmpty() ? 0 : 1);
		// Width left for the title column beside the media.
		int room = inner - mediaW();
		if (words > 0 && room >= FONT_H) {
			// Centres the title and subtitle block vertically within the head.
			int top = line + (head - (words * LINE - (LINE - FONT_H))) / 2;
			if (!title.isEmpty()) {
				d.textFit(title, x + PAD + mediaW(), top, room, ink);
				top += LINE;
			}
			if (!subtitle.isEmpty()) {
				d.textFit(subtitle, x + PAD + mediaW(), top, room, soft);
			}
		}

		line += head + (head > 0 ? TEXT_GAP : 0);
		// Also stops at the card's bottom edge, whatever shownLines says.
		for (int i = 0; i < shownLines && line + FONT_H <= y + h; i++, line += LINE) {
			// Mark the last line that fits with "..." when the card is too short for the whole body.
			String row = lines.get(i);
			boolean cut = i == shownLines - 1 && shownLines < lines.size();
			d.text(cut ? d.ellipsize(row + "...", inner, text) : row, x + PAD, line, soft);
		}
		d.endScissor();
	}

	@Override
	public List<String> tooltipAt(double mx, double my) {
		// Null while closed, so other tips can show.
		if (!open) { return null; }
		if (!overCard(mx, my) && !anchor.contains(mx, my)) { return null; }
		// An empty list over the open card or its anchor, rather than null, so no other tip shows.
		return List.of();
	}

	@Override
	public boolean isOver(double mx, double my) {
		return open && overCard(mx, my);
	}

	// ---------------------------------------------------------------------------------------------
	// Event isolation: a static body layer with no children and no focus.
	// ---------------------------------------------------------------------------------------------

	@Override
	protected boolean navigable() {
		// Never a focus stop, so it takes no focus.
		return false;
	}

	@Override
	public List<BaseComponent> stops() {
		return List.of();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// A click may move the host cursor onto the anchor; the flag keeps that from counting as a
		// keyboard ring.
		cursorByMouse = true;
		if (open && overCard(mx, my)) { return true; } // the card is inert: a click on it dismisses nothing
		// A click on the anchor forces the card shut until the cursor leaves.
		if (anchor.contains(mx, my)) { close(); }
		return false;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		// Swallows the wheel only over the open card.
		return open && overCard(mx, my);
	}

}
