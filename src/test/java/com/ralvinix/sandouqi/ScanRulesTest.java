/*
 * Feeds synthetic module rows to the camera scanner found on the cashier screen and calls
 * CashierScreen.onBarcode directly, checking the current invoice's lines after each read. The
 * scanner needs repeated matching reads within a time window, and it updates the weak-light note
 * only when it measures again. The cashier maps UPC-A and 12-digit codes to their 13-digit form
 * and holds back a code read again too soon. Private long fields of both classes are moved into
 * the past by reflection instead of waiting.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.oned.EAN8Writer;

import org.junit.Test;

import java.lang.reflect.Field;

/** The scanner's confirming reads and light check, and the cashier's read rules. */
public class ScanRulesTest extends AppTestBase {

    /**
     * Turns ZXing's module booleans into a string of 1s and 0s, the form that feed takes.
     */
    private static String modules(boolean[] bars) {
        StringBuilder b = new StringBuilder();
        for (boolean x : bars) b.append(x ? '1' : '0');
        return b.toString();
    }

    /**
     * Sets a long field by reflection, even a private one; o is the instance whose field changes.
     */
    private void setLong(Class<?> c, Object o, String name, long v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setLong(o, v);
    }

    @Test
    public void readsAreConfirmedTwiceOrThriceForEan8AndLightIsReportedOnChange() throws Exception {
        camera(true);
        start();
        product("علكة", 500, false, "96385074");
        product("ماء", 3000, false, "6111000000014");
        product("عصير", 15000, false, "4006381333931");
        Object scanner = surface(screen());
        String ean8 = modules(new EAN8Writer().encode("96385074"));
        // Two matching EAN-8 reads add nothing, and the third adds the line.
        feed(scanner, ean8, 2);
        assertTrue(current().lines.isEmpty());
        feed(scanner, ean8, 1);
        assertEquals("علكة", current().lines.get(0).name);

        String water = Money.ean13Pattern("6111000000014"), juice = Money.ean13Pattern("4006381333931");
        // An EAN-13 needs two matching reads in a row, so water, juice, water adds no line.
        feed(scanner, water, 1);
        feed(scanner, juice, 1);                         // another code restarts the count
        feed(scanner, water, 1);
        assertEquals(1, current().lines.size());
        // With the pending read made 1.6 s old, the next water read starts a new count instead of
        // confirming, and one more read confirms it.
        setLong(ZxingCameraScanner.class, scanner, "pendTime", System.currentTimeMillis() - 1600);
        feed(scanner, water, 1);                         // too late to confirm the last read
        assertEquals(1, current().lines.size());
        feed(scanner, water, 1);
        assertEquals(2, current().lines.size());

        // Zeroing lastLightCheck forces a measurement, and a frame with no pattern is reported as
        // weak light.
        setLong(ZxingCameraScanner.class, scanner, "lastLightCheck", 0);
        feed(scanner, null, 1);
        assertTrue(has(screen(), "الإضاءة ضعيفة"));
        feed(scanner, juice, 1);                         // measured again only after 2 s
        assertTrue(has(screen(), "الإضاءة ضعيفة"));
        setLong(ZxingCameraScanner.class, scanner, "lastLightCheck", 0);
        feed(scanner, juice, 1);
        assertFalse(has(screen(), "الإضاءة ضعيفة"));
    }

    @Test
    public void cashierReadsUpcAsEan13FindsEitherFormAndHoldsRepeatsBack() throws Exception {
        start();
        product("عصير", 15000, false, "0012345678905");
        product("شاي", 20000, false, "123456789012");      // stored in its 12-digit form
        product("بن", 50000, false, "0765432109876");      // stored in its 13-digit form
        CashierScreen c = cashier();
        // The UPC-A read is trimmed and taken with a leading zero, which matches the stored
        // 0012345678905.
        c.onBarcode(" 012345678905 ", "UPC_A");
        assertEquals("عصير", current().lines.get(0).name);
        // A 13-digit read with a leading zero finds the code stored without it, and a 12-digit
        // manual entry finds the 13-digit stored code.
        c.onBarcode("0123456789012", "EAN_13");
        assertEquals("شاي", current().lines.get(1).name);
        manual("765432109876");
        assertEquals("بن", current().lines.get(2).name);

        c.onBarcode("0123456789012", "EAN_13");            // the same code still in view
        assertEquals(1000, current().lines.get(1).qtyM);
        // Moving only lastAccepted back is not enough, because the read held just before refreshed
        // lastSeen.
        setLong(CashierScreen.class, c, "lastAccepted", System.currentTimeMillis() - 2000);
        c.onBarcode("0123456789012", "EAN_13");            // seen again within 600 ms: held
        assertEquals(1000, current().lines.get(1).qtyM);
        setLong(CashierScreen.class, c, "lastSeen", System.currentTimeMillis() - 700);
        setLong(CashierScreen.class, c, "lastAccepted", System.currentTimeMillis() - 700);
        c.onBarcode("0123456789012", "EAN_13");            // accepted 700 ms ago: still held
        assertEquals(1000, current().lines.get(1).qtyM);
        setLong(CashierScreen.class, c, "lastSeen", System.currentTimeMillis() - 700);
        // With lastSeen 700 ms back and lastAccepted 1600 ms back, the read goes through and the
        // quantity rises to 2.
        setLong(CashierScreen.class, c, "lastAccepted", System.currentTimeMillis() - 1600);
        c.onBarcode("0123456789012", "EAN_13");
        assertEquals(2000, current().lines.get(1).qtyM);
        c.onBarcode("012345678905", "UPC_A");              // another code is taken at once
        assertEquals(2000, current().lines.get(0).qtyM);
        c.onBarcode("", "QR_CODE");                        // nothing read: no sheet
        assertFalse(sheetOpen());
    }
}
