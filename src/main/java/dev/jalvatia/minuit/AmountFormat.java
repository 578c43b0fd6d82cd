package dev.jalvatia.minuit;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Compact forms truncate rather than round (12,345 shows as 12.3K), so a compact figure never
 * reads higher than the amount.
 */
@Incubating
public final class AmountFormat {
    /** The suffix ladder, ×1000 per step. */
    private static final String[] SUFFIX = {"", "K", "M", "B", "T", "Qa", "Qi"};
    private static final int MAX_DECIMALS = 3;

    public static final String FE = "FE";
    public static final String RF = "RF";
    public static final String MB = "mB";
    public static final String B = "B";

    private AmountFormat() {
    }

    /** Exact: every digit, grouped in threes ({@code 100,000}). */
    public static String exact(long amount) {
        // A negative amount's string starts with '-'. It is stripped so that only digits count
        // towards the grouping. This goes through the string, not Math.abs, so Long.MIN_VALUE also
        // works.
        String digits = Long.toString(amount);
        boolean negative = amount < 0L;
        if (negative) digits = digits.substring(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before a digit when the digits left are a multiple of three. For
            // "1234567", i=1 leaves 6 and i=4 leaves 3, giving 1,234,567.
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(',');
            out.append(digits.charAt(i));
        }
        return (negative ? "-" : "") + out;
    }

    /** Exact amount with a trailing unit: {@code 12,000 FE}. */
    public static String exact(long amount, String unit) {
        return exact(amount) + " " + unit;
    }

    /** A stored amount of a capacity, in one unit: {@code 2,000 / 10,000 FE}. */
    public static String exact(long amount, long capacity, String unit) {
        return exact(amount) + " / " + exact(capacity) + " " + unit;
    }

    /** A compact amount with a trailing unit: {@code 12.5K FE}. */
    public static String compact(long amount, String unit) {
        return compact(amount) + " " + unit;
    }

    /** A fluid amount given in millibuckets: {@code 54 mB} below a bucket, else buckets ({@code 3 B}, {@code 1.5 B}). */
    public static String fluid(long millibuckets) {
        if (Math.abs(millibuckets) < 1000L) return millibuckets + " " + MB;
        return bucketText(millibuckets);
    }

    /** Millibuckets as {@code <whole>[.<frac>] B}, with up to two decimals. */
    private static String bucketText(long mb) {
        // Division truncates toward zero, and frac takes the absolute remainder. So -1500 gives
        // whole -1 and frac 50, printed as "-1.5 B".
        long whole = mb / 1000L;
        // Truncated, not rounded: 1999 mB gives 99 hundredths, printed as "1.99 B".
        long frac = Math.abs(mb % 1000L) / 10L; // hundredths
        // One trailing zero is dropped and a leading zero is kept: 1500 gives ".5" and 1050 gives
        // ".05".
        String f = frac == 0 ? "" : frac % 10L == 0 ? "." + frac / 10L : "." + (frac < 10 ? "0" : "") + frac;
        return whole + f + " " + B;
    }

    /** Compact with the default precision (one decimal) — {@code 12.5K}. */
    public static String compact(long amount) {
        return compact(amount, 1);
    }

    /**
     * {@code 1_000_000.0} → {@code "1M"}. Large values are rounded to a {@code long} first, which
     * clamps them into the {@code Long} range.
     */
    @Incubating
    public static String compact(double amount, int decimals) {
        // Decimals are clamped to 0..3, so a negative request means whole units.
        int keep = Math.max(0, Math.min(MAX_DECIMALS, decimals));
        if (Double.isNaN(amount) || Math.abs(amount) >= 999.5) {
            // A figure this large is about to become whole units anyway, and doubles above 2^53
            // no longer hold them exactly, so round rather than reach for the fraction.
            return compact(Double.isNaN(amount) ? 0 : Math.round(amount), keep);
        }
        // Below 999.5 the value is rounded as a decimal to the requested number of places.
        BigDecimal v = BigDecimal.valueOf(amount)
            .setScale(keep, RoundingMode.HALF_UP)
            .stripTrailingZeros();
        // A value that rounds to zero prints plainly as "0", whatever its sign or scale.
        if (v.signum() == 0) return "0";
        // Stripping can leave a negative scale (e.g. 1E+2); bring it back to a whole number.
        return (v.scale() < 0 ? v.setScale(0) : v).toPlainString();
    }

    /** {@code 12_345_000} → {@code "12.3M"}; {@code 950} → {@code "950"}. */
    public static String compact(long amount, int decimals) {
        boolean negative = amount < 0;
        // Math.abs(Long.MIN_VALUE) would stay negative, so that one value is shown one unit short.
        long magnitude = amount == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(amount);
        int keep = Math.max(0, Math.min(MAX_DECIMALS, decimals));

        int tier = 0;
        long unit = 1;
        // The loop stops at the last suffix. Long.MAX_VALUE ends in tier 6 with a unit of 10^18,
        // which still fits a long.
        while (tier + 1 < SUFFIX.length && magnitude / unit >= 1000) {
            unit *= 1000;
            tier++;
        }

        StringBuilder out = new StringBuilder();
        if (negative) out.append('-');
        out.append(magnitude / unit);
        if (tier > 0 && keep > 0) {
            // Fraction of the unit, held as an integer out of 10^keep, then trimmed: 12.5K not 12.500K.
            long step = unit;
            // step is unit / 10^keep. For unit 1000 and keep 1 it is 100, so 12,345 gives frac
            // 345/100 = 3, shown as "12.3K".
            for (int i = 0; i < keep; i++) step /= 10;
            long frac = (magnitude % unit) / step;
            if (frac > 0) {
                String digits = Long.toString(frac);
                StringBuilder f = new StringBuilder();
                // Left-padding keeps place value: 12,050 with keep 2 gives frac 5, shown as ".05".
                for (int i = digits.length(); i < keep; i++) f.append('0');
                f.append(digits);
                int end = f.length();
                while (f.charAt(end - 1) == '0') end--;
                out.append('.').append(f, 0, end);
            }
        }
        return out.append(SUFFIX[tier]).toString();
    }
}
