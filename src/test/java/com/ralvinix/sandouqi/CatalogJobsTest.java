/*
 * Drives the running app through invoice, receipt and catalogue jobs under Robolectric, using
 * helpers inherited from AppTestBase to start the app, seed products and work the UI by its
 * visible Arabic labels. Each test acts through the screen, then checks what the screen shows and
 * what Db, the image directory, a written file or a shared intent now holds. The private helpers
 * complete a sale, unwrap the chooser the app started last, decode a bitmap from a content URI,
 * write a solid red JPEG, and open the products screen. A renamed label breaks these lookups.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 12 to 19: invoices, receipts and the product catalogue. */
public class CatalogJobsTest extends AppTestBase {

    /**
     * Completes one paid sale: the code is entered by hand, then the pay sheet is settled with the
     * exact-amount button and confirmed, so each call should add one paid invoice to today's list.
     */
    private void sell(String code) {
        manual(code);
        tap(screen(), "دفع");
        // Both pay taps search under the activity's content root, kept in one variable.
        View pay = act.findViewById(android.R.id.content);
        tap(pay, "بالضبط");
        tap(pay, "تأكيد الدفع");
    }

    /** The intent a chooser the app started last wraps. */
    private Intent shared() {
        // Robolectric's getNextStartedActivity removes the intent from its queue, so each call
        // consumes one share, and a second call for the same share gets no intent.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The app's own share intent rides inside the chooser as EXTRA_INTENT, and callers check
        // its type, text and stream.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Reads a shared URI through the content resolver, as a receiving app would; BitmapFactory
     * gives null if the bytes are not an image.
     */
    private Bitmap read(Uri uri) throws Exception {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Writes a w by h solid red JPEG at quality 90 into the cache dir, used as a gallery pick or
     * as a camera shot; distinct names keep earlier files intact.
     */
    private File jpeg(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(act.getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return f;
    }

    /**
     * The wait is for the product count label, which has " منتج" after the number, so later steps
     * see a loaded list.
     */
    private void openProducts() throws Exception {
        tap(screen(), "المنتجات");
        waitUntil(() -> has(screen(), " منتج"));
    }

    /**
     * The PIN is set only after the two sales, so it is in force only from the cancel step on. A
     * wrong PIN leaves the sheet open with an error; after the right one, the cancel button is
     * tapped again before the list shows the cancelled mark.
     */
    @Test
    public void job12_todayInvoicesOpenAndCancelBehindPin() throws Exception {
        start();
        product("جبن", 35000, false, "6111000000014");
        sell("6111000000014");
        sell("6111000000014");
        Prefs.setPin("1234");
        tap(screen(), "الفواتير");
        waitUntil(() -> has(screen(), "فاتورة 2"));
        tap(screen(), "فاتورة 1");
        assertTrue(has(sheet(), "جبن"));
        tap(sheet(), "إلغاء الفاتورة");
        type(sheet(), "الرمز", "0000");
        tap(sheet(), "تأكيد");
        assertTrue(has(sheet(), "الرمز غير صحيح"));
        type(sheet(), "الرمز", "1234");
        tap(sheet(), "تأكيد");
        tap(sheet(), "إلغاء الفاتورة");
        waitUntil(() -> has(screen(), "ملغاة"));
        // The asserted order puts the later invoice first: index 0 is invoice 2, still paid, and
        // index 1 is the cancelled invoice 1.
        List<Db.Invoice> today = db.todayInvoices();
        assertEquals(Db.PAID, today.get(0).status);
        assertEquals(Db.CANCELLED, today.get(1).status);
        tap(screen(), "فاتورة 1");
        assertTrue(has(sheet(), "(ملغاة)"));
        // A cancelled invoice shows its mark and no longer offers cancelling.
        assertFalse(has(sheet(), "إلغاء الفاتورة"));
    }

    /**
     * The shop has a name and an address but no phone. Sharing as text and sharing as an image
     * each start a chooser, read back with shared().
     */
    @Test
    public void job13_receiptViewShareTextAndPng() throws Exception {
        start();
        Prefs.setShopName("بقالة الأمل");
        Prefs.setShopAddr("شارع 5");
        product("جبن", 35000, false, "6111000000014");
        sell("6111000000014");
        tap(screen(), "الفواتير");
        waitUntil(() -> has(screen(), "فاتورة 1"));
        tap(screen(), "فاتورة 1");
        tap(sheet(), "الوصل");
        assertTrue(has(sheet(), "بقالة الأمل\nشارع 5\n---"));   // no blank line for the phone
        tap(sheet(), "نص");
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("فاتورة رقم: 1"));
        // The total is built with Money.cur from 35000 hundredths, the price of the one sale.
        assertTrue(text.contains("المجموع: " + Money.cur(35000)));
        tap(sheet(), "صورة");
        Intent send = shared();
        assertEquals("image/png", send.getType());
        // The PNG is sent both as EXTRA_STREAM and as the first ClipData item, with the read-grant
        // flag, so the receiver can open the content URI.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file name carries the invoice's sequence number, and the decoded receipt is 576
        // pixels wide.
        assertEquals("content://" + ShareProvider.AUTH + "/receipt_1.png", uri.toString());
        assertEquals(576, read(uri).getWidth());
    }

    /**
     * Seeds 105 products named منتج 001 to منتج 105. The list first holds 100 rows, and selecting
     * row 99 makes the last five load.
     */
    @Test
    public void job14_productsListPagedSearchedCounted() throws Exception {
        start();
        for (int i = 1; i <= 105; i++) product(String.format("منتج %03d", i), 100 * i, false);
        openProducts();
        assertTrue(has(screen(), "105 منتج"));
        // Reaches the list through the fields named products and list by reflection, so renaming
        // either field breaks this lookup.
        ListView list = (ListView) get(ProductsScreen.class,
                get(MainActivity.class, act, "products"), "list");
        assertEquals(100, list.getAdapter().getCount());
        list.setSelection(99);
        waitUntil(() -> list.getAdapter().getCount() == 105);
        type(screen(), "ابحث بالاسم أو الكودبار", "منتج 10");
        // The pause after each search text lets the input settle before the list count is awaited.
        idle(250);
        waitUntil(() -> list.getAdapter().getCount() == 7);   // 010, 100 to 105
        type(screen(), "ابحث بالاسم أو الكودبار", "بطاطا");
        idle(250);
        // A query that matches nothing shows the empty-list text instead of rows.
        waitUntil(() -> has(screen(), "لا منتجات"));
    }

    /**
     * Walks the form's checks in order: an empty name, a negative price, a code owned by another
     * product, and the same code twice. It then adds a generated internal code and a camera scan,
     * flips every switch and saves, then edits the product and deletes it.
     */
    @Test
    public void job15_productFormAddEditDeleteWithChecks() throws Exception {
        camera(true);
        start();
        product("قديم", 1000, false, "6222000000012");
        openProducts();
        tap(screen(), "إضافة منتج");
        tap(sheet(), "حفظ");
        assertTrue(has(sheet(), "اكتب اسم المنتج"));
        type(sheet(), "اسم المنتج", "حليب");
        type(sheet(), "السعر (دج)", "-5");
        tap(sheet(), "حفظ");
        assertTrue(has(sheet(), "اكتب سعراً صالحاً"));
        // "95.5" is stored as 9550 hundredths, checked after the save.
        type(sheet(), "السعر (دج)", "95.5");
        type(sheet(), "اكتب الكود أو امسحه", "6222000000012");
        tap(sheet(), "إضافة الكود");
        assertTrue(has(sheet(), "الكود مستعمل في المنتج: قديم"));
        type(sheet(), "اكتب الكود أو امسحه", "6111000000014");
        tap(sheet(), "إضافة الكود");
        type(sheet(), "اكتب الكود أو امسحه", "6111000000014");
        tap(sheet(), "إضافة الكود");
        assertTrue(has(sheet(), "هذا الكود مضاف أصلاً"));
        type(sheet(), "اكتب الكود أو امسحه", "");
        tap(sheet(), "توليد كودبار عشوائي داخلي");
        View form = sheet();
        tap(form, "مسح الكودبار بالكاميرا");
        // The scanner is found under the sheet that the scan button opened, while form still
        // refers to the product form.
        Object scanner = surface(sheet());
        scan(scanner, "4006381333931");
        // A successful scan closes the scanner dialog.
        assertFalse(dialog().isShowing());
        // Every SwitchView in the form is clicked once; the saved product must then have quick
        // set.
        for (View v : all(form)) if (v instanceof SwitchView) v.performClick();
        tap(form, "حفظ");
        assertTrue(toasted("حُفظ المنتج"));
        Db.Product p = db.findByCode("4006381333931");
        assertEquals("حليب", p.name);
        assertEquals(9550, p.priceC);
        assertTrue(p.quick);
        // The three codes are kept in the order they were added: the typed one, then the generated
        // internal one starting with 2 with a valid check digit, then the scanned one.
        assertEquals(3, p.codes.size());
        assertEquals("6111000000014", p.codes.get(0));
        assertTrue(p.codes.get(1).startsWith("2") && Money.isValidEan13(p.codes.get(1)));

        waitUntil(() -> has(screen(), "2 منتج"));
        tap(screen(), "حليب");
        type(sheet(), "السعر (دج)", "100");
        tap(sheet(), "حفظ");
        assertEquals(10000, db.getProduct(p.id).priceC);
        waitUntil(() -> has(screen(), "حليب"));
        tap(screen(), "حليب");
        // The same label is tapped twice: the first tap asks, the second confirms.
        tap(sheet(), "حذف");
        tap(sheet(), "حذف");
        assertNull(db.getProduct(p.id));
        // Deleting the product also drops its codes, so its first code finds nothing.
        assertNull(db.findByCode("6111000000014"));
    }

    /**
     * A non-image file is refused with a toast. A 1600 by 1000 gallery JPEG is stored at 640 by
     * 400, a camera shot replaces it, and removing the image clears both the field and the file.
     */
    @Test
    public void job16_productImageGalleryCameraRemoveAndPreview() throws Exception {
        camera(true);
        start();
        openProducts();
        tap(screen(), "إضافة منتج");
        View form = sheet();
        type(form, "اسم المنتج", "تفاح");
        type(form, "السعر (دج)", "250");
        File text = new File(act.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "ليست صورة".getBytes(StandardCharsets.UTF_8));
        tap(form, "اختيار صورة من المعرض");
        answerOk(new Intent().setData(Uri.fromFile(text)));
        waitUntil(() -> toasted("تعذّر قراءة الصورة أو حفظها"));

        tap(form, "اختيار صورة من المعرض");
        answerOk(new Intent().setData(Uri.fromFile(jpeg("big.jpg", 1600, 1000))));
        waitUntil(() -> has(form, "تكبير الصورة"));
        // Exactly one stored file after the good pick; the failed text pick left nothing behind.
        File[] imgs = UI.imgDir(act).listFiles();
        assertEquals(1, imgs.length);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgs[0].getPath(), o);
        // Width 1600 drops to 640, a factor of 0.4, and height 1000 drops by the same factor to
        // 400.
        assertEquals(640, o.outWidth);
        assertEquals(400, o.outHeight);
        tap(form, "تكبير الصورة");
        assertTrue(has(sheet(), "اضغط للتصغير"));
        // The preview is a dialog and is dismissed before the form is used again.
        dialog().dismiss();

        tap(form, "التقاط صورة بالكاميرا");
        // peekNextStartedActivityForResult reads the capture request without taking it off
        // Robolectric's queue. The test writes the JPEG into the EXTRA_OUTPUT URI itself, as a
        // camera app would.
        Intent capture = shadowOf(act).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = act.getContentResolver().openOutputStream(out)) {
            os.write(Files.readAllBytes(jpeg("shot.jpg", 300, 500).toPath()));
        }
        answerOk(null);
        // The wait ends only when the directory again holds one file that is not the gallery
        // image, so the shot replaced the old file rather than joining it.
        waitUntil(() -> UI.imgDir(act).listFiles().length == 1
                && !UI.imgDir(act).listFiles()[0].equals(imgs[0]));
        idle();
        tap(form, "حفظ");
        // The product's image field holds only the file's name within the image directory.
        Db.Product p = db.search("تفاح", 1, 0).get(0);
        assertEquals(UI.imgDir(act).listFiles()[0].getName(), p.image);

        waitUntil(() -> has(screen(), "تفاح"));
        tap(screen(), "تفاح");
        View edit = sheet();
        // Removing asks in its own sheet, and the edit form kept in edit is saved afterwards.
        tap(edit, "إزالة الصورة");
        tap(sheet(), "حذف");
        tap(edit, "حفظ");
        assertNull(db.getProduct(p.id).image);
        assertEquals(0, UI.imgDir(act).listFiles().length);
    }

