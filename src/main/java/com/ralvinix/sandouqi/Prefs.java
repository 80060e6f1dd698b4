/*
 * Wraps one private SharedPreferences file in static accessors for shop details, currency,
 * feedback flags, theme, an internal-number counter and a salted PIN hash. Every accessor reads
 * sp, which only init assigns, so init must run first. Writes use apply, which returns before the
 * data reaches disk. A PIN is stored as a random Base64 salt plus the SHA-256 hex of salt, ':' and
 * PIN, and checkPin recomputes that hash to compare.
 */
package com.ralvinix.sandouqi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** إعدادات خفيفة + PIN مُملَّح (SHA-256). كلمة السر لا تُحفظ صريحة قط. */
public final class Prefs {
    private static SharedPreferences sp;

    private Prefs() {}

    public static void init(Context c) {
        // Uses the application context's preferences, and ignores later calls once sp is set.
        if (sp == null)
            sp = c.getApplicationContext().getSharedPreferences("sandouqi", Context.MODE_PRIVATE);
    }

    public static String shopName() { return sp.getString("shop_name", ""); }
    public static void setShopName(String s) { sp.edit().putString("shop_name", s).apply(); }
    public static String shopPhone() { return sp.getString("shop_phone", ""); }
    public static void setShopPhone(String s) { sp.edit().putString("shop_phone", s).apply(); }
    public static String shopAddr() { return sp.getString("shop_addr", ""); }
    public static void setShopAddr(String s) { sp.edit().putString("shop_addr", s).apply(); }

    public static String currency() {
        // A missing or blank value falls back to the default symbol. Stored values are returned
        // trimmed.
        String c = sp.getString("currency", "دج");
        return c.trim().isEmpty() ? "دج" : c.trim();
    }
    public static void setCurrency(String s) { sp.edit().putString("currency", s).apply(); }

    public static boolean sound() { return sp.getBoolean("sound", true); }
    public static void setSound(boolean v) { sp.edit().putBoolean("sound", v).apply(); }
    public static boolean vibrate() { return sp.getBoolean("vibrate", true); }
    public static void setVibrate(boolean v) { sp.edit().putBoolean("vibrate", v).apply(); }

    public static int theme() { return sp.getInt("theme", 0); }
    public static void setTheme(int t) { sp.edit().putInt("theme", t).apply(); }

    public static boolean priceEdit() { return sp.getBoolean("price_edit", true); }
    public static void setPriceEdit(boolean v) { sp.edit().putBoolean("price_edit", v).apply(); }

    public static boolean camAsked() { return sp.getBoolean("cam_asked", false); }
    public static void setCamAsked(boolean v) { sp.edit().putBoolean("cam_asked", v).apply(); }

    /** عدّاد للأرقام الداخلية. */
    public static synchronized long nextInternalSeq() {
        // synchronized stops two callers from reading the same old value. The first call returns
        // 1.
        long n = sp.getLong("int_seq", 0) + 1;
        sp.edit().putLong("int_seq", n).apply();
        return n;
    }

    /**
     * A PIN counts as set whenever a hash is stored.
     */
    public static boolean hasPin() { return sp.getString("pin_hash", null) != null; }

    public static void setPin(String pin) {
        // Each call draws a fresh 16-byte salt, so setting the same PIN twice stores different
        // hashes.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String s = Base64.encodeToString(salt, Base64.NO_WRAP);
        sp.edit().putString("pin_salt", s).putString("pin_hash", hash(s, pin)).apply();
    }

    public static void clearPin() {
        sp.edit().remove("pin_salt").remove("pin_hash").apply();
    }

    public static boolean checkPin(String pin) {
        // With no PIN set, any input is accepted.
        if (!hasPin()) return true;
        String stored = sp.getString("pin_hash", "");
        String h = hash(sp.getString("pin_salt", ""), pin);
        // The XOR of each character pair is ORed into d. d stays 0 only if every pair matches, and
        // the loop never stops early.
        if (h.length() != stored.length()) return false;
        int d = 0;                                    // مقارنة بزمن ثابت
        for (int i = 0; i < h.length(); i++) d |= h.charAt(i) ^ stored.charAt(i);
        return d == 0;
    }

    private static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes("UTF-8"));
            md.update((byte) ':');
            byte[] b = md.digest(pin.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte give 64 characters.
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            // Java requires SHA-256 and UTF-8 to be present, so this only wraps the checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
