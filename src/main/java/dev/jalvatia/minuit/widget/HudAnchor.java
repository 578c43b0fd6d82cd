package dev.jalvatia.minuit.widget;

/**
 * A corner, edge centre, or the centre of the screen a {@link HudPart} is pinned to.
 * {@link #originX} and {@link #originY} place the part's box for a given panel size, so a
 * HUD authors its layout once and survives the window resizing.
 * <p>
 * Every corner and edge anchor sits {@link #MARGIN} pixels in from its edge. The anchor also
 * names the direction a part slides in from and which way a stack of parts grows.
 */
public enum HudAnchor {
	/**
	 * column 0..2 is left, centre, right; row 0..2 is top, middle, bottom.
	 */
	TOP_LEFT(0, 0), TOP_CENTER(1, 0), TOP_RIGHT(2, 0),
	MIDDLE_LEFT(0, 1), CENTER(1, 1), MIDDLE_RIGHT(2, 1),
	BOTTOM_LEFT(0, 2), BOTTOM_CENTER(1, 2), BOTTOM_RIGHT(2, 2);

	/** The empty band kept between a part and the panel edge it sits against. */
	public static final int MARGIN = 2;

	private final int column;
	private final int row;

	HudAnchor(int column, int row) {
		this.column = column;
		this.row = row;
	}

	/** Left edge of a {@code width}-wide part in a panel {@code screenWidth} wide. */
	public int originX(int screenWidth, int width) {
		return switch (column) {
			case 0 -> MARGIN;
			// Centred anchors ignore MARGIN; a 90 px part on a 320 px screen starts at 115.
			case 1 -> (screenWidth - width) / 2;
			// A 90 px part on a 320 px screen starts at 320 - 2 - 90 = 228.
			default -> screenWidth - MARGIN - width;
		};
	}

	/** Top edge of a {@code height}-tall part in a panel {@code screenHeight} tall. */
	public int originY(int screenHeight, int height) {
		return switch (row) {
			case 0 -> MARGIN;
			case 1 -> (screenHeight - height) / 2;
			default -> screenHeight - MARGIN - height;
		};
	}

	/**
	 * The vertical direction a stack of parts grows away from this anchor: {@code 1} down
	 * from a top anchor and from the screen centre, {@code -1} up otherwise.
	 */
	public int pushY() {
		// The screen centre grows down like the top row.
		return row == 0 || (column == 1 && row == 1) ? 1 : -1;
	}

	/** Horizontal slide direction while entering: {@code -1} for the left column, {@code 1} for the right, none centred. */
	int slideX() {
		// column - 1 maps the left column to -1 and the right to 1.
		return column == 1 ? 0 : column - 1;
	}

	/** Vertical slide direction while entering: only the centre column slides, {@code -1} on the top row, else {@code 1}. */
	int slideY() {
		// Side columns do not slide vertically.
		return column != 1 ? 0 : (row == 0 ? -1 : 1);
	}
}