    /**
     * Only the valid EAN-13 code gets a barcode-image button. Its image view, found by the code as
     * content description, must draw the code's bars, and the shared PNG under the share
     * provider's authority must decode to the same bars.
     */
    @Test
    public void job17_barcodeImageShownAndSharedAsPng() throws Exception {
        start();
        product("بسكويت", 6000, false, "12345", "6111000000014");
        openProducts();
        tap(screen(), "بسكويت");
        int buttons = 0;
        for (View v : all(sheet()))
            if ("عرض صورة الكودبار ومشاركتها".equals(String.valueOf(v.getContentDescription()))) buttons++;
        assertEquals(1, buttons);                           // "12345" is no EAN-13
        tap(sheet(), "عرض صورة الكودبار ومشاركتها");
        assertTrue(has(sheet(), "صورة الكودبار"));
        ImageView iv = null;
        for (View v : all(sheet())) if (v instanceof ImageView && "6111000000014".equals(v.getContentDescription())) iv = (ImageView) v;
        assertBars(((BitmapDrawable) iv.getDrawable()).getBitmap(), "6111000000014");
        tap(sheet(), "مشاركة الصورة");
        Intent send = shared();
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://" + ShareProvider.AUTH + "/"));
        assertBars(read(uri), "6111000000014");
    }

