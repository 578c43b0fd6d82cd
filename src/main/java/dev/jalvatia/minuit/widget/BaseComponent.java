package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.HeldKeys;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.InputKey;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.KeyPress;
import dev.jalvatia.minuit.UiSound;
import dev.jalvatia.minuit.Words;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.Inspector;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.function.LongSupplier;

/**
 * A placed row with a box x, y, w, h. Subclasses paint in render; draw is final and wraps every
 * render with the shared effect, skin, clip and Draw-state handling, so all rows restore the Draw
 * the same way.
 */
public abstract class BaseComponent
{
	/** The host's sound player. */
	public static UiSound sound() {return HostState.sound();}

	/** The host's frame clock. */
	public static LongSupplier clock() {return HostState.clock();}

	/** The host's reduce-motion answer. */
	public static boolean reducedMotion() {return HostState.reducedMotion();}

	/** The screen's motion preference, as held by the host. */
	public static dev.jalvatia.minuit.MotionStyle screenMotion() {return HostState.screenMotion();}

	/** The player's motion preference, as held by the host. */
	public static dev.jalvatia.minuit.MotionStyle playerMotion() {return HostState.playerMotion();}

	/** The held keys, as tracked by the host. */
	public static HeldKeys heldKeys() {return HostState.keys();}

	private boolean visible = true;

	private boolean active = true;
	protected int x, y, w, h;
	private java.util.List<String> tooltip;

	/** The card set through {@link #tooltip(Tip)}, carried as lines. */
	TipLines tipCard;

	/** Cache behind {@link #tipAt}: the last plain line list ... */
	private java.util.List<String> tipLines;

	/** ... and the Tip built from it, rebuilt only when the lines change. */
	private Tip tipOfLines;

	/** When false, this row's subtree is drawn with {@code cutsOff} set. */
	private boolean cutTip = true;

	/** The reason given to {@link #disabled}, as a tip card. */
	private Tip reasonTip;

	/** The reason in its raw lines, so a caption can print the first one. */
	private java.util.List<String> reasonLines;

	/** The message given to {@link #markInvalid}, as a tip card. */
	private Tip invalidTip;

	private java.util.List<String> invalidLines;

	/** Whether the invalid ring is drawn. */
	private boolean invalidMarked;

	/** Whether a disabled row prints the first line of its reason under itself. */
	private boolean reasonCaption;

	private dev.jalvatia.minuit.theme.Skin skin;
	/** How marks scale in this row. */
	private MarkSize markSize = MarkSize.AUTO;
	private dev.jalvatia.minuit.theme.Decor[] decors;
	/** Cache of the skinned theme, rebuilt only when the base theme or the skin changes. */
	private dev.jalvatia.minuit.theme.Theme skinnedFrom, skinnedTheme;
	private dev.jalvatia.minuit.theme.Skin skinnedWith;

	/** Cache of the recoloured theme, rebuilt only when the base theme or the colour
	 *  generation changes. */
	private dev.jalvatia.minuit.theme.Theme coloredFrom, coloredTheme;
	/**
	 * -1 makes the first colored call build a theme.
	 */
	private int coloredGen = -1;
	/** The lowercased class name behind {@link #colorKind}, computed once. */
	private String kind;

	/** The row's own motion choice, or null to follow the player and screen. */
	private dev.jalvatia.minuit.MotionStyle motionStyle;
	private boolean focused;
	/** True while the keyboard cursor is on this row; counts as keyboard focus. */
	boolean cursorOn;

	/** How long the hover glow takes to fade in and out, in milliseconds. */
	public static final int HOVER_IN_MS = 90, HOVER_OUT_MS = 140;
	/** The hover ease, 0 to 1. */
	protected float hoverAnim;
	private long hoverTime;
	/** The frame delta passed to the last draw. */
	protected float delta = 1f;

	/** The entrance glide, or none. It only offsets what is drawn; it does not touch
	 *  {@link #x}/{@link #y}, so hit-testing sees the resting layout. */
	private dev.jalvatia.minuit.Glide glide;
	/**
	 * The distance is stored as a float, and the glide turns it into offsets on each draw.
	 */
	private float glideDistance;

	/** The row's effects, or none. Like {@link #glide}, they shift what is drawn, not the
	 *  row's box. */
	private EffectSet effectSet;

	/** The cached peek verdict; null until set. */
	Boolean peekChoice;

	static final int TIP_RISE = 16;
	public static final int REASON_CAPTION_HEIGHT = 11;

