package dev.jalvatia.minuit.theme;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.Shapes;

/**
 * Shared drawing for paper-language surfaces: the framed page and the spine
 * between the leaves with its ribbon.
 */
public final class Paper {

    private Paper() {}

    /**
     * A framed sheet of paper: a rounded edge, a surface body, evenly
     * spaced guide rules, and a margin rule. {@code rules} lines run from
     * {@code firstRule} below the top edge, {@code ruleStep} apart; the
     * margin sits on the left or right side.
     */
    public static void page(Draw d, Palette p, Box box, int rules, int firstRule,
                            int ruleStep, boolean marginOnLeft) {
        // The body is inset 1px on three sides but ends 2px short of the foot, so surfaceEdge
        // shows as a thicker bottom lip.
        Shapes.rounded(d, box.x(), box.y(), box.w(), box.h(), 3, p.surfaceEdge());
        Shapes.rounded(d, box.x() + 1, box.y() + 1, box.w() - 2, box.h() - 3, 2, p.surface());

        int rule = Shapes.alpha(p.textSoft(), 48);
        // A rules count of zero or less draws nothing. The caller keeps firstRule + (rules - 1) *
        // ruleStep inside the box.
        for (int i = 0; i < rules; i++) {
            int ry = box.y() + firstRule + i * ruleStep;
            d.fill(box.x() + 4, ry, box.right() - 4, ry + 1, rule);
        }

        int mx = marginOnLeft ? box.x() + 4 : box.right() - 5;
        d.fill(mx, box.y() + 4, mx + 1, box.bottom() - 6, Shapes.alpha(p.bad(), 85));
    }

    /**
     * The spine between two leaves: a dark seam with a shaded center band and
     * a ribbon hanging from just above the top edge.
     */
    public static void spine(Draw d, Palette p, Box box) {
        d.fill(box.x(), box.y(), box.right(), box.bottom(), p.frameDark());
        // The shaded band is 2px wide, centered on w / 2.
        d.fill(box.x() + box.w() / 2 - 1, box.y(), box.x() + box.w() / 2 + 1, box.bottom(), 0x40000000);
        // the ribbon: a 4px band with a darker right column and a notched tail
        int rx = box.x() + box.w() / 2 - 2;
        int ribbonDark = Shapes.mix(p.bad(), p.frameDark(), 0.4f);
        // The ribbon starts 3px above the box, outside its bounds, and runs down to y + 30.
        d.fill(rx, box.y() - 3, rx + 4, box.y() + 30, p.bad());
        d.fill(rx + 3, box.y() - 3, rx + 4, box.y() + 30, ribbonDark);
        // The tail keeps only the two outer columns for 2 more rows, leaving a 2px notch in the
        // middle.
        d.fill(rx, box.y() + 30, rx + 1, box.y() + 32, p.bad());
        d.fill(rx + 3, box.y() + 30, rx + 4, box.y() + 32, ribbonDark);
    }
}
