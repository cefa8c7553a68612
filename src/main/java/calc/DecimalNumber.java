/*
 * Holds a signed decimal value as a long mantissa times ten to an int exponent, with arithmetic,
 * comparison, square root, parsing and text formatting. Every constructor strips trailing decimal
 * zeros from the mantissa into the exponent, so one value has one field pair, and zero always has
 * exponent 0. Instance methods handle NaN, zero and unit operands first, then pass
 * mantissa/exponent pairs to the static addRaw, multiplyRaw, divideRaw and compareRaw helpers,
 * which build a new normalized result. Infinities and NaN are ordinary instances whose exponent is
 * ERROR, with mantissa ±1 or 2. The static separator, group-size and mode fields are shared
 * mutable settings read by both the string parser and format.
 */
package calc;

import android.util.Log;

/**
 * A decimal number with a fixed precision of 18 digits.
 *
 * This Number is represented by a long value for the mantissa (supporting 18 digits) and an int
 * value for the exponent. The actual value is represented by <code>mantissa * 10^exponent</code>.
 */
public class DecimalNumber extends Number implements Comparable<Number> {
    // This class represents a high-precision decimal number, with support for basic arithmetic
    // operations (+ - * /), square root, and some special Infinity values along with a NaN
    // value for undefined results.

    // The instance variables are final, so the object is immutable:

    // The mantissa (or significand):
    public final long mantissa;

    // The exponent:
    public final int exponent;

    // Instance creation methods:

    public static DecimalNumber fromDouble(double x) {
        // Common values return shared constants, and NaN and infinities map to the special
        // singletons. Every other value goes through the double constructor at exponent 0, so 0.25
        // becomes mantissa 25, exponent -2.
        return x == 0 ? ZERO : x == 0.5 ? HALF : x == 1 ? ONE : x == 2 ? TWO : x == 10 ? TEN :
                Double.isNaN(x) ? NAN :
                Double.isInfinite(x) ? (x < 0 ? NEGATIVE_INFINITY : POSITIVE_INFINITY) :
                        new DecimalNumber(x, 0);
    }

    public static DecimalNumber fromLong(long x) {
        // Returns the shared instance for 0, 1, 2 and 10; any other value is normalized, so 1200
        // becomes mantissa 12, exponent 2.
        return x == 0 ? ZERO : x == 1 ? ONE : x == 2 ? TWO : x == 10 ? TEN :
                new DecimalNumber(x, 0);
    }

    // Constructors:

    public DecimalNumber(long mantissa, int exponent) {
        // A nonzero result leaves with no trailing zeros and a magnitude of at most 10^18. Surplus
        // digits are cut by integer division, which truncates instead of rounding. Example: 1200
        // with exponent 0 becomes 12 with exponent 2.
        if (mantissa == 0) {
            this.mantissa = 0;
            this.exponent = 0;
        } else {
            // Try to fit as many factors of 10 as possible into the exponent field:
            boolean neg = mantissa < 0;
            // The sign is removed so that % and / work on the magnitude; it is put back when the
            // field is stored.
            mantissa = Math.abs(mantissa);
            // Do the fast ones first:
            while(mantissa % 100000 == 0) {
                mantissa /= 100000;
                exponent += 5;
            }
            while(mantissa > MAX_MANTISSA || mantissa % 10 == 0) {
                mantissa /= 10;
                exponent += 1;
            }
            this.mantissa = (neg ? -mantissa : mantissa);
            this.exponent = exponent;
        }
    }

    /**
     * The exponent argument is added to the power of ten found while scaling x.
     */
    public DecimalNumber(double x, int exponent) {
        if (x == 0) {
            mantissa = 0;
            this.exponent = 0;
        } else if (Double.isNaN(x)) {
            mantissa = NAN.mantissa;
            this.exponent = NAN.exponent;
        } else if (Double.isInfinite(x)) {
            if (x > 0) {
                mantissa = POSITIVE_INFINITY.mantissa;
                this.exponent = POSITIVE_INFINITY.exponent;
            } else {
                mantissa = NEGATIVE_INFINITY.mantissa;
                this.exponent = NEGATIVE_INFINITY.exponent;
            }
        } else {
            // Scales |x| by powers of ten into the range 10^17 to 10^18, counting each step in the
            // exponent, so the truncated long keeps about 18 digits. Example 0.25: three ×10^5
            // steps give 2.5e14 at exponent -15, then three ×10 steps give 2.5e17 at exponent -18.
            double abs_x = Math.abs(x);
            if (abs_x > 1e+18) {
                while (abs_x > 1e+38) {
                    exponent += 20;
                    abs_x /= 1e+20;
                }
                while (abs_x > 1e+23) {
                    exponent += 5;
                    abs_x /= 100000.0;
                }
                while (abs_x > 1e+18) {
                    exponent += 1;
                    abs_x /= 10.0;
                }
            } else {
                while (abs_x < 1e-20) {
                    exponent -= 20;
                    abs_x *= 1e+20;
                }
                while (abs_x < 1e+13) {
                    exponent -= 5;
                    abs_x *= 100000.0;
                }
                while (abs_x < 1e+17) {
                    exponent -= 1;
                    abs_x *= 10.0;
                }
            }
            // abs_x is at least 10^17 here, so the long is nonzero and the zero-stripping loops
            // below end. For 0.25 they reduce 250000000000000000 at exponent -18 to 25 at exponent
            // -2.
            long mantissa = (long) abs_x;
            // Fast ones first:
            while(mantissa % 100000 == 0) {
                mantissa /= 100000;
                exponent += 5;
            }
            while(mantissa % 10 == 0) {
                mantissa /= 10;
                exponent += 1;
            }
            this.mantissa = (x < 0 ? -mantissa : mantissa);
            this.exponent = exponent;
        }
    }

