package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

@Incubating
public class BingoBoardComponent extends SlotGridComponent {

    /** One team in the board's colour key: a display name and a pixel colour. */
    public record Team(String name, int color) {}

    /** Thickness, in pixels, of the N-team claim stripe row. */
    public static final int STRIPE = 3;

    private final boolean[] done;
    private final List<List<Team>> claims; // per cell: the teams that claimed it, in claim order

    public BingoBoardComponent(int x, int y, int size) {
        this(x, y, size, size);
    }

    public BingoBoardComponent(int x, int y, int rows, int cols) {
        // Each cell is 18 pixels square, so the box is cols * 18 wide and rows * 18 tall. A 3-row,
        // 5-col board is 90 by 54.
        super(new Box("bingo", x, y, cols * 18, rows * 18), rows, cols);
        this.done = new boolean[rows * cols];
        this.claims = new ArrayList<>(rows * cols);
        // Every cell gets its own empty list up front, so claims.get(index) is never null for an
        // index in range.
        for (int i = 0; i < rows * cols; i++) claims.add(new ArrayList<>());
    }

    /** Set whether a cell shows the "good" marker. */
    public BingoBoardComponent done(int index, boolean done) {
        this.done[index] = done;
        return this;
    }

    /** @return whether a cell shows the "good" marker. */
    public boolean done(int index) {
        return done[index];
    }

    /** Record that {@code team} has claimed a cell. No-op if already claimed. */
    public BingoBoardComponent claim(int index, Team team) {
        // The check uses record equality, so two Team values with the same name and colour count
        // as one team.
        if (!claims.get(index).contains(team)) claims.get(index).add(team);
        return this;
    }

    /** Remove a team's claim from a cell. */
    public BingoBoardComponent unclaim(int index, Team team) {
        claims.get(index).remove(team);
        return this;
    }

    /** @return the teams that have claimed a cell, in claim order. */
    public List<Team> claims(int index) {
        // Callers get a read-only copy and cannot change the stored claims through it.
        return List.copyOf(claims.get(index));
    }

    @Override
    protected void renderOver(Draw d, Theme theme) {
        Palette p = theme.palette();
        for (int i = 0; i < done.length; i++) {
            Box cell = cellBox(i);
            int l = cell.x() + 1, t = cell.y() + 1, r = cell.x() + cell.w() - 1, b = cell.y() + cell.h() - 1;
            if (done[i]) {
                // A frame in the palette's "good" colour, inset a pixel — reads as "this one's ticked".
                d.fill(l, t, r, t + 1, p.good());
                d.fill(l, b - 1, r, b, p.good());
                d.fill(l, t + 1, l + 1, b - 1, p.good());
                d.fill(r - 1, t + 1, r, b - 1, p.good());
            }
            List<Team> teams = claims.get(i);
            int n = teams.size();
            if (n > 0) {
                int width = r - l;
                for (int k = 0; k < n; k++) {
                    // The stripe is split evenly by integer division, and each stripe ends where
                    // the next begins, so there are no gaps. If width is 16 and n is 3, the edges
                    // fall at 0, 5, 10 and 16.
                    int a = l + width * k / n;
                    int e = l + width * (k + 1) / n;
                    d.fill(a, b - STRIPE, e, b, teams.get(k).color());
                }
            }
        }
    }

    @Override
    public List<String> tooltipAt(double mx, double my) {
        List<String> base = super.tooltipAt(mx, my);
        int cell = cellAt(mx, my);
        // With no cell under the pointer, or no claims on it, the parent's tooltip is returned
        // unchanged, and it may be null.
        if (cell < 0 || claims.get(cell).isEmpty()) return base;
        // Name each claiming team under whatever tooltip the cell already has.
        List<String> out = base == null ? new ArrayList<>() : new ArrayList<>(base);
        for (Team team : claims.get(cell)) out.add(team.name());
        return out;
    }
}
