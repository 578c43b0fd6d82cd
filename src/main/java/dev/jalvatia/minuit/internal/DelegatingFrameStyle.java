/*
 * Provides a FrameStyle whose every method passes its arguments unchanged to a wrapped style and
 * returns that style's result. A concrete subclass changes the look only by overriding the methods
 * it needs. The wrapped style is fixed at construction and shared by all calls, and no other state
 * is kept. Forwarding goes to the wrapped object rather than through inheritance, so any calls the
 * wrapped style makes among its own methods run on that style and never pass through overrides
 * declared in a subclass.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Insets;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.FrameStyle;
import dev.jalvatia.minuit.theme.Heading;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.ButtonComponent;
import dev.jalvatia.minuit.widget.CheckboxComponent;
import dev.jalvatia.minuit.widget.Effect;
import dev.jalvatia.minuit.widget.TitleFont;

/**
 * A FrameStyle that forwards every method to another style. Subclasses
 * override only the methods they change and inherit everything else from
 * the base style.
 */
public abstract class DelegatingFrameStyle implements FrameStyle {

    /**
     * This is the style that every non-overridden call reaches, and it is set once and never
     * reassigned. Nothing here checks it for null, so a null base makes every forwarded call throw
     * NullPointerException.
     */
    protected final FrameStyle base;

    /**
     * Only subclasses can create instances. A subclass may wrap another delegating style, and
     * calls then forward through each layer in turn.
     */
    protected DelegatingFrameStyle(FrameStyle base) {
        this.base = base;
    }

    /**
     * The base value is returned as is. Overriding a size query here changes what callers get from
     * this style, but not any sizes the base style reads from itself inside its own drawing
     * methods.
     */
    public Insets bleed() { return base.bleed(); }

    public int corner() { return base.corner(); }

    public void shadow(Draw d, Palette p, int x, int y, int w, int h, int alpha) {
        base.shadow(d, p, x, y, w, h, alpha);
    }

    public void dropShadow(Draw d, Palette p, int x, int y, int w, int h, int depth) {
        base.dropShadow(d, p, x, y, w, h, depth);
    }

    public Effect effectFor(Effect requested) { return base.effectFor(requested); }

    public Insets panelInsets() { return base.panelInsets(); }

    public int panelShadow() { return base.panelShadow(); }

    public void panel(Draw d, Palette p, int x, int y, int w, int h) {
        base.panel(d, p, x, y, w, h);
    }

    public void header(Draw d, Palette p, int x, int y, int w, int h) {
        base.header(d, p, x, y, w, h);
    }

    public void section(Draw d, Palette p, int x, int y, int w, int h) {
        base.section(d, p, x, y, w, h);
    }

