package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;

import java.util.ArrayList;
import java.util.List;

/**
 * A shopping cart: product lines (unit price, quantity, stock cap) with a running
 * total, stock checks, and purchase feasibility against a balance. Pure state; the
 * caller supplies the balance.
 *
 * <p>Money is an abstract long. Totals and affordability saturate instead of wrapping.
 * Mutations are bounded and lines are product-unique; product identity is the
 * product id.
 */
@Incubating
public final class Cart {
    /** Upper bound for a single cart line. */
    public static final int MAX_QUANTITY = 999;

    /** Whether and why {@link #problem(long)} blocks a purchase. */
    public enum Problem {
        /** Ready to purchase. */
        NONE,
        /** The cart has no lines. */
        EMPTY,
        /** Some line wants more than its product has in stock. */
        SOLD_OUT,
        /** The total exceeds the supplied balance. */
        NOT_ENOUGH_FUNDS
    }

    /** One cart line. */
    public record Line(Product product, int quantity) {}

    /**
     * At most one line per product id, kept in insertion order.
     */
    private final List<Line> lines = new ArrayList<>();

    /** Add to one product's quantity; returns how much was actually added after caps. */
    public int add(Product product, int quantity) {
        if (product == null || quantity <= 0) {
            return 0;
        }
        int before = quantity(product.id());
        // Adding in long avoids int overflow; the sum is capped at Integer.MAX_VALUE and set()
        // clamps it again.
        int stored = set(product, (int) Math.min((long) before + quantity, Integer.MAX_VALUE));
        return stored - before;
    }

    /** Set one product's quantity; returns the clamped value. Zero removes and unknown removal is a no-op. */
    public int set(Product product, int quantity) {
        if (product == null) {
            return 0;
        }
        // With stock 5, setting 8 stores 5. A negative quantity or negative stock clamps to 0 and
        // removes the line.
        int stored = Math.max(0, Math.min(quantity, maxQuantity(product)));
        int at = indexOf(product.id());
        if (stored == 0) {
            if (at >= 0) {
                lines.remove(at);
            }
        } else if (at >= 0) {
            // Replacing in place keeps the line's position and picks up the new product data.
            lines.set(at, new Line(product, stored));
        } else {
            lines.add(new Line(product, stored));
        }
        return stored;
    }

    /** Remove one product's line. */
    public void remove(String productId) {
        int at = indexOf(productId);
        if (at >= 0) {
            lines.remove(at);
        }
    }

    public void clear() {
        lines.clear();
    }

    /** Refresh a line to the product's current data. Quantity and order are kept; an unknown line is a no-op. */
    public void restock(Product product) {
        int at = product == null ? -1 : indexOf(product.id());
        if (at >= 0) {
            // The quantity is kept even if the new stock is lower; problem() then reports
            // SOLD_OUT.
            lines.set(at, new Line(product, lines.get(at).quantity()));
        }
    }

    /** Immutable snapshot of the lines, in insertion order. */
    public List<Line> lines() {
        return List.copyOf(lines);
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /** The stored quantity for {@code productId} (0 when absent). */
    public int quantity(String productId) {
        int at = indexOf(productId);
        return at < 0 ? 0 : lines.get(at).quantity();
    }

    /** Total item count across all lines. */
    public int count() {
        long sum = 0;
        for (Line line : lines) {
            sum += line.quantity();
        }
        // Summing in long avoids int overflow before capping.
        return (int) Math.min(sum, Integer.MAX_VALUE);
    }

    /** The add/set ceiling ({@link #MAX_QUANTITY}, capped by stock for finite products). */
    public static int maxQuantity(Product product) {
        return product.limited() ? Math.min(product.stock(), MAX_QUANTITY) : MAX_QUANTITY;
    }

    /** Saturating line total at the unit price (invalid quantity or price -> 0). */
    public static long lineTotal(Line line) {
        return times(line.product().unitPrice(), line.quantity());
    }

    /** Total to charge: the sum of line totals (list prices ignored). Saturates. */
    public long total() {
        long sum = 0;
        for (Line line : lines) {
            sum = plus(sum, lineTotal(line));
        }
        return sum;
    }

    /** The list-price total with no discounts; saturates. */
    public long fullTotal() {
        long sum = 0;
        for (Line line : lines) {
            sum = plus(sum, times(line.product().price(), line.quantity()));
        }
        return sum;
    }

    /** Balance left after paying {@link #total()}, saturated. */
    public long after(long balance) {
        long total = total();
        // total is never negative, so MIN_VALUE + total cannot overflow. Example: balance
        // MIN_VALUE + 5 and total 10 give MIN_VALUE.
        return balance < Long.MIN_VALUE + total ? Long.MIN_VALUE : balance - total;
    }

    /** Uncovered portion of {@link #total()}, saturated at {@link Long#MAX_VALUE}. 0 when affordable. */
    public long shortfall(long balance) {
        long after = after(balance);
        // -MIN_VALUE overflows, so MIN_VALUE maps to MAX_VALUE.
        return after >= 0 ? 0 : after == Long.MIN_VALUE ? Long.MAX_VALUE : 0 - after;
    }

    /** Why a purchase fails; {@link Problem#NONE} when ready. Stock is checked before funds. */
    public Problem problem(long balance) {
        if (lines.isEmpty()) {
            return Problem.EMPTY;
        }
        for (Line line : lines) {
            // set() caps at stock, but restock() can lower stock below a stored quantity.
            if (line.product().limited() && line.quantity() > line.product().stock()) {
                return Problem.SOLD_OUT;
            }
        }
        return shortfall(balance) > 0 ? Problem.NOT_ENOUGH_FUNDS : Problem.NONE;
    }

    private int indexOf(String productId) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).product().id().equals(productId)) {
                return i;
            }
        }
        return -1;
    }

    private static long times(long price, int quantity) {
        if (quantity <= 0 || price <= 0) {
            return 0;
        }
        // quantity is positive here, so the division is defined. Example: price MAX_VALUE / 2 + 1
        // with quantity 2 saturates.
        return price > Long.MAX_VALUE / quantity ? Long.MAX_VALUE : price * quantity;
    }

    private static long plus(long a, long b) {
        // b is always a line total here, never negative, so MAX_VALUE - b cannot overflow.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}