    /** Each of the 95 modules is black where Money.ean13Pattern has a 1. */
    private static void assertBars(Bitmap b, String code) {
        String pat = Money.ean13Pattern(code);
        // Reads the middle row at 4 pixels per module after a 44-pixel left margin, sampling each
        // module's centre, 44 + 4i + 2: module 0 at x 46, module 94 at x 422.
        int y = b.getHeight() / 2, m = 4, left = 44;
        for (int i = 0; i < 95; i++) {
            int px = b.getPixel(left + i * m + m / 2, y);
            // A module counts as black when its red channel is under 128, and it must be black
            // exactly where the pattern has a 1.
            assertEquals("module " + i, pat.charAt(i) == '1', Color.red(px) < 128);
        }
        // x 22 lies inside the left margin, which must be white.
        assertEquals(Color.WHITE, b.getPixel(left / 2, y));
    }

    /**
     * The file has a header, semicolons, CRLF endings, a quoted name holding the delimiter and a
     * comma decimal. Row 2 updates the existing product, rows 3 and 4 add a coded product and a
     * code-less one, and row 5 is refused for its price.
     */
    @Test
    public void job18_csvImportWithReport() throws Exception {
        start();
        product("قديم", 1000, false, "6111000000014");
        File csv = new File(act.getCacheDir(), "in.csv");
        Files.write(csv.toPath(), ("كودبار;اسم;سعر\r\n"
                + "6111000000014;\"زيت; ممتاز\";350,5\r\n"
                + "6222000000012;سكر;90\r\n"
                + ";خبز بلا كود;15\r\n"
                + "6333;لا سعر;abc\r\n").getBytes(StandardCharsets.UTF_8));
        openProducts();
        tap(screen(), "استيراد CSV");
        answerOk(new Intent().setData(Uri.fromFile(csv)));
        waitUntil(() -> sheetOpen() && has(sheet(), "نتيجة الاستيراد"));
        assertTrue(has(sheet(), "أُضيف 2 منتج، وحُدّث 1، ورُفض 1 سطر."));
        assertTrue(has(sheet(), "السطر 5: سعر غير صالح (abc)"));
        Db.Product oil = db.findByCode("6111000000014");
        assertEquals("زيت; ممتاز", oil.name);
        // "350,5" reads the comma as the decimal point, giving 35050.
        assertEquals(35050, oil.priceC);
        assertEquals(9000, db.findByCode("6222000000012").priceC);
        // Three products remain: the updated old one, the sugar and the code-less bread.
        assertEquals(3, db.productCount());
    }