    /**
     * Java picks the (long, int) constructor here, because widening int to long is more specific
     * than widening it to double.
     */
    public DecimalNumber(int mantissa) {
        this(mantissa, 0);
    }

    public DecimalNumber(DecimalNumber num) {
        // Copy constructor
        mantissa = num.mantissa;
        exponent = num.exponent;
    }

    /**
     * Reads digits, skips group separators, treats digits after a decimal separator as fractional,
     * and switches to the exponent after 'e' or 'E'. The first other character ends parsing, and
     * what was read so far is kept. Example "1,234.50": mantissa 123450 with 2 fraction digits
     * gives exponent -2, normalized to 12345 at exponent -1.
     */
    public DecimalNumber(String str) {
        // Set to 1 by any '-' before the exponent marker. A '-' after the marker negates the
        // exponent instead.
        int sign = 0;
        long mantissa = 0;
        int exponent = 0;
        // Counts the fraction digits that were kept, to be subtracted from the exponent. It goes
        // below zero when integer digits past the capacity are dropped.
        int ndigits = 0;
        boolean negExp = false;
        boolean isFloat = false;
        boolean inExponent = false;
        for(int i=0; i<str.length(); i++) {
            char ch = str.charAt(i);
            if(Character.isDigit(ch)) {
                if(!inExponent) {
                    // Accepting a digit only while the mantissa is at most 10^17 keeps it at most
                    // 10^18 + 9. A later digit is dropped; before the point it still raises the
                    // exponent by one.
                    if(mantissa <= 100000000000000000L) {
                        mantissa *= 10;
                        mantissa += Character.getNumericValue(ch);
                        if(isFloat)
                            ndigits += 1;
                    } else if(!isFloat)
                        ndigits -= 1;
                } else {
                    // Exponent digits accumulate with no limit on their count.
                    exponent = exponent * 10 + Character.getNumericValue(ch);
                }
            } else if(ch == '-') {
                if(!inExponent)
                    sign = 1;
                else
                    negExp = true;
            } else if(ch == 'e' || ch == 'E') {
                inExponent = true;
            } else if(ch == groupSeparator) {
                // Ignore
            } else if(ch == decimalSeparator) {
                // This branch is reached only when ch differs from groupSeparator. If both static
                // separators held the same character, it would always be skipped as a group
                // separator.
                isFloat = true;
            } else {
                // Invalid character: stop parsing.
                break;
            }
        }
        // A zero mantissa ignores any sign or exponent text and yields the single zero form.
        if(mantissa == 0) {
            this.mantissa = 0;
            this.exponent = 0;
        } else {
            // Try to fit as many factors of 10 as possible into the exponent field:
            if(negExp)
                exponent = -exponent;
            // Example "2.5e-3": mantissa 25 and exponent -3 with one fraction digit give 25 ×
            // 10^-4.
            exponent -= ndigits;
            while(mantissa % 100000 == 0) {
                mantissa /= 100000;
                exponent += 5;
            }
            while(mantissa % 10 == 0) {
                mantissa /= 10;
                exponent += 1;
            }
            if(sign != 0)
                mantissa = -mantissa;
            this.mantissa = mantissa;
            this.exponent = exponent;
        }
    }

    // Computation methods:

    public DecimalNumber add(DecimalNumber dec) {
        // If the exponents differ by more than 36, the larger operand is returned unchanged. With
        // exponent 32767, an infinity meets this test against any ordinary number and comes back
        // as is.
        if (isNaN() || dec.isNaN())
            return NAN;
        else if (mantissa == 0)
            return dec;
        else if (dec.mantissa == 0)
            return this;
        else if (exponent > dec.exponent + 36)
            return this;
        else if (dec.exponent > exponent + 36)
            return dec;
        else
            return addRaw(mantissa, dec.mantissa, exponent, dec.exponent);
    }

