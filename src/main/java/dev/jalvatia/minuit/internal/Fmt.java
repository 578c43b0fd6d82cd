package dev.jalvatia.minuit.internal;

import java.util.Locale;

/**
 * Value formatting shared by minuit's widgets and format specs, built by hand so the output does
 * not depend on the default locale.
 */
public final class Fmt {

    private Fmt() {
    }

    /**
     * A fixed-point number with exactly {@code decimals} places, rounded half up on the decimal
     * digits of the value.
     */
    public static String fixed(double value, int decimals) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value < 0 ? "-Infinity" : "Infinity";
        }
        // 1 / value is negative only for -0.0, which equals 0, so fixed(-0.0, 1) gives "-0.0".
        boolean negative = value < 0 || (value == 0 && 1 / value < 0);
        String digits = "";
        int exp = 0;
        if (value != 0) {
            int[] e = new int[1];
            // For example 123.45 gives digits "12345" and exp 2.
            digits = digits(Math.abs(value), e);
            exp = e[0];
        }
        // number of significant digits that land at or before the last decimal place
        int keep = exp + 1 + decimals;
        StringBuilder all = new StringBuilder();
        // The leading digit lies more than one place past the last decimal, so the value rounds to
        // zero. The sign is kept: fixed(-0.001, 1) gives "-0.0".
        if (keep < 0) {
            digits = "";
        } else if (digits.length() > keep) {
            // Rounding reads the shortest decimal form, not the binary value: 2.345 to 2 places
            // has digits "2345" and keep 3, so the '5' rounds up to "2.35".
            boolean up = digits.charAt(keep) >= '5';
            char[] d = digits.substring(0, keep).toCharArray();
            digits = new String(d);
            if (up) {
                int i = keep - 1;
                while (i >= 0 && d[i] == '9') {
                    d[i--] = '0';
                }
                if (i >= 0) {
                    d[i]++;
                    digits = new String(d);
                } else {
                    // The carry ran past the leading digit: 9.96 to 1 place gives "100" with exp
                    // 1, printed "10.0".
                    digits = "1" + new String(d);
                    exp++;
                    keep++;
                }
            }
        }
        int power = Math.max(exp, 0);
        // Walks place values from the highest integer place down to the last decimal. Places
        // outside the digits print '0', which gives the leading "0." below 1.
        for (int p = power; p >= -decimals; p--) {
            int k = exp - p;
            char c = k >= 0 && k < digits.length() ? digits.charAt(k) : '0';
            if (p == -1) {
                all.append('.');
            }
            all.append(c);
        }
        if (decimals == 0 && all.length() > 0 && all.charAt(all.length() - 1) == '.') {
            all.setLength(all.length() - 1);
        }
        return (negative ? "-" : "") + all;
    }

    /** A zero-padded, upper-case hex number ({@code %02X} / {@code %04X}). */
    public static String hex(int value, int width) {
        // A negative value gives all eight hex digits, and a result longer than width is never
        // cut: hex(255, 4) is "00FF".
        String s = Integer.toHexString(value).toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(s);
        while (out.length() < width) {
            out.insert(0, '0');
        }
        return out.toString();
    }

    /**
     * @param pattern	   a substitution string: {@code %%}, {@code %s}, {@code %S} and the
     *                     positional {@code %n$s} / {@code %n$S}
     * @param args		   the ordered arguments
     * @return			   the rendered string
     * @throws IllegalArgumentException if the pattern is malformed, names an argument that is not
     *                     there, or uses a conversion minuit does not support
     */
    public static String apply(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            int index = -1;
            int num = 0;
            int k = j;
            while (k < pattern.length() && Character.isDigit(pattern.charAt(k))) {
                num = num * 10 + (pattern.charAt(k) - '0');
                k++;
            }
            // digits only count as a position when followed by '$'
            if (k > j && k < pattern.length() && pattern.charAt(k) == '$') {
                index = num - 1;
                j = k + 1;
            }
            // A trailing "%" or "%1$" has no conversion character and throws.
            if (j >= pattern.length()) {
                throw new IllegalArgumentException("bad format");
            }
            char conv = pattern.charAt(j);
            // "%%" only escapes without a position; "%1$%" falls through to the unsupported
            // conversion.
            if (conv == '%' && index < 0) {
                out.append('%');
            } else if (conv == 's' || conv == 'S') {
                // Positional arguments do not advance next, so "%2$s %s" prints args[1] and then
                // args[0].
                int pos = index >= 0 ? index : next++;
                if (pos < 0 || pos >= args.length) {
                    throw new IllegalArgumentException("missing argument");
                }
                // String.valueOf prints a null argument as "null".
                String text = String.valueOf(args[pos]);
                out.append(conv == 'S' ? text.toUpperCase(Locale.ROOT) : text);
            } else {
                throw new IllegalArgumentException("unsupported conversion");
            }
            i = j;
            // Steps past the conversion character.
            i++;
        }
        return out.toString();
    }

	/**
	 * The significant digits of {@code abs} (nonzero, finite) as {@code digits} with trailing
	 * zeros stripped, and the exponent of the leading digit.
	 */
	private static String digits(double abs, int[] exp) {
		String s = Double.toString(abs); // "d.ddd" or "d.dddEe"
		int e = 0;
		int at = s.indexOf('E');
		if (at >= 0) {
			e = Integer.parseInt(s.substring(at + 1));
			s = s.substring(0, at);
		}
		int dot = s.indexOf('.');
		String all = dot < 0 ? s : s.substring(0, dot) + s.substring(dot + 1);
		int intLen = dot < 0 ? s.length() : dot;
		int first = 0;
		// Leading zeros come from values below 1: "0.00123" gives all "000123", first 3, and exp 0
		// - 3 + 0 = -3.
		while (first < all.length() - 1 && all.charAt(first) == '0') {
			first++;
		}
		int end = all.length();
		while (end > first + 1 && all.charAt(end - 1) == '0') {
			end--;
		}
		exp[0] = (intLen - 1) - first + e;
		return all.substring(first, end);
	}

    /**
     * Scientific notation with {@code decimals} places after the point, lower-case {@code e}, a
     * signed exponent of at least two digits, round half up.
     */
    public static String sci(double value, int decimals) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value < 0 ? "-Infinity" : "Infinity";
        }
        // && binds tighter than ||, so this is the same negative-zero test as in fixed.
        boolean neg = value < 0 || value == 0 && 1 / value < 0;
        StringBuilder out = new StringBuilder();
        if (neg) {
            out.append('-');
        }
        String digits;
        int exp;
        if (value == 0) {
            digits = "0";
            exp = 0;
        } else {
            int[] e = new int[1];
            digits = digits(Math.abs(value), e);
            exp = e[0];
            // Scientific form keeps one leading digit plus decimals digits.
            int keep = decimals + 1;
            if (digits.length() > keep) {
                boolean up = digits.charAt(keep) >= '5';
                char[] d = digits.substring(0, keep).toCharArray();
                if (up) {
                    int i = keep - 1;
                    while (i >= 0 && d[i] == '9') {
                        d[i--] = '0';
                    }
                    if (i >= 0) {
                        d[i]++;
                    } else {
                        // Every kept digit was 9: 9.99 to 1 place becomes "10" with exp 1, printed
                        // "1.0e+01".
                        d[0] = '1';
                        exp++;
                    }
                }
                digits = new String(d);
            }
        }
        out.append(digits.charAt(0));
        if (decimals > 0) {
            out.append('.');
            for (int i = 1; i <= decimals; i++) {
                out.append(i < digits.length() ? digits.charAt(i) : '0');
            }
        }
        out.append('e').append(exp < 0 ? '-' : '+');
        int abs = Math.abs(exp);
        // The exponent is padded to two digits; a three-digit exponent such as 308 prints in full.
        if (abs < 10) {
            out.append('0');
        }
        return out.append(abs).toString();
    }
}
