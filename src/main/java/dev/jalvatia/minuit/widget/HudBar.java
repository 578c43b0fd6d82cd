package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.theme.FillColor;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * A framed {@link HudPart}: an optional {@linkplain #icon(String) item icon} on the left, a
 * {@linkplain #label label} and {@linkplain #text right-aligned text} above a
 * {@linkplain FrameStyle#bar framed bar}, all inside a {@link FrameStyle#panel}.
 * <p>
 * The fill is {@linkplain #value(float) eased}, not snapped. The label is ellipsized to the
 * room left beside the text rather than growing the bar.
 * <p>
 * The fill colour is by {@linkplain Tone tone}, an explicit {@linkplain #color(int) color}, or a
 * {@linkplain #fillColor(FillColor) value-driven rule}.
 * <p>
 * Preview: {@code new HudBar(modId, "hp", HudAnchor.BOTTOM_CENTER, 90).icon("minecraft:heart")
 * .label("ACTION").text("8 / 12").tone(Tone.BAD).value(8f / 12f).view(visible)}.
 */
public class HudBar extends HudPart {

	/** Frame padding around the content row and bar. */
	private static final int PAD = 4;
	/** Bar thickness -- one field, so drawing and the measure stay aligned. */
	private static final int BAR_H = 5;
	/** The item icon's span, shared by the draw and the reserved gutter. */
	private static final int ICON = 16;
	/** Time constant of the fill ease, in milliseconds. */
	private static final long EASE_MS = 120L;

	/**
	 * The named bar tones -- each maps to a {@link Palette} hue, re-resolved every draw so a
	 * theme swap recolours the bar live.
	 */
	public enum Tone {
		GOOD, WARN, BAD, ACCENT, PRIMARY;

		/** The palette colour this tone draws. */
		public int of(Palette p) {
			return switch (this) {
				case GOOD -> p.good();
				case WARN -> p.warn();
				case BAD -> p.bad();
				case ACCENT -> p.accent();
				case PRIMARY -> p.primary();
			};
		}
	}

	/** The locked range, track colour and shade painted over the bar. */
	private final BarLook look = new BarLook();
	private String label;
	private String text;
	private String itemId;
	private IconArt icon;
	private Tone tone = Tone.GOOD;
	private int color; // 0 = unset; an explicit color overrides the tone
	/** The value-driven fill rule, or none -- wins over {@link #color} and {@link #tone}. */
	private FillColor byValue;
	private float target;
	private float fill;
	/**
	 * MIN_VALUE marks that no update has run yet, so the first update snaps the fill.
	 */
	private long lastMs = Long.MIN_VALUE;

	/** The text width is remeasured only when the string or the font actually changed. */
	private boolean measure = true;
	private String labelShown;
	private int textWidth;

	/**
	 * A bar at {@code anchor}, sized to just the bar until a label, text or icon is set.
	 *
	 * @param modId  the registering mod
	 * @param id     the part's id within that mod
	 * @param anchor where it pins
	 * @param width  the panel width; the frame hugs it
	 */
	public HudBar(String modId, String id, HudAnchor anchor, int width) {
		// Starts at 4 + 5 + 4 = 13 px tall, just the padded bar.
		super(modId, id, anchor, width, PAD + BAR_H + PAD);
	}

	/** The small caption left of {@link #text}, ellipsized to fit. */
	public HudBar label(String text) {
		this.label = text;
		resize();
		return this;
	}

	/** The right-aligned readout -- typically the value ("8 / 12"), drawn soft. {@code null} clears it. */
	public HudBar text(String text) {
		// Resizes only on a real change, so a per-frame call with the same text does not force a
		// remeasure.
		if (text == null ? this.text != null : !text.equals(this.text)) {
			this.text = text;
			resize();
		}
		return this;
	}

	/** A registry item icon on the left. */
	public HudBar icon(String itemId) {
		this.itemId = itemId;
		this.icon = null;
		resize();
		return this;
	}

	/** A pre-built {@link IconArt} on the left. */
	public HudBar icon(IconArt art) {
		this.icon = art;
		this.itemId = null;
		resize();
		return this;
	}

	/** The fill colour by {@linkplain Tone preset}. */
	public HudBar tone(Tone tone) {
		this.tone = tone;
		// A tone clears both the color and the rule; the draw order is rule, then color, then
		// tone.
		this.color = 0;
		this.byValue = null;
		return this;
	}

	/** The fill colour as a raw {@code 0xAARRGGBB} color, overriding any {@link #tone(Tone)}. */
	public HudBar color(int argb) {
		this.color = argb;
		this.byValue = null;
		return this;
	}

	/** The fill coloured by the rule from the target value, overriding any color or tone. */
	public HudBar fillColor(FillColor fn) {
		this.byValue = fn;
		this.color = 0;
		return this;
	}

	/** How full the bar is, clamped to {@code 0..1}; the fill eases toward it. A change wakes the loop. */
	public HudBar value(float fill) {
		float next = Math.max(0f, Math.min(1f, fill));
		// Wakes the loop only when the target moves.
		if (next != target) { wake(); }
		this.target = next;
		return this;
	}

	/** The clamped target fill fraction -- what {@link #value(float)} set. */
	public float value() {
		return target;
	}

	private void resize() {
		measure = true;
		boolean labelled = label != null || text != null;
		// 15 is an 8 px text row, a 2 px gap and the 5 px bar, matching textY in draw.
		int row = labelled ? 15 : BAR_H;
		if (itemId != null || icon != null) {
			row = Math.max(row, icon != null ? icon.height() : ICON);
		}
		// For example, a labelled bar with an item icon is max(15, 16) = 16 tall, so 24 with
		// padding.
		size(w, PAD + row + PAD);
	}

	private int iconWidth() {
		// Icon width plus a 3 px gap before the label and bar.
		if (icon != null) { return icon.width() + 3; }
		return itemId != null ? ICON + 3 : 0;
	}

	@Override
	protected void update(Draw d, float deltaTicks) {
		// A font change alters the text widths, so the measures must be redone.
		if (fontChanged()) { measure = true; }
		if (measure) {
			measure = false;
			textWidth = text == null ? 0 : d.width(text);
			// The 4 px separates label and text only when there is text; width 90, an item icon
			// and 30 px of text leave 90 - 8 - 19 - 30 - 4 = 29.
			int avail = w - PAD * 2 - iconWidth() - textWidth - (textWidth > 0 ? 4 : 0);
			labelShown = label == null ? null : d.ellipsize(label, avail);
		}
		long now = BaseComponent.clock().getAsLong();
		// The first update and reduced motion jump straight to the target.
		if (lastMs == Long.MIN_VALUE || BaseComponent.reducedMotion()) {
			fill = target;
		} else {
			// Moves the share of the remaining gap that elapsed time bears to EASE_MS; 60 ms
			// closes half of it, and 120 ms or more lands on it.
			float ease = Math.min(1f, (now - lastMs) / (float) EASE_MS);
			fill += (target - fill) * ease;
			// Snaps once within 0.002, so the ease does not run forever.
			if (Math.abs(target - fill) < 0.002f) { fill = target; }
		}
		lastMs = now;
	}

	/** The live fill colour: the value-driven rule, then an explicit color, then the tone preset. */
	private int fillColor(Palette p) {
		// The rule reads the target, not the eased fill, so the colour changes at once.
		if (byValue != null) { return byValue.color(target, p); }
		// 0 means unset, so a fully transparent black cannot be chosen as a color.
		if (color != 0) { return color; }
		return tone.of(p);
	}

	@Override
	protected void draw(Draw d, Theme theme, int x, int y, float fade) {
		Palette p = theme.palette();
		FrameStyle frame = theme.frame();
		frame.panel(d, p, x, y, w, h);

		int left = x + PAD;
		int inner = h - PAD * 2;
		if (icon != null) {
			d.icon(icon, left, y + PAD + (inner - icon.height()) / 2, p.text());
		} else if (itemId != null) {
			d.item(itemId, left, y + PAD + (inner - ICON) / 2);
		}
		left += iconWidth();

		int right = x + w - PAD;
		int barY = y + h - PAD - BAR_H;
		if (label != null || text != null) {
			// The text row sits 8 px tall, 2 px above the bar.
			int textY = barY - 2 - 8;
			if (text != null) { d.text(text, right - textWidth, textY, p.textSoft()); }
			if (labelShown != null) { d.text(labelShown, left, textY, p.text()); }
		}
		Palette bp = look.palette(p);
		frame.bar(d, bp, left, barY, right - left, BAR_H, look.reach(fill), fillColor(p));
		look.paint(d, bp, left, barY, right - left, BAR_H, 0, 1, left, barY);
	}

	@Incubating
	public HudBar locked(float from, float to) {
		look.locked(from, to);
		return this;
	}

	@Incubating
	public HudBar lockedPattern(FillPattern pattern) {
		look.pattern(pattern);
		return this;
	}

	@Incubating
	public HudBar lockedInk(int ink) {
		look.lockInk = ink;
		return this;
	}

	@Incubating
	public HudBar trackColor(int argb) {
		look.trackColor = argb;
		return this;
	}

	@Incubating
	public HudBar trackShade(float amount) {
		look.shade(amount);
		return this;
	}

}
