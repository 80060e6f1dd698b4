/*
 * Stores all money as whole cents and all quantities as thousandths in long values, and converts
 * them to and from text. Parsers pass input through digits and clean, then match a fixed pattern;
 * formatters group thousands with a no-break space. Text made by input parses back through
 * parseAmount to the same cents for non-negative amounts of up to nine whole digits. The class
 * also normalizes Arabic text for search, formats times and dates, and computes EAN-13 check
 * digits and 95-module bar patterns.
 */
package com.ralvinix.sandouqi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * الأعداد: كل المبالغ داخلياً "سنتيم" (long مثل 12500 = 125.00 دج).
 * الكميات: ×1000 (مثل 1500 = 1.5 كغ). لم يُستعمل double قط لصفرية خطأ التعويم.
 */
public final class Money {
    private Money() {}

    /** 1 دينار = 100 سنتيم  →  أقصى سعر 10 ملايين دج. */
    public static final long MAX_PRICE_C = 1_000_000_000L;
    /** 1 وحدة = 1000 ملّي  →  أقصى كمية 100 ألف وحدة. */
    public static final long MAX_QTY_M   = 100_000_000L;

    // ===== أرقام هندية → لاتينية =====
    public static String digits(String s) {
        // Maps Arabic-Indic digits (U+0660–0669) and extended Arabic-Indic digits (U+06F0–06F9) to
        // ASCII by their offset from the start of the range, so U+0663 becomes '3'. Every other
        // character passes through unchanged, and null yields an empty string.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + (c - '\u06F0')));
            else b.append(c);
        }
        return b.toString();
    }

    // ===== تنسيق بفصل الآلاف بـ"مسافة غير قابلة للكسر" =====
    private static final char NBSP = '\u00A0';

    /**
     * Puts a no-break space before each position whose count of remaining digits is a multiple of
     * three. For 1234567 (n=7) the spaces go before indices 1 and 4, giving 1 234 567. num passes
     * only magnitudes, so there is no sign for this loop to count as a digit.
     */
    private static String group(long v) {
        String s = Long.toString(v);
        StringBuilder b = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            if (i > 0 && (n - i) % 3 == 0) b.append(NBSP);
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** سنتيم → 12 500  أو  12 500.50 (بدون رمز عملة). */
    public static String num(long cents) {
        // Works on the magnitude and adds the sign back at the end, so the fraction is never
        // negative. For -1205, whole is 12 and frac is 5, printed with a padded zero as -12.05. A
        // zero fraction is left out, so 12500 prints as 125.
        boolean neg = cents < 0;
        long a = Math.abs(cents);
        long whole = a / 100, frac = a % 100;
        String s = group(whole);
        if (frac != 0) s += "." + (frac < 10 ? "0" : "") + frac;
        return neg ? "-" + s : s;
    }

    public static String cur(long cents) {
        // Puts the Unicode right-to-left and left-to-right marks in front of the number, and joins
        // the currency from Prefs with a no-break space so the number and symbol are not split
        // across lines.
        return "\u200F\u200E" + num(cents) + NBSP + Prefs.currency();
    }

    /** قيمة لخانة الإدخال (عدد خام بنقطة عشرية، بلا فواصل). */
    public static String input(long cents) {
        // Produces bare text with no grouping, at most two decimals and a trailing zero dropped.
        // For example, 12550 gives 125.5, 12505 gives 125.05 and 12500 gives 125.
        long whole = cents / 100, frac = cents % 100;
        if (frac == 0) return Long.toString(whole);
        String f = (frac < 10 ? "0" : "") + frac;
        if (f.endsWith("0")) f = f.substring(0, 1);   // .50 → .5
        return whole + "." + f;
    }

    // ===== تنظيف إدخال المبالغ والكميات =====
    private static String clean(String raw) {
        // Turns ',' and the Arabic decimal separator into '.', and drops spaces, no-break spaces,
        // the Arabic thousands separator, apostrophes and narrow no-break spaces. So "1 250,5"
        // becomes "1250.5".
        String d = digits(raw == null ? "" : raw);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (c == ',' || c == '\u066B') b.append('.');               // الفاصل العشري العربي
            else if (c == ' ' || c == '\u00A0' || c == '\u066C'
                  || c == '\'' || c == '\u202F') { }               // فواصل/فارغات للتجاهل
            else b.append(c);
        }
        return b.toString();
    }

    /** نص → سنتيم. يُرجع −1 عند الخطأ. */
    public static long parseAmount(String raw) {
        String f = clean(raw);
        // A single trailing or leading dot is accepted ("12." becomes "12", ".5" becomes "0.5").
        // The pattern then allows at most nine whole digits and two decimals, so empty text, a
        // second dot or a sign returns -1. The result stays far below long overflow.
        if (f.endsWith(".")) f = f.substring(0, f.length() - 1);
        if (f.startsWith(".")) f = "0" + f;
        if (!f.matches("\\d{1,9}(\\.\\d{1,2})?")) return -1;
        int dot = f.indexOf('.');
        long whole = Long.parseLong(dot < 0 ? f : f.substring(0, dot));
        long frac = 0;
        if (dot >= 0) {
            String fr = f.substring(dot + 1);
            // A single decimal digit counts as tens of cents: "12,5" cleans to "12.5", frac "5"
            // becomes "50", and the result is 12*100+50 = 1250.
            frac = Long.parseLong(fr.length() == 1 ? fr + "0" : fr);
        }
        return whole * 100 + frac;
    }

    /** نص → ملّي (سماح حتى 3 خانات عشرية). −1 عند الخطأ. */
    public static long parseQty(String raw) {
        String f = clean(raw);
        // Uses the same cleanup as parseAmount, but allows six whole digits and three decimals.
        if (f.endsWith(".")) f = f.substring(0, f.length() - 1);
        if (f.startsWith(".")) f = "0" + f;
        if (!f.matches("\\d{1,6}(\\.\\d{1,3})?")) return -1;
        int dot = f.indexOf('.');
        long whole = Long.parseLong(dot < 0 ? f : f.substring(0, dot));
        long frac = 0;
        // The fraction is right-padded to thousandths, so ".25" becomes 0.250 and yields 250.
        if (dot >= 0) {
            String fr = f.substring(dot + 1);
            while (fr.length() < 3) fr += "0";
            frac = Long.parseLong(fr);
        }
        long m = whole * 1000 + frac;
        // Unlike amounts, zero is rejected. 999999.999 matches the pattern but gives 999999999,
        // which is above the 100000000 limit, so it returns -1.
        if (m <= 0 || m > MAX_QTY_M) return -1;
        return m;
    }

    /** ملّي → بيان بلا أصفار زائدة: 1500→"1.5"، 2000→"2"، 250→"0.25". */
    public static String qty(long milli) {
        // The fraction is padded to three digits before trailing zeros are removed, so leading
        // zeros survive: 50 gives "050", then "05", then 0.05.
        long whole = milli / 1000, frac = milli % 1000;
        if (frac == 0) return Long.toString(whole);
        String f = String.format(Locale.US, "%03d", frac);
        while (f.endsWith("0")) f = f.substring(0, f.length() - 1);
        return whole + "." + f;
    }

    /** مجموع البند = سعر × كمية(مل)/1000 مع تقريب لأقرب سنتيم. */
    public static long lineTotal(long priceC, long qtyMilli) {
        // Multiplies before dividing and adds half the divisor, so the result rounds half up to
        // the nearest cent. Price 12500 at quantity 1500 gives (18750000+500)/1000 = 18750, and
        // 333 at 500 gives 167.
        return (priceC * qtyMilli + 500) / 1000;
    }

    /** رسم بالـ 10000 من الإجمالي (1900 = 19%). */
    public static long percent(long totalC, long permyriad) {
        // Uses the same half-up rounding with a rate per ten thousand. 10000 at 1900 gives
        // (19000000+5000)/10000 = 1900, and 1234 at 1900 gives 234.46, which becomes 234.
        return (totalC * permyriad + 5000) / 10000;
    }

    // ===== تنسيق الوقت والتاريخ =====
    public static String time(long ms) {
        // Creates a new formatter on each call. Locale.US keeps the digits ASCII, and the device's
        // default time zone applies.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    public static String date(long ms) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(ms));
    }

    public static String dateTime(long ms) {
        return date(ms) + "  " + time(ms);
    }

    // ===== تطبيع للبحث العربي: إزالة التشكيل/المدّة + توحيد الهمزات/الياء/التاء =====
    public static String norm(String s) {
        if (s == null) return "";
        String d = digits(s);
        StringBuilder b = new StringBuilder(d.length());
        // sp starts true, so leading whitespace is dropped and each run of whitespace becomes one
        // space. The final step removes one trailing space, so "  a \t b  " gives "a b".
        boolean sp = true;
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if ((c >= 0x064B && c <= 0x065F) || c == 0x0670 || c == 0x0640) continue;
            // Folds the alef, yeh, teh marbuta, waw-hamza and keheh variants onto one letter each.
            // Every other character is lowercased, so Latin search ignores case.
            switch (c) {
                case '\u0623': case '\u0625': case '\u0622': case '\u0671': c = '\u0627'; break;
                case '\u0649': case '\u064A': case '\u0626': case '\u06CC': c = '\u064A'; break;
                case '\u0629': c = '\u0647'; break;
                case '\u0624': c = '\u0648'; break;
                case '\u06A9': c = '\u0643'; break;
                default: c = Character.toLowerCase(c);
            }
            if (Character.isWhitespace(c)) { if (!sp) { b.append(' '); sp = true; } }
            else { b.append(c); sp = false; }
        }
        int n = b.length();
        if (n > 0 && b.charAt(n - 1) == ' ') b.setLength(n - 1);
        return b.toString();
    }

    // ===== EAN-13 =====
    private static final String[] L = {
        "0001101", "0011001", "0010011", "0111101", "0100011",
        "0110001", "0101111", "0111011", "0110111", "0001011"};
    /**
     * Rows are indexed by the first barcode digit. For each of the six left-half digits, a row
     * marks whether the L code is used as is or reversed and complemented.
     */
    private static final String[] PARITY = {
        "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
        "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"};

    /**
     * Turns each '1' into '0' and any other character into '1'.
     */
    private static String comp(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) b.append(s.charAt(i) == '1' ? '0' : '1');
        return b.toString();
    }

    private static String rev(String s) { return new StringBuilder(s).reverse().toString(); }

    /** رقم التحقق للـ12 رقماً الأولى. */
    public static int ean13Check(String d12) {
        int sum = 0;
        // Weights the digits 1,3,1,3… from the left and returns how far the sum is from the next
        // multiple of ten. "000000000001" sums to 3, giving (10-3)%10 = 7, and a sum ending in 0
        // gives 0. The first twelve characters must be digits.
        for (int i = 0; i < 12; i++) sum += (d12.charAt(i) - '0') * ((i % 2 == 0) ? 1 : 3);
        return (10 - sum % 10) % 10;
    }

    public static boolean isDigits(String s, int len) {
        if (s == null || s.length() != len) return false;
        for (int i = 0; i < len; i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        return true;
    }

    public static boolean isValidEan13(String s) {
        // The length and digit checks run first, so ean13Check never receives a short or non-digit
        // string.
        return isDigits(s, 13) && ean13Check(s) == (s.charAt(12) - '0');
    }

    /** توليد رقم داخلي صالح: 2 + 5 من العداد + 6 من الوقت + تحقق. */
    public static String genInternal(long seq) {
        // Builds twelve digits: '2', the counter modulo 100000 padded to five, and the epoch
        // second modulo 1000000 padded to six. The check digit is appended last. For seq 42 the
        // number starts with 200042.
        long t = (System.currentTimeMillis() / 1000) % 1000000L;
        String num = "2" + String.format(Locale.US, "%05d", seq % 100000L)
                + String.format(Locale.US, "%06d", t);
        return num + ean13Check(num);
    }

    /** نمط الأشرطة (95 موديولاً: 0 أبيض، 1 أسود). */
    public static String ean13Pattern(String d) {
        StringBuilder b = new StringBuilder();
        b.append("101");
        // The first digit only chooses the parity row and is not drawn. Digits 1–6 follow the
        // start guard, the centre guard separates them from the complemented digits 7–12, and the
        // end guard closes the pattern: 3+42+5+42+3 = 95 modules.
        String par = PARITY[d.charAt(0) - '0'];
        for (int i = 1; i <= 6; i++) {
            String code = L[d.charAt(i) - '0'];
            if (par.charAt(i - 1) != 'L') code = rev(comp(code));
            b.append(code);
        }
        b.append("01010");
        for (int i = 7; i <= 12; i++) b.append(comp(L[d.charAt(i) - '0']));
        b.append("101");
        return b.toString();
    }
}