    /**
     * The two well overloads forward separately. Overriding this one leaves the focused/lit
     * variant drawing through base, so a subclass that changes wells everywhere must override
     * both.
     */
    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean topHeavy) {
        base.well(d, p, x, y, w, h, topHeavy);
    }

    public void well(Draw d, Palette p, int x, int y, int w, int h, boolean focused, boolean lit) {
        base.well(d, p, x, y, w, h, focused, lit);
    }

    /**
     * The two raised overloads work the same way. One takes a face value and hover flag, the other
     * a tint and relief, and each reaches only its own counterpart on base.
     */
    public void raised(Draw d, Palette p, int x, int y, int w, int h, int face, boolean hovered) {
        base.raised(d, p, x, y, w, h, face, hovered);
    }

    public void raised(Draw d, Palette p, int x, int y, int w, int h, int tint, Shapes.Relief relief) {
        base.raised(d, p, x, y, w, h, tint, relief);
    }

    /**
     * This button form has no sink inset. The longer form below forwards on its own, so a caller
     * sees an override only if it was made to the form it calls.
     */
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int face, Shapes.Relief relief) {
        base.button(d, p, x, y, w, h, role, face, relief);
    }

    public int selectedFace(Palette p, float bleedAmount) {
        return base.selectedFace(p, bleedAmount);
    }

    public Shapes.Relief selectedRelief() { return base.selectedRelief(); }

    public void iconFrame(Draw d, Palette p, int x, int y, int size) {
        base.iconFrame(d, p, x, y, size);
    }

    public int iconFrameInk(Palette p) { return base.iconFrameInk(p); }

    /**
     * The result comes from base rather than being this wrapper. Icon drawing done with the
     * returned style therefore does not pick up overrides from a subclass unless iconStyle itself
     * is overridden.
     */
    public FrameStyle iconStyle() { return base.iconStyle(); }

    public int pressTravel() { return base.pressTravel(); }

    public int pressMs() { return base.pressMs(); }

    /**
     * This is the button form that adds a sink inset. It is passed through with the other nine
     * arguments in the order received, independently of the shorter form above.
     */
    public void button(Draw d, Palette p, int x, int y, int w, int h, ButtonComponent.Role role, int face, Shapes.Relief relief, int sinkInset) {
        base.button(d, p, x, y, w, h, role, face, relief, sinkInset);
    }

    public int buttonLip(int side) { return base.buttonLip(side); }

    public int pressShiftX() { return base.pressShiftX(); }

    public int selectedTravel() { return base.selectedTravel(); }

    /**
     * This bar takes a single accent. The overload further down, with chip values, forwards
     * independently.
     */
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int accent) {
        base.bar(d, p, x, y, w, h, value, accent);
    }

    public void knob(Draw d, Palette p, int cx, int cy, boolean hovered) {
        base.knob(d, p, cx, cy, hovered);
    }

    public void track(Draw d, Palette p, int x, int y, int w, int h, int accent) {
        base.track(d, p, x, y, w, h, accent);
    }

    public void trackEdge(Draw d, Palette p, int x, int y, int w, int h, int accent) {
        base.trackEdge(d, p, x, y, w, h, accent);
    }

    /**
     * The two toggleKnob overloads differ only by the locked flag and, like the other pairs,
     * forward separately.
     */
    public void toggleKnob(Draw d, Palette p, int cx, int cy, int reach, boolean hovered) {
        base.toggleKnob(d, p, cx, cy, reach, hovered);
    }

    public void groove(Draw d, Palette p, int x, int y, int w, int h, int value, int max, boolean locked) {
        base.groove(d, p, x, y, w, h, value, max, locked);
    }

    public void grooveSpan(Draw d, Palette p, int x, int y, int w, int h, int lo, int hi, int max, boolean locked) {
        base.grooveSpan(d, p, x, y, w, h, lo, hi, max, locked);
    }

    public void toggleKnob(Draw d, Palette p, int cx, int cy, int reach, boolean hovered, boolean locked) {
        base.toggleKnob(d, p, cx, cy, reach, hovered, locked);
    }

    public void slot(Draw d, Palette p, int x, int y, boolean selected, boolean hovered) {
        base.slot(d, p, x, y, selected, hovered);
    }

    public void field(Draw d, Palette p, int x, int y, int w, int h, boolean focused) {
        base.field(d, p, x, y, w, h, focused);
    }

    public int fieldText(Palette p) { return base.fieldText(p); }

    public int fieldHint(Palette p) { return base.fieldHint(p); }

    public void hotbar(Draw d, Palette p, int x, int y) { base.hotbar(d, p, x, y); }

    public void hotbarSelection(Draw d, Palette p, int x, int y) { base.hotbarSelection(d, p, x, y); }

    /**
     * Flags such as this one and selectedKeepsRelief are read from base on every call. A subclass
     * can switch one by overriding it without touching any drawing method.
     */
    public boolean gameWidgets() { return base.gameWidgets(); }

    public boolean selectedKeepsRelief() { return base.selectedKeepsRelief(); }

    public void chosenSegment(Draw d, Palette p, int x, int y, int w, int h, int tint) {
        base.chosenSegment(d, p, x, y, w, h, tint);
    }

    /**
     * The boolean checkbox form (checked, lit, dim) and the CheckboxComponent.State form further
     * down reach different base methods, so each needs its own override.
     */
    public void checkbox(Draw d, Palette p, int x, int y, int side, boolean checked, boolean lit, boolean dim) {
        base.checkbox(d, p, x, y, side, checked, lit, dim);
    }

    public void sliderBar(Draw d, Palette p, int x, int y, int w, int h, boolean hovered, boolean dim) {
        base.sliderBar(d, p, x, y, w, h, hovered, dim);
    }

    public void sliderHandle(Draw d, Palette p, int cx, int cy, int side, boolean hovered) {
        base.sliderHandle(d, p, cx, cy, side, hovered);
    }

    public void tab(Draw d, Palette p, int x, int y, int w, int h, boolean selected, boolean hovered) {
        base.tab(d, p, x, y, w, h, selected, hovered);
    }

    public int buttonHeight() { return base.buttonHeight(); }

    public int tabHeight(int buttonHeight) { return base.tabHeight(buttonHeight); }

    public int tabInset(int height, boolean selected) { return base.tabInset(height, selected); }

    public void tabRule(Draw d, Palette p, int x, int y, int w, int h) {
        base.tabRule(d, p, x, y, w, h);
    }

    public int tabGap() { return base.tabGap(); }

    public int tabText(Palette p, boolean selected, boolean hovered) {
        return base.tabText(p, selected, hovered);
    }

    public int scrollerGap() { return base.scrollerGap(); }

    public void scroller(Draw d, Palette p, int x, int y, int h, int thumbY, int thumbH, boolean hovered) {
        base.scroller(d, p, x, y, h, thumbY, thumbH, hovered);
    }

    public void plate(Draw d, Palette p, int x, int y, int w, int h, int face, int accent) {
        base.plate(d, p, x, y, w, h, face, accent);
    }

    /**
     * Card position, size, bleed and ink pass straight to base in the order received, even though
     * these parameter names differ from the x, y, w, h used elsewhere.
     */
    public void ringAround(Draw d, Palette p, int cardLeft, int cardTop, int cardW, int cardH, int bleed, int ink) {
        base.ringAround(d, p, cardLeft, cardTop, cardW, cardH, bleed, ink);
    }

    public int buttonCorner() { return base.buttonCorner(); }

    public void panelEdge(Draw d, Palette p, int x, int y, int w, int h, int outset, int ink) {
        base.panelEdge(d, p, x, y, w, h, outset, ink);
    }

    public void plateEdge(Draw d, Palette p, int x, int y, int w, int h, int bleed, int ink) {
        base.plateEdge(d, p, x, y, w, h, bleed, ink);
    }

    public int plateCorner(int w, int h) { return base.plateCorner(w, h); }

    public void dot(Draw d, Palette p, int x, int y, int side, int fill, int ink) {
        base.dot(d, p, x, y, side, fill, ink);
    }

    public void row(Draw d, Palette p, int x, int y, int w, int h, int reach) {
        base.row(d, p, x, y, w, h, reach);
    }

    public void disabledButton(Draw d, Palette p, int x, int y, int w, int h) {
        base.disabledButton(d, p, x, y, w, h);
    }

    public void popup(Draw d, Palette p, int x, int y, int w, int h) {
        base.popup(d, p, x, y, w, h);
    }

    /**
     * This is the state-based checkbox. A subclass that overrides only the boolean form above
     * still draws this one through base.
     */
    public void checkbox(Draw d, Palette p, int x, int y, int side, CheckboxComponent.State state, boolean hovered, boolean disabled) {
        base.checkbox(d, p, x, y, side, state, hovered, disabled);
    }

    public void radio(Draw d, Palette p, int x, int y, int side, boolean active, boolean hovered, boolean disabled) {
        base.radio(d, p, x, y, side, active, hovered, disabled);
    }

    public void toast(Draw d, Palette p, int x, int y, int w, int h) {
        base.toast(d, p, x, y, w, h);
    }

    public void selectedMark(Draw d, Palette p, int x, int y, int w, int h, int ink) {
        base.selectedMark(d, p, x, y, w, h, ink);
    }

    /**
     * This is the second bar form, which takes a chip amount and chip colour after the foreground.
     * It is separate from the single-accent bar above.
     */
    @Override
    public void bar(Draw d, Palette p, int x, int y, int w, int h, float value, int foreground, float chip, int chipForeground) {
        base.bar(d, p, x, y, w, h, value, foreground, chip, chipForeground);
    }

    public void rarity(Draw d, Palette p, int x, int y, int w, int h, int stars, int ink) {
        base.rarity(d, p, x, y, w, h, stars, ink);
    }

    @Override
    public void tail(Draw d, Palette p, int cx, int cy, int reach, boolean above) {
        base.tail(d, p, cx, cy, reach, above);
    }

    /**
     * As with every query in this class, the answer is fetched from base each time rather than
     * cached. A base whose answer changes is therefore followed at once.
     */
    public boolean smooth() { return base.smooth(); }

    /**
     * The glyph string is returned exactly as base gives it, with no check or substitution here.
     */
    @Override
    public String maskGlyph() { return base.maskGlyph(); }

    @Override
    public int headingStyle(Heading level) { return base.headingStyle(level); }

    @Override
    public int headingInk(Palette p, Heading level) { return base.headingInk(p, level); }

    /**
     * Overriding this method alone changes the font callers get from this style without affecting
     * headingStyle or headingInk, which still forward to base.
     */
    @Override
    public TitleFont titleFont() { return base.titleFont(); }
}
