package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.MotionStyle;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Glyph;
import dev.jalvatia.minuit.draw.Icon;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.draw.TextMeasure;
import dev.jalvatia.minuit.internal.Bounce;
import dev.jalvatia.minuit.internal.Maths;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.theme.Faded;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/** A button with press feedback, an optional icon, and progress, hold and confirm modes. */
public class ButtonComponent extends BaseComponent {

    private String label;
    private Role role;
    private IconArt icon;
    private Icon themeIcon;
    private Content content;

    /** How strongly the button is asking to be pressed. */
    public enum Role { HERO, PRIMARY, SECONDARY, DESTRUCTIVE;

        /** Multiplier on {@link FrameStyle#pressMs()} for how long this role's face takes to sink. */
        @Incubating
        public float pressWeight() {
            // Higher weights sink more slowly; destructive is the slowest.
            return switch (this) {
                case HERO -> 1.25f;
                case PRIMARY -> 1f;
                case SECONDARY -> 0.75f;
                case DESTRUCTIVE -> 1.5f;
            };
        }
    }

    /**
     * Paints the inside of a button, {@code (x, y, w, h)} being the drawn face in screen coordinates and
     * {@code ink} the label color.
     */
    @FunctionalInterface
    public interface Content {
        void draw(Draw d, int x, int y, int w, int h, int ink);
    }

    public enum Style { PRIMARY, RAISED, GHOST }

    private Style style = Style.RAISED;
    private boolean selected;
    private float maxScale = 1f;
    private boolean pressed;
    /** When the press was released ({@code clock} time), or {@code -1}. */
    private long releasedAt = -1;
    /**
     * Zero means no tint.
     */
    private int tint;
    private boolean compact;
    private boolean titleLabel;
    /** How stamped the resting face is, [0,1]; {@code NaN} until set (ghost = 0, the rest = 1). */
    private float relief = Float.NaN;
    /** How sunk the face is right now, [0,1], eased between frames when the frame slides its press. */
    private float pressAnim;
    /** When {@link #pressAnim} was last advanced ({@code clock} time), or {@code 0}. */
    private long pressTime;

    private final IntConsumer action;

    private String shortcut;
    /** A key hint drawn after the label; null or empty clears it. */
    @Incubating public ButtonComponent shortcut(String key) { this.shortcut = key == null || key.isEmpty() ? null : key; return this; }
    @Incubating public String shortcut() { return shortcut; }

    private boolean loading;
    /** The icon the spinner was derived from, and its four frames, cached while it holds. */
    private IconArt spinOf;
    private Glyph[] spin;
    private static final long SPIN_MS = 120;

    /** The progress to chase toward, -1 when idle, and the fraction drawn so far. */
    private float target = -1, shown;
    private boolean busy, finished, failed;
    /** The fraction of a cooldown left, drawn as a fill. */
    private float cooldown;
    /** Hold-to-confirm: how long to hold before firing, 0 = off. */
    private int holdMs;
    private long holdStart = -1;
    private long keyHeldAt = -1;
    private int holdButton;
    private float holdShown;
    /** When the hold was last advanced ({@code clock} time), or {@code 0}. */
    private long holdTime;
    /** Click-to-confirm: the first click arms and shows this label, the second fires. */
    private String confirmLabel;
    private int confirmMs;
    private long armedAt = -1;
    /** When the keyboard last asked to confirm ({@code clock} time), or {@code -1}. */
    private long confirmKeyAt = -1;
    /** Clicks this soon after arming don't confirm. */
    static final long CONFIRM_GAP_MS = 250;
    private boolean cursorSeen;
    /** When the fill was last advanced ({@code clock} time), or {@code 0}. */
    private long fillTime;
    private boolean clickableWhileFilling;

    /** Whether a fill is up and blocking input. */
    private boolean held() { return filling() && !clickableWhileFilling; }

    private float fillAngle = 0f;
    private float fillSpeed = 1.5f;
    private int fillStep = 1;
    private int fillColor;
    private static final int FACE_INSET = 2;
    private int fillCorner;

    private float frontAngle;

