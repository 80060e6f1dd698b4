/*
 * Unit tests of Money's pure helpers: prices in hundredths, quantities in thousandths, half-up
 * rounding of line totals and percentages, Arabic text folding for search, and EAN-13 check
 * digits, bar patterns and internal codes. The bar pattern is compared with ZXing's EAN13Writer,
 * one character per module.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;

/** Amounts, quantities, rounding, Arabic normalisation and EAN-13. */
public class MoneyTest {

    @Test
    public void parseAmountAcceptsArabicDigitsCommasAndGroupingOnly() {
        // Amounts become hundredths. A dot, a comma or the Arabic decimal sign is accepted, as are
        // Arabic digits and a space between digit groups.
        assertEquals(1250, Money.parseAmount("12.5"));
        assertEquals(1205, Money.parseAmount("12,05"));
        assertEquals(12345, Money.parseAmount("١٢٣٫٤٥"));
        assertEquals(125000, Money.parseAmount("1 250"));
        assertEquals(50, Money.parseAmount(".5"));
        assertEquals(500, Money.parseAmount("5."));
        assertEquals(0, Money.parseAmount("0"));
        // Three decimals, an empty string, a minus sign or ten integer digits give -1; nine digits
        // with two decimals, 99999999999, is accepted.
        assertEquals(-1, Money.parseAmount("1.234"));
        assertEquals(-1, Money.parseAmount(""));
        assertEquals(-1, Money.parseAmount("-5"));
        assertEquals(-1, Money.parseAmount("1234567890"));
        assertEquals(99999999999L, Money.parseAmount("999999999.99"));
    }

    @Test
    public void parseQtyKeepsThreeDecimalsAndRefusesZeroAndOverMax() {
        // Quantities become thousandths. Zero, a fourth decimal or anything above 100000 gives -1,
        // and 100000 itself equals MAX_QTY_M.
        assertEquals(1500, Money.parseQty("1.5"));
        assertEquals(250, Money.parseQty(".25"));
        assertEquals(5, Money.parseQty("0,005"));
        assertEquals(-1, Money.parseQty("0"));
        assertEquals(-1, Money.parseQty("1.2345"));
        assertEquals(-1, Money.parseQty("100000.001"));
        assertEquals(Money.MAX_QTY_M, Money.parseQty("100000"));
    }

    @Test
    public void formattingRoundTripsThroughParsing() {
        // num groups thousands with a no-break space. input drops trailing zeros and the point,
        // and parsing its output gives back the same amount.
        assertEquals("12\u00A0500.05", Money.num(1250005));
        assertEquals("-1\u00A0000", Money.num(-100000));
        assertEquals("125.5", Money.input(12550));
        assertEquals("125.05", Money.input(12505));
        assertEquals("1", Money.input(100));
        for (long c : new long[]{0, 5, 50, 12505, 12550, 99999999999L})
            assertEquals(c, Money.parseAmount(Money.input(c)));
        assertEquals("1.5", Money.qty(1500));
        assertEquals("2", Money.qty(2000));
        assertEquals("0.005", Money.qty(5));
    }

    @Test
    public void lineTotalsAndPercentsRoundHalfUp() {
        // lineTotal is price times quantity over 1000, rounded half up: 333 × 1.5 = 499.5 gives
        // 500, 0.499 gives 0 and 0.5 gives 1. percent takes hundredths of a percent: 19% of 12345
        // is 2345.55, giving 2346.
        assertEquals(500, Money.lineTotal(333, 1500));
        assertEquals(0, Money.lineTotal(1, 499));
        assertEquals(1, Money.lineTotal(1, 500));
        assertEquals(Money.MAX_PRICE_C * 100000, Money.lineTotal(Money.MAX_PRICE_C, Money.MAX_QTY_M));
        assertEquals(2346, Money.percent(12345, 1900));
        assertEquals(12345, Money.percent(12345, 10000));
    }

    @Test
    public void normFoldsArabicSpellingsCaseAndSpaces() {
        // norm strips diacritics and tatweel, turns hamza forms of alif into bare alif,
        // lowercases, and maps Arabic digits and tabs to ASCII digits and spaces. It trims and
        // collapses spaces, and null gives an empty string. It also makes ة and ه, ى and ي, and ؤ
        // and و compare equal.
        assertEquals("احمد الامام", Money.norm("  أَحْمَـد   الإمام "));
        assertEquals(Money.norm("مكتبة"), Money.norm("مكتبه"));
        assertEquals(Money.norm("مستشفى"), Money.norm("مستشفي"));
        assertEquals(Money.norm("مؤمن"), Money.norm("مومن"));
        assertEquals("abc 12", Money.norm("ABC\t١٢"));
        assertEquals("", Money.norm(null));
    }

    @Test
    public void ean13CheckDigitPatternAndInternalCodes() {
        // The check digit of 400638133393 is 1. isValidEan13 requires exactly 13 digits with the
        // right last digit.
        assertEquals(1, Money.ean13Check("400638133393"));
        assertEquals(0, Money.ean13Check("000000000000"));
        assertTrue(Money.isValidEan13("4006381333931"));
        assertFalse(Money.isValidEan13("4006381333932"));
        assertFalse(Money.isValidEan13("400638133393a"));
        assertFalse(Money.isValidEan13("400638133393"));
        for (String code : new String[]{"4006381333931", "6111000000014", "0012345678905"}) {
            boolean[] bars = new EAN13Writer().encode(code);
            StringBuilder want = new StringBuilder();
            for (boolean b : bars) want.append(b ? '1' : '0');
            assertEquals(code, want.toString(), Money.ean13Pattern(code));
        }
        // genInternal(100007) gives a valid EAN-13 that begins with 200007.
        String internal = Money.genInternal(100007);
        assertTrue(internal.startsWith("200007"));
        assertTrue(Money.isValidEan13(internal));
    }
}
