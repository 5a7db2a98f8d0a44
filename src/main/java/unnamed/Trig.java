package unnamed;

/**
 * Floating-point approximations of trigonometric, exponential and
 * logarithmic functions
 */
public class Trig
{
    //--------------------------------------------------------------------------
    // Inline trig formulas
    //--------------------------------------------------------------------------

    /**
     * Returns the arc sine of an angle, in the range of -pi/2 through pi/2.
     * If the argument is NaN or its absolute value is greater than 1, then
     * the result is NaN.
     *
     * If the argument is positive zero, then the result is positive zero.
     * If the argument is negative zero, then the result is negative zero.
     */
    public static double asin(double x)
    {
        // NaN fails both comparisons, so it skips this test and comes back as NaN from the
        // arithmetic below.
        if (x < -1 || x > 1) {
            return Double.NaN;
        }
        // The endpoints are returned exactly instead of going through x / 0 at the sqrt below.
        if (x == -1) {
            return -Math.PI / 2;
        }
        if (x == 1) {
            return Math.PI / 2;
        }
        // Uses asin(x) = atan(x / sqrt(1 - x*x)); x = 0.5 gives atan(0.577) = pi/6.
        return atan(x / Math.sqrt(1 - x * x));
    }

    /**
     * Returns the arc tangent of an angle, in the range of -pi/2 through pi/2.
     * If the argument is positive infinity, then the result is
     *    positive pi/2 radians (approximately 1.5708);
     * if the argument is negative infinity, then the result is
     *    negative pi/2 radians (approximately -1.5708).
     * If the argument is NaN, then the result is NaN.
     *
     * If the argument is positive zero, then the result is positive zero.
     * If the argument is negative zero, then the result is negative zero.
     */
    public static double atan(double x)
    {
        // Odd symmetry: work on |x| and restore the sign at the end. Negative zero fails x < 0 and
        // keeps its sign through the multiplication below.
        boolean negative = false;
        if (x < 0) {
            x = -x;
            negative = true;
        }
        boolean invert = false;
        // atan(x) = pi/2 - atan(1/x) folds x > 1 into (0, 1); infinity becomes 0 and yields pi/2.
        if (x > 1) {
            x = 1/x;
            invert = true;
        }
        int n = 0;
        // sqrt(3) = 1.732
        while (x > 0.2617993877991494) {
            n++;
            x = (1.7320508075688772 * x - 1) * (1 / (1.7320508075688772 + x));
        }
        // approximation
        double x2 = x * x;
        // Rational approximation, used only on the reduced range |x| <= pi/12.
        double d = (0.55913709 / (1.4087812 + x2) + 0.60310579
            - 0.05160454 * x2) * x;
        // Add back pi/6 per reduction step; for x = 1: -0.2618 + 2 * 0.5236 = 0.7854 = pi/4.
        while (n > 0) {    
            n--;
            d += 0.5235987755982988; // pi/6
        }
        if (invert) {
            d = 0.5 * Math.PI - d;
        }
        return negative ? -d : d;
    }

    /**
     * Computes the arc tangent of y / x using the signs of arguments to
     * compute the angle in a correct quadrant (for atan2 substitution)
     * Note: this function does not conform to C99 standard wrt NaN.
     *
     * @param y ordinate
     * @param x abscissa
     * @return the theta component of the point (r, theta) in polar
     *    coordinates that corresponds to the point (x, y) in Cartesian
     *    coordinates.
     */
    public static double atan2(double y, double x)
    {
        // Both zero gives +0 whatever the signs of the zeros.
        if (y == 0 && x == 0) return 0;
        if (x > 0) {
            return atan(y/x);  //(-PI/2, PI/2)
        }
        if (x < 0) {
            if (y < 0) {   //(-PI/2, -PI)
                // Should be (-pi)..-pi/2, but y/x limitator cuts it down to -pi/2
                // so I have to reverse it.
                return -(Math.PI - atan(y / x));
            } else {       // (PI/2, PI)
                // Here -y/x = y/|x| >= 0, giving (pi/2, pi]; y = 0 with x < 0 gives pi.
                return Math.PI - atan(-y / x);
            }
        }
        // x == 0
        if (y < 0) {
            // Reached with x == 0, and also when x is NaN, since NaN fails both tests above.
            return -Math.PI / 2;
        }
        return Math.PI / 2;
    }