    /**
     * True when each of the red, green and blue bytes differs by less than 48; the alpha byte is
     * not compared.
     */
    private static boolean sameHue(int a, int b) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) >= 48) return false;
        }
        return true;
    }

    /** Per-row fill spans, [row][0] and [row][1] left and right in screen coordinates; reused while the face height holds. */
    private int[][] spanRows;

    /** The angle of the fill front, in degrees. */
    @Incubating public ButtonComponent fillAngle(float degrees) { this.fillAngle = degrees; return this; }
    /** How many faces the fill sweeps a second. */
    @Incubating public ButtonComponent fillSpeed(float facesPerSecond) { this.fillSpeed = Math.max(0.01f, facesPerSecond); return this; }
    /** The finest step the front is drawn to, in pixels. */
    @Incubating public ButtonComponent fillStep(int pixels) { this.fillStep = Math.max(1, pixels); return this; }
    /** The fill's color; 0 uses the palette's accent. */
    @Incubating public ButtonComponent fillColor(int color) { this.fillColor = color; return this; }
    /** Whether clicks flow through a filling face; off by default. */
    @Incubating public ButtonComponent clickableWhileFilling(boolean value) { this.clickableWhileFilling = value; return this; }

    /** Ease {@link #shown} toward {@link #target} by the clock. */
    private void chase() {
        long now = clock().getAsLong();
        // A dt of -1 marks the first tick after a reset, which only records the time and does not
        // move the fill.
        long dt = fillTime == 0 ? -1 : now - fillTime;
        fillTime = now;
        if (busy) {  // the band sweeps on its own
            if (!reducedMotion()) Redraw.ask();
            return;
        }
        // Under reduced motion the fill jumps straight to the target.
        if (reducedMotion()) { shown = target; return; }  // no easing under reduced motion
        if (dt > 0) {
            // A long stall advances at most a quarter second of easing; at fillSpeed 1.5 and a 100
            // ms frame the fill moves 0.15.
            float stepBy = fillSpeed * Maths.clamp(dt, 0L, 250L) / 1000f;
            shown = shown < target ? Math.min(target, shown + stepBy) : Math.max(target, shown - stepBy);
        }
        if (shown != target) Redraw.ask();
    }

    /** The fill's spans for this frame: up to the front for {@code value}, or a sweeping band while busy. */
    private int[][] fillSpans(int x0, int fw, int fh, int outerH, float value) {
        FillFront front = this.front;
        if (front == null || frontW != fw || frontH != fh || frontAngle != fillAngle) {
            front = this.front = new FillFront(fw, fh, fillAngle);
            frontW = fw; frontH = fh; frontAngle = fillAngle;
        }
        double lo, hi;
        if (busy && filling()) {
            // A band a third of the front long sweeps across and off the face once per period.
            int band = Math.max(fillStep, (int) Math.round((front.length / 3.0) / fillStep) * fillStep);
            // The band must travel the front plus its own width so it fully leaves the face before
            // wrapping.
            double travel = front.length + band;
            double at;
            if (reducedMotion()) {
                // parked mid-front
                at = (front.length + band) / 2.0;
            } else {
                // One sweep lasts 4000/3/fillSpeed ms; at the default 1.5 faces a second that is
                // about 889 ms.
                long period = Math.max(1, Math.round(4000.0 / 3 / fillSpeed));
                at = (Math.floorMod(clock().getAsLong(), period) * travel) / period;
            }
            hi = Math.floor(at / fillStep) * fillStep;
            lo = hi - band;
        } else {
            // The front snapped to the fill step.
            lo = -1; hi = front.front(value, fillStep);
        }
        int[][] spans = spanRows;
        // The span array is reused across frames, so callers must read it within the frame it was
        // built.
        if (spans == null || spans.length != fh) spans = spanRows = new int[fh][2];
        for (int row = 0; row < fh; row++) {
            // The corner inset for this row, capped at half the width so the left edge never
            // passes the right.
            int inset = Math.min(fw / 2, FillFront.faceInset(fillCorner, outerH, row + FACE_INSET, FACE_INSET) - FACE_INSET);
            int[] s = spans[row];
            front.spanInto(row, inset, fw - inset, lo, hi, s);
            s[0] += x0; s[1] += x0;
        }
        return spans;
    }

    /** The cached fill front, rebuilt when its size or angle changes. */
    private FillFront front;
    private int frontW, frontH;

    /** The icon itself, or while {@link #loading} a glyph's spin frame {@code clockTime / SPIN_MS mod 4}. */
    private IconArt spinning(IconArt art) {
        if (!loading || !(art instanceof Glyph g) || reducedMotion()) return art;
        if (spinOf != art) { spin = new Glyph[] { g, g.turned(1), g.turned(2), g.turned(3) }; spinOf = art; }
        // Each spin frame shows for 120 ms, a full turn every 480 ms.
        return spin[(int) ((clock().getAsLong() / SPIN_MS) % 4)];
    }

    /** Custom painting inside the face through a {@link Content}. */
    public ButtonComponent content(Content content) { this.content = content; return this; }

    public ButtonComponent(Box box, String label, IntConsumer action) {
        super(box);
        this.label = label;
        this.action = action;
    }

    public ButtonComponent label(String label) { this.label = label; return this; }
    public String label() { return label; }
    public Role role() { return role; }
    public IconArt icon() { return icon; }
    public Icon themeIcon() { return themeIcon; }
    public Content content() { return content; }
    public Style style() { return style; }
    public boolean selected() { return selected; }
    public ButtonComponent maxScale(float scale) { this.maxScale = scale; return this; }
    public float maxScale() { return maxScale; }

    /** For actions that ignore which mouse button fired. */
    public ButtonComponent(Box box, String label, Runnable action) { this(box, label, button -> action.run()); }

    /** A theme icon beside the label. */
    public ButtonComponent icon(Icon icon) { this.themeIcon = icon; return this; }

    /** An icon beside the label. */
    public ButtonComponent icon(IconArt icon) { this.icon = icon; return this; }

    /** Spins a glyph icon while on. */
    @Incubating public ButtonComponent loading(boolean loading) { this.loading = loading; return this; }
    @Incubating public boolean loading() { return loading; }

    /** Fills the face toward {@code value} in [0,1]. */
    @Incubating public ButtonComponent progress(float value) {
        // Changing the target mid-fill keeps the current drawn fraction, so the fill eases from
        // where it is.
        if (!filling()) { shown = 0; fillTime = 0; }  // a new chase enters at zero, never resumes a stale one
        busy = false;
        failed = false;
        target = Maths.clamp(value, 0.0F, 1.0F);
        finished = false;
        return this;
    }

    /** The progress target; -1 when busy or idle. */
    @Incubating public float progress() { return busy ? -1 : target; }

    /** A sweeping band for work of unknown length. */
    @Incubating public ButtonComponent busy(boolean value) { busy = value; finished = false; failed &= !value; target = value ? 0 : -1; fillTime = 0; return this; }

    /** Whether a progress or busy fill is up. */
    @Incubating public boolean filling() { return busy || target >= 0; }

    /** Drops any progress, busy, finished or failed state. */
    @Incubating public ButtonComponent clearProgress() { busy = false; target = -1; failed = false; finished = false; return this; }
    /** Ends the fill with a new label and tint; without a tint the face stays filled. */
    @Incubating public ButtonComponent done(String label, int tint) { clearProgress(); this.label = label; this.tint = tint; finished = tint == 0; return this; }
    /** The fraction of a cooldown left, 0..1, drawn as a fill. */
    @Incubating public ButtonComponent cooldown(float fraction) { cooldown = fraction > 0 ? Math.min(1, fraction) : 0; return this; }
    @Incubating public float cooldown() { return cooldown; }

    /** Ends the fill with a failure label and tint. */
    @Incubating
    public ButtonComponent failed(String label) { clearProgress(); this.label = label; failed = true; sound().deny(); return this; }
    /** Hold-to-confirm: the widget fills as you hold and fires when full, releasing early cancels. */
    @Incubating public ButtonComponent holdToConfirm(int ms) { holdMs = Math.max(0, ms); return this; }

    /**
     * Click-to-confirm: the first click swaps the label to {@code label} in place, the second within
     * {@code timeoutMs} fires.
     */
    @Incubating public ButtonComponent clickToConfirm(String label, int timeoutMs) {
        this.confirmLabel = label;
        this.confirmMs = Math.max(1, timeoutMs);
        this.armedAt = -1;
        return this;
    }
    @Incubating public boolean armed() {
        if (armedAt < 0) return false;
        // Reading the state also expires it: past the timeout, while inactive, or without a
        // confirm label, the arm is dropped.
        if (confirmLabel == null || !active() || clock().getAsLong() - armedAt >= confirmMs) {
            armedAt = -1;
            return false;
        }
        return true;
    }
    @Incubating public ButtonComponent disarm() { armedAt = -1; return this; }
    private void fire(int button) {
        if (confirmLabel != null && !armed()) { armedAt = clock().getAsLong(); Redraw.ask(); return; }
        // A click inside the gap is swallowed but leaves the button armed, so a later click within
        // the timeout still fires.
        if (confirmLabel != null && clock().getAsLong() - armedAt < CONFIRM_GAP_MS) return;  // too soon after arming
        armedAt = -1;
        action.accept(button);
    }
    private void startHold(int button, boolean keyboard) {
        long now = clock().getAsLong();
        holdStart = now;
        holdButton = button;
        keyHeldAt = keyboard ? now : -1;
    }

    /** A keyboard hold lasts while the key repeats: this long past the last one, the key is taken as lifted. */
    static final long KEY_GAP_MS = 600;
    /** The drawn hold fraction. */
    float holdFill() { return holdShown; }
    /** Advances the hold, firing when full, and drains it once released. */
    void holdTick() {
        long now = clock().getAsLong();
        long dt = holdTime == 0 ? -1 : now - holdTime;
        holdTime = now;
        if (holdStart >= 0) {
            // A mouse hold has no key time and runs until release; a key hold runs while repeats
            // keep arriving within the gap.
            if (keyHeldAt < 0 || now - keyHeldAt <= KEY_GAP_MS) {
                // The fraction held so far; holding 400 ms of an 800 ms hold gives 0.5. holdMs is
                // above zero here, as render only ticks the hold then.
                float held = (now - holdStart) / (float) holdMs;
                // Clearing holdStart before firing makes a full hold fire once; the fill stays at
                // 1 and then drains.
                if (held >= 1f) { holdStart = -1; keyHeldAt = -1; holdShown = 1; action.accept(holdButton); }
                else holdShown = held;
                Redraw.ask();
                return;
            }
            holdStart = -1; keyHeldAt = -1;  // the key stopped repeating; drain from wherever it left off
        }
        if (holdShown > 0) {
            // Drain at the fill speed; under reduced motion or on the first tick, clear in one step.
            holdShown = reducedMotion() || dt < 0 ? 0 : Math.max(0, holdShown - fillSpeed * Maths.clamp(dt, 0L, 250L) / 1000f);
            Redraw.ask();
        }
    }

    public ButtonComponent style(Style style) { this.style = style; return this; }
    public ButtonComponent tint(int color) { this.tint = color; return this; }
    @Incubating public ButtonComponent compact(boolean value) { this.compact = value; return this; }
    /** Draws the label in the frame's title font when it fits and no fill is up. */
    @Incubating public ButtonComponent titleLabel(boolean value) { this.titleLabel = value; return this; }

    @Incubating public static ButtonComponent small(Box box, String label, Runnable action) { return new ButtonComponent(box, label, action).compact(true); }

    /** Lays buttons across a row, sharing spare room or shrinking each in proportion to what it needs. */
    @Incubating
    public static void fitRow(Box row, int gap, ButtonComponent... buttons) {
        int n = buttons.length;
        if (n == 0) return;
        int[] need = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            ButtonComponent b = buttons[i];
            boolean labelled = b.label != null && !b.label.isEmpty();
            int icon = b.themeIcon != null ? 9 : b.icon != null ? b.icon.width() : 0;
            // What each button asks for: 10 pixels of padding, the label width, and the icon (a
            // theme icon counts 9 pixels) plus 3 between icon and label.
            need[i] = 10 + (labelled ? TextMeasure.width(b.label) : 0) + (icon > 0 ? icon + (labelled ? 3 : 0) : 0);
            total += need[i];
        }
        int room = row.w() - gap * (n - 1);
        int x = row.x();
        for (int i = 0; i < n; i++) {
            // Spare room is split evenly and the remainder goes one pixel each to the first
            // buttons; 17 spare over 3 gives 6, 6 and 5. Short of room, widths shrink in
            // proportion, never below 1.
            int w = total <= room ? need[i] + (room - total) / n + (i < (room - total) % n ? 1 : 0)
                    : Math.max(1, need[i] * room / Math.max(1, total));
            ButtonComponent b = buttons[i];
            b.x = x; b.y = row.y(); b.w = w; b.h = row.h();
            x += w + gap;
        }
    }

    /**
     * A label and tint for one step of a mode button; a zero tint is no tint.
     */
    @Incubating public record Mode(String label, int tint) {}

    /** A button cycling through modes: a right click steps back, any other forward. */
    @Incubating
    public static ButtonComponent modes(Box box, List<Mode> modes, int index, IntConsumer onChange) {
        int n = modes.size();
        // The list must not be empty: floorMod by a size of 0 throws ArithmeticException.
        int[] at = { Math.floorMod(index, n) };
        // The one-element arrays let the click handler reach the button and step the index it is
        // built before.
        ButtonComponent[] self = new ButtonComponent[1];
        self[0] = new ButtonComponent(box, modes.get(at[0]).label(), button -> {
            // Mouse button 1 steps back and everything else forward, wrapping at both ends.
            at[0] = Math.floorMod(at[0] + (button == 1 ? -1 : 1), n);
            Mode mode = modes.get(at[0]);
            self[0].label = mode.label();
            self[0].tint = mode.tint();
            onChange.accept(at[0]);
        });
        self[0].tint = modes.get(at[0]).tint();
        return self[0];
    }

    public ButtonComponent role(Role role) { this.role = role; return this; }

    @Incubating public ButtonComponent relief(float value) { relief = Maths.clamp(value, 0.0F, 1.0F); return this; }
    @Incubating public float relief() { return !Float.isNaN(relief) ? relief : style == Style.GHOST ? 0f : 1f; }

    public ButtonComponent selected(boolean value) { this.selected = value; return this; }

    @Override
    public ButtonComponent active(boolean value) { super.active(value); return this; }

    @Override
    public ButtonComponent tooltip(String... lines) { super.tooltip(lines); return this; }

    @Override
    @Incubating
    public ButtonComponent disabled(boolean on, String... reason) { super.disabled(on, reason); return this; }

    @Override
    protected void render(Draw d, Theme theme, int mx, int my, boolean hovered) {
        Palette p = theme.palette();
        if (filling()) chase();
        if (holdMs > 0) holdTick();
        // A blocking fill suppresses hover so the face does not react under it.
        float hov = held() ? 0f : hoverAnim;
        // the cursor leaving disarms a pending confirm
        if (cursorSeen && !cursorOn) armedAt = -1;
        cursorSeen = cursorOn;
        boolean armed = armed();
        if (armed) Redraw.ask();
        // An armed confirm takes the destructive look; a selected button drops its role and so its
        // role styling.
        Role role = armed ? Role.DESTRUCTIVE : selected ? null : this.role;
        Style shown = selected ? Style.RAISED
                : role == Role.HERO || role == Role.PRIMARY ? Style.PRIMARY
                : role == Role.SECONDARY ? Style.RAISED : style;
        // Roles that set their own style draw at full relief; only role-free or destructive
        // buttons use the resting relief.
        float rest = !selected && role != Role.HERO && role != Role.PRIMARY && role != Role.SECONDARY ? relief() : 1f;
        // Hover lifts the relief toward full; a rest of 0 at half hover draws at 0.5.
        float strength = rest + (1f - rest) * hov;
        int base, hover, textColor;
        if (shown == Style.PRIMARY) {
            base = p.primary(); hover = p.primaryHover(); textColor = p.primaryText();
        } else {
            base = p.raised(); hover = p.raisedHover(); textColor = Shapes.textFor(p, p.raisedText(), base);
        }
        if (selected) {
            base = theme.frame().selectedFace(p, 0f);
            hover = theme.frame().selectedFace(p, 1f);
            textColor = Shapes.textOn(p, theme.frame().selectedFace(p, hov));
        }
        if (role == Role.DESTRUCTIVE) { base = p.destructive(); hover = p.destructiveHover(); textColor = p.destructiveText(); }
        int tint = failed ? p.bad() : this.tint;
        if (tint != 0 && !selected) {
            base = tint;
            hover = Shapes.mix(tint, 0xFFFFFFFF, 0.1f);
            textColor = Shapes.textOn(p, Shapes.mix(base, hover, hov));
        }
        int color = Shapes.mix(base, hover, hov);
        boolean down = active() && pressed && hovered;
        boolean bouncy = motion() == MotionStyle.BOUNCY;
        int squash = 0;
        if (bouncy && active()) {
            long since = releasedAt < 0 ? -1 : clock().getAsLong() - releasedAt;
            squash = down ? 1 : since < 0 ? 0 : Bounce.pop(since);
        }
        FrameStyle frame = !compact && label != null && !label.isEmpty() ? theme.frame() : theme.frame().iconStyle();
        int lip = frame.buttonLip(this.h);
        // With a lip the press never sinks deeper than the lip.
        int travel = lip > 0 ? Math.min(lip, frame.pressTravel()) : frame.pressTravel();
        int selectedTravel = lip > 0 ? Math.min(lip, frame.selectedTravel()) : frame.selectedTravel();
        int sunk = -1;  // -1 unless the frame eases its press
        if (frame.pressMs() > 0 && !bouncy && !selected) {
            long now = clock().getAsLong();
            long dt = pressTime == 0 ? -1 : now - pressTime;
            pressTime = now;
            // The press time scales by role; an 80 ms frame press takes 100 ms for a hero and 120
            // ms for a destructive button.
            float ms = frame.pressMs() * (role == null ? 1f : role.pressWeight());
            // Under reduced motion or on the first frame the step is a full 1, so the face snaps.
            float step = !reducedMotion() && dt >= 0 ? Maths.clamp(dt, 0L, 250L) / ms : 1f;
            pressAnim = down ? Math.min(1f, pressAnim + step) : Math.max(0f, pressAnim - step);
            sunk = Math.round(pressAnim * travel);
        }
        int py = y + squash;
        int ph = this.h - squash;
        FrameStyle face = frame;
        int w = this.w;
        int h = this.h;
        float shownAt = 1f;
        if (!active()) {
            if (frame.buttonLip(h) <= 0 && FrameStyle.bleedOf(frame).equals(Insets.NONE)) {
                if (rest >= 1f) frame.disabledButton(d, p, x, y, w, h);
                else shownAt = Faded.draw(d, x, y, rest, Arrays.asList(new Object[] { "off-flat", frame, p, w, h }),
                        r -> face.disabledButton(r, p, 0, 0, w, h));
            } else if (rest >= 1f) {
                frame.button(d, p, x, y, w, h, role, p.disabled(), Shapes.Relief.RAISED);
            } else {
                shownAt = Faded.draw(d, x, y, rest, Arrays.asList(new Object[] { "off", frame, p, w, h, role }),
                        r -> face.button(r, p, 0, 0, w, h, role, p.disabled(), Shapes.Relief.RAISED));
            }
            int under = Shapes.mix(p.surface() | 0xFF000000, p.disabled(), shownAt);
            // Disabled ink follows the resting relief: on the bare surface, on the full disabled
            // face, or readable over the two mixed.
            textColor = rest <= 0f ? Ink.disabled(p, p.surface())
                    : rest >= 1f ? Ink.disabled(p, p.disabled()) : Ink.readable(p.disabledText(), under, 3.0);
        } else if (sunk >= 0) {
            int depth = sunk;
            if (strength >= 1f) frame.button(d, p, x, py, w, ph, role, color, Shapes.Relief.RAISED, depth);
            else shownAt = Faded.draw(d, x, py, strength,
                    Arrays.asList(new Object[] { "sunk", frame, p, w, ph, role, color, depth }),
                    r -> face.button(r, p, 0, 0, w, ph, role, color, Shapes.Relief.RAISED, depth));
        } else {
            Shapes.Relief relief = down ? Shapes.Relief.PRESSED
                    : selected ? theme.frame().selectedRelief() : Shapes.Relief.RAISED;
            if (strength >= 1f) frame.button(d, p, x, py, w, ph, role, color, relief);
            else shownAt = Faded.draw(d, x, py, strength,
                    Arrays.asList(new Object[] { "plate", frame, p, w, ph, role, color, relief }),
                    r -> face.button(r, p, 0, 0, w, ph, role, color, relief));
        }
        if (active() && shownAt < 1f) {
            // On a faded face the ink is chosen against the face at its shown alpha, starting from
            // plain text once under half shown.
            textColor = Shapes.textFor(p, shownAt < 0.5f ? p.text() : textColor,
                    Shapes.alpha(color, Math.round((color >>> 24) * shownAt)));
        }
        textColor = SkinStyle.buttonInk(frame, d, p, role, down || sunk > 0, active() ? color : p.disabled(), textColor);
        if (selected && active() && !down) frame.selectedMark(d, p, x, py, this.w, ph, color);
        // How far the label drops: the bounce squash, the eased sink, full travel while down, or
        // the selected travel.
        int sink = bouncy ? squash : sunk >= 0 ? sunk : down ? travel : selected ? selectedTravel : 0;
        int shiftX = !bouncy && down ? frame.pressShiftX() : 0;
        IconArt drawnIcon = spinning(themeIcon != null ? theme.mark(themeIcon) : icon);
        float iconScale = drawnIcon == null ? 1f
                : drawnIcon.texels() > 1 ? ItemArt.scale(d, drawnIcon, Math.max(1, this.h - 4))
                : drawnIcon.height() <= this.h - 4 ? 1f
                : iconFit(d.pixelScale(), Math.max(1, this.h - 2), drawnIcon.height());
        int iconW = drawnIcon == null ? 0 : Math.round(drawnIcon.width() * iconScale);
        int iconH = drawnIcon == null ? 0 : Math.round(drawnIcon.height() * iconScale);
        int iconPart = drawnIcon == null ? 0 : iconW + (label != null && !label.isEmpty() ? 3 : 0);
        String text = armed ? confirmLabel : label;
        int capW = shortcut == null ? 0 : d.width(shortcut) + 3;
        // The 4-pixel gap before the key cap applies only when an icon or text comes before it.
        int capPart = capW == 0 ? 0 : capW + (iconPart <= 0 && (text == null || text.isEmpty()) ? 0 : 4);
        int room = this.w - 6 - iconPart - capPart;
        float scale = 1f;
        int textWidth = 0;
        // The title font is used only on a plain face; any fill, hold, finished state or cooldown
        // falls back to the scaled label.
        TitleFont titleFont = titleLabel && text != null && !text.isEmpty() && !filling() && !(holdShown > 0f)
                && !finished && !(cooldown > 0f) ? theme.frame().titleFont() : null;
        if (titleFont != null && titleFont.width(text) > room) titleFont = null;  // too wide: fall back to the scaled label
        if (titleFont != null) {
            textWidth = titleFont.width(text);
        } else if (text != null && !text.isEmpty()) {
            scale = Math.min(maxScale, (float) room / Math.max(1, d.width(text)));
            // The label never scales below 0.75; past that it is cut to fit, e.g. 60 pixels of
            // room at 0.75 allows 80 unscaled pixels.
            if (scale < 0.75f) { scale = 0.75f; text = d.ellipsize(text, (int) (room / scale)); }
            textWidth = Math.round(d.width(text) * scale);
        }
        int cx = x + shiftX + (this.w - iconPart - textWidth - capPart) / 2;
        int top = y + sink;
        int faceH = this.h - lip;
        int[][] spans = null;
        int faceTop = top + FACE_INSET;
        int fill = 0;
        boolean holding = !filling() && holdShown > 0f;
        boolean cooling = !filling() && !holding && !finished && cooldown > 0f;
        // Fill, hold and finished show only while active, but a cooldown shows on an inactive
        // button too.
        if ((filling() || holding || finished) && active() || cooling) {
            int faceBottom = Math.min(y + this.h, top + faceH) - FACE_INSET;
            int fw = this.w - 2 * FACE_INSET;
            int fh = faceBottom - faceTop;
            if (fw > 0 && fh > 0) {
                fill = cooling ? p.track() : fillColor != 0 ? fillColor : p.accent();
                // push a fill that would vanish against the face toward black or white
                int away = Shapes.luminance(textColor) >= 0.5 ? 0xFF000000 : 0xFFFFFFFF;
                // Fills too close to the face in every RGB channel and in contrast are pushed by
                // 12% toward black under light ink, or white under dark ink, at most five times,
                // so the fill stays visible.
                for (int step = 0; step < 5 && sameHue(fill, color)
                        && Shapes.contrast(fill | 0xFF000000, color | 0xFF000000) < 1.5; step++) {
                    fill = Shapes.mix(fill, away, 0.12f);
                }
                fillCorner = frame.buttonCorner();
                spans = fillSpans(x + FACE_INSET, fw, fh, y + this.h - top,
                        cooling ? cooldown : holding ? holdShown : finished && !filling() ? 1f : this.shown);
                int outerH = y + this.h - top;
                int end;
                for (int row = 0; row < fh; row = end) {
                    // rows with the same span share one clip
                    end = row + 1;
                    while (end < fh && Arrays.equals(spans[end], spans[row])) end++;
                    if (spans[row][0] < spans[row][1]) {
                        int inset = Math.min(fw / 2, FillFront.faceInset(fillCorner, outerH, row + FACE_INSET, FACE_INSET) - FACE_INSET);
                        // spans reaching the face's edge cover its border too
                        int left = spans[row][0] <= x + FACE_INSET + inset ? x : spans[row][0];
                        int right = spans[row][1] >= x + FACE_INSET + fw - inset ? x + this.w : spans[row][1];
                        // The first run stretches up to the face's top and the last to the
                        // widget's bottom so the fill covers the border there.
                        d.scissor(left, row == 0 ? Math.min(py, y) : faceTop + row, right,
                                end == fh ? y + this.h : faceTop + end);
                        // The fill is the whole button drawn again in the fill color, clipped to
                        // the span.
                        if (sunk >= 0) frame.button(d, p, x, py, this.w, ph, role, fill, Shapes.Relief.RAISED, sunk);
                        else frame.button(d, p, x, py, this.w, ph, role, fill,
                                down ? Shapes.Relief.PRESSED
                                : selected ? theme.frame().selectedRelief() : Shapes.Relief.RAISED);
                        d.endScissor();
                    }
                }
            }
        }
        // Icon and custom content are clipped one pixel inside the face above the lip.
        d.scissor(x + 1, top + 1, x + this.w - 1, Math.min(y + this.h, top + faceH) - 1);
        if (drawnIcon != null) {
            // With a label beside an unscaled icon, the icon lines up with the 8-pixel text line
            // rather than the face centre.
            int iconY = textWidth != 0 && !(iconScale < 1f) ? Draw.iconTop(top + (faceH - 8) / 2, iconH)
                    : top + (faceH - iconH) / 2;
            if (iconScale < 1f) {
                d.push(cx, iconY, iconScale);
                drawnIcon.draw(d, 0, 0, textColor, active() ? 1f : 0.55f);
                d.pop();
            } else {
                drawnIcon.draw(d, cx, iconY, textColor, active() ? 1f : 0.55f);
            }
            cx += iconPart;
        }
        if (content != null) content.draw(d, x + shiftX, top, this.w, faceH, textColor);
        d.endScissor();
        if (text != null && !text.isEmpty()) {
            d.scissor(x + 1, y, x + this.w - 1, y + this.h);
            float glyphH = 8f * scale;
            // Scaled text is raised half a pixel, and the line is then kept inside the widget.
            float ty = top + (faceH - glyphH) / 2f - (scale < 1f ? 0.5f : 0f);
            ty = Math.max(y, Math.min(ty, y + this.h - glyphH));
            if (titleFont != null) titleFont.draw(d, text, cx, top + (faceH - titleFont.capHeight() + 1) / 2, textColor);
            else if (spans == null) label(d, text, cx, ty, scale, textColor);
            else labelOverFill(d, text, cx, ty, scale, faceInk(p, textColor, color), fillInk(p, textColor, fill, color),
                    spans, faceTop);
            d.endScissor();
        }
        if (capW > 0) drawShortcut(d, cx + textWidth + (capPart - capW), top, faceH, capW, textColor);
    }

    /** The shortcut key in an outlined cap. */
    private void drawShortcut(Draw d, int left, int top, int faceH, int capW, int ink) {
        // The cap is 9 to 11 pixels tall, and is skipped when clamping 3 pixels inside the right
        // edge leaves under 6.
        int capH = Math.min(11, Math.max(9, faceH - 4));
        int cy = top + (faceH - capH) / 2;
        int right = Math.min(left + capW, x + w - 3);
        if (right - left < 6) return;
        int edge = Shapes.alpha(ink, (ink >>> 24) / 2);
        // The four edges stop short of the corners, and are drawn at half the ink's alpha.
        d.fill(left + 1, cy, right - 1, cy + 1, edge);
        d.fill(left + 1, cy + capH - 1, right - 1, cy + capH, edge);
        d.fill(left, cy + 1, left + 1, cy + capH - 1, edge);
        d.fill(right - 1, cy + 1, right, cy + capH - 1, edge);
        d.scissor(left + 1, cy, right - 1, cy + capH);
        d.text(shortcut, left + 2, cy + 1 + (capH - 9) / 2, ink);
        d.endScissor();
    }

    private static int faceInk(Palette p, int ink, int face) {
        // Ink with a contrast of at least 3 against the opaque face is kept as is.
        return Shapes.contrast(ink, face | 0xFF000000) >= 3.0 ? ink : Shapes.textFor(p, ink, face);
    }

    /** A readable ink over the fill as composited on the face. */
    private static int fillInk(Palette p, int ink, int fill, int face) {
        // The fill is composited over the face over the surface, as seen, before ink is picked at
        // a 4.5 contrast, falling back to pure black or white.
        int under = over(p.surface() | 0xFF000000, face);
        int shown = over(under, fill);
        int kept = Shapes.readable(ink, shown);
        if (Shapes.contrast(kept, shown) >= 4.5) return kept;
        int text = Shapes.textOn(p, shown);
        if (Shapes.contrast(text, shown) >= 4.5) return text;
        return Shapes.contrast(0xFFFFFFFF, shown) >= Shapes.contrast(0xFF000000, shown) ? 0xFFFFFFFF : 0xFF000000;
    }

    /** {@code color} composited over the opaque {@code back} by its alpha. */
    private static int over(int back, int color) {
        // The mix weight is the alpha over 255, so an alpha of 0x80 mixes about halfway.
        return Shapes.mix(back, color | 0xFF000000, (color >>> 24) / 255f);
    }

    private static void label(Draw d, String text, int cx, float ty, float scale, int color) {
        if (scale < 1f) {
            d.push(cx, ty, scale);
            d.text(text, 0, 0, color);
            d.pop();
        } else {
            d.text(text, cx, (int) Math.floor(ty), color);
        }
    }

    /** Draws the label in {@code fillInk} inside the fill's spans and in {@code ink} outside them. */
    private void labelOverFill(Draw d, String text, int cx, float ty, float scale, int ink, int fillInk, int[][] spans,
            int faceTop) {
        int left = x + 1;
        int right = x + w - 1;
        int from = (int) Math.floor(ty);
        // Nine scaled pixels tall covers the 8-pixel glyphs plus a row of descent.
        int to = (int) Math.ceil(ty + 9f * scale);
        int end;
        for (int row = from; row < to; row = end) {
            int[] span = spanAt(spans, row - faceTop);
            end = row + 1;
            while (end < to && Arrays.equals(spanAt(spans, end - faceTop), span)) end++;
            int a = Math.max(left, span[0]);
            int b = Math.min(right, span[1]);
            if (a < b) {
                d.scissor(a, row, b, end);
                label(d, text, cx, ty, scale, fillInk);
                d.endScissor();
                part(d, text, cx, ty, scale, ink, left, row, a, end);
                part(d, text, cx, ty, scale, ink, b, row, right, end);
            } else {
                part(d, text, cx, ty, scale, ink, left, row, right, end);
            }
        }
    }

    private static void part(Draw d, String text, int cx, float ty, float scale, int ink, int x0, int y0, int x1,
            int y1) {
        if (x0 < x1) {
            d.scissor(x0, y0, x1, y1);
            label(d, text, cx, ty, scale, ink);
            d.endScissor();
        }
    }

    private static final int[] NO_SPAN = { 0, 0 };

    private static int[] spanAt(int[][] spans, int row) {
        return row >= 0 && row < spans.length ? spans[row] : NO_SPAN;
    }

    public static final int CONTROL_HEIGHT = 20;

    /** The smallest height leaving 11 pixels above the frame's lip. */
    public static int minLabelHeight(FrameStyle style) {
        int h = 11;
        while (h < 11 + style.buttonLip(h)) h++;
        return h;
    }

    /** The icon scale fitting {@code height} into {@code room}, in whole screen pixels when the GUI scale is known. */
    static float iconFit(int guiScale, int room, int height) {
        if (guiScale <= 0) return (float) room / height;
        // Whole screen pixels between 1 and the GUI scale; with scale 3, room 16 and height 20
        // that is 2, for 2/3.
        int pixels = Maths.clamp((long) Math.floor((double) (guiScale * room) / height), 1, guiScale);
        return (float) pixels / guiScale;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only buttons 0 and 1 press the widget.
        if (active() && !held() && isOver(mx, my) && button <= 1) {
            sound().press(role);
            pressed = true;
            if (holdMs > 0) startHold(button, false);
            else fire(button);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Only a press the widget took stamps a release, so the bounce pops for its own clicks
        // alone.
        if (pressed) releasedAt = clock().getAsLong();
        if (keyHeldAt < 0) holdStart = -1;  // a mouse hold ends on release; a key hold ends when repeats stop
        pressed = false;
        // The release is never consumed, so others still receive it.
        return false;
    }

    @Override
    protected boolean navigable() { return true; }

    @Override
    protected boolean activate() {
        if (active() && !held()) {
            if (holdMs > 0) {
                // A key repeat only refreshes the key time, so the hold keeps its start and keeps
                // filling.
                if (holdStart >= 0 && keyHeldAt >= 0) {  // a key repeat keeps the hold going
                    keyHeldAt = clock().getAsLong();
                    return true;
                }
                sound().press(role);
                startHold(0, true);
                return true;
            }
            if (confirmLabel != null) {
                // key repeats must not confirm what the first press armed
                long now = clock().getAsLong();
                // A repeat refreshes the key time too, so a key kept down keeps being ignored
                // until it is lifted for the gap.
                boolean repeat = confirmKeyAt >= 0 && now - confirmKeyAt <= KEY_GAP_MS;
                confirmKeyAt = now;
                if (repeat) return true;
            }
            sound().press(role);
            // Keyboard presses have no release event, so the release time is stamped here for the
            // bounce to pop.
            releasedAt = clock().getAsLong();
            fire(0);
            return true;
        }
        return false;
    }

    @Override
    protected Box focusBox(FrameStyle frame) { return FrameStyle.withBleed(frame, focusBox()); }

    @Override
    protected boolean effectPressed() { return pressed; }

    @Override
    protected boolean effectSelected() { return selected; }

    @Override
    protected int focusCorner(FrameStyle frame) { return frame.buttonCorner(); }
}
