package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.RichText;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.HostState;

import java.util.ArrayList;
import java.util.List;

/**
 * The link hit areas of widgets that draw text with links. It records a hit area for every linked
 * run drawn and answers {@link #at(double, double)} / {@link #open(double, double)}.
 */
final class LinkAreas {

    /**
     * Each link's hit area is 11 px tall, from 1 px above the text top to 10 px below it.
     */
    private static final int LINE = 10;

    /** One link's hit area, in panel coordinates. */
    private record Area(int x0, int y0, int x1, int y1, String url) {
        boolean contains(double mx, double my) {
            // The right and bottom edges are excluded, so touching areas never both claim a point.
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }

    private final List<Area> areas = new ArrayList<>();

    /**
     * Empties the areas, so they are rebuilt fresh.
     */
    void clear() {
        areas.clear();
    }

    /**
     * A rich-text line: records each linked run's text rect for {@link #at} / {@link #open}, then
     * draws {@code line}, with the hovered link in the hover ink.
     */
    void line(Draw d, RichText line, int x, int y, int base, int linkInk, int under,
              int mx, int my, boolean hovered) {
        // Only the areas added for this line are checked for hover below.
        int from = areas.size();
        int pen = x;
        for (RichText.Run run : line.runs()) {
            int rw = d.styledWidth(run.text(), run.style());
            // The rect follows the pen: a linked run 30 px wide at pen 40 covers x 40 to 70.
            if (run.link() != null) areas.add(new Area(pen, y - 1, pen + rw, y + LINE, run.link()));
            pen += rw;
        }
        String hot = null;
        // The first match wins, and nothing is hot unless the widget is hovered.
        for (int i = from; hovered && hot == null && i < areas.size(); i++) {
            if (areas.get(i).contains(mx, my)) hot = areas.get(i).url();
        }
        d.rich(line, x, y, base, linkInk, under, hot, hot == null ? linkInk : hoverInk(linkInk, base));
    }

    /**
     * A laid-out line: records the same areas, then draws {@code line}, with the hovered link in
     * the hover ink.
     */
    void line(Draw d, TextLayout.Line line, int x, int y, int base, int linkInk, int under,
              int mx, int my, boolean hovered) {
        int from = areas.size();
        List<TextLayout.Placed> runs = line.runs();
        int top = y + line.y();
        for (int i = 0; i < runs.size(); i++) {
            TextLayout.Placed p = runs.get(i);
            String url = p.run().link();
            if (url != null) {
                int x0 = x + p.x(), x1 = x0 + d.styledWidth(p.run().text(), p.run().style());
                // Runs of the same link are joined, so the space between them is clickable too.
                if (i + 1 < runs.size() && url.equals(runs.get(i + 1).run().link())) {
                    x1 = x + runs.get(i + 1).x(); // include the gap up to the next run of the same link
                }
                areas.add(new Area(x0, top - 1, x1, top + LINE, url));
            }
        }
        String hot = null;
        for (int i = from; hovered && hot == null && i < areas.size(); i++) {
            if (areas.get(i).contains(mx, my)) hot = areas.get(i).url();
        }
        d.laidLine(line, x, y, base, linkInk, under, hot, hot == null ? linkInk : hoverInk(linkInk, base));
    }

    /** The hovered link's ink: the link color mixed toward the base color. */
    private static int hoverInk(int linkInk, int base) {
        // 45% of the way from the link colour toward the base colour.
        return Shapes.mix(linkInk, base, 0.45f);
    }

    /** The link under a pointer (panel coordinates), or {@code null} when there is none. */
    String at(double mx, double my) {
        // Where areas overlap, the earliest recorded one wins. Areas last until clear.
        for (Area area : areas) if (area.contains(mx, my)) return area.url();
        return null;
    }

    /**
     * A click resolved against the link areas: {@code true} when it was on a link (and the URL was
     * opened), {@code false} when it was not.
     */
    boolean open(double mx, double my) {
        String url = at(mx, my);
        if (url == null) return false;
        // The click sound plays before the URL is handed to the host.
        BaseComponent.click();
        HostState.links().open(url);
        return true;
    }
}
