package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

/**
 * The rectangles the vanilla HUD occupies, in GUI pixels, for a given configuration.
 *
 * {@link #reserve()} lays the boxes out from the configuration fields; each box carries a mask of the
 * {@link HudAnchor}s it blocks. Most boxes block every anchor; the chat box blocks only the left ones.
 */
@Incubating
public final class VanillaHud {

    /**
     * Kinds need not be unique: EFFECTS is added once per effect row, and FOOD also stands for
     * mount rows.
     */
    public enum Kind { HOTBAR, OFFHAND, ATTACK, XP, HEALTH, ARMOUR, FOOD, AIR, BOSS, EFFECTS, CHAT, CROSSHAIR, SUBTITLES, SIDEBAR }

    private int guiWidth;
    private int guiHeight;
    private boolean hidden;
    /** Whether the status stack (hearts, armour, hunger, bubbles) is laid out. */
    private boolean statusBars = true;
    private int healthRows = 1;
    private boolean armour;
    private boolean air;
    private int mountRows;
    private boolean contextualBar = true;
    /** Sides: negatives are left, positives right, zero is absent. */
    private int offhand;
    private int attackIndicator;
    /** How many boss bars there are; {@link #shownBossBars()} applies the stop at a third of the screen. */
    private int bossBars;
    private int goodEffects;
    private int badEffects;
    private boolean chat = true;
    private int chatWidth = 320;
    private int chatHeight = 90;
    private int chatBottom = 40;
    private boolean subtitles;
    private boolean sidebar;
    private boolean crosshair = true;
    private boolean playerList;

    public final HudCamera camera = new HudCamera();

    private int count;
    /**
     * Four ints per box: x0, y0, x1, y1. reserve() adds at most 15 boxes, so its boxes never fill
     * the 24 slots.
     */
    private final int[] boxes = new int[4 * 24];
    private final Kind[] kinds = new Kind[24];
    private final int[] masks = new int[24];

    /** Anchor masks: every anchor, and the two left ones only. */
    private static final int ALL = (1 << HudAnchor.values().length) - 1;
    private static final int LEFT = 1 << HudAnchor.MIDDLE_LEFT.ordinal() | 1 << HudAnchor.BOTTOM_LEFT.ordinal();

    /** Heart rows for a max health and absorption: two health per heart, ten hearts per row, at least one row. */
    public static int healthRows(float maxHealth, float absorption) {
        // For example, 20 max health with no absorption gives 1 row, and 40 plus 4 gives 2.2,
        // which rounds up to 3. Zero health still gives 1.
        return Math.max(1, (int) Math.ceil((maxHealth + absorption) / 2F / 10F));
    }

    /** The step between wrapped heart rows: {@code 10 - (rows - 2)}, floored at 3. */
    public static int healthRowStep(int rows) {
        // 2 rows step 10 and 5 rows step 7. From 9 rows on the step stays at 3. One row gives 11,
        // but reserve multiplies the step by rows - 1, which is 0.
        return Math.max(10 - (rows - 2), 3);
    }

    /** Copies every configuration field from {@code o}; the laid-out boxes and the camera are not copied. */
    public void copyFrom(VanillaHud o) {
        // reserve() must run again afterwards for the boxes to reflect the copied fields.
        guiWidth = o.guiWidth; guiHeight = o.guiHeight; hidden = o.hidden;
        statusBars = o.statusBars; healthRows = o.healthRows;
        armour = o.armour; air = o.air; mountRows = o.mountRows; contextualBar = o.contextualBar;
        offhand = o.offhand; attackIndicator = o.attackIndicator;
        bossBars = o.bossBars; goodEffects = o.goodEffects; badEffects = o.badEffects;
        chat = o.chat; chatWidth = o.chatWidth; chatHeight = o.chatHeight; chatBottom = o.chatBottom;
        subtitles = o.subtitles; sidebar = o.sidebar; crosshair = o.crosshair; playerList = o.playerList;
    }

    /** True when the two hold the same configuration; the player list flag is not compared. */
    public boolean sameAs(VanillaHud o) {
        // No box depends on the player list, so leaving it out cannot hide a layout change.
        return guiWidth == o.guiWidth && guiHeight == o.guiHeight && hidden == o.hidden
                && statusBars == o.statusBars && healthRows == o.healthRows
                && armour == o.armour && air == o.air && mountRows == o.mountRows && contextualBar == o.contextualBar
                && offhand == o.offhand && attackIndicator == o.attackIndicator
                && bossBars == o.bossBars && goodEffects == o.goodEffects && badEffects == o.badEffects
                && chat == o.chat && chatWidth == o.chatWidth && chatHeight == o.chatHeight && chatBottom == o.chatBottom
                && subtitles == o.subtitles && sidebar == o.sidebar && crosshair == o.crosshair;
    }

