/*
 * Checks what Backup.restore does with archives it must refuse and with one it accepts. Each call
 * to the helper writes a zip into the cache directory from pairs of entry names and contents. It
 * then waits for restore's callback and returns the error as a string, which is "null" on success.
 * One test seeds a product and a shop name and shows that every refusal leaves them untouched. A
 * valid archive then replaces both, and only a well-formed image entry is written to disk.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What a restore refuses, and that a refused file changes nothing. */
public class BackupTest extends AppTestBase {
    private static final String MANIFEST = "{\"format\":\"sandouqi-backup\",\"version\":1}";
    private static final String NOT_OURS = "ليس ملف نسخة احتياطية من «صندوقي».";
    /**
     * Callback results in order of arrival. Its size also numbers the zip files.
     */
    private final List<String> results = new ArrayList<>();

    private String restore(String... entries) throws Exception {
        // A new name per call (r0.zip, r1.zip and so on), so one archive never overwrites the
        // last.
        File f = new File(act.getCacheDir(), "r" + results.size() + ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // The entries alternate between a name and its content. An odd count would throw at
            // entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes("UTF-8"));
                z.closeEntry();
            }
        }
        int n = results.size();
        // A null error, which is success, is stored as the string "null".
        Backup.restore(act, Uri.fromFile(f), error -> results.add(String.valueOf(error)));
        // The restore reports back asynchronously, so the helper waits until a new result arrives.
        waitUntil(() -> results.size() > n);
        return results.get(n);
    }

    /**
     * The product and invoice text is spliced in raw, so callers can pass malformed JSON.
     */
    private static String data(String product, String invoice) {
        return "{\"settings\":{\"shop_name\":\"جديد\"},\"products\":[" + product
                + "],\"invoices\":[" + invoice + "]}";
    }

    @Test
    public void restoreRefusesForeignOrBrokenFilesAndKeepsTheData() throws Exception {
        start();
        Db.Product kept = new Db.Product();
        kept.name = "باق";
        kept.codes.add("6111000000014");
        db.saveProduct(kept);
        Prefs.setShopName("قديم");
        String good = "{\"id\":1,\"name\":\"شاي\",\"price_c\":100,\"codes\":[\"9\"]}";

        // Three cases are refused as not being a backup: an archive with no manifest, a manifest
        // with another format, and a manifest without data.json.
        assertEquals(NOT_OURS, restore("data.json", data(good, "")));
        assertEquals(NOT_OURS, restore("manifest.json", "{\"format\":\"other\"}", "data.json", data(good, "")));
        assertEquals(NOT_OURS, restore("manifest.json", MANIFEST));
        // A negative price_c is refused as bad product data. An invoice with status 7, or an item
        // with qty_m 0, is refused as bad invoice data.
        assertEquals("بيانات منتجات غير صالحة في الملف", restore("manifest.json", MANIFEST,
                "data.json", data("{\"id\":1,\"name\":\"شاي\",\"price_c\":-1}", "")));
        assertEquals("بيانات فواتير غير صالحة في الملف", restore("manifest.json", MANIFEST,
                "data.json", data(good, "{\"id\":1,\"status\":7}")));
        assertEquals("بيانات فواتير غير صالحة في الملف", restore("manifest.json", MANIFEST,
                "data.json", data(good, "{\"id\":1,\"status\":2,\"items\":[{\"name\":\"x\",\"qty_m\":0}]}")));
        // Truncated JSON must produce some error. Its exact text is not checked.
        assertFalse(restore("manifest.json", MANIFEST, "data.json", "{\"products\":[{").equals("null"));
        // After every refusal, the seeded product and the old shop name are still there.
        assertEquals("باق", db.findByCode("6111000000014").name);
        assertEquals("قديم", Prefs.shopName());

        // This archive is valid, but three of its image entries have names that climb out of the
        // folder or contain a space. The restore still succeeds.
        assertEquals("null", restore("manifest.json", MANIFEST, "data.json", data(good, ""),
                "img/../../evil.jpg", "x", "../evil.jpg", "x", "img/bad name.jpg", "x", "img/ok.jpg", "y"));
        // A successful restore replaces the products rather than merging them, so the seeded code
        // is gone.
        assertNull(db.findByCode("6111000000014"));
        assertEquals("شاي", db.findByCode("9").name);
        assertEquals("جديد", Prefs.shopName());
        // Only img/ok.jpg lands in the image folder, and nothing is written one or two levels
        // above it.
        String[] imgs = UI.imgDir(act).list();
        assertEquals(1, imgs.length);
        assertEquals("ok.jpg", imgs[0]);
        assertFalse(new File(act.getFilesDir(), "evil.jpg").exists());
        assertFalse(new File(act.getCacheDir(), "evil.jpg").exists());
        // After the restore the current invoice has no lines.
        assertTrue(db.loadCurrent().lines.isEmpty());
    }
}
