/*
 * Runs the cashier's eleven jobs end to end through the real interface, using AppTestBase's
 * helpers. Each test seeds products straight into the database, drives taps, typing, Back presses,
 * permission answers or camera frames, and then checks the current invoice, the held invoices or
 * the paid invoices in the database. Quantities are in thousandths (1.5 is stored as 1500) and
 * prices in hundredths (120,5 is stored as 12050). The two nested shadows replace the camera and
 * its parameters, and only in the test whose @Config names them.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.CAMERA;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 11 of the cashier, each from where a user starts it. */
public class CashierJobsTest extends AppTestBase {

    @Test
    public void job01_splashThenTabsAndBackUnwinds() throws Exception {
        // The activity is built here instead of in start(), so the splash text can be checked
        // before the looper is idled past it.
        ctl = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        assertTrue(has(screen(), "كاشير بالكودبار"));
        idle(3400);
        db = Db.get(act);
        assertFalse(has(screen(), "كاشير بالكودبار"));
        assertTrue(has(screen(), "الفاتورة الجارية"));

        tap(screen(), "الفواتير");
        // Any of these three texts is accepted after tapping that tab.
        assertTrue(has(screen(), "فواتير اليوم") || has(screen(), "لا فواتير اليوم")
                || find(screen(), "الإعدادات") != null);
        tap(screen(), "المنتجات");
        assertTrue(has(screen(), "استيراد CSV"));
        tap(screen(), "الإعدادات");
        assertTrue(has(screen(), "بيانات المحل"));
        // Settings was opened from the products tab, so Back returns there first and then to the
        // cashier.
        act.onBackPressed();
        idle();
        assertTrue(has(screen(), "استيراد CSV"));
        act.onBackPressed();
        idle();
        assertTrue(has(screen(), "الفاتورة الجارية"));

        tap(screen(), "دفع");               // empty invoice: nothing to pay
        assertTrue(toasted("الفاتورة فارغة"));
        product("حليب", 12000, false, "6111000000014");
        manual("6111000000014");
        tap(screen(), "دفع");
        assertTrue(has(screen(), "تأكيد الدفع"));
        act.onBackPressed();
        idle();
        assertFalse(has(screen(), "تأكيد الدفع"));
        // Back on the cashier tab finishes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void job01_eachScreenShownOnceForEachHide() throws Exception {
        camera(true);
        start();
        tap(screen(), "المنتجات");
        // One-element arrays let the anonymous wrapper below count calls.
        final int[] shows = {0}, hides = {0};
        Screen[] screens = (Screen[]) get(MainActivity.class, act, "screens");
        // Index 2 is the products screen just shown. Because it is wrapped after it was shown,
        // that first show is not counted.
        final Screen products = screens[2];
        screens[2] = new Screen() {
            public View view() { return products.view(); }
            public void onShow() { shows[0]++; products.onShow(); }
            public void onHide() { hides[0]++; products.onHide(); }
        };
        // Settings is opened twice, once closed with Back and once left through a tab. Each
        // opening hides products once and each return shows it once, so both counts are 2.
        tap(screen(), "الإعدادات");
        act.onBackPressed();                    // settings closed by Back
        idle();
        tap(screen(), "الإعدادات");
        tap(screen(), "المنتجات");              // settings left by a nav tab
        assertEquals(2, hides[0]);
        assertEquals(2, shows[0]);

        // Recreated on the cashier, the activity shows it in onCreate; its resume adds no show.
        act.onBackPressed();
        idle();
        // create() only, so the scanner field can be swapped before start and resume run.
        org.robolectric.android.controller.ActivityController<MainActivity> again =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).create();
        CashierScreen c = (CashierScreen) get(MainActivity.class, again.get(), "cashier");
        final BarcodeScanner real = (BarcodeScanner) get(CashierScreen.class, c, "scanner");
        final int[] starts = {0};
        // A dynamic proxy counts calls to start and passes every call on to the real scanner.
        Field f = CashierScreen.class.getDeclaredField("scanner");
        f.setAccessible(true);
        f.set(c, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BarcodeScanner.class}, (proxy, m, args) -> {
                    if (m.getName().equals("start")) starts[0]++;
                    return m.invoke(real, args);
                }));
        again.start().resume();
        assertEquals(0, starts[0]);
        // Pausing and resuming later counts one start.
        again.pause().resume();                 // a later resume shows it again
        assertEquals(1, starts[0]);
    }

    @Test
    public void job02_cameraScanAddsAndHoldsBackRepeat() throws Exception {
        camera(true);
        start();
        product("عصير", 15000, false, "0012345678905");   // read by zxing as UPC-A
        product("ماء", 3000, false, "6111000000014");
        // The surface must be given first so the camera is open when the scanner is read.
        surface(screen());
        Object scanner = get(CashierScreen.class, cashier(), "scanner");
        scan(scanner, "0012345678905");
        assertEquals(1, current().lines.size());
        assertEquals("عصير", current().lines.get(0).name);
        // Quantity 1000 means one unit. A second read of the same code leaves it at one.
        scan(scanner, "0012345678905");                 // still in view: held back
        assertEquals(1000, current().lines.get(0).qtyM);
        // A different code is not held back and adds a second line.
        scan(scanner, "6111000000014");
        assertEquals(2, current().lines.size());
    }

    @Test
    public void job03_unknownBarcodeSheetSavesAndAdds() throws Exception {
        start();
        product("ماء", 3000, false, "6111000000014");
        manual("6111000000014");
        // The first code is known and adds a line. The second is unknown and opens the sheet that
        // offers to save it.
        manual("5449000000996");
        assertTrue(has(sheet(), "كودبار غير مسجّل"));
        // Saving with an empty name asks for a name and keeps the sheet open.
        tap(sheet(), "حفظ وإضافة");
        assertTrue(has(sheet(), "اكتب اسم المنتج"));
        type(sheet(), "اسم المنتج", "كولا");
        // A non-numeric price is refused, and the sheet stays open.
        type(sheet(), "السعر", "abc");
        tap(sheet(), "حفظ وإضافة");
        assertTrue(has(sheet(), "اكتب سعراً صالحاً"));
        // A comma is read as the decimal separator: 120,5 becomes 12050 hundredths.
        type(sheet(), "السعر", "120,5");
        tap(sheet(), "حفظ وإضافة");
        assertFalse(sheetOpen());
        Db.Product p = db.findByCode("5449000000996");
        assertEquals("كولا", p.name);
        assertEquals(12050, p.priceC);
        // The new product's line comes after the first one in the invoice's list.
        assertEquals(p.id, current().lines.get(1).productId);
        assertEquals(2, current().lines.size());
    }

    @Test
    public void job04_manualEntryFindsOrAsks() throws Exception {
        start();
        product("خبز", 1500, false, "6111000000014");
        tap(screen(), "إدخال الكودبار يدوياً");
        // An empty field only shows a prompt.
        tap(sheet(), "إضافة");
        assertTrue(has(sheet(), "اكتب الكودبار"));
        type(sheet(), "اكتب رقم الكودبار", "٦١١ ١٠٠٠٠٠٠٠١٤");   // Arabic digits, spaces
        tap(sheet(), "إضافة");
        assertEquals("خبز", current().lines.get(0).name);
        // A three-digit code is not refused at entry. It is simply not registered, so the save
        // sheet opens.
        manual("123");
        assertTrue(has(sheet(), "كودبار غير مسجّل"));
    }

    @Test
    public void job05_searchByNormalisedNameOrCodePart() throws Exception {
        start();
        product("أرز بسمتي", 25000, false, "6111000000014");
        product("سكر", 9000, false, "6222000000012");
        tap(screen(), "بحث بالاسم");
        type(sheet(), "اكتب جزءاً من الاسم أو الكودبار", "زيت");
        assertTrue(has(sheet(), "لا نتائج"));
        // The search text has no hamza but still finds the name written with one, and the
        // unrelated product is not listed.
        type(sheet(), "اكتب جزءاً من الاسم أو الكودبار", "ارز");
        assertTrue(has(sheet(), "أرز بسمتي"));
        assertFalse(has(sheet(), "سكر"));
        // 2220 is a middle part of 6222000000012, so codes match on any part.
        type(sheet(), "اكتب جزءاً من الاسم أو الكودبار", "2220");
        tap(sheet(), "سكر");
        assertEquals("سكر", current().lines.get(0).name);
    }

    @Test
    public void job06_quickGridAddsQuickProducts() throws Exception {
        start();
        // With no quick products the grid shows its empty message. It is dismissed before seeding.
        tap(screen(), "أصناف سريعة");
        assertTrue(has(sheet(), "لا توجد أصناف سريعة بعد"));
        dialog().dismiss();
        product("كيس", 500, true);
        product("خبز", 1500, true);
        product("حليب", 12000, false);
        tap(screen(), "أصناف سريعة");
        // A product saved with quick false is not offered in the grid.
        assertFalse(has(sheet(), "حليب"));
        tap(sheet(), "كيس");
        // Two taps on the same product merge into one line of quantity 2000. The message counts
        // all three taps.
        tap(sheet(), "كيس");
        tap(sheet(), "خبز");
        assertTrue(has(sheet(), "أُضيفت 3 مرة"));
        tap(sheet(), "تم");
        assertFalse(sheetOpen());
        assertEquals(2, current().lines.size());
        assertEquals(2000, current().lines.get(0).qtyM);
    }

    @Test
    public void job07_editCartLinesDeleteUndoAndClear() throws Exception {
        start();
        product("شاي", 20000, false, "6111000000014");
        product("قهوة", 50000, false, "6222000000012");
        manual("6111000000014");
        manual("6222000000012");
        // The screen lists the newest line first, so the first increase control belongs to the
        // coffee, which is lines.get(1) in the database.
        tap(screen(), "زيادة الكمية");               // newest line first: قهوة
        assertEquals(2000, current().lines.get(1).qtyM);
        tap(screen(), "شاي");
        // A quantity of 0 is refused and the sheet stays open.
        type(sheet(), "الكمية", "0");
        tap(sheet(), "حفظ");
        assertTrue(has(sheet(), "كمية غير صالحة"));
        type(sheet(), "الكمية", "1.5");
        type(sheet(), "سعر الوحدة", "180");
        tap(sheet(), "حفظ");
        Db.Line tea = current().lines.get(0);
        assertEquals(1500, tea.qtyM);
        assertEquals(18000, tea.priceC);
        // Tea at 1.5 × 18000 = 27000, plus coffee at 2 × 50000 = 100000.
        assertEquals(27000 + 100000, current().totalC);

        tap(screen(), "شاي");
        // Deleting removes the line at once. The Undo puts it back at index 0, its old place.
        tap(sheet(), "حذف");
        assertEquals(1, current().lines.size());
        tap(screen(), "تراجع");                       // the pill keeps its Undo
        assertEquals("شاي", current().lines.get(0).name);
        assertEquals(2, current().lines.size());

        // Clearing asks for confirmation. Once empty, trying to clear again only shows a toast.
        tap(screen(), "تفريغ الفاتورة");
        tap(sheet(), "تفريغ");
        assertTrue(current().lines.isEmpty());
        tap(screen(), "تفريغ الفاتورة");
        assertTrue(toasted("الفاتورة فارغة"));
    }

    @Test
    public void job08_discountAmountPercentAndRemoval() throws Exception {
        start();
        product("زيت", 30000, false, "6111000000014");
        product("ملح", 10000, false, "6222000000012");
        manual("6111000000014");
        manual("6222000000012");
        tap(screen(), "خصم");
        // 500 is more than the total of 400.00 (40000 hundredths), so it is refused.
        type(sheet(), "قيمة الخصم", "500");
        tap(sheet(), "تطبيق");
        assertTrue(has(sheet(), "الخصم أكبر من مجموع الفاتورة"));
        // In percent mode, 150 is refused as over 100.
        tap(sheet(), "نسبة %");
        type(sheet(), "قيمة الخصم", "150");
        tap(sheet(), "تطبيق");
        assertTrue(has(sheet(), "النسبة لا تتجاوز 100%"));
        // 12.5% of 40000 is 5000, which leaves 35000, and the cashier shows the percentage next to
        // the discount.
        type(sheet(), "قيمة الخصم", "12.5");
        tap(sheet(), "تطبيق");
        assertEquals(5000, current().discountC);
        assertEquals(35000, current().totalC);
        assertTrue(has(screen(), "(12.5%)"));
        tap(screen(), "خصم");
        // Removing the discount restores the full total.
        tap(sheet(), "إزالة");
        assertEquals(0, current().discountC);
        assertEquals(40000, current().totalC);
    }

    @Test
    public void job09_holdRestoreAndDeleteHeld() throws Exception {
        start();
        product("تمر", 30000, false, "6111000000014");
        product("عسل", 90000, false, "6222000000012");
        // Holding an empty invoice only shows a toast.
        tap(screen(), "تعليق الفاتورة");
        assertTrue(toasted("لا يوجد ما يُعلَّق"));
        manual("6111000000014");
        // Holding empties the current invoice so another sale can begin. After two holds, the held
        // count of 2 is shown on screen.
        tap(screen(), "تعليق الفاتورة");
        assertTrue(current().lines.isEmpty());
        manual("6222000000012");
        tap(screen(), "تعليق الفاتورة");
        assertEquals(2, db.heldCount());
        assertTrue(has(screen(), "2"));
        tap(screen(), "الفواتير المعلّقة");
        // The held invoice is picked by its total text: 30000 hundredths is shown as 300.
        // Restoring it makes it the current invoice and removes it from the held list.
        tap(sheet(), "300");
        assertEquals("تمر", current().lines.get(0).name);
        assertEquals(1, db.heldCount());
        tap(screen(), "الفواتير المعلّقة");
        tap(sheet(), "حذف الفاتورة المعلّقة");
        tap(sheet(), "حذف");
        assertEquals(0, db.heldCount());
        // With no held invoices left, the held-invoices control is no longer shown.
        assertNull(find(screen(), "الفواتير المعلّقة"));
    }

    @Test
    public void job10_payWithKeypadThenReceiptFromToast() throws Exception {
        start();
        product("دقيق", 45050, false, "6111000000014");
        manual("6111000000014");
        tap(screen(), "دفع");
        View pay = ((PaymentScreen) get(MainActivity.class, act, "payment")).view();
        // The keypad enters 40, less than the 450.50 owed. A warning shows, and confirming pays
        // nothing.
        tap(pay, "4");
        tap(pay, "0");
        assertTrue(has(pay, "المبلغ أقل من المجموع"));
        tap(pay, "تأكيد الدفع");                      // not enough: nothing paid
        assertEquals(Db.CUR, current().status);
        assertEquals(1, current().lines.size());
        // A button labelled with Money.num(100000) sets the paid amount. The change is 100000 -
        // 45050 = 54950.
        tap(pay, Money.num(100000));
        assertTrue(has(pay, Money.num(54950)));
        tap(pay, "تأكيد الدفع");
        assertTrue(has(screen(), "تم الدفع · الباقي"));
        assertTrue(current().lines.isEmpty());
        tap(screen(), "الوصل");
        assertTrue(has(sheet(), "وصل رقم 1"));
        assertTrue(has(sheet(), "الباقي: " + Money.cur(54950)));
        dialog().dismiss();

        manual("6111000000014");
        tap(screen(), "دفع");
        // Paying the exact amount gives the second invoice a change of 0.
        tap(pay, "بالضبط");
        tap(pay, "تأكيد الدفع");
        // Today's invoices come newest first: index 0 is sequence 2, and index 1 is the first
        // sale, paid with 100000.
        List<Db.Invoice> paid = db.todayInvoices();
        assertEquals(2, paid.get(0).seq);
        assertEquals(0, paid.get(0).changeC);
        assertEquals(100000, paid.get(1).paidC);
    }

    @Test
    public void job11_cameraPermissionRequestRefusedAndRefusedForGood() throws Exception {
        // Camera present, permission denied, so the cashier starts on the permission prompt.
        camera(false);
        start();
        assertTrue(has(screen(), "نحتاج إذن الكاميرا"));
        tap(screen(), "السماح بالكاميرا");
        // With the rationale flag on, a denial leads to the refused state that offers to ask
        // again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answerPermission(false);
        assertTrue(has(screen(), "رفضتَ إذن الكاميرا"));
        tap(screen(), "طلب الإذن مجدداً");
        // With the rationale flag off, a denial is treated as permanent, and the prompt offers the
        // app's settings page.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answerPermission(false);
        assertTrue(has(screen(), "مرفوض نهائياً"));
        tap(screen(), "فتح إعدادات التطبيق");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(app()).grantPermissions(CAMERA);      // turned on in the app's settings
        // Permission is granted outside the app. On resume the app checks it again and shows the
        // scan overlay.
        ctl.pause().resume();
        idle();
        assertFalse(has(screen(), "مرفوض نهائياً"));
        assertTrue(((ScanOverlay) find(ScanOverlay.class)).isShown());
    }

    @Test
    @Config(shadows = {FailingCamera.class, TorchParameters.class})
    public void job11_noCameraOpenFailureRetryHintsAndTorch() throws Exception {
        // camera() has not been called, so the device reports no camera.
        start();                                        // no camera feature
        assertTrue(has(screen(), "لا توجد كاميرا في هذا الجهاز"));
        act.finish();
        // The second launch has a camera that fails its first open. splashShown is reset so
        // start() goes through the splash again, as on a fresh launch.
        camera(true);
        FailingCamera.failures = 1;
        set(MainActivity.class, "splashShown", false);
        start();
        // Giving the surface makes the scanner open the camera, which throws once and shows the
        // failure message.
        surface(screen());
        assertTrue(has(screen(), "تعذّر تشغيل الكاميرا"));
        // The retry opens the camera successfully because failures is no longer positive.
        tap(screen(), "إعادة المحاولة");
        assertFalse(has(screen(), "تعذّر تشغيل الكاميرا"));
        Object scanner = get(CashierScreen.class, cashier(), "scanner");
        // The dark frame brings up the low-light hint, and tapping the hint turns the torch on.
        // TorchParameters is what makes the torch available.
        scan(scanner, null);                            // a dark frame
        assertTrue(has(screen(), "الإضاءة ضعيفة — اضغط لتشغيل المصباح"));
        tap(screen(), "الإضاءة ضعيفة");                 // the hint turns the torch on
        Camera cam = (Camera) get(ZxingCameraScanner.class, scanner, "cam");
        assertEquals("torch", cam.getParameters().getFlashMode());
        tap(screen(), "المصباح");
        assertEquals("off", cam.getParameters().getFlashMode());
        product("ملح", 2000, false, "6111000000014");
        // lastLightCheck is private, so it is reached by reflection.
        Field check = ZxingCameraScanner.class.getDeclaredField("lastLightCheck");
        check.setAccessible(true);
        check.setLong(scanner, 0);                      // the next frame measures light again
        scan(scanner, "6111000000014");                 // light is back, and a code is read
        assertEquals(1, current().lines.size());
        // After 12.5 s of looper time a help link appears. Tapping it opens the sheet with manual
        // entry.
        idle(12500);
        assertTrue(has(screen(), "لا يُقرأ الكودبار؟"));
        tap(screen(), "لا يُقرأ الكودبار؟");
        assertTrue(has(sheet(), "إدخال الكودبار يدوياً"));
    }

    /** Answers the app's permission request as Android's dialog would. */
    private void answerPermission(boolean granted) {
        // The permission state must match the answer, because the app may read it directly as well
        // as from the result extras.
        if (granted) shadowOf(app()).grantPermissions(CAMERA);
        else shadowOf(app()).denyPermissions(CAMERA);
        // Robolectric routes a permission request through startActivityForResult. The answer
        // carries the names and results in these extras.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        answerOk(data);
    }

    /**
     * Returns the first view of that type in the window, whether shown or not.
     */
    private View find(Class<?> type) {
        for (View v : all(screen())) if (type.isInstance(v)) return v;
        return null;
    }

    /** A camera that fails to open a set number of times, and offers a torch. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        /**
         * Static, so it can be set before start(). It counts down on each open.
         */
        static int failures;

        @Implementation
        protected static Camera open(int id) {
            // Throws while the counter is positive, then opens the shadow camera as usual.
            if (failures-- > 0) throw new RuntimeException("in use");
            return ShadowCamera.open(id);
        }
    }

    @Implements(Camera.Parameters.class)
    public static class TorchParameters extends ShadowCamera.ShadowParameters {
        /**
         * Reports off and torch as supported, so the scanner offers the torch.
         */
        @Implementation
        protected List<String> getSupportedFlashModes() { return Arrays.asList("off", "torch"); }
    }
}
