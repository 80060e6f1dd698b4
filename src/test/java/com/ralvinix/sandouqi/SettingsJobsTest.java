/*
 * Robolectric tests that drive the settings screen through the AppTestBase helpers (start, tap,
 * type, screen, sheet, idle, product, manual) and check both the stored Prefs values and their
 * effects elsewhere in the app. The effects checked are amounts and receipt text, the theme after
 * the activity is recreated, vibration and tone on quick-item taps, the PIN gate, backup and
 * restore, and the ShareProvider content URIs. Tests that recreate or restart the activity must
 * read act again from ctl.get(), because later helper calls act on that field.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Jobs 20 to 25: settings, PIN, backup and the share provider. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Settings is reached by tapping its label on the main screen, so tests call this again after
     * each back press that leaves settings.
     */
    private void openSettings() { tap(screen(), "الإعدادات"); }

    /** The switch on the row whose title is t. */
    private View switchFor(String t) {
        View title = find(screen(), t);
        // This assumes the title text sits two levels below its row and that the switch is the
        // row's last child, so a change to the row layout breaks every switch lookup.
        ViewGroup row = (ViewGroup) title.getParent().getParent();
        return row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void job20_shopDataAndCurrencyOnAmountsAndReceipts() throws Exception {
        start();
        openSettings();
        type(screen(), "اسم المحل", "  بقالة الأمل ");
        type(screen(), "الهاتف", "0550 12 34 56");
        type(screen(), "رمز العملة", " ");
        assertEquals("دج", Prefs.currency());            // blank falls back
        type(screen(), "رمز العملة", "ر.س");
        // The shop name is stored trimmed: "  بقالة الأمل " becomes "بقالة الأمل".
        assertEquals("بقالة الأمل", Prefs.shopName());
        act.onBackPressed();
        idle();
        product("قهوة", 50000, false, "6111000000014");
        manual("6111000000014");
        // Prices are held in hundredths, so 50000 shows as 500, followed by a non-breaking space
        // and the chosen symbol.
        assertTrue(has(screen(), "500\u00A0ر.س"));
        tap(screen(), "دفع");
        tap(screen(), "بالضبط");
        tap(screen(), "تأكيد الدفع");
        tap(screen(), "الوصل");
        // The receipt header is the shop name on one line and the phone on the next.
        assertTrue(has(sheet(), "بقالة الأمل\n0550 12 34 56\n"));
        assertTrue(has(sheet(), "المجموع: " + Money.cur(50000)));
        assertTrue(Money.cur(50000).endsWith("ر.س"));
    }

    @Test
    public void job21_themeChipsRecreateAndReopenSettings() throws Exception {
        start();
        assertFalse(Theme.dark);                          // the system is light
        openSettings();
        tap(screen(), "النظام");                          // already chosen: nothing happens
        assertEquals(0, Prefs.theme());
        tap(screen(), "داكن");
        idle();
        // Picking a different theme recreates the activity, so the old act no longer shows the
        // screen.
        act = ctl.get();
        // The stored theme code is 0 for the system chip and 2 for the dark chip.
        assertEquals(2, Prefs.theme());
        assertTrue(Theme.dark);
        assertTrue(has(screen(), "بيانات المحل"));       // settings open again
        tap(screen(), "فاتح");
        idle();
        act = ctl.get();
        assertFalse(Theme.dark);
        // The background constant must be back at its light value after switching to the light
        // chip.
        assertEquals(0xFFF1F6F4, Theme.BG);
        assertTrue(has(screen(), "بيانات المحل"));
    }

    @Test
    public void job22_soundVibrationAndPriceEditSwitches() throws Exception {
        start();
        product("خبز", 1500, true);
        openSettings();
        // All three switches start on, so one click each turns them off.
        switchFor("صوت عند المسح").performClick();
        switchFor("اهتزاز عند المسح").performClick();
        switchFor("السماح بتعديل سعر السطر").performClick();
        assertFalse(Prefs.sound());
        assertFalse(Prefs.vibrate());
        assertFalse(Prefs.priceEdit());
        act.onBackPressed();
        idle();
        tap(screen(), "أصناف سريعة");
        tap(sheet(), "خبز");
        Vibrator vib = (Vibrator) act.getSystemService(Vibrator.class);
        // Zero milliseconds means no vibration was requested, and a null "tone" field means no
        // tone was created for the scan.
        assertEquals(0, shadowOf(vib).getMilliseconds());
        assertNull(get(MainActivity.class, act, "tone"));
        tap(sheet(), "تم");
        // Tapping the cart line opens its edit sheet, where the unit price field is disabled while
        // price editing is off.
        tap(screen(), "خبز");
        assertTrue(has(sheet(), "تعديل السعر معطّل من الإعدادات."));
        assertFalse(edit(sheet(), "سعر الوحدة").isEnabled());
        dialog().dismiss();

        openSettings();
        // With both switches on again, the quick-item scan vibrates for 40 ms and creates the
        // tone.
        switchFor("اهتزاز عند المسح").performClick();
        switchFor("صوت عند المسح").performClick();
        act.onBackPressed();
        idle();
        tap(screen(), "أصناف سريعة");
        tap(sheet(), "خبز");
        assertEquals(40, shadowOf(vib).getMilliseconds());
        assertNotNull(get(MainActivity.class, act, "tone"));
    }

    @Test
    public void job23_pinSetGateLockoutChangeAndRemove() throws Exception {
        start();
        openSettings();
        tap(screen(), "تعيين رمز");
        // The length check runs before the match check: "12" is rejected as too short before the
        // second field is read.
        type(sheet(), "الرمز (4 إلى 8 أرقام)", "12");
        tap(sheet(), "حفظ الرمز");
        assertTrue(has(sheet(), "الرمز من 4 إلى 8 أرقام"));
        type(sheet(), "الرمز (4 إلى 8 أرقام)", "1234");
        type(sheet(), "أعد كتابة الرمز", "1243");
        tap(sheet(), "حفظ الرمز");
        assertTrue(has(sheet(), "الرمزان غير متطابقين"));
        type(sheet(), "أعد كتابة الرمز", "1234");
        tap(sheet(), "حفظ الرمز");
        assertTrue(Prefs.hasPin());
        assertTrue(has(screen(), "الحماية مفعّلة."));
        act.onBackPressed();
        idle();
        openSettings();                                   // inside the two-minute window
        assertTrue(has(screen(), "بيانات المحل"));
        act.onBackPressed();
        ctl.pause().stop().restart().start().resume();    // stopping relocks
        idle();
        openSettings();
        assertTrue(has(sheet(), "أدخل رمز الحماية"));
        // Five wrong entries trigger a lockout, so the correct PIN on the sixth try is still
        // refused with a wait message.
        for (int i = 0; i < 5; i++) {
            type(sheet(), "الرمز", "9999");
            tap(sheet(), "تأكيد");
        }
        type(sheet(), "الرمز", "1234");
        tap(sheet(), "تأكيد");
        assertTrue(has(sheet(), "محاولات كثيرة. انتظر"));
        assertFalse(has(screen(), "بيانات المحل"));
        set(Guard.class, "lockedUntil", System.currentTimeMillis() - 1);   // 30 s later
        type(sheet(), "الرمز", "1234");
        tap(sheet(), "تأكيد");
        assertTrue(has(screen(), "بيانات المحل"));

        // Changing the PIN first asks for the current one, then reuses the set-PIN sheet.
        tap(screen(), "تغيير الرمز");
        type(sheet(), "الرمز", "1234");
        tap(sheet(), "تأكيد");
        type(sheet(), "الرمز (4 إلى 8 أرقام)", "5678");
        type(sheet(), "أعد كتابة الرمز", "5678");
        tap(sheet(), "حفظ الرمز");
        assertTrue(Prefs.checkPin("5678"));
        assertFalse(Prefs.checkPin("1234"));
        // Removing the PIN also requires the current PIN before it is cleared.
        tap(screen(), "إزالة الرمز");
        type(sheet(), "الرمز", "5678");
        tap(sheet(), "تأكيد");
        assertFalse(Prefs.hasPin());
        assertTrue(has(screen(), "تعيين رمز"));
    }

    @Test
    public void job24_backupZipAndRestoreReplacesAll() throws Exception {
        start();
        Db.Product tea = product("شاي", 20000, true, "6111000000014");
        tea.image = "tea.jpg";
        db.saveProduct(tea);
        // The image file must exist in the image folder for the backup to include it as
        // img/tea.jpg.
        Files.write(new File(UI.imgDir(act), "tea.jpg").toPath(), new byte[]{1, 2, 3});
        Prefs.setShopName("المحل");
        // Scanning puts tea into the current sale, so the final check can show that the restore
        // rebuilt the sale lines.
        manual("6111000000014");
        openSettings();
        File zip = new File(act.getCacheDir(), "b.zip");
        tap(screen(), "إنشاء نسخة احتياطية");
        // answerOk stands in for the document picker and returns the zip file's URI.
        answerOk(new Intent().setData(Uri.fromFile(zip)));
        waitUntil(() -> sheetOpen() && has(sheet(), "تمت النسخة الاحتياطية"));
        Set<String> names = new HashSet<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
        }
        // The archive holds exactly the manifest, the data file and one entry per product image.
        assertEquals(Set.of("manifest.json", "data.json", "img/tea.jpg"), names);
        dialog().dismiss();

        // The data, image and shop name are all changed here, so the restore must bring each of
        // them back.
        db.deleteProduct(tea.id);
        product("قهوة", 50000, false, "6222000000012");
        new File(UI.imgDir(act), "tea.jpg").delete();
        Prefs.setShopName("آخر");

        File bad = new File(act.getCacheDir(), "bad.zip");
        // A file that is not a zip has to fail without touching the current data, which is why
        // coffee is still found afterwards.
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        tap(screen(), "استعادة من نسخة احتياطية");
        tap(sheet(), "اختيار الملف");
        answerOk(new Intent().setData(Uri.fromFile(bad)));
        waitUntil(() -> sheetOpen() && has(sheet(), "تعذّرت الاستعادة"));
        assertNotNull(db.findByCode("6222000000012"));
        dialog().dismiss();

        tap(screen(), "استعادة من نسخة احتياطية");
        tap(sheet(), "اختيار الملف");
        answerOk(new Intent().setData(Uri.fromFile(zip)));
        waitUntil(() -> sheetOpen() && has(sheet(), "تمت الاستعادة"));
        // Restore replaces everything rather than merging: coffee, added after the backup, is
        // gone.
        assertNull(db.findByCode("6222000000012"));
        Db.Product back = db.findByCode("6111000000014");
        assertEquals("شاي", back.name);
        assertTrue(back.quick);
        assertEquals("tea.jpg", back.image);
        assertArrayEquals(new byte[]{1, 2, 3},
                Files.readAllBytes(new File(UI.imgDir(act), "tea.jpg").toPath()));
        assertEquals("المحل", Prefs.shopName());
        assertEquals("شاي", current().lines.get(0).name);
    }

    @Test
    public void job25_shareProviderServesWritesCapturesRefusesOthers() throws Exception {
        start();
        ContentResolver cr = act.getContentResolver();
        // Files served by the provider live in its own folder and are addressed through uriFor.
        File f = new File(ShareProvider.dir(act), "receipt_7.png");
        Files.write(f.toPath(), new byte[]{9, 8, 7});
        Uri uri = ShareProvider.uriFor(f);
        try (InputStream in = cr.openInputStream(uri)) {
            assertArrayEquals(new byte[]{9, 8, 7}, in.readAllBytes());
        }
        assertEquals("image/png", cr.getType(uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("receipt_7.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri capture = Uri.parse("content://" + ShareProvider.AUTH + "/capture_1.jpg");
        // Writes are accepted only for names beginning with "capture_"; the one byte written gives
        // a length of 1.
        try (OutputStream out = cr.openOutputStream(capture)) { out.write(5); }
        assertEquals(1, new File(ShareProvider.dir(act), "capture_1.jpg").length());
        refused(() -> cr.openOutputStream(uri));                        // not a capture_ name
        // An encoded "../" path that points at the database is refused with FileNotFoundException
        // rather than served.
        refused(() -> cr.openInputStream(Uri.parse("content://" + ShareProvider.AUTH
                + "/..%2Fdatabases%2Fsandouqi.db")));
        refused(() -> cr.openInputStream(Uri.parse("content://" + ShareProvider.AUTH + "/missing.png")));
        // A query for a missing file returns null, not an empty cursor.
        assertNull(cr.query(Uri.parse("content://" + ShareProvider.AUTH + "/missing.png"),
                null, null, null, null));
    }

    interface Io { Object run() throws Exception; }

    /**
     * The call counts as refused only if it throws FileNotFoundException; any other exception
     * propagates, and a normal return fails the test.
     */
    private static void refused(Io io) throws Exception {
        try { io.run(); } catch (FileNotFoundException expected) { return; }
        throw new AssertionError("not refused");
    }
}
