package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.function.Predicate;
import java.util.function.Supplier;

/** A role-toned slot: a plain {@link SlotComponent} with a palette {@linkplain Palette.Role role}
 *  ring, an optional faded <b>ghost</b> item shown while the slot is empty, and optional
 *  <b>drop-feedback</b> that washes the slot in the palette's good hue when a carried item is
 *  {@linkplain #accepts accepted} and in its bad hue when not. The slot is 18 px, or 26 px when
 *  large. */
public class SpecialSlot extends SlotComponent {
    private Palette.Role role = Palette.Role.ACCENT;
    private ItemView ghost;
    private Supplier<ItemView> carried;
    private Predicate<ItemView> accepts;

    public SpecialSlot(Box box) {
        super(box);
    }

    /** Set the palette {@linkplain Palette.Role role} of the ring. Defaults to the accent. */
    public SpecialSlot role(Palette.Role role) {
        // A null role falls back to the accent, which is also the default.
        this.role = role == null ? Palette.Role.ACCENT : role;
        return this;
    }

    /** Paint {@code item} faded while the slot holds nothing. Separate from
     *  {@link #item(ItemView)}, which sets the real item. */
    public SpecialSlot ghostItem(ItemView item) {
        this.ghost = item;
        return this;
    }

    /** Read the stack currently held by the mouse cursor each frame, or {@code null} for nothing.
     *  Paired with {@link #accepts} this drives the drop-feedback wash. */
    public SpecialSlot carried(Supplier<ItemView> supplier) {
        this.carried = supplier;
        return this;
    }

    /** Whether a given carried stack is acceptable here, deciding the drop-feedback hue. Only
     *  consulted while {@link #carried} returns a stack. */
    public SpecialSlot accepts(Predicate<ItemView> predicate) {
        this.accepts = predicate;
        return this;
    }

    /** Whether the held stack fits this slot: non-{@code null} once a carried stack exists and the
     *  slot is active, true/false by the {@link #accepts} predicate (true when none is set). */
    public Boolean fits() {
        ItemView held = carried == null ? null : carried.get();
        if (held == null || !active()) return null;
        return accepts == null || accepts.test(held);
    }

    @Override
    public SpecialSlot item(ItemView item) {
        super.item(item);
        return this;
    }

    @Override
    public SpecialSlot item(ItemView item, long setCount) {
        super.item(item, setCount);
        return this;
    }

    @Override
    @Incubating
    public SpecialSlot large() {
        super.large();
        return this;
    }

    @Override
    protected void render(Draw draw, Theme theme, int mouseX, int mouseY, boolean hovered) {
        // Base slot first.
        super.render(draw, theme, mouseX, mouseY, hovered);

        Palette palette = theme.palette();
        // The ghost and the washes are sized to the 18 or 26 px slot, not to the component box.
        int size = isLarge() ? 26 : 18;
        int inset = isLarge() ? 5 : 1;
        // The ghost shows only while nothing real is placed, dimmed by a translucent face wash.
        if (item() == null && menuItem() == null && ghost != null) {
            draw.item(ghost, x + inset, y + inset);
            // This wash covers the ghost inside the one-pixel border, making it look faded.
            draw.fill(x + 1, y + 1, x + size - 1, y + size - 1, Shapes.alpha(palette.slotFace(), 0xB4));
        }

        // The ring is drawn after the ghost wash so it stays crisp on top.
        Shapes.ring(draw, x, y, size, size, 0, palette.get(role));

        // Drop feedback is drawn last, so its wash and rings cover the role ring.
        Boolean compatible = fits();
        if (compatible != null) {
            int band = compatible ? palette.good() : palette.bad();
            draw.fill(x + 1, y + 1, x + size - 1, y + size - 1, Shapes.alpha(band, 0x40));
            Shapes.ring(draw, x, y, size, size, 0, band);
            // The second, translucent ring one pixel inside thickens the feedback border.
            Shapes.ring(draw, x + 1, y + 1, size - 2, size - 2, 0, Shapes.alpha(band, 0x90));
        }
    }
}