    /** Replays vanilla's HUD layout from the configuration fields alone and stores the resulting boxes. */
    public void reserve() {
        // Only the first count entries are read, so older entries past it need no clearing.
        count = 0;
        if (hidden) return;
        int w = guiWidth;
        int h = guiHeight;
        // A 182 px hotbar centred on the screen: a 320 px width gives 69..251.
        int left = w / 2 - 91;
        int right = w / 2 + 91;

        add(Kind.HOTBAR, left, h - 22, right, h);
        // A 29 px wide slot, one pixel taller than the hotbar.
        if (offhand != 0) add(Kind.OFFHAND, offhand < 0 ? left - 29 : right, h - 23, offhand < 0 ? left : right + 29, h);
        // An 18 px wide indicator, 6 px clear of the hotbar.
        if (attackIndicator != 0) add(Kind.ATTACK, attackIndicator < 0 ? left - 6 - 18 : right + 6, h - 20,
                attackIndicator < 0 ? left - 6 : right + 6 + 18, h - 2);
        if (contextualBar) add(Kind.XP, left, h - 35, right, h - 24);
        if (statusBars) {
            int rows = Math.max(1, healthRows);
            // Heart rows wrap upward. With 3 rows the step is 9, so the hearts start at h - 57 and
            // end at h - 30.
            int heartsTop = h - 39 - (rows - 1) * healthRowStep(rows);
            add(Kind.HEALTH, left, heartsTop, left + 81, h - 30);
            // Armour is a 9 px band ending one pixel above the top heart row.
            if (armour) add(Kind.ARMOUR, left, heartsTop - 10, left + 81, heartsTop - 1);
            int rightRows = Math.max(1, mountRows);
            // The right column grows 10 px per mount row and keeps one row with no mount.
            add(Kind.FOOD, right - 81, h - 39 - (rightRows - 1) * 10, right, h - 30);
            if (air) {
                // Bubbles sit one row above the top food or mount row. With one row that is h - 49
                // to h - 40.
                int airTop = h - 39 - rightRows * 10;
                add(Kind.AIR, right - 81, airTop, right, airTop + 9);
            }
        } else if (mountRows > 0) {
            // Without the status stack, mount rows still take the right column
            add(Kind.FOOD, right - 81, h - 39 - (mountRows - 1) * 10, right, h - 30);
        }
        int bosses = shownBossBars();
        // One bar spans 3..17, and each further bar adds 19. Three bars span 3..55.
        if (bosses > 0) add(Kind.BOSS, left, 3, right, 12 + 19 * (bosses - 1) + 5);
        // Both rows are 24 px tall and grow leftward from the right edge. Three good effects start
        // at w - 75.
        if (goodEffects > 0) add(Kind.EFFECTS, w - 25 * goodEffects, 1, w, 25);
        if (badEffects > 0) add(Kind.EFFECTS, w - 25 * badEffects, 27, w, 51);
        // Chat sits at the left edge and blocks only the left anchors.
        if (chat) {
            int bottom = h - chatBottom;
            // The box is 8 px wider than the chat and its top is clamped to the screen. With the
            // defaults it spans h - 130 to h - 40.
            add(Kind.CHAT, 0, Math.max(0, bottom - chatHeight), chatWidth + 8, bottom, LEFT);
        }
        if (crosshair) add(Kind.CROSSHAIR, w / 2 - 8, h / 2 - 8, w / 2 + 8, h / 2 + 8);
        if (subtitles) add(Kind.SUBTITLES, w - 152, h - 30 - 50, w, h - 30);
        // A 144 px tall box centred vertically and clamped to the screen.
        if (sidebar) add(Kind.SIDEBAR, w - 102, Math.max(0, h / 2 - 72), w, Math.min(h, h / 2 + 72));
    }

    /** How many boss bars are drawn: starting at y=12, 19 px apiece, stopping once the next one would start at or
     *  past a third of the screen height. */
    private int shownBossBars() {
        // At least one bar is shown whenever bossBars > 0. A 240 px tall screen stops at 88 >= 80,
        // so it shows at most 4 bars.
        int shown = 0;
        int y = 12;
        while (shown < bossBars) {
            shown++;
            y += 19;
            if (y >= guiHeight / 3) break;
        }
        return shown;
    }

    private void add(Kind kind, int x0, int y0, int x1, int y1) {
        add(kind, x0, y0, x1, y1, ALL);
    }

    private void add(Kind kind, int x0, int y0, int x1, int y1, int anchors) {
        if (count == kinds.length) return; // table full: the box is dropped
        int i = 4 * count;
        boxes[i] = x0; boxes[i + 1] = y0; boxes[i + 2] = x1; boxes[i + 3] = y1;
        masks[count] = anchors;
        kinds[count++] = kind;
    }

    public int count() { return count; }

    /** Whether box {@code i} blocks {@code anchor}. */
    public boolean blocks(int i, HudAnchor anchor) {
        // A bit test on the anchor's ordinal, which matches how ALL and LEFT are built.
        return (masks[i] & 1 << anchor.ordinal()) != 0;
    }

    /** The raw anchor mask behind {@link #blocks}. */
    public int anchors(int i) { return masks[i]; }