    /**
     * Returns exponential of x.
     *
     * @param x
     * @return exp(x)
     */
    public static double exp(double x)
    {
        if (x == 0) return 1;
        double result = 1;
        long i = 1;
        boolean negative = x < 0;
        // Sum the series for |x| only, so every term is positive, and take the reciprocal for
        // negative x. If the sum overflows to infinity, a negative x returns 0.
        if (negative) {
            x = -x;
        }
        double v = x / i;
        // v holds x^(i-1)/(i-1)! when added; x = 1 sums 1 + 1 + 1/2 + 1/6 + ... = 2.71828.
        while (v > result * 1E-17) {   // Taylor series until the terms no longer count
            result += v;
            v = (v * x) / ++i;
        }
        return negative ? 1 / result : result;
    }

    //--------------------------------------------------------------------------
    // Inline math formulas
    //--------------------------------------------------------------------------

    /**
     * Compute natural logarithm.
     * Implementation of range reduction and Taylor-series summation in limits:
     *   ln(2*x) = ln(x) + ln(2)
     *   ln((1+y)/(1-y)) = 2*(y + y^3/3 + y^5/5 + ...)
     *
     * @param x
     * @return ln(x)
     */
    private static double lnPositive(final double x)
    {
        // The negated test also rejects NaN.
        if (!(x > 0)) return Double.NaN;
        int n = 0;
        // do range reduction
        double x1 = x;

        // Double until x1 exceeds 1, then undo one step, leaving x1 in (0.5, 1] and x = x1 / 2^n.
        // For x = 0.3: 0.6, 1.2, back to 0.6 with n = 1.
        while (x1 > 0 && x1 <= 1) {
            x1 *= 2;
            n++;
        }
        x1 /= 2;
        n--;
        // skip additional reduction
        x1 = (x1 - 1) / (x1 + 1);
        double x2 = x1*x1;
        double result = 0;
        double v = x1;
        long d = 1;

        // Odd terms y^d/d for d = 1, 3, ..., 49.
        while (d < 50) {
            result += v / d;
            v *= x2;
            d += 2;
        }
        result *= 2;
        // restore the truncated powers of 2
        for (int i = 0; i < n; ++i) {
            // ln(x) = ln(x1) - n*ln 2, one ln 2 per halving.
            result += -0.6931471805599453;
        }
        return result;
    }

    /**
     * Compute natural logarithm
     * @see lnPositive(x);
     *
     * @param x
     * @return ln(x)
     */
    public static double ln(final double x)
    {
        if (!(x > 0)) return Double.NaN;
        if (x == 1) return 0;
        // lnPositive only scales upward, so values above 1 go through ln(x) = -ln(1/x).
        if (x > 1) return -lnPositive(1 / x);
        return lnPositive(x);
    }

    /**
     * Converts an angle in degrees to an approximately equivalent angle
     * in radians. It is provided for programming convenience.
     *
     * @param 	angdeg	An angle, in degrees
     * @return 	the measurement of the angle angdeg in radians.
     */
    public static double toRadians(double angdeg)
    {
        return angdeg * Math.PI / 180.0;
    }

    /**
     * Converts an angle in radians to an approximately equivalent angle
     * in degrees. It is provided for programming convenience.
     *
     * @param 	angrad	An angle, in radians
     * @return 	the measurement of the angle angrad in degrees.
     */
    public static double toDegrees(double angrad)
    {
        return 180.0 * angrad / Math.PI;
    }
}