    /**
     * The first export pick is cancelled, and the second is offered the name products.csv. The
     * output has one row per code, so the oil with two codes yields two rows and the bread with
     * none yields one row with an empty barcode.
     */
    @Test
    public void job19_csvExportOneRowPerCode() throws Exception {
        start();
        product("زيت, ممتاز", 35050, false, "6111000000014", "6111000000021");
        product("خبز", 1500, false);
        openProducts();
        tap(screen(), "تصدير CSV");
        answer(Activity.RESULT_CANCELED, null);           // picker closed: nothing written
        File out = new File(act.getCacheDir(), "out.csv");
        tap(screen(), "تصدير CSV");
        assertEquals("products.csv",
                shadowOf(act).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        answerOk(new Intent().setData(Uri.fromFile(out)));
        // Three rows: the bread, plus one row for each of the oil's two codes.
        waitUntil(() -> toasted("صُدّر 3 سطر"));
        byte[] b = Files.readAllBytes(out.toPath());
        // 0xEF starts the three-byte UTF-8 byte order mark, and the text comparison skips all
        // three bytes.
        assertEquals((byte) 0xEF, b[0]);
        // The name holding a comma is quoted, and 35050 is written as 350.5 with a dot.
        assertEquals("barcode,name,price\r\n"
                + ",خبز,15\r\n"
                + "6111000000014,\"زيت, ممتاز\",350.5\r\n"
                + "6111000000021,\"زيت, ممتاز\",350.5\r\n",
                new String(b, 3, b.length - 3, StandardCharsets.UTF_8));
    }
}
