/*
 * Checks how Prefs stores and checks the PIN and how Guard gates an action behind it: open with no
 * PIN, open for two minutes after the right PIN, and locked for 30 seconds after five misses.
 * Guard's times sit in static fields, unlockedUntil and lockedUntil, which the tests move into the
 * past by reflection instead of waiting. The last test keeps a line's unit price locked until the
 * PIN opens it.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

/** The PIN's salted check and the gate's window and lockout. */
public class GuardPrefsTest extends AppTestBase {

    @Test
    public void pinIsSaltedAndCheckedExactly() {
        start();
        assertTrue(Prefs.checkPin("anything"));            // no PIN yet
        SharedPreferences sp = act.getSharedPreferences("sandouqi", Context.MODE_PRIVATE);
        Prefs.setPin("1234");
        String first = sp.getString("pin_hash", null);
        Prefs.setPin("1234");
        // Two saves of the same PIN store different hashes, so each save is salted, and no stored
        // value is the PIN in clear.
        assertNotEquals(first, sp.getString("pin_hash", null));
        assertFalse(sp.getAll().containsValue("1234"));
        assertTrue(Prefs.checkPin("1234"));
        assertFalse(Prefs.checkPin("12345"));
        // Neither a longer PIN nor an empty one passes.
        assertFalse(Prefs.checkPin(""));
        Prefs.clearPin();
        assertFalse(Prefs.hasPin());
    }

    @Test
    public void gateOpensForTwoMinutesAndLocksForThirtySecondsAfterFiveMisses() throws Exception {
        start();
        int[] runs = {0};
        Runnable action = () -> runs[0]++;
        Guard.require(act, action);
        assertEquals(1, runs[0]);                          // no PIN: at once
        Prefs.setPin("2468");
        // Once a PIN exists the gate is needed. unlockNow opens it, and moving unlockedUntil one
        // millisecond into the past closes it again.
        assertTrue(Guard.needed());
        Guard.unlockNow();
        assertFalse(Guard.needed());
        set(Guard.class, "unlockedUntil", System.currentTimeMillis() - 1);
        assertTrue(Guard.needed());

        Guard.require(act, action);
        // After five wrong entries the right PIN is refused with the 30-second message, and the
        // action has still not run.
        for (int i = 0; i < 5; i++) {
            type(sheet(), "الرمز", "1111");
            tap(sheet(), "تأكيد");
        }
        type(sheet(), "الرمز", "2468");
        tap(sheet(), "تأكيد");
        assertTrue(has(sheet(), "محاولات كثيرة. انتظر 30 ثانية."));
        assertEquals(1, runs[0]);
        set(Guard.class, "lockedUntil", System.currentTimeMillis() - 1);
        type(sheet(), "الرمز", "1111");                     // the count began again
        tap(sheet(), "تأكيد");
        assertTrue(has(sheet(), "الرمز غير صحيح"));
        type(sheet(), "الرمز", "2468");
        tap(sheet(), "تأكيد");
        // The right PIN runs the action once, closes the sheet and opens the gate for 120 s, so
        // the time left is between 119 s and 120 s.
        assertEquals(2, runs[0]);
        assertFalse(sheetOpen());
        long until = (long) get(Guard.class, null, "unlockedUntil") - System.currentTimeMillis();
        assertTrue(until > 119_000 && until <= 120_000);
    }

    @Test
    public void lockedLinePriceOpensOnlyBehindThePin() throws Exception {
        start();
        product("أرز", 25000, false, "6111000000014");
        manual("6111000000014");
        Prefs.setPin("2468");
        tap(screen(), "أرز");
        // With a PIN set, the unit price field is disabled, and typing into it leaves the stored
        // 25000 unchanged.
        assertFalse(edit(sheet(), "سعر الوحدة").isEnabled());
        type(sheet(), "سعر الوحدة", "1");
        tap(sheet(), "حفظ");                               // the locked price is kept
        assertEquals(25000, current().lines.get(0).priceC);
        tap(screen(), "أرز");
        // After the PIN is given through the unlock button the field is enabled, and 200 is stored
        // as 20000.
        tap(sheet(), "فتح تعديل السعر بالرمز");
        type(sheet(), "الرمز", "2468");
        tap(sheet(), "تأكيد");
        assertTrue(edit(sheet(), "سعر الوحدة").isEnabled());
        type(sheet(), "سعر الوحدة", "200");
        tap(sheet(), "حفظ");
        assertEquals(20000, current().lines.get(0).priceC);
    }
}
