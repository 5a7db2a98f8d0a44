package unnamed;

/**
 * Immutable real number for PreciseGeoMath, which must run on CLDC 1.0 without float or double.
 * It is a small software float: value = m * 2^e with a long mantissa of 62 significant bits.
 * A plain 64-bit fixed point cannot hold both the magnitudes of the pixel maths (up to about
 * 5e11, 39 integer bits) and their precision (pixels of a 2^30 px world at zoom -5, about 2^-30
 * of the [0, 2] tile factor); the binary exponent gives about 18 significant digits at any size.
 * The functions use range reduction and series, after the double algorithms in Trig.
 */
public class FixedNum
{
	private static final long ONE_MANTISSA = 1L << 61;

	public static final FixedNum PI = new FixedNum(3141592653589793238L, -18);
	public static final FixedNum TWO_PI = PI.mul(2L);
	/** The number 1 (every "1.0" of GeoMath). */
	public static final FixedNum ONE = new FixedNum(1L);
	private static final FixedNum HALF_PI = PI.div(2L);
	private static final FixedNum LN2 = new FixedNum(693147180559945309L, -18);
	private static final FixedNum SQRT3 = new FixedNum(1732050807568877294L, -18);
	private static final FixedNum TAN_15 = new FixedNum(2L).sub(SQRT3);

	/** m is 0 or 2^61 <= |m| < 2^62; neither changes after construction. */
	private long m;
	private int e;

	private FixedNum()
	{
	}

	public FixedNum(long v)
	{
		this(v, 0);
	}

	/** The value mantissa * 10^exp10, for -18 <= exp10 <= 18. */
	public FixedNum(long mantissa, int exp10)
	{
		FixedNum r = make(mantissa, 0);
		long p = StringUtil.pow10(Math.abs(exp10));
		if (exp10 != 0)
			r = exp10 < 0 ? r.div(p) : r.mul(p);
		m = r.m;
		e = r.e;
	}

	/** Normalizes m * 2^e, rounding when bits are dropped. */
	private static FixedNum make(long m, int e)
	{
		FixedNum r = new FixedNum();
		if (m != 0)
		{
			long a = Math.abs(m);
			for (; a >= ONE_MANTISSA << 1; e++)
				a = (a + 1) >> 1;
			for (; a < ONE_MANTISSA; e--)
				a <<= 1;
			r.m = m < 0 ? -a : a;
			r.e = e;
		}
		return r;
	}

	private FixedNum neg()
	{
		return make(-m, e);
	}

	public FixedNum add(FixedNum o)
	{
		if (o.m == 0)
			return this;
		if (m == 0)
			return o;
		FixedNum a = e < o.e ? o : this, b = e < o.e ? this : o;
		int d = a.e - b.e;
		if (d > 62)
			return a;
		return make(a.m + (d == 0 ? b.m : ((b.m >> (d - 1)) + 1) >> 1), a.e);
	}

	public FixedNum sub(FixedNum o)
	{
		return add(o.neg());
	}

	public FixedNum times(FixedNum o)
	{
		long a = Math.abs(m), b = Math.abs(o.m);
		long a1 = a >>> 31, a0 = a & 0x7FFFFFFFL, b1 = b >>> 31, b0 = b & 0x7FFFFFFFL;
		// (a * b) >> 62 from 31-bit halves; none of the partial sums reaches 2^63
		long p = a1 * b1 + ((a1 * b0 + a0 * b1 + (a0 * b0 >>> 31) + (1L << 30)) >>> 31);
		return make((m ^ o.m) < 0 ? -p : p, e + o.e + 62);
	}

	public FixedNum divide(FixedNum o)
	{
		long a = Math.abs(m), b = Math.abs(o.m), q = 0;
		// Long division, one quotient bit per step: q = a * 2^61 / b
		for (int i = 0; i < 62; i++)
		{
			q <<= 1;
			if (a >= b)
			{
				a -= b;
				q++;
			}
			a <<= 1;
		}
		if (a >= b)
			q++;
		return make((m ^ o.m) < 0 ? -q : q, e - o.e - 61);
	}

	public FixedNum mul(long k)
	{
		return times(new FixedNum(k));
	}

