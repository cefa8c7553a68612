/*
 * Unit tests for DecimalNumber: parsing, arithmetic to 18 significant digits, comparison, square
 * roots and the three format modes.
 */
package calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DecimalNumberTest {

    private static DecimalNumber d(String s) {
        return DecimalNumber.parse(s);
    }

    /**
     * Formats with the given number of decimals; modes 0, 1 and 2 are the normal, scientific and
     * engineering cases tested below.
     */
    private static String format(String s, int decimals, int mode) {
        return d(s).format(new StringBuilder(), decimals, mode);
    }

    @Test
    public void parsesSeparatorsExponentSignAndLongIntegers() {
        // Grouping commas are skipped, and the exponent is normalized, so -12.5e-3 prints as
        // -1.25E-2.
        assertEquals("1234.5", d("1,234.5").toString());
        assertEquals("-1.25E-2", d("-12.5e-3").toString());
        assertEquals("12", d("12a5").toString());	// stops at an invalid character
        DecimalNumber twenty = d("12345678901234567890");	// digits past 18 still count
        // The first 18 digits form the mantissa, and the two dropped digits raise the exponent to
        // 2.
        assertEquals(123456789012345678L, twenty.mantissa);
        assertEquals(2, twenty.exponent);
    }

    @Test
    public void addsAndSubtractsAcrossExponentGaps() {
        assertEquals("0.3", d("0.1").add(d("0.2")).toString());
        assertEquals("-2.25", d("5").subtract(d("7.25")).toString());
        // A 1 forty places below 1e40 lies outside 18 digits and is lost.
        assertEquals(d("1e40"), d("1e40").add(d("1")));
        assertEquals(d("1"), d("1").add(d("1e-30")));
        assertEquals(d("-1e40"), d("1").subtract(d("1e40")));
        // The exact sum 1999999999999999998 has 19 digits and rounds to 2e18.
        assertEquals(d("2e18"), d("999999999999999999").add(d("999999999999999999")));
    }

    @Test
    public void multipliesAndDividesTo18Digits() {
        assertEquals("1.21932631136585886E23", d("123456789012").multiply(d("987654321098")).toString());
        // Quotients are rounded to 18 digits, so 2/3 ends in 7.
        assertEquals("0.666666666666666667", d("2").divide(d("3")).toString());
        assertEquals("3.14285714285714286", d("22").divide(d("7")).toString());
        assertEquals("-3.5", d("-7").divide(d("2")).toString());
        assertTrue(d("1").divide(d("0")).isInfinite());
        assertTrue(d("-1").divide(d("0")).isNegative());
        assertTrue(d("0").divide(d("0")).isNaN());
    }

    @Test
    public void comparesAndTakesSquareRoots() {
        assertEquals(0, d("15").compareTo(d("150e-1")));
        assertEquals(1, d("-2").compareTo(d("-10")));
        assertEquals(1, d("1.1").compareTo(d("1.09")));
        assertEquals(-1, d("-1.1").compareTo(d("-1.09")));
        assertEquals("1.41421356237309504", d("2").sqrt().toString());
        assertEquals(d("4"), d("16").sqrt());
        assertEquals(d("0.01"), d("1e-4").sqrt());
        assertTrue(d("-1").sqrt().isNaN());
    }

    @Test
    public void formatsNormalScientificAndEngineering() {
        assertEquals("1,234.5000", format("1234.5", 4, 0));
        assertEquals("-0.0125", format("-0.0125", 4, 0));
        // Four decimals would show 0.0000, so the digits 1235 are kept instead.
        assertEquals("0.00001235", format("0.000012345", 4, 0));
        assertEquals("1.2346 E10", format("12345678901", 4, 0));
        assertEquals("-1.2500 E-2", format("-0.0125", 4, 1));
        // Engineering mode keeps the exponent a multiple of 3 and shows decimals + 1 significant
        // digits, here 120.0.
        assertEquals("-120.0 E-6", format("-0.00012", 3, 2));
        assertEquals("0.0000", format("0", 4, 0));
        // rounding that adds a digit
        assertEquals("10.0000", format("9.99995", 4, 0));
        assertEquals("1.00 E1", format("9.9999999", 2, 1));
        // Rounding carries 999999.6 into the next exponent group, giving 1.0000 E6.
        assertEquals("1.0000 E6", format("999999.6", 4, 2));
        assertEquals("Infinity", d("1").divide(d("0")).format(new StringBuilder(), 4, 0));
    }
}
