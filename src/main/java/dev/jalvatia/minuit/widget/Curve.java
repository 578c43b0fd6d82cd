package dev.jalvatia.minuit.widget;

/** The {@code monotone} curve: at each sample, a tangent that never overshoots, then a cubic hermite {@linkplain #place place}. */
final class Curve {
	private Curve() {
	}

	/** The source of values behind a monotone curve. */
	interface Samples {
		/** The value at {@code index}, or {@code NaN} where no sample was taken. */
		double at(long index);
	}

	/**
	 * Places the curve at {@code index} samples past {@code first}: the whole part picks the segment, the fraction {@code t} the way
	 * along it. {@code NaN} when either end of the segment is missing.
	 */
	static double place(Samples s, long first, double index) {
		// Math.floor, not a cast, so a negative index still picks the segment below it and t stays
		// in [0, 1).
		long index0 = (long) Math.floor(index);
		double t = index - index0;
		long a = first + index0;
		double p0 = s.at(a);
		// A point on a sample returns that sample (NaN if missing) without reading the next one.
		if (t < 1.0e-9)
			return p0;
		double p1 = s.at(a + 1);
		// x != x is the NaN test used throughout.
		if (p0 != p0 || p1 != p1)
			return Double.NaN; // a missing sample breaks the curve
		double m0 = tangent(s, a, p0);
		double m1 = tangent(s, a + 1, p1);
		double t2 = t * t;
		double t3 = t2 * t;
		// Cubic hermite basis; at t = 0.5 the weights are 0.5, 0.125, 0.5 and -0.125 on p0, m0, p1
		// and m1.
		return (2.0 * t3 - 3.0 * t2 + 1.0) * p0 + (t3 - 2.0 * t2 + t) * m0 + (-2.0 * t3 + 3.0 * t2) * p1 + (t3 - t2) * m1;
	}

	/** The tangent at sample {@code i}: limited so it never overshoots, one-sided at the ends of a run of samples. */
	private static double tangent(Samples s, long i, double y) {
		double prev = s.at(i - 1);
		double next = s.at(i + 1);
		boolean hasPrev = prev == prev;
		boolean hasNext = next == next;
		if (hasPrev && hasNext)
			return inner(y - prev, next - y);
		if (hasNext) {
			double slope = next - y; // a one-sided end ...
			double far = s.at(i + 2);
			return end(slope, far == far ? inner(slope, far - next) : slope); // ... bent by the next sample's tangent
		}
		if (hasPrev) {
			double slope = y - prev;
			double far = s.at(i - 2);
			return end(slope, far == far ? inner(prev - far, slope) : slope);
		}
		return 0.0; // an isolated sample is drawn flat
	}

	/** An inner point's tangent: limited by the two adjacent slopes if they agree in sign (no overshoot), else zero. */
	private static double inner(double s0, double s1) {
		// E.g. slopes 2 and 4: limit min(2, 4, 0.25 * 6) = 1.5, times signum sum 2 gives 3.0.
		// Opposite signs, or a zero slope, give 0.
		double limit = Math.min(Math.min(Math.abs(s0), Math.abs(s1)), 0.25 * Math.abs(s0 + s1));
		return (Math.signum(s0) + Math.signum(s1)) * limit;
	}

	/** An end point's tangent, from its one-sided slope and the neighbour's tangent. */
	private static double end(double slope, double far) {
		// E.g. slope 2 with the neighbour's tangent 1 gives (6 - 1) / 2 = 2.5.
		return (3.0 * slope - far) / 2.0;
	}
}
