package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

/**
 * The look most chrome widgets share: washes, content inks, badges and the
 * backing under translucent surfaces, for the active, hovered and disabled
 * states. Each control keeps only its own geometry.
 */
final class NavLook {

	/**
	 * How much a brand wash or ink stroke shows when a control is hovered,
	 * and how much when it is held down.
	 */
	static final int WASH_HOVER = 40;
	/**
	 * Held is twice the hover.
	 */
	static final int WASH_HELD = 80;

	/**
	 * A disabled control, however filled, recedes this far to its ground: a
	 * disabled brand wash is a ghost of the wash, not of a different one.
	 */
	private static final float DISABLED_FADE = 0.45f;

	/** A notched badge's height; the width follows its label. */
	private static final int BADGE_H = 9;

	private NavLook() {
	}

	/**
	 * The fully opaque tone of a color: what a brand wash or ink stroke is
	 * mixed from.
	 */
	static int solid(int color) {
		// Sets the alpha byte to 255 and keeps the color channels.
		return color | 0xFF000000;
	}

	/** The role's content, fixed light or dark by the brand tone beneath it. */
	static int ink(Palette p, int under) {
		return Ink.on(p, under);
	}

	/** Secondary content over the same brand tone. */
	static int soft(Palette p, int under) {
		return Ink.soft(p, under);
	}

	/**
	 * A disabled read of content drawn over a brand tone: the soft content
	 * mixed 45 percent toward the tone beneath it.
	 */
	static int disabled(Palette p, int under) {
		// DISABLED_FADE is the 45 percent, and the mix goes toward the brand tone beneath.
		return Shapes.mix(soft(p, under), under, DISABLED_FADE);
	}

	/** The hover light: a fixed ink at the given alpha over whatever lies under the wash. */
	static void wash(Draw d, int x, int y, int w, int h, int ink, int alpha) {
		if (alpha > 0 && w > 0 && h > 0) {
			d.fill(x, y, x + w, y + h, Shapes.alpha(ink, alpha));
		}
	}

	/** A rectangle with its four corners clipped: the badges' notch. */
	static void notched(Draw d, int x, int y, int w, int h, int color) {
		// Too small to lose its corners, so the rectangle is filled whole.
		if (w < 3 || h < 3) {
			d.fill(x, y, x + w, y + h, color);

			return;
		}
		// The top and bottom rows lose one pixel at each end, while the middle spans the full
		// width.
		d.fill(x + 1, y, x + w - 1, y + 1, color);
		d.fill(x, y + 1, x + w, y + h - 1, color);
		d.fill(x + 1, y + h - 1, x + w - 1, y + h, color);
	}

	/** The badge's width: its label plus padding. */
	static int badgeWidth(String text) {
		// The text sits 2 pixels in, leaving 1 on the right: a label 10 wide makes a badge 13
		// wide.
		return TextMeasure.width(text) + 3;
	}

	/** The badge's height, whatever the label. */
	static int badgeHeight() {
		return BADGE_H;
	}

	/** A notched badge with its label inside. */
	static void badge(Draw d, String text, int x, int y, int face, int ink) {
		notched(d, x, y, badgeWidth(text), BADGE_H, face);
		d.text(text, x + 2, y + 1, ink);
	}

	/**
	 * Lays an opaque copy of a translucent surface under the display, inset
	 * by the frame's corner, so the controls stand on solid paint. An opaque
	 * surface needs none.
	 */
	static void backing(Draw d, Theme t, int x, int y, int w, int h) {
		int surface = t.palette().surface();
		if (surface >>> 24 == 255) {
			return; // opaque: no backing needed
		}
		int c = NavLook.solid(surface);
		// With a corner of 3, one fill is inset 3 sideways and 1 vertically and the other the
		// reverse, so the corners stay clear. r never falls below 1.
		int r = Math.max(1, t.frame().corner());
		d.fill(x + r, y + 1, x + w - r, y + h - 1, c);
		d.fill(x + 1, y + r, x + w - 1, y + h - r, c);
	}
}