    public Kind kind(int i) { return kinds[i]; }
    /**
     * The accessors do not check i against count(). Indexes past it return stale or zero values.
     */
    public int x0(int i) { return boxes[4 * i]; }
    public int y0(int i) { return boxes[4 * i + 1]; }
    public int x1(int i) { return boxes[4 * i + 2]; }
    public int y1(int i) { return boxes[4 * i + 3]; }

    // --- configuration ---

    /** The scaled GUI width the rectangles are laid out for. */
    @Incubating public int guiWidth() { return guiWidth; }
    @Incubating public VanillaHud guiWidth(int guiWidth) { this.guiWidth = guiWidth; return this; }

    /** The scaled GUI height the rectangles are laid out for. */
    @Incubating public int guiHeight() { return guiHeight; }
    @Incubating public VanillaHud guiHeight(int guiHeight) { this.guiHeight = guiHeight; return this; }

    @Incubating public boolean hidden() { return hidden; }
    @Incubating public VanillaHud hidden(boolean hidden) { this.hidden = hidden; return this; }

    /** The armour row above the hearts. */
    @Incubating public boolean armour() { return armour; }
    @Incubating public VanillaHud armour(boolean armour) { this.armour = armour; return this; }

    /** The air bubbles, above the right column. */
    @Incubating public boolean air() { return air; }
    @Incubating public VanillaHud air(boolean air) { this.air = air; return this; }

    /** Mount heart rows in the right column; 0 with no mount. */
    @Incubating public int mountRows() { return mountRows; }
    @Incubating public VanillaHud mountRows(int mountRows) { this.mountRows = mountRows; return this; }

    /** Which side of the hotbar the offhand slot sits on: negative left, positive right, zero absent. */
    @Incubating public int offhand() { return offhand; }
    @Incubating public VanillaHud offhand(int offhand) { this.offhand = offhand; return this; }

    /** Which side of the hotbar the attack indicator sits on: negative left, positive right, zero absent. */
    @Incubating public int attackIndicator() { return attackIndicator; }
    @Incubating public VanillaHud attackIndicator(int attackIndicator) { this.attackIndicator = attackIndicator; return this; }

    /** The number of boss bars; the layout stops drawing them at a third of the screen. */
    @Incubating public int bossBars() { return bossBars; }
    @Incubating public VanillaHud bossBars(int bossBars) { this.bossBars = bossBars; return this; }

    /** Effect icons along the top-right, 25 px each growing leftward: beneficial in the first row, harmful below. */
    @Incubating public int goodEffects() { return goodEffects; }
    @Incubating public VanillaHud goodEffects(int goodEffects) { this.goodEffects = goodEffects; return this; }

    @Incubating public int badEffects() { return badEffects; }
    @Incubating public VanillaHud badEffects(int badEffects) { this.badEffects = badEffects; return this; }

    /** The subtitle box at the bottom right. */
    @Incubating public boolean subtitles() { return subtitles; }
    @Incubating public VanillaHud subtitles(boolean subtitles) { this.subtitles = subtitles; return this; }

    @Incubating public boolean sidebar() { return sidebar; }
    @Incubating public VanillaHud sidebar(boolean sidebar) { this.sidebar = sidebar; return this; }

    /** Whether the player list is shown; it lays out no box here. */
    @Incubating public boolean playerList() { return playerList; }
    @Incubating public VanillaHud playerList(boolean playerList) { this.playerList = playerList; return this; }

    /** Whether the status stack (hearts, armour, hunger, air) is laid out. */
    @Incubating public boolean statusBars() { return statusBars; }
    @Incubating public VanillaHud statusBars(boolean statusBars) { this.statusBars = statusBars; return this; }

    /** How many heart rows the left stack draws; see {@link #healthRows(float, float)}. */
    @Incubating public int healthRows() { return healthRows; }
    @Incubating public VanillaHud healthRows(int healthRows) { this.healthRows = healthRows; return this; }

    /** The XP band above the hotbar. */
    @Incubating public boolean contextualBar() { return contextualBar; }
    @Incubating public VanillaHud contextualBar(boolean contextualBar) { this.contextualBar = contextualBar; return this; }

    @Incubating public boolean chat() { return chat; }
    @Incubating public VanillaHud chat(boolean chat) { this.chat = chat; return this; }

    /** The chat column width in pixels. */
    @Incubating public int chatWidth() { return chatWidth; }
    @Incubating public VanillaHud chatWidth(int chatWidth) { this.chatWidth = chatWidth; return this; }

    /** The chat height in pixels. */
    @Incubating public int chatHeight() { return chatHeight; }
    @Incubating public VanillaHud chatHeight(int chatHeight) { this.chatHeight = chatHeight; return this; }

    /** Pixels between the chat's bottom edge and the bottom of the screen. */
    @Incubating public int chatBottom() { return chatBottom; }
    @Incubating public VanillaHud chatBottom(int chatBottom) { this.chatBottom = chatBottom; return this; }

    /** The crosshair's 16 px box at the screen centre. */
    @Incubating public boolean crosshair() { return crosshair; }
    @Incubating public VanillaHud crosshair(boolean crosshair) { this.crosshair = crosshair; return this; }
}