	public FixedNum div(long k)
	{
		return divide(new FixedNum(k));
	}

	/** The integer part, truncated toward zero. */
	public long toLong()
	{
		if (e >= 0)
			return m << e;
		if (e < -62)
			return 0;
		return m < 0 ? -(-m >> -e) : m >> -e;
	}

	public static FixedNum sin(FixedNum x)
	{
		// Reduce to [-pi, pi], then x - x^3/3! + x^5/5! - ...
		x = x.sub(TWO_PI.mul(x.divide(TWO_PI).toLong()));
		if (x.sub(PI).m > 0)
			x = x.sub(TWO_PI);
		else if (x.add(PI).m < 0)
			x = x.add(TWO_PI);
		FixedNum x2 = x.times(x), v = x, sum = x;
		for (int i = 2; i < 40; i += 2)
		{
			v = v.times(x2).div(-i * (i + 1));
			sum = sum.add(v);
		}
		return sum;
	}

	public static FixedNum cos(FixedNum x)
	{
		return sin(x.add(HALF_PI));
	}

	/** asin(x) = atan(x / sqrt(1 - x*x)); the endpoints are returned exactly. */
	public static FixedNum asin(FixedNum x)
	{
		FixedNum c = ONE.sub(x.times(x));
		if (c.m <= 0)
			return x.m < 0 ? HALF_PI.neg() : HALF_PI;
		return atan(x.divide(sqrt(c)));
	}

	public static FixedNum atan(FixedNum x)
	{
		// As Trig.atan: odd symmetry, atan(x) = pi/2 - atan(1/x) for x > 1, then steps of pi/6
		// down to |x| <= tan(pi/12), where the series x - x^3/3 + x^5/5 - ... converges fast.
		boolean negative = x.m < 0, invert = false;
		if (negative)
			x = x.neg();
		if (x.sub(ONE).m > 0)
		{
			x = ONE.divide(x);
			invert = true;
		}
		int n = 0;
		for (; x.sub(TAN_15).m > 0; n++)
			x = SQRT3.times(x).sub(ONE).divide(SQRT3.add(x));
		FixedNum x2 = x.times(x), v = x, sum = x;
		for (int d = 3; d < 40; d += 2)
		{
			v = v.times(x2).neg();
			sum = sum.add(v.div(d));
		}
		sum = sum.add(PI.mul(n).div(6L));
		if (invert)
			sum = HALF_PI.sub(sum);
		return negative ? sum.neg() : sum;
	}

	public static FixedNum exp(FixedNum x)
	{
		// exp(x) = 2^k * exp(r), r = x - k * ln 2 with |r| < ln 2, by the Taylor series
		long k = x.divide(LN2).toLong();
		x = x.sub(LN2.mul(k));
		FixedNum v = ONE, sum = v;
		for (int i = 1; i < 22; i++)
		{
			v = v.times(x).div(i);
			sum = sum.add(v);
		}
		return make(sum.m, sum.e + (int)k);
	}

	/** ln(x) for x > 0: x = f * 2^k with f in [1, 2), ln(f) = 2 * (y + y^3/3 + ...), y = (f-1)/(f+1). */
	public static FixedNum ln(FixedNum x)
	{
		FixedNum f = make(x.m, -61);
		FixedNum y = f.sub(ONE).divide(f.add(ONE));
		FixedNum y2 = y.times(y), v = y, sum = y;
		for (int d = 3; d < 44; d += 2)
		{
			v = v.times(y2);
			sum = sum.add(v.div(d));
		}
		return sum.mul(2L).add(LN2.mul(x.e + 61));
	}

	/** Newton's method from the power of two nearest below the root. */
	public static FixedNum sqrt(FixedNum x)
	{
		if (x.m == 0)
			return x;
		FixedNum y = make(ONE_MANTISSA, ((x.e + 61) >> 1) - 61);
		for (int i = 0; i < 7; i++)
		{
			y = y.add(x.divide(y));
			y = make(y.m, y.e - 1);
		}
		return y;
	}

	public static FixedNum toRadians(FixedNum deg)
	{
		return deg.times(PI).div(180L);
	}

	public static FixedNum toDegrees(FixedNum rad)
	{
		return rad.mul(180L).divide(PI);
	}
}