	protected BaseComponent(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** Place a row on the given {@link Box}. */
	protected BaseComponent(Box box)
	{
		this(box.x(), box.y(), box.w(), box.h());
	}

	/** Changing visibility starts the row's appear or disappear effect. */
	public BaseComponent visible(boolean visible)
	{
		boolean was = this.visible;
		this.visible = visible;
		// Effects start only when visibility actually changes; appear restarts the effect even
		// when the row is already visible.
		if (effectSet != null && was != visible)
		{
			effectSet.start(visible);
		}
		return this;
	}

	/** Sets visibility without starting any effect. */
	void shown(boolean visible)
	{
		this.visible = visible;
	}

	/** Shows the row and starts its appear effect, even if it was already visible. */
	@Incubating
	public void appear()
	{
		visible = true;
		if (effectSet != null)
		{
			effectSet.start(true);
		}
	}

	/** Hides the row, playing its disappear effect. */
	@Incubating
	public void disappear()
	{
		visible(false);
	}

	/** Whether this row belongs to the peeked row {@code source}; a plain row only to itself. */
	boolean peekRow(BaseComponent source)
	{
		return this == source;
	}

	public boolean visible() { return visible; }

	/** Whether the row takes input. */
	public BaseComponent active(boolean active)
	{
		this.active = active;
		return this;
	}

	public boolean active() { return active; }

	/** Set the row's own motion style; {@code null} returns to the resolved default. */
	public BaseComponent motionStyle(dev.jalvatia.minuit.MotionStyle motionStyle)
	{
		this.motionStyle = motionStyle;
		return this;
	}

	/** The row's own motion choice, or {@code null}. */
	public dev.jalvatia.minuit.MotionStyle motionStyle()
	{
		return motionStyle;
	}

	/** A new box with the row's current geometry; it does not follow later moves. */
	public Box box()
	{
		// A new Box is made on every call, named after the class.
		return new Box(getClass().getSimpleName(), x, y, w, h);
	}

	/** Give the row an entrance glide over the given distance. */
	public BaseComponent glide(dev.jalvatia.minuit.Glide glide, int distance)
	{
		this.glide = glide;
		this.glideDistance = distance;
		return this;
	}

	/** The row's entrance glide, or {@code null}. */
	public dev.jalvatia.minuit.Glide glide()
	{
		return glide;
	}

	/** True while neither the glide nor an effect transition is in motion. */
	protected final boolean settled()
	{
		// A glide counts as settled only once it is shown and has stopped.
		return (glide == null || (glide.shown() && !glide.moving()))
				&& (effectSet == null || !effectSet.inTransit());
	}

	/** Called when the row is added: a visible row starts its appear effect. */
	void added()
	{
		if (effectSet != null && visible)
		{
			effectSet.start(true);
		}
	}

	/** Hides a visible row that has a disappear effect and reports whether that effect is
	 *  still leaving. */
	boolean leavesSlowly()
	{
		// This only hides rows that have a disappear effect; the caller can wait while
		// effectLeaving is true.
		if (effectSet != null && visible && effectSet.has(On.DISAPPEAR))
		{
			visible(false);
			return effectLeaving();
		}
		return false;
	}

	/** Whether the leave effect is still running. */
	boolean effectLeaving()
	{
		return effectSet != null && effectSet.leavingOn();
	}

	/** Whether a point falls inside this row's box and the row is visible and settled. */
	public boolean isOver(double mx, double my)
	{
		// The box is half-open. Example: x 10, w 40 takes 10 up to but not including 50.
		return visible && settled()
				&& mx >= x && mx < x + w && my >= y && my < y + h;
	}

	/** Set the row's tooltip lines; no lines clears it. */
	public BaseComponent tooltip(String... lines)
	{
		// List.of rejects null elements, so a null line throws here.
		this.tooltip = lines.length == 0 ? null : java.util.List.of(lines);
		this.tipCard = null;
		return this;
	}

	/** Set the row's tooltip as a {@link Tip}; a null or empty tip clears it. */
	@Incubating
	public BaseComponent tooltip(Tip tip)
	{
		this.tipCard = tip == null || tip.isEmpty() ? null : TipLines.of(tip);
		this.tooltip = null;
		return this;
	}

	/** The y a tooltip for a hover at ({@code mx},{@code my}) starts from; by default the
	 *  mouse y. */
	public int tooltipY(double mx, double my)
	{
		return (int) Math.floor(my);
	}

	/** A box the tooltip should stay clear of; none by default. */
	@Incubating
	public Box tooltipAvoids(double mx, double my)
	{
		return null;
	}

	/** A box the tooltip should fit into; none by default. */
	@Incubating
	public Box tooltipRoom(double mx, double my)
	{
		return null;
	}

	/** {@link #tooltipRoom} when {@code room} is set, else {@link #tooltipAvoids}. */
	@Incubating
	public final Box tooltipBox(double mx, double my, boolean room)
	{
		return room ? tooltipRoom(mx, my) : tooltipAvoids(mx, my);
	}

	/** The tooltip lines for a hover at ({@code mx},{@code my}), or {@code null}: a disabled
	 *  reason or invalid message first, then the tip card, then the plain lines. */
	public java.util.List<String> tooltipAt(double mx, double my)
	{
		// A disabled reason or invalid message hides both the tip card and the plain lines.
		java.util.List<String> state = stateLines();
		if (state != null)
		{
			return isOver(mx, my) ? state : null;
		}
		if (tipCard != null)
		{
			return isOver(mx, my) ? tipCard : null;
		}
		return tooltip == null || !isOver(mx, my) ? null : tooltip;
	}

	/** The tooltip as a {@link Tip} for a hover at ({@code mx},{@code my}), or {@code null},
	 *  under the same guards as {@link #tooltipAt}. */
	@Incubating
	public Tip tipAt(double mx, double my)
	{
		Tip state = stateTip();
		if (state != null)
		{
			return isOver(mx, my) ? state : null;
		}
		java.util.List<String> lines = tooltipAt(mx, my);
		if (lines == null)
		{
			return null;
		}
		// A tip card set through tooltip(Tip) comes back as TipLines, and its own Tip is returned
		// instead of being rebuilt from the lines.
		if (lines instanceof TipLines carried)
		{
			return carried.tip();
		}
		if (lines.isEmpty())
		{
			return Tip.lines(java.util.List.of());
		}
		// rebuild the cached Tip only when the line list changed
		if (!lines.equals(tipLines))
		{
			// The lines are copied, so a later change to a list given to tooltip(List) compares as
			// a change and the Tip is rebuilt.
			tipLines = new java.util.ArrayList<>(lines);
			tipOfLines = Tip.lines(tipLines);
		}
		return tipOfLines;
	}

	/** Whether this row's tooltip may be cut. */
	@Incubating
	public BaseComponent cutTip(boolean on)
	{
		this.cutTip = on;
		return this;
	}

	/** Disable or enable the row, with an optional reason shown as its tooltip while
	 *  disabled. Enabling clears the reason. */
	@Incubating
	public BaseComponent disabled(boolean on, String... reason)
	{
		this.active = !on;
		// The reason is kept only when disabling with at least one line; enabling always drops it.
		this.reasonLines = on && reason.length > 0 ? java.util.List.of(reason) : null;
		this.reasonTip = reasonLines == null ? null : Tip.lines(reasonLines);
		return this;
	}

	/** Let a {@link #disabled} row print its reason as a caption under itself. */
	@Incubating
	public BaseComponent reasonCaption(boolean on)
	{
		this.reasonCaption = on;
		return this;
	}

	/** The disabled reason as a tip, or {@code null} while the row is active. */
	final Tip reasonTip()
	{
		return active ? null : reasonTip;
	}

	/** Mark the row invalid with a message; no message clears the mark. */
	final void markInvalid(String... message)
	{
		this.invalidLines = message.length == 0 ? null : java.util.List.of(message);
		this.invalidTip = invalidLines == null ? null : Tip.lines(invalidLines);
		this.invalidMarked = invalidLines != null;
	}

	/** Mark the row invalid or not, without a message. */
	final void markInvalid(boolean on)
	{
		// The message is cleared first, so this draws the ring with no tooltip.
		markInvalid();
		this.invalidMarked = on;
	}

	/** Paints the invalid ring. */
	void drawInvalid(dev.jalvatia.minuit.draw.Draw d, dev.jalvatia.minuit.theme.Theme t)
	{
		FormLook.invalidRing(d, t, x, y, w, h);
	}

	final boolean markedInvalid()
	{
		return invalidMarked;
	}

	/** The disabled reason if any, else the invalid message. */
	private Tip stateTip()
	{
		Tip reason = reasonTip();
		return reason != null ? reason : invalidTip;
	}

	/** The line form of {@link #stateTip}. */
	private java.util.List<String> stateLines()
	{
		// The reason only counts while the row is inactive; otherwise the invalid lines apply, or
		// null.
		return !active && reasonTip != null ? reasonLines : invalidLines;
	}

	/**
	 * Everything pushed or changed on d here is undone before returning, in reverse order: the
	 * face offset, then the Draw fields and theme, then the glide move, the effect alpha, the peek
	 * alpha, and last the widened clip. Keep each pop under the same flag as its push, or sibling
	 * rows inherit this row's state.
	 */
	public final void draw(dev.jalvatia.minuit.draw.Draw d, dev.jalvatia.minuit.theme.Theme theme, int mx, int my, float delta)
	{
		EffectSet fx = effectSet;
		// The transit steps before the visibility test, so a hidden row's leave effect keeps
		// advancing and can end.
		if (fx != null && fx.transitOn())
		{
			fx.stepTransit(motion() == dev.jalvatia.minuit.MotionStyle.NONE);
		}
		// A hidden row still paints while its leave effect runs.
		if (!visible && (fx == null || !fx.leaving)
				|| (glide != null && glide.away()))
		{
			return;
		}
		// Widen the clip to this row's effect bleed while it paints.
		boolean widened = d.clipsChildrenOf(d.cutComponent) && widenClip(d, mx, my);
		float gx = glide == null ? 0 : glide.offsetX(glideDistance);
		float gy = glide == null ? 0 : glide.offsetY(glideDistance);
		boolean lifted = Peek.lifts(this);
		if (lifted)
		{
			d.pushAlphaAt(Peek.base);
		}
		// Effects fade the row and move it on top of the glide offset.
		boolean faded = fx != null && fx.alpha < 1f;
		if (fx != null)
		{
			gx += fx.dx;
			gy += fx.dy;
		}
		if (faded)
		{
			d.pushAlpha(fx.alpha);
		}
		boolean moved = gx != 0 || gy != 0;
		if (moved)
		{
			d.push(gx, gy, 1f);
		}
		this.delta = delta;
		// isOver also needs visible and settled, so a row gets no hover glow or hover effects
		// while it glides or transits.
		boolean hovered = active && isOver(mx, my);
		hoverAnim = hoverStep(hoverAnim, hovered, Redraw.quietClock());
		// keep redrawing until the hover glow reaches its target
		if (hoverAnim != (hovered ? 1f : 0f))
		{
			Redraw.ask();
		}
		// Resolve the theme this row paints with: the own or inherited skin, then the
		// host's colour profile for the row's kind.
		dev.jalvatia.minuit.theme.Skin cascaded = d.cascadeSkin;
		dev.jalvatia.minuit.theme.Skin worn = skin != null ? skin : cascaded;
		dev.jalvatia.minuit.theme.Theme given = SkinStyle.unskinned(theme);
		dev.jalvatia.minuit.theme.Theme shown = worn == null ? given : skinned(given, worn);
		dev.jalvatia.minuit.internal.ColorProfiles colors = HostState.colors();
		if (colors.hasKinds()) shown = colored(shown, colors);
		float hoverWas = d.partHover;
		boolean activeWas = d.partActive;
		boolean cutsOffWas = d.cutsOff;
		BaseComponent cutterWas = d.cutComponent;
		boolean cutHoveredWas = d.cutHovered;
		// Once an ancestor sets cutsOff it stays on for the whole subtree; a row can turn it on
		// but never off.
		d.cutsOff = cutsOffWas || !cutTip;
		d.cutComponent = this;
		d.cutHovered = hovered;
		d.partHover = hoverAnim;
		d.partActive = active;
		// Children inherit the skin's inherited form; restored below after this row.
		d.cascadeSkin = skin != null ? skin.inherited() : cascaded;
		// useTheme returns the previous theme, which is put back once this row and its children
		// have painted.
		Theme outer = d.useTheme(shown);
		// Decors under the row paint first.
		if (decors != null)
		{
			decorate(d, false);
		}
		// Step the effects, then paint the lift's drop shadow and offset the face.
		int faceX = 0, faceY = 0;
		if (fx != null)
		{
			dev.jalvatia.minuit.MotionStyle style = motion();
			long now = Redraw.quietClock();
			int states = effectStates(hovered);
			fx.step(shown.frame(), states, style == dev.jalvatia.minuit.MotionStyle.NONE,
					style == dev.jalvatia.minuit.MotionStyle.BOUNCY, now);
			fx.stepFired(shown.frame(), style == dev.jalvatia.minuit.MotionStyle.NONE, now);
			faceX = fx.shakeDx;
			// A positive lift raises the face, so the face offset is negative in y; a lift of 3
			// moves the face up 3.
			faceY = -fx.lift;
			if (fx.lift > 0)
			{
				// The drop shadow goes on its own layer before the face is offset, so it stays at
				// the resting box under the raised face.
				d.nextLayer();
				shown.frame().dropShadow(d, shown.palette(), x, y, w, h, fx.lift);
			}
			if (faceX != 0 || faceY != 0)
			{
				d.push(faceX, faceY, 1f);
			}
		}
		boolean recorded = Inspector.live || Inspector.ENABLED;
		if (recorded)
		{
			Inspector.push(this, shown.palette());
		}
		// render with the mouse in this row's own offset frame
		render(d, shown, mx - Math.round(gx) - faceX, my - Math.round(gy) - faceY, hovered);
		if (recorded)
		{
			Inspector.pop();
		}
		if (fx != null)
		{
			if (fx.tint > 0f && !drawsTintItself())
			{
				drawTint(d, shown, x, y, w, h);
			}
			if (fx.outline != null || fx.glow != null
					|| fx.pulse != null)
			{
				// rings are drawn around the box grown by the effect's grow
				int g = fx.grow;
				d.nextLayer();
				EffectSet.drawRings(d, shown, fx, x - g, y - g, w + 2 * g, h + 2 * g);
			}
		}
		if (invalidMarked)
		{
			drawInvalid(d, shown);
		}
		if (faceX != 0 || faceY != 0)
		{
			d.pop();
		}
		// The disabled reason's first line, faint, under the row.
		if (reasonCaption && !active && reasonLines != null)
		{
			// reasonLines is only set from a non-empty reason, so get(0) exists. The caption sits
			// 2 below the box, outside the row's own height.
			d.textFit(reasonLines.get(0), x, y + h + 2, w, shown.palette().textFaint());
		}
		// Decors over the row paint last.
		if (decors != null)
		{
			decorate(d, true);
		}
		d.useTheme(outer);
		d.cascadeSkin = cascaded;
		d.partHover = hoverWas;
		d.partActive = activeWas;
		d.cutsOff = cutsOffWas;
		d.cutComponent = cutterWas;
		d.cutHovered = cutHoveredWas;
		if (moved)
		{
			d.pop();
		}
		if (faded)
		{
			d.popAlpha();
		}
		if (lifted)
		{
			d.popAlpha();
		}
		if (widened)
		{
			// restore the parent's clip
			d.endScissor();
			// This restores the parent's clip bounds from childClip, not values saved by
			// widenClip, so render must leave childClip as it found it.
			d.scissor(d.childClip(0), d.childClip(1), d.childClip(2), d.childClip(3));
		}
	}

	/** Recolour a theme with the host's palette for this row's kind, cached per base theme
	 *  and colour generation. */
	private dev.jalvatia.minuit.theme.Theme colored(dev.jalvatia.minuit.theme.Theme theme,
			dev.jalvatia.minuit.internal.ColorProfiles colors)
	{
		int gen = colors.generation();
		// Both caches compare themes by identity. A theme or skin that is rebuilt each frame makes
		// these caches rebuild each frame.
		if (theme != coloredFrom || gen != coloredGen)
		{
			coloredFrom = theme;
			coloredGen = gen;
			dev.jalvatia.minuit.theme.Palette p = colors.kind(theme.palette(), theme.id(), colorKind());
			// A null palette means the host has no colours for this kind, and the theme passes
			// through unchanged.
			coloredTheme = p == null ? theme : new dev.jalvatia.minuit.theme.Theme(
					theme.id(), p, theme.frame(), theme.icons());
		}
		return coloredTheme;
	}

	/** The row's kind for {@link HostState#colors}: the simple class name lowercased, with any
	 *  {@code Component} suffix removed. Computed once. */
	@Internal
	public final String colorKind()
	{
		String k = kind;
		if (k == null)
		{
			Class<?> c = getClass();
			// anonymous classes use the nearest named superclass
			while (c.getSimpleName().isEmpty() && c.getSuperclass() != null)
			{
				c = c.getSuperclass();
			}
			k = c.getSimpleName();
			// Example: "ButtonComponent" gives "button". A class named just "Component" keeps its
			// name because of the length check.
			if (k.endsWith("Component") && k.length() > "Component".length())
			{
				k = k.substring(0, k.length() - "Component".length());
			}
			// Lowercasing with ROOT keeps the kind the same whatever the default locale is.
			k = k.toLowerCase(java.util.Locale.ROOT);
			kind = k;
		}
		return k;
	}


	/** Wrap {@code theme} in {@code worn}, re-wrapping only when either changed. */
	private dev.jalvatia.minuit.theme.Theme skinned(dev.jalvatia.minuit.theme.Theme theme, dev.jalvatia.minuit.theme.Skin worn)
	{
		if (theme != skinnedFrom || worn != skinnedWith)
		{
			skinnedFrom = theme;
			skinnedWith = worn;
			skinnedTheme = new dev.jalvatia.minuit.theme.Theme(theme.id(), theme.palette(),
					new SkinStyle(theme.frame(), worn, theme), theme.icons());
		}
		return skinnedTheme;
	}

	/** Paint the decors on the given side: under the row, or over it. */
	private void decorate(dev.jalvatia.minuit.draw.Draw d, boolean over)
	{
		for (dev.jalvatia.minuit.theme.Decor decor : decors)
		{
			if (decor.isOver() == over)
			{
				decor.draw(d, x, y, w, h);
			}
		}
	}

	/** Give the row a skin; its children inherit the skin's inherited form. */
	@Incubating
	public BaseComponent skin(dev.jalvatia.minuit.theme.Skin skin)
	{
		this.skin = skin;
		return this;
	}

	/** Set how marks scale in this row; {@code null} means {@link MarkSize#AUTO}. */
	@Incubating
	public BaseComponent markSize(MarkSize size)
	{
		this.markSize = size == null ? MarkSize.AUTO : size;
		return this;
	}

	/** How marks scale in this row. */
	@Incubating
	public MarkSize markSize()
	{
		return markSize;
	}

	/** Skin the row with a single picture; {@code null} clears the skin. */
	@Incubating
	public BaseComponent skin(dev.jalvatia.minuit.draw.Picture picture)
	{
		return skin(picture == null ? null : dev.jalvatia.minuit.theme.Skin.of(picture));
	}

	/** Set a picture decor under the row, replacing any decors. */
	@Incubating
	public BaseComponent background(dev.jalvatia.minuit.draw.Picture picture)
	{
		return decor(dev.jalvatia.minuit.theme.Decor.under(picture));
	}

	/** Set a picture decor over the row, replacing any decors. */
	@Incubating
	public BaseComponent overlay(dev.jalvatia.minuit.draw.Picture picture)
	{
		return decor(dev.jalvatia.minuit.theme.Decor.over(picture));
	}

	/** Set the row's decors; none clears them. */
	@Incubating
	public BaseComponent decor(dev.jalvatia.minuit.theme.Decor... decors)
	{
		this.decors = decors == null || decors.length == 0 ? null : decors.clone();
		return this;
	}

	/** One step of the hover glow against the clock; the first step jumps to the target. */
	float hoverStep(float from, boolean target, long now)
	{
		long last = hoverTime;
		hoverTime = now;
		// A hoverTime of 0 means this row has never stepped, and the negative gap makes glow jump
		// straight to the target.
		return glow(from, target, last == 0 ? -1 : now - last);
	}

	/** Ease the glow toward its target over {@code gapMs}, capped at 250 ms; reduced motion
	 *  or a negative gap jumps to the target. */
	static float glow(float from, boolean target, long gapMs)
	{
		if (reducedMotion() || gapMs < 0) return target ? 1f : 0f;
		// The gap is capped at 250 ms, so after a long pause one step still finishes the glow,
		// since both fade times are shorter than the cap. Example: a 30 ms gap going in from 0
		// gives 30 / 90, about 0.33.
		float beat = Maths.clamp(gapMs, 0L, 250L);
		return target ? Math.min(1f, from + beat / HOVER_IN_MS)
				: Math.max(0f, from - beat / HOVER_OUT_MS);
	}

	/** The row's current states as a bitmask of {@link On} ordinals. */
	private int effectStates(boolean hovered)
	{
		int flags = 0;
		if (hovered)
		{
			// Bits are placed by On ordinals, so reordering On changes every mask the effects
			// read.
			flags |= 1 << On.HOVER.ordinal();
			if (effectPressed())
			{
				// PRESS only counts while the row is hovered.
				flags |= 1 << On.PRESS.ordinal();
			}
		}
		if (keyboardOn())
		{
			flags |= 1 << On.FOCUS.ordinal();
		}
		if (effectSelected())
		{
			flags |= 1 << On.SELECTED.ordinal();
		}
		if (!active)
		{
			flags |= 1 << On.DISABLED.ordinal();
		}
		return flags;
	}

	/** Set the effects for a state; no effects clears that state's effects. */
	@Incubating
	public BaseComponent effect(On cue, Effect... fx)
	{
		if (fx == null || fx.length == 0)
		{
			if (effectSet != null)
			{
				effectSet.set(cue, new Effect[0]);
			}
		}
		else
		{
			if (effectSet == null) effectSet = new EffectSet();
			effectSet.set(cue, fx);
		}
		// An effect set left with no effects is dropped, so the per-frame null checks skip it. The
		// appear start is an else, so it only runs when the set survives.
		if (effectSet != null && effectSet.empty()) effectSet = null;
		// An appear effect set on a visible row starts right away.
		else if (cue == On.APPEAR && effectSet != null && effectSet.has(On.APPEAR) && visible)
		{
			effectSet.start(true);
		}
		return this;
	}

	/** Play the given effects once, now. */
	@Incubating
	public void fire(Effect... fx)
	{
		if (fx == null || fx.length == 0) return;
		if (effectSet == null) effectSet = new EffectSet();
		effectSet.fire(fx, Redraw.quietClock());
		// This asks for a redraw so the fired effects play even when nothing else is changing.
		Redraw.ask();
	}

	/** How far the row's effects paint past its box. */
	@Incubating
	public dev.jalvatia.minuit.Insets bleed()
	{
		return effectSet == null ? dev.jalvatia.minuit.Insets.NONE : effectSet.bleed();
	}

	/** The bleed above the row. */
	int bleedTop()
	{
		return effectSet == null ? 0 : effectSet.bleedTop();
	}

	/** The bleed below the row. */
	int bleedBottom()
	{
		return effectSet == null ? 0 : effectSet.bleedBottom();
	}

	/** The bleed left of the row. */
	int bleedLeft()
	{
		return effectSet == null ? 0 : effectSet.bleed().left();
	}

	/** The bleed right of the row. */
	int bleedRight()
	{
		return effectSet == null ? 0 : effectSet.bleed().right();
	}

	/** Whether the row paints outside its box right now. */
	boolean bleedShowing()
	{
		return liftNow() > 0 || (effectSet != null && effectSet.outward() > 0);
	}

	/** Widen the open scissor to this row's bleed; returns whether it was changed. */
	private boolean widenClip(dev.jalvatia.minuit.draw.Draw d, int mx, int my)
	{
		// an idle row with the mouse outside does not widen
		if (!bleedShowing() && (mx < x || mx >= x + w || my < y || my >= y + h))
		{
			return false;
		}
		int tup = bleedTop(), tdown = bleedBottom(), tleft = bleedLeft(), tright = bleedRight();
		// The OR is zero only when all four bleeds are zero.
		if ((tup | tdown | tleft | tright) == 0)
		{
			return false;
		}
		int ox = d.childClip(0), oy = d.childClip(1), ox1 = d.childClip(2), oy1 = d.childClip(3);
		int nx = ox, ny = oy, nx1 = ox1, ny1 = oy1;
		int bly = bleedFromY(), bl1 = bleedToY();
		// only edges the row actually reaches get widened
		if (bly >= oy) ny = Math.min(oy, bly - tup);
		if (bl1 <= oy1) ny1 = Math.max(oy1, bl1 + tdown);
		if (x >= ox) nx = Math.min(ox, x - tleft);
		if (x + w <= ox1) nx1 = Math.max(ox1, x + w + tright);
		// When nothing grew, the parent's scissor is left alone and draw skips the restore.
		if (nx == ox && ny == oy && nx1 == ox1 && ny1 == oy1)
		{
			return false;
		}
		d.endScissor();
		d.scissor(nx, ny, nx1, ny1);
		return true;
	}

	/** The top edge the bleed is measured from. */
	int bleedFromY()
	{
		return y;
	}

	/** The bottom edge the bleed is measured from. */
	int bleedToY()
	{
		return y + h;
	}

	/** The current effect lift. */
	int liftNow()
	{
		return effectSet == null ? 0 : effectSet.lift;
	}

	/** Whether {@link On#PRESS} holds for this row. */
	@Incubating
	protected boolean effectPressed()
	{
		return false;
	}

	/** Whether {@link On#SELECTED} holds for this row. */
	@Incubating
	protected boolean effectSelected()
	{
		return false;
	}

	/** The horizontal face offset from the effects' shake. */
	@Incubating
	protected final int faceDx()
	{
		return effectSet == null ? 0 : effectSet.shakeDx;
	}

	/** The vertical face offset from the effects' lift. */
	@Incubating
	protected final int faceDy()
	{
		return effectSet == null ? 0 : -effectSet.lift;
	}

	/** The row's box grown by the effects' grow. */
	@Incubating
	protected final dev.jalvatia.minuit.Box effectFrameBox()
	{
		int g = effectSet == null ? 0 : effectSet.grow;
		// reuse the cached box while the geometry is unchanged
		dev.jalvatia.minuit.Box b = frameBox;
		// The box is reused while the grown geometry is unchanged, so a per-frame call does not
		// allocate.
		if (b == null || b.x() != x - g || b.y() != y - g
				|| b.w() != w + 2 * g || b.h() != h + 2 * g)
		{
			b = new dev.jalvatia.minuit.Box(getClass().getSimpleName(), x - g, y - g, w + 2 * g, h + 2 * g);
			frameBox = b;
		}
		return b;
	}

	private dev.jalvatia.minuit.Box frameBox;

	/** Whether the row paints its effect tint itself. */
	@Incubating
	protected boolean drawsTintItself()
	{
		return false;
	}

	/** Paint the effect tint inside the given box. */
	@Incubating
	protected final void drawTint(dev.jalvatia.minuit.draw.Draw d, dev.jalvatia.minuit.theme.Theme theme,
			int x, int y, int w, int h)
	{
		if (effectSet != null && effectSet.tint > 0f)
		{
			dev.jalvatia.minuit.theme.Palette p = theme.palette();
			theme.frame().plate(d, p, x + 1, y + 1, w - 2, h - 2,
					RowLook.tint(p, effectSet.tint), 0);
		}
	}

	/** The motion this row plays, resolved from reduced motion, the player's preference,
	 *  the row's own style and the screen's. */
	public dev.jalvatia.minuit.MotionStyle motion()
	{
		return dev.jalvatia.minuit.MotionStyle.resolve(reducedMotion(), playerMotion(),
				motionStyle, screenMotion());
	}

	protected abstract void render(dev.jalvatia.minuit.draw.Draw d, dev.jalvatia.minuit.theme.Theme theme, int mx, int my, boolean over);

	protected void placeOverlay(dev.jalvatia.minuit.theme.Theme theme, dev.jalvatia.minuit.Box area)
	{
	}

	/** The component whose overlay this row opens, or {@code null}. */
	BaseComponent overlayOpener()
	{
		return null;
	}

	/** Hand the row its words. */
	void words(Words words)
	{
	}

	/** Set the height given by the layout. */
	void heightGiven(int h)
	{
		this.h = h;
	}

	/** Set the width given by the layout. */
	void widthGiven(int w)
	{
		this.w = w;
	}

	/** The row's own text if set, else the words' entry for {@code id} if it has one, else
	 *  the fallback. */
	static String text(String own, Words words, String id, String fallback)
	{
		if (own != null)
		{
			return own;
		}
		if (words != null)
		{
			String got = words.get(id);
			// A Words entry equal to its own id is taken as missing, and the fallback is used
			// instead.
			if (!got.equals(id))
			{
				return got;
			}
		}
		return fallback;
	}

	/** The fallbacks, each replaced by the words' entry for {@code <id>.<n>} (counting from 1)
	 *  where one exists. */
	static String[] names(Words words, String id, String[] fallbacks)
	{
		// The fallbacks are cloned, so the caller's array is never changed. Example: the id "mode"
		// looks up "mode.1", "mode.2" and so on.
		String[] out = fallbacks.clone();
		if (words != null)
		{
			for (int i = 0; i < out.length; i++)
			{
				String got = words.get(id + "." + (i + 1));
				if (got != null && !got.equals(id + "." + (i + 1)))
				{
					out[i] = got;
				}
			}
		}
		return out;
	}

	public void tick() {}

	/** Called when a panel this row opened is closed. */
	@Incubating
	protected void panelClosed()
	{
	}

	/** Input events - return {@code true} when consumed. */
	public boolean mouseClicked(double mx, double my, int button) {return false;}
	public boolean mouseReleased(double mx, double my, int button) {return false;}
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {return false;}
	public boolean mouseScrolled(double mx, double my, double amount) {return false;}

	/** Whether this row accepts keyboard focus. */
	protected boolean takesFocus()
	{
		return false;
	}

	/** Whether keys may pass through this row; true by default. */
	protected boolean passesKeys()
	{
		return true;
	}

	/** Whether this row takes keys ahead of screen navigation. */
	protected boolean capturesKeys()
	{
		return false;
	}

	/** A key offered to a capturing row; return {@code true} to consume it. */
	public boolean keyCaptured(KeyPress key)
	{
		return false;
	}

	/** A key release offered to a capturing row; return {@code true} to consume it. */
	public boolean keyReleasedCaptured(KeyPress key)
	{
		return false;
	}

	/** Whether this row is itself a navigation stop; defaults to {@link #takesFocus}. */
	protected boolean navigable()
	{
		return takesFocus();
	}

	/** The stops used for spot navigation; defaults to {@link #stops}. */
	List<BaseComponent> spotStops()
	{
		return stops();
	}

	/** The navigation stops in this row: the row itself if navigable, else none. */
	public java.util.List<BaseComponent> stops()
	{
		return navigable() ? java.util.List.of(this) : java.util.List.of();
	}

	/** The menu wells this row reports; none by default. */
	@Incubating
	protected java.util.List<SlotLayout.Well> menuWells()
	{
		return java.util.List.of();
	}

	/** Focus just entered this control; {@code forward} tells the direction of travel. */
	protected void enter(boolean forward)
	{
	}

	/** Focus entered by the given key from the given box; down and right count as forward. */
	@Incubating
	protected void enterFrom(InputKey key, Box from)
	{
		// Up, left and any other key count as backward.
		enter(key == InputKey.DOWN || key == InputKey.RIGHT);
	}

	/** Activate the focused control; returns {@code true} when it acted. */
	protected boolean activate()
	{
		return false;
	}

	/** The box the focus ring surrounds; a lifted row's ring follows the lift. */
	protected Box focusBox()
	{
		// The ring moves up with the lift so it stays around the raised face.
		if (effectSet != null && effectSet.lift != 0)
		{
			return new Box(getClass().getSimpleName(), x, y - effectSet.lift, w, h);
		}
		return box();
	}

	/** Frame-aware focus box; defaults to {@link #focusBox()}. */
	protected Box focusBox(dev.jalvatia.minuit.theme.FrameStyle frame)
	{
		return focusBox();
	}

	/** Paint the row's own focus cue and report whether it did. */
	protected boolean drawFocus(dev.jalvatia.minuit.draw.Draw d, dev.jalvatia.minuit.theme.Theme t)
	{
		return false;
	}

	/** The corner radius of the focus ring. */
	protected int focusCorner()
	{
		return 3;
	}

	/** Frame-aware focus corner; defaults to {@link #focusCorner()}. */
	protected int focusCorner(dev.jalvatia.minuit.theme.FrameStyle frame)
	{
		return focusCorner();
	}

	/** Whether the row has keyboard focus or the keyboard cursor. */
	@Incubating
	protected final boolean keyboardOn()
	{
		return focused || cursorOn;
	}

	/** Keyboard entry. Returns {@code true} when consumed. */
	public boolean keyPressed(InputKey key, boolean shift) { return false; }

	/** Raw character entry. */
	public boolean charTyped(int codepoint) { return false; }

	// --- shared helpers ----------------------------------------------------

	/** Play the host's click sound. */
	public static void click() { sound().click(); }

	// --- fluent accessors ---

	public int x() { return x; }
	public BaseComponent x(int x) { this.x = x; return this; }
	public int y() { return y; }
	public BaseComponent y(int y) { this.y = y; return this; }
	public int w() { return w; }
	public BaseComponent w(int w) { this.w = w; return this; }
	public int h() { return h; }
	public BaseComponent h(int h) { this.h = h; return this; }

	public boolean focused() { return focused; }
	public BaseComponent focused(boolean f) { this.focused = f; return this; }

	public List<String> tooltipLines() { return tooltip; }
	/** Set the tooltip from a list of lines. */
	public BaseComponent tooltip(List<String> lines) { this.tooltip = lines; this.tipCard = null; return this; }
}