    /**
     * Two DecimalNumbers are compared exactly on their fields, with no conversion to double.
     */
    public int compareTo(Number num) {
        if(num instanceof DecimalNumber) {
            DecimalNumber dec = (DecimalNumber) num;
            return compareRaw(mantissa, dec.mantissa, exponent, dec.exponent);
        } else {
            // Other Number types are compared as doubles.
            double d1 = doubleValue();
            double d2 = num.doubleValue();
            if (d1 < d2) {
                return -1;
            } else if (d1 > d2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Because this delegates to compareTo, a DecimalNumber equals any Number with the same double
     * value; ONE equals an Integer 1.
     */
    public boolean equals(Object x) {
        if(this == x)
            return true;
        if(!(x instanceof Number))
            return false;
        return(compareTo((Number)x) == 0);
    }

    /**
     * Example (25, -2): 10^-2 × 25 = 0.25. Exponent 0 returns the mantissa without calling
     * Math.pow.
     */
    public double doubleValue() {
        if(mantissa == 0)
            return 0.0;
        double m = mantissa;
        if(exponent == 0)
            return m;
        else
            return Math.pow(10.0, exponent) * m;
    }

    /**
     * A divisor of exactly 1 (mantissa 1, exponent 0) returns this without dividing; any other
     * divisor goes to divideRaw.
     */
    public DecimalNumber divide(DecimalNumber dec) {
        if (isNaN() || dec.isNaN())
            return NAN;
        else if (dec.mantissa == 1 && dec.exponent == 0)
            return this;
        else
            return divideRaw(mantissa, dec.mantissa, exponent, dec.exponent);
    }

    public boolean equalsInt(int n) {
        if(!isInteger())
            return false;
        else
            return n == intValue();
    }

    /**
     * x is compared as the pair (x, 0), with no conversion to DecimalNumber.
     */
    public boolean isGreaterThan(long x) {
        return (compareRaw(mantissa, x, exponent, 0) > 0);
    }

    public boolean isLessThan(long x) {
        return (compareRaw(mantissa, x, exponent, 0) < 0);
    }

    public boolean isZero() {
        return mantissa == 0;
    }

    /**
     * The exponent is normalized on a copy, then combined with the mantissa folded from 64 to 32
     * bits by XOR of its two halves.
     */
    public int hashCode() {
        // Move trailing zeros of the mantissa into the exponent before hashing:
        long m = Math.abs(mantissa);
        int e = exponent;
        if (m != 0) {
            while (m % 100000 == 0) {
                m /= 100000;
                e += 5;
            }
            while (m % 10 == 0) {
                m /= 10;
                e += 1;
            }
        }
        return (851 + e) * 37 + (int) (mantissa ^ (mantissa >> 32));
    }

    public boolean isInfinite() {
        // Infinities use mantissa ±1 and NaN uses mantissa 2 with the same ERROR exponent, so the
        // two tests never match the same pair.
        return exponent == ERROR && (mantissa == 1 || mantissa == -1);
    }

    /**
     * Normalized mantissas have no trailing zeros, so a negative exponent always means a
     * fractional part. Zero has exponent 0 and counts as an integer.
     */
    public boolean isInteger() {
        return exponent >= 0;
    }

    public boolean isNaN() {
        // The identity check finds NAN itself. The field test also matches other instances with
        // NaN's pair, such as a copy made by clone.
        return (this == NAN || (exponent == ERROR && mantissa == 2));
    }

    public boolean isNegative() {
        return(mantissa < 0L);
    }

    public boolean isPositive() {
        return(mantissa > 0L);
    }

    /**
     * Infinities and NaN come back unchanged, and negative inputs give NaN. Exact roots are
     * returned for 1, 100 and 10^(2k), and √2 × 10^k for 2 × 10^(2k) from 18 stored digits.
     * Everything else uses a double square root of the mantissa.
     */
    public DecimalNumber sqrt() {
        if (isInfinite() || isNaN())
            return this;
        if (mantissa < 0)
            return DecimalNumber.NAN;
        else if (mantissa == 0)
            return DecimalNumber.ZERO;

        long m = mantissa;
        int e = exponent;

        if (e == 0) {
            if (m == 1)
                return ONE;
            else if (m == 100)
                return TEN;
        }

        // Try common roots:
        if (m == 1 && e % 2 == 0)
            return new DecimalNumber(1L, e / 2);
        else if (m == 2 && e % 2 == 0)
            return new DecimalNumber(141421356237309504L, e / 2 - 17);

        // Make the exponent even so that it can be halved:
        if (e % 2 != 0) {
            // Shifting one digit makes e even. An 18-digit mantissa is divided instead of
            // multiplied, so it stays within 18 digits. For a negative odd e, e % 2 is -1, so the
            // test above still catches it. Example 0.9 = (9, -1) becomes (90, -2); √90 ≈ 9.4868 at
            // exponent -1 gives 0.94868.
            if (m >= 100000000000000000L) {
                m /= 10;
                e++;
            } else {
                m *= 10;
                e--;
            }
        }

        // Now the double approximation
        double dly = m;
        dly = Math.sqrt(dly);
        // The result has only a double's precision. The double constructor rescales the root and
        // adds e / 2.
        return new DecimalNumber(dly, e / 2);
    }

    public DecimalNumber negate() {
        // Zero and NaN return themselves. At exponent 0 the result goes through fromLong, so a
        // negated -1 comes back as the shared ONE. An infinity flips sign, because ±1 at exponent
        // ERROR survives normalization unchanged.
        return (mantissa == 0 || isNaN() ? this : exponent == 0 ? fromLong(-mantissa) :
                new DecimalNumber(-mantissa, exponent));
    }

    /**
     * Only the case where this is far larger is tested here. When dec is far larger, addRaw still
     * returns the negated dec, because its alignment returns the larger-exponent operand once the
     * gap stays at 18 or more.
     */
    public DecimalNumber subtract(DecimalNumber dec) {
        if (isNaN() || dec.isNaN())
            return NAN;
        else if (mantissa == 0)
            return dec.negate();
        else if (dec.mantissa == 0)
            return this;
        else if (exponent > dec.exponent + 36)
            return this;
        else
            return addRaw(mantissa, -dec.mantissa, exponent, dec.exponent);
    }

    /**
     * p is treated as p × 10^0. A zero receiver returns -p, and an exponent above 36 makes p too
     * small to matter.
     */
    public DecimalNumber subtractLong(long p) {
        if (isNaN())
            return NAN;
        else if (mantissa == 0)
            return new DecimalNumber(-p, 0);
        else if (p == 0)
            return this;
        else if (exponent > 36)
            return this;
        else
            return addRaw(mantissa, -p, exponent, 0);
    }

    /**
     * Example -2.5 = (-25, -1): -25 / 10 = -2, because integer division rounds toward zero. More
     * than 18 fraction places give 0.
     */
    public DecimalNumber truncate() {
        if(exponent >= 0)
            return this;
        else
            return fromLong(scaleDown(mantissa, -exponent));
    }

    public float floatValue() {
        return (float)doubleValue();
    }

    public int intValue() {
        return (int)longValue();
    }

    /**
     * Exponents above 20 go through doubleValue, and Java's cast saturates at the long limits.
     * Exponents below -20 give 0. Otherwise the mantissa is shifted by powers of ten and division
     * truncates, so (12345, -2) gives 123.
     */
    public long longValue() {
        long digits = mantissa;
        int expt = exponent;
        if(expt > 20)
            return (long)doubleValue();
        else if(expt < -20)
            return 0;
        else {
            while (expt > 5) {
                digits = digits * 100000;
                expt -= 5;
            }
            while (expt > 0) {
                digits = digits * 10;
                expt--;
            }
            while (expt < -5) {
                digits = digits / 100000;
                expt += 5;
            }
            while (expt < 0) {
                digits = digits / 10;
                expt++;
            }
            return digits;
        }
    }

    /**
     * Multiplying by 10, 100 or 1000 only shifts the exponent. Any other p goes to multiplyRaw as
     * the pair (p, 0).
     */
    public DecimalNumber multiplyByLong(long p) {
        if (isNaN())
            return NAN;
        else if (p == 1)
            return this;
        else if (p == 10)
            return withExponentOffset(1);
        else if (p == 100)
            return withExponentOffset(2);
        else if (p == 1000)
            return withExponentOffset(3);
        else
            return multiplyRaw(mantissa, p, exponent, 0);
    }

    /**
     * Dividing by 10, 100 or 1000 only shifts the exponent. Any other p goes to divideRaw, so p =
     * 0 gives a signed infinity, or NaN for a zero receiver.
     */
    public DecimalNumber divideByLong(long p) {
        if (isNaN())
            return NAN;
        else if (p == 1)
            return this;
        else if (p == 10)
            return withExponentOffset(-1);
        else if (p == 100)
            return withExponentOffset(-2);
        else if (p == 1000)
            return withExponentOffset(-3);
        else
            return divideRaw(mantissa, p, exponent, 0);
    }


    // Some mathematical constants:

    private static final int ERROR = 32767; // Exponent marking infinities and NaN
    /**
     * These shared instances are what fromLong, fromDouble and parse return for common values, so
     * callers may receive the same object repeatedly.
     */
    public static final DecimalNumber ZERO = new DecimalNumber(0);
    public static final DecimalNumber ONE = new DecimalNumber(1);
    public static final DecimalNumber TWO = new DecimalNumber(2);
    /**
     * Stored as 5 × 10^-1, the normalized form of 0.5.
     */
    public static final DecimalNumber HALF = new DecimalNumber(5L, -1);
    public static final DecimalNumber TEN = new DecimalNumber(10);
    // We need an actual object that acts as NaN.
    public static final DecimalNumber NAN = new DecimalNumber(2L, ERROR);
    public static final DecimalNumber MINUS_ONE = new DecimalNumber(-1);
    public static final DecimalNumber MINUS_HALF = new DecimalNumber(-5L, -1);

    /**
     * 18 digits of π at exponent -17.
     */
    public static final DecimalNumber PI = new DecimalNumber(314159265358979323L, -17);

    /**
     * The infinities share exponent ERROR with NaN and carry the sign in the mantissa.
     */
    public static final DecimalNumber POSITIVE_INFINITY = new DecimalNumber(1L, ERROR);
    public static final DecimalNumber NEGATIVE_INFINITY = new DecimalNumber(-1L, ERROR);

    // Formatting options:
    public static char decimalSeparator = '.';
    /**
     * Like decimalSeparator, this is read by the string constructor (which skips it) and by format
     * (which inserts it). Changing either affects every instance.
     */
    public static char groupSeparator = ',';
    /**
     * Digits per group in the integer part written by format in normal mode.
     */
    public static int groupSize = 3;
    /**
     * Separate from format's fmode argument. In normal mode it selects how values below 0.1 are
     * cut, and the value 1 makes the scientific fallback use 6 decimals.
     */
    public static int formatMode = 2;

    /**
     * Builds the copy with the copy constructor and does not call super.clone.
     */
    @Override public Object clone() {
        return new DecimalNumber(this);
    }

    /**
     * Returns the formatted text. res is cleared and used as the work buffer, except for
     * infinities and NaN, which return literals without touching it. fmode selects normal,
     * scientific or engineering layout. ndecimals above 18 makes the zero-padding substrings
     * throw.
     */
    public String format(StringBuilder res, int ndecimals, int fmode) {
        if (isInfinite()) {
            return (mantissa < 0 ? "-Infinity" : "Infinity");
        } else if (isNaN()) {
            return "NaN";
        } else {
            res.setLength(0);

            long m2 = Math.abs(this.mantissa);
            if(m2 == 0) {
                // Special case -- number == 0
                res.append('0');
                res.append(decimalSeparator);
                // Zero is written as "0" followed by ndecimals zeros after the separator, plus "
                // E0" outside normal mode.
                res.append("000000000000000000".substring(0, ndecimals));
                if(fmode != FORMAT_MODE_NORMAL)
                    res.append(" E0");
                return res.toString();
            }
            int expt = exponent;
            // sd is the mantissa's digit count, and mag = expt + sd places the value in
            // [10^(mag-1), 10^mag).
            int sd = digitCount(m2);
            // Number of decimals used when falling back to scientific mode:
            int sciDecimals = (formatMode == 1 ? 6 : ndecimals);
            // dec is the number of digits after the point, ngrps the digits before it, npzero the
            // zeros between the point and the first significant digit, and nsd the significant
            // digits shown.
            int dec = ndecimals;
            int ngrps = 1;
            int npzero = 0;
            int nsd = 0;
            int exptStr = 0;
            // The layout is computed a second time if rounding adds a digit.
            for (int pass = 0; pass < 2; pass++) {
                // exptStr is the power of ten shown in scientific notation, one less than mag.
                int mag = expt + sd;
                exptStr = mag - 1;
                nsd = 10;
                switch(fmode) {
                    case FORMAT_MODE_SCIENTIFIC:
                        // ngrps keeps its starting value 1, so one digit stands before the point
                        // and ndecimals after it.
                        nsd = ndecimals + 1;
                        npzero = 0;
                        dec = ndecimals;
                        break;
                    case FORMAT_MODE_ENGINEERING:
                        // Lowers the exponent to a multiple of three, with 1 to 3 digits before
                        // the point. Example 12345 with ndecimals 4: exptStr 4 gives rem 1, so
                        // there are 2 integer digits and 3 decimals: "12.345 E3".
                        int rem = exptStr % 3;
                        if(rem < 0)
                            rem += 3;
                        mag = 1 + rem;
                        exptStr -= rem;
                        dec = ndecimals - rem;
                        if(dec < 0)
                            dec = 0;
                        nsd = mag + dec;
                        ngrps = mag;
                        npzero = 0;
                        break;
                    default:
                        // Normal layout shows at most 10 significant digits. mag 7 with ndecimals
                        // 4 gives dec 3, and more than 10 integer digits switch to scientific.
                        int total = mag + ndecimals;
                        if (mag > 10) {
                            // Too many digits -- switch to scientific mode
                            return format(res, sciDecimals, FORMAT_MODE_SCIENTIFIC);
                        } else if (mag > 0) {
                            if (total > 10) {
                                dec = 10 - mag;
                            } else {
                                dec = ndecimals;
                                nsd = total;
                            }
                            ngrps = mag;
                            npzero = 0;
                        } else if (mag < 0) {
                            // Values below 0.1. Example 0.00123 = (123, -5) with ndecimals 4 and
                            // formatMode 2: npzero 2, nsd 3 and dec 5 give "0.00123".
                            npzero = -mag;
                            int nFracDigits = ndecimals - npzero;
                            if (formatMode == 0) {
                                nsd = nFracDigits;
                                dec = ndecimals;
                            } else if (formatMode == 1) {
                                if (nFracDigits <= 0) {
                                    // Show at least one significant digit
                                    dec = npzero + 1;
                                    nsd = 1;
                                } else {
                                    nsd = nFracDigits;
                                    dec = ndecimals;
                                }
                            } else {
                                nsd = Math.min(ndecimals, sd);
                                if (nFracDigits < nsd) {
                                    dec = npzero + nsd;
                                } else {
                                    nsd = nFracDigits;
                                    dec = ndecimals;
                                }
                            }
                            // At most 9 decimals are shown; the leading zeros take part of that
                            // budget.
                            if (dec > 9) {
                                nsd = 9 - npzero;
                                dec = 9;
                            }
                            if (nsd < 0) {
                                // Too long -- not possible to do this in decimal mode
                                return format(res, sciDecimals, FORMAT_MODE_SCIENTIFIC);
                            }
                            ngrps = 0;
                        } else {
                            // mag 0 means the value lies in [0.1, 1). It prints as "0." followed
                            // by ndecimals digits.
                            dec = ndecimals;
                            nsd = total;
                            ngrps = mag;
                            npzero = 0;
                        }
                        break;
                }
                // Rounding can add a digit, which moves mag, so the layout is rebuilt once in pass
                // 1 without rounding again. Example 9.996 with 2 decimals: 9996 + 5 = 10001 has 5
                // digits, so the second pass gives mag 2 and the text "10.00".
                if (pass == 0) {
                    if(sd > nsd) {
                        // Round, and see if that affects the number of digits
                        int roundAmount = sd - nsd;
                        if(roundAmount >= POWERS_OF_TEN.length) {
                            Log.i("RpnCalcPro","number: " + this);
                            Log.i("RpnCalcPro","sd = " + sd + ", ndigits = " + nsd);
                            return format(res, sciDecimals, FORMAT_MODE_SCIENTIFIC);
                        }
                        // Adds half of the dropped place for half-up rounding. The surplus low
                        // digits are never divided off; the substrings below simply stop before
                        // them.
                        m2 += POWERS_OF_TEN[roundAmount] / 2;
                        int sd2 = digitCount(m2);
                        if(sd2 > sd) {
                            sd = sd2;
                            continue;
                        }
                    }
                    break;
                }
            }

            // Now we know the number of digits and the position of the decimal point.
            // Let's build the string:
            if(nsd <= 0) {
                // Too long -- not possible to do this in decimal mode
                return format(res, sciDecimals, FORMAT_MODE_SCIENTIFIC);
            }
            // Pads with zeros when the mantissa has fewer digits than shown. 5 with 2 decimals
            // becomes 500, written as "5.00".
            long m1 = (sd < nsd ? m2 * POWERS_OF_TEN[nsd - sd] : m2);

            if(mantissa < 0)
                res.append('-');
            String s = String.valueOf(m1);
            if(fmode != FORMAT_MODE_NORMAL) {
                // Scientific and engineering layouts print ngrps digits, the separator, dec
                // digits, then " E" and the exponent, without grouping.
                res.append(s.substring(0, ngrps));
                res.append(decimalSeparator);
                res.append(s.substring(ngrps, ngrps + dec));
                res.append(" E");
                res.append(exptStr);
            } else {
                String frac;
                // Example ngrps 5 with groupSize 3: the first group takes 2 digits, giving
                // "12,345".
                if(ngrps > 0) {
                    int p = 0;
                    int grpsz = groupSize;
                    // The first group holds the remainder digits:
                    if (ngrps % grpsz != 0)
                        grpsz = ngrps % grpsz;
                    while (p < ngrps) {
                        res.append(s.substring(p, p + grpsz));
                        p += grpsz;
                        if (p < ngrps)
                            res.append(groupSeparator);
                        grpsz = groupSize;
                    }
                    res.append(decimalSeparator);
                    frac = s.substring(ngrps, ngrps + dec);
                } else {
                    // Below 1: "0.", then npzero zeros, then the first nsd digits.
                    res.append("0");
                    res.append(decimalSeparator);
                    if (npzero > 0)
                        res.append("000000000000000000".substring(0, npzero));
                    frac = s.substring(0, nsd);
                }
                res.append(frac);
            }
            return res.toString();
        }
    }

    /**
     * Both infinities print as "inf" without a sign. Other values print via formatMantissa on the
     * magnitude with a leading '-', so decimalSeparator is used but digits are never grouped.
     */
    @Override public String toString() {
        if(isInfinite())
            return "inf";
        else if(isNaN())
            return "NaN";
        else if(mantissa == 0)
            return "0";
        else if (mantissa < 0)
            return "-" + formatMantissa(-mantissa, exponent);
        else
            return formatMantissa(mantissa, exponent);
    }

    /**
     * Returns shared constants for four exact strings; any other text, including "0.0", goes
     * through the string constructor.
     */
    public static DecimalNumber parse(String s) {
        if("0".equals(s))
            return ZERO;
        else if ("1".equals(s))
            return ONE;
        else if("2".equals(s))
            return TWO;
        else if("10".equals(s))
            return TEN;
        else
            return new DecimalNumber(s);
    }

    // Static helper methods:

    public static DecimalNumber addRaw(long m1, long m2, int exp1, int exp2) {
        // Align the exponents, first by scaling up the number with the larger exponent:
        if(exp1 > exp2) {
            // The exponents are aligned first by scaling up the mantissa with the larger exponent,
            // but only so far that it stays within 18 digits. Example (1, 20) + (1, 0): 1 is
            // scaled to 10^17 at exponent 3, then 1 scaled down by 3 places becomes 0, so the
            // result is 10^20.
            int dp = digitCount(m1);
            int adp = exp1 - exp2;
            if(adp + dp > MAX_DIGITS)
                adp = MAX_DIGITS - dp;
            m1 = scaleUp(m1, adp);
            exp1 -= adp;
        } else if(exp2 > exp1) {
            int dp = digitCount(m2);
            int adp = exp2 - exp1;
            if(adp + dp > MAX_DIGITS)
                adp = MAX_DIGITS - dp;
            m2 = scaleUp(m2, adp);
            exp2 -= adp;
        }
        // ... then by scaling down the other one:
        if(exp1 > exp2) {
            // A remaining gap of 18 places or more would reduce the other mantissa to nothing, so
            // the larger operand is returned alone. Scaling down truncates the lost digits.
            int adiff = exp1 - exp2;
            if(adiff >= MAX_DIGITS)
                return new DecimalNumber(m1, exp1);
            m2 = scaleDown(m2, adiff);
        } else if(exp2 > exp1) {
            int adiff = exp2 - exp1;
            if(adiff >= MAX_DIGITS)
                return new DecimalNumber(m2, exp2);
            m1 = scaleDown(m1, adiff);
            exp1 += adiff;
        }
        // Both mantissas are at most 10^18 in magnitude, so the sum fits in a long. If it exceeds
        // 10^18, one digit is dropped, rounding half away from zero.
        long sum = m1 + m2;
        if(sum > MAX_MANTISSA) {
            // Round
            sum += 5;
            sum /= 10;
            exp1++;
        } else if(sum < -MAX_MANTISSA) {
            // Round
            sum -= 5;
            sum /= 10;
            exp1++;
        }
        // The result exponent is always taken from exp1. That is why exp1 is raised to exp2 when
        // m1 is scaled down, while exp2 is left stale in the other branch.
        if(exp1 == 0)
            return fromLong(sum);
        else
            return new DecimalNumber(sum, exp1);
    }

    /**
     * Equal exponents compare mantissas directly. Otherwise signs settle mixed cases, then the
     * magnitude digitCount + exponent, and only equal magnitudes need a scaled comparison.
     */
    public static int compareRaw(long m1, long m2, int exp1, int exp2) {
        if(exp1 == exp2) {
            if (m1 < m2)
                return -1;
            else if (m1 > m2)
                return 1;
            else
                return 0;
        } else {
            // Use quick checks to rule out large differences in magnitude:
            if(m1 < 0 && m2 >= 0)
                return -1;
            else if(m1 == 0 && m2 > 0)
                return -1;
            else if(m1 == 0 && m2 < 0)
                return 1;
            else if(m1 > 0 && m2 <= 0)
                return 1;
            boolean negative1 = (m1 < 0);
            // Exponent + mantissa count = approximate magnitude
            int appmag1 = digitCount(m1) + exp1;
            int appmag2 = digitCount(m2) + exp2;
            if(appmag1 > appmag2)
                return negative1 ? -1 : +1;
            else if(appmag2 > appmag1)
                return negative1 ? +1 : -1;
            else {
                // Have to adjust for differences in exponents after all...
                if(exp1 > exp2)
                    m1 = scaleUp(m1, exp1 - exp2);
                else
                    m2 = scaleUp(m2, exp2 - exp1);
                // Equal magnitudes mean the exponent gap equals the digit-count gap, so the scaled
                // mantissa has no more digits than the other one and stays in range. Example 150 =
                // (15, 1) vs 149: both have magnitude 3, and 15 scaled to 150 is greater.
                if(m1 > m2)
                    return 1;
                else if(m1 < m2)
                    return -1;
                else
                    return 0;
            }
        }
    }

    /**
     * Exponents from 1 to 5 are written as trailing zeros, and exponents from -25 to -1 as a point
     * inside the digits; anything further out, or a value below 0.1, uses scientific form. Example
     * (12345, -2) gives "123.45" and (5, -1) gives "0.5".
     */
    public static String formatMantissa(long mantissa, int exponent) {
        if(mantissa == 0)
            return "0";
        else if(exponent == 0)
            return String.valueOf(mantissa);
        else if(exponent < -25 || exponent > 5)
            return toScientificString(mantissa, exponent);
        else if(exponent > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(mantissa);
            for(int i=0; i<exponent; i++)
                sb.append('0');
            return sb.toString();
        } else {
            // fptPos is the number of digits before the separator; a negative count means leading
            // zeros would be needed.
            int fptPos = digitCount(mantissa) + exponent;
            // Scientific notation is needed for very small numbers:
            if(fptPos < 0)
                return toScientificString(mantissa, exponent);
            else {
                String digits = String.valueOf(mantissa);
                StringBuilder sb = new StringBuilder();
                if(fptPos == 0)
                    sb.append('0');
                sb.append(digits.substring(0, fptPos));
                sb.append(decimalSeparator);
                sb.append(digits.substring(fptPos));
                return sb.toString();
            }
        }
    }

    /**
     * Example (5, -3): "5", the separator, no further digits, then "E-3", since the exponent
     * becomes -3 + 1 - 1.
     */
    public static String toScientificString(long mantissa, int exponent) {
        String digits = String.valueOf(mantissa);
        int totalDigits = digits.length();
        StringBuilder sb = new StringBuilder();
        sb.append(digits.charAt(0));
        sb.append(decimalSeparator);
        sb.append(digits.substring(1));
        sb.append('E');
        sb.append(exponent + totalDigits - 1);
        return sb.toString();
    }

    /**
     * A zero operand returns ZERO, and an operand of exactly 1 returns the other operand
     * unchanged.
     */
    public DecimalNumber multiply(DecimalNumber dec) {
        if (isNaN() || dec.isNaN())
            return NAN;
        else if (mantissa == 0 || dec.mantissa == 0)
            return ZERO;
        else if (mantissa == 1 && exponent == 0)
            return dec;
        else if (dec.mantissa == 1 && dec.exponent == 0)
            return this;
        else
            return multiplyRaw(mantissa, dec.mantissa, exponent, dec.exponent);
    }

    /**
     * The result passes through the long constructor, so it is normalized again.
     */
    public DecimalNumber withExponentOffset(int offset) {
        return new DecimalNumber(mantissa, exponent + offset);
    }

    /**
     * adp must not be negative. Shifts above 18 places return 0 rather than indexing past the
     * table.
     */
    public static long scaleUp(long m, int adp) {
        if(adp > MAX_DIGITS)
            return 0;
        return m * POWERS_OF_TEN[adp];
    }

    /**
     * Divides by 10^adp with truncation toward zero; more than 18 places give 0.
     */
    public static long scaleDown(long m, int adp) {
        if(adp > MAX_DIGITS)
            return 0;
        return m / POWERS_OF_TEN[adp];
    }

    /**
     * Returns the decimal digit count of |m|: 0 for zero, 3 for 999, 4 for 1000, and 19 for values
     * of at least 10^18.
     */
    public static int digitCount(long m) {
        // How many digits are in this mantissa?
        if(m == 0)
            return 0;
        else {
            m = Math.abs(m);
            for (int i = 1; i < POWERS_OF_TEN.length; i++)
                if (m < POWERS_OF_TEN[i])
                    return i;
            // >18 digits?
            return POWERS_OF_TEN.length;
        }
    }

    /**
     * Entry i is 10^i for i from 0 to 18.
     */
    public static final long POWERS_OF_TEN[] = new long[] {
            1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L,
            10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
            1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L
    };

    /** Computes multiplication for raw numbers (i.e. mantissas and exponents alone) */
    public static DecimalNumber multiplyRaw(long m1, long m2, int exp1, int exp2) {
        // Mantissas of 1 only shift the exponent. Products with at most 18 digits in all are
        // computed directly; larger ones use a split 36-digit product.
        if (m1 == 0 || m2 == 0)
            return DecimalNumber.ZERO;
        else if (m1 == 1 && exp1 == 0)
            return fromLong(m2);
        else if (m2 == 1 && exp2 == 0)
            return fromLong(m1);
        else if (m1 == 1)
            return new DecimalNumber(m2, exp1 + exp2);
        else if (m2 == 1)
            return new DecimalNumber(m1, exp1 + exp2);
        else {
            // Figure out if we need high-precision arithmetic:
            int d1 = digitCount(m1);
            int d2 = digitCount(m2);
            // Digit counts that add up to at most 18 keep the product below 10^18, so a plain long
            // multiply is exact.
            if(d1 + d2 <= MAX_DIGITS)
                return new DecimalNumber(m1 * m2, exp1 + exp2);
            else {
                // Split each operand into two 9-digit halves and build the 36-digit product
                // as a high and a low part of 18 digits each:
                long am1 = Math.abs(m1);
                long am2 = Math.abs(m2);
                long L = 1000000000L; // numerical basis
                long a1 = am1 % L, b1 = am1 / L;
                long a2 = am2 % L, b2 = am2 / L;
                // With each operand written as b × 10^9 + a, the product is b1b2 × 10^18 + (b1a2 +
                // a1b2) × 10^9 + a1a2. The middle term's low 9 digits go into t2, and its high
                // part and t2's carry go into high, so the product equals high × 10^18 + low.
                long t1 = b1 * a2 + a1 * b2;
                long t2 = a1 * a2 + (t1 % L) * L;
                long high = (t1 / L) + b1 * b2 + (t2 / (L * L));
                long low = t2 % (L * L);
                int d3 = 0;
                if(high != 0)
                    d3 = digitCount(high);
                long final_mantissa = low;
                if(d3 > MAX_DIGITS)
                    Log.e("RpnCalcPro","Error: " + m1 + " x " + m2);
                // Keeps all d3 digits of high plus the top 18 - d3 digits of low, rounded half up,
                // and adds d3 to the exponent. Example (10^17 + 1)^2: high is 10^16 (d3 17) and
                // low is 2 × 10^17 + 1, giving 10^17 + 2 at exponent +17.
                if(d3 > 0)
                    final_mantissa = scaleDown(low + POWERS_OF_TEN[d3] / 2, d3) + high *
                            POWERS_OF_TEN[MAX_DIGITS - d3];
                // The magnitudes were multiplied, so the sign is restored from the operands'
                // signs.
                boolean negative = ((m1 < 0) ^ (m2 < 0));
                if(negative)
                    final_mantissa = -final_mantissa;
                return new DecimalNumber(final_mantissa, exp1 + exp2 + d3);
            }
        }
    }

    /**
     * 0 / 0 gives NaN, 0 / x gives zero, and x / 0 gives the infinity with x's sign. Otherwise a
     * 36-digit integer long division runs on the magnitudes.
     */
    public static DecimalNumber divideRaw(long m1, long m2, int exp1, int exp2) {
        if (m1 == 0) {
            if(m2 == 0)
                return DecimalNumber.NAN;
            else
                return DecimalNumber.ZERO;
        } else if (m2 == 0) {
            if (m1 < 0)
                return DecimalNumber.NEGATIVE_INFINITY;
            else
                return DecimalNumber.POSITIVE_INFINITY;
        } else {
            int ndm1 = digitCount(m1);
            // Widens the dividend to 18 digits so that the quotient keeps full precision; the
            // exponent absorbs the shift.
            if (ndm1 < MAX_DIGITS) {
                int diff = MAX_DIGITS - ndm1;
                m1 = scaleUp(m1, diff);
                exp1 -= diff;
            }
            // Keep the divisor small enough that the remainder cannot overflow:
            if(Math.abs(m2) > 900000000000000000L) {
                m2 /= 10;
                exp2 += 1;
            }
            boolean negative = ((m1 < 0) ^ (m2 < 0));
            long quotientLow = 0, quotientHigh = 0;
            long am1 = Math.abs(m1);
            long am2 = Math.abs(m2);
            // R holds the running remainder, which stays below am2 after each step.
            long R = 0;
            // Long division, one decimal digit per step, into a 36-digit quotient
            // (quotientHigh holds the high 18 digits, quotientLow the low 18 digits):
            for (int z = 0; z < 2 * MAX_DIGITS; z++) {
                // Each step multiplies the 36-digit quotient by ten. The digit leaving the top of
                // quotientLow (its 10^17 place) moves into quotientHigh, so quotientLow always
                // stays below 10^18.
                quotientHigh = quotientLow / 100000000000000000L + quotientHigh * 10;
                quotientLow = (quotientLow % 100000000000000000L) * 10;
                R = am1 / 100000000000000000L + R * 10; // bring down the next digit
                am1 = (am1 % 100000000000000000L) * 10;
                // Since R was below am2 before the new digit came down, R is below 10 × am2 here,
                // so q is a single digit 0 to 9. It lands in the units place of quotientLow that
                // the shift just cleared.
                if (R >= am2) {
                    long q = R / am2;
                    R %= am2;
                    quotientLow += q;
                }
            }
            // The first 18 steps bring down the dividend's digits and the last 18 bring down
            // zeros. The 36-digit quotient is therefore floor(am1 × 10^18 / am2), which is why
            // MAX_DIGITS is subtracted from the exponent.
            int ndp1 = digitCount(quotientHigh);
            if(ndp1 > MAX_DIGITS)
                Log.e("RpnCalcPro","Error: " + m1 + " x " + m2);
            // The quotient is quotientHigh * 10^18 + quotientLow. It is rounded half up to its
            // leading 18 digits by dropping ndp1 low digits of quotientLow and placing quotientHigh
            // above them. Example, 1 / 3: m1 becomes 10^17 with exp1 -17, quotientHigh is
            // seventeen 3s (ndp1 17), and the result is eighteen 3s with exponent
            // -17 + 17 - 18 = -18.
            if(ndp1 > 0)
                quotientLow = scaleDown(quotientLow + POWERS_OF_TEN[ndp1] / 2, ndp1) +
                        POWERS_OF_TEN[MAX_DIGITS - ndp1] * quotientHigh;
            return new DecimalNumber((negative ? -quotientLow : quotientLow),
                    exp1 - exp2 + ndp1 - MAX_DIGITS);
        }
    }

    /**
     * A mantissa holds at most 18 significant digits, and MAX_MANTISSA (10^18) is the largest
     * magnitude a constructor keeps.
     */
    private static final int MAX_DIGITS = 18;
    private static final long MAX_MANTISSA = 1000000000000000000L;
    /**
     * Values for format's fmode argument; anything other than 1 or 2 selects the normal layout.
     */
    private static final int FORMAT_MODE_NORMAL = 0;
    private static final int FORMAT_MODE_SCIENTIFIC = 1;
    private static final int FORMAT_MODE_ENGINEERING = 2;

}
