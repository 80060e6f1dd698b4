/*
 * Backs up and restores the shop's data as a ZIP holding manifest.json, data.json and an img/
 * folder of image files. export and restore each run on a new thread and report once through a
 * Done callback posted to the main looper, where null means success and any other text is the
 * error message. Export streams settings, products with their barcodes, and invoices with their
 * items into JSON through writeData. Restore unpacks only permitted entries into a cache folder,
 * checks the manifest, parses data.json fully into memory, and then apply replaces every table in
 * one transaction before swapping images and settings.
 */
package com.ralvinix.sandouqi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * نسخ احتياطي واستعادة كاملة (ZIP فيه data.json + img/). بلا مكتبات خارجية.
 * يعمل في خيط خلفي.
 */
public final class Backup {
    /**
     * Only static methods are used, so no instance is ever created.
     */
    private Backup() {}

    /**
     * Written into the manifest on export; restore only checks that the manifest text contains
     * this marker, not that it parses as JSON.
     */
    private static final String FORMAT = "sandouqi-backup";
    /**
     * 40L << 20 is 40 × 1,048,576 = 41,943,040 bytes, counted from the decompressed bytes actually
     * read for one entry rather than from the size the entry declares.
     */
    private static final long MAX_ENTRY = 40L << 20;        // 40MB لكل ملف داخل الأرشيف
    /**
     * 400L << 20 is 419,430,400 bytes, summed across every extracted entry of one restore.
     */
    private static final long MAX_TOTAL = 400L << 20;
    /**
     * Bound to the main looper so Done callbacks run on the UI thread, even though the work runs
     * on a background thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Receives null on success, otherwise a user-facing message.
     */
    public interface Done { void done(String error); }

    /**
     * Hops to the main thread; cb is called directly, so callers must pass a non-null callback.
     */
    private static void post(final Done cb, final String err) {
        MAIN.post(new Runnable() { @Override public void run() { cb.done(err); } });
    }

    /**
     * Entry order is manifest, then data, then images; any Throwable, including out-of-memory, is
     * turned into an error message instead of crashing the worker thread.
     */
    public static void export(final MainActivity a, final Uri out, final Done cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                try {
                    OutputStream os = a.getContentResolver().openOutputStream(out);
                    if (os == null) throw new IOException("تعذّر فتح الملف للكتابة");
                    // Closing this zip in the finally also closes the stream opened from the
                    // content resolver.
                    ZipOutputStream z = new ZipOutputStream(new BufferedOutputStream(os));
                    try {
                        z.putNextEntry(new ZipEntry("manifest.json"));
                        // Built by concatenation; FORMAT holds no quote characters, so the result
                        // is valid JSON, and created is epoch milliseconds.
                        z.write(("{\"format\":\"" + FORMAT + "\",\"version\":1,\"created\":"
                                + System.currentTimeMillis() + "}").getBytes("UTF-8"));
                        z.closeEntry();

                        z.putNextEntry(new ZipEntry("data.json"));
                        // This writer is never closed, because closing it would close the whole
                        // zip stream instead of just this entry.
                        JsonWriter jw = new JsonWriter(new OutputStreamWriter(z, "UTF-8"));
                        writeData(a, jw);
                        // Pushes characters still buffered in the writer into the data.json entry;
                        // without it they could land in the next entry or be lost.
                        jw.flush();
                        z.closeEntry();

                        File dir = UI.imgDir(a);
                        // listFiles returns null when the folder is missing or unreadable, and
                        // then the backup simply has no images.
                        File[] imgs = dir.listFiles();
                        if (imgs != null) {
                            for (File f : imgs) {
                                // Subfolders are skipped, so only flat file names go under img/,
                                // matching what restore accepts.
                                if (!f.isFile()) continue;
                                z.putNextEntry(new ZipEntry("img/" + f.getName()));
                                FileInputStream fis = new FileInputStream(f);
                                try {
                                    byte[] buf = new byte[16384];
                                    int n;
                                    while ((n = fis.read(buf)) > 0) z.write(buf, 0, n);
                                } finally {
                                    fis.close();
                                }
                                z.closeEntry();
                            }
                        }
                        // Writes the central directory inside the try so its failures are
                        // reported; the close below is still needed to release the stream.
                        z.finish();
                    } finally {
                        z.close();
                    }
                } catch (Throwable t) {
                    err = String.valueOf(t.getMessage());
                    // Detects a full disk either from the errno name or from "no space" in any
                    // letter case, e.g. "No space left on device".
                    if (err.contains("ENOSPC") || err.toLowerCase().contains("no space"))
                        err = "نفدت مساحة التخزين.";
                }
                post(cb, err);
            }
        }).start();
    }

    /**
     * Produces {"settings":{...},"products":[...],"invoices":[...]}, running one extra query per
     * product for its barcodes and one per invoice for its items; each cursor is closed in a
     * finally even if writing fails.
     */
    private static void writeData(MainActivity a, JsonWriter jw) throws IOException {
        SQLiteDatabase db = Db.get(a).raw();
        jw.beginObject();
        jw.name("settings").beginObject();
        jw.name("shop_name").value(Prefs.shopName());
        jw.name("shop_phone").value(Prefs.shopPhone());
        jw.name("shop_addr").value(Prefs.shopAddr());
        jw.name("currency").value(Prefs.currency());
        jw.endObject();

        jw.name("products").beginArray();
        // Ordering by id keeps the output stable between backups of the same data.
        Cursor c = db.rawQuery("SELECT id,name,price_c,quick,image,created_at FROM products ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                jw.beginObject();
                long pid = c.getLong(0);
                jw.name("id").value(pid);
                jw.name("name").value(c.getString(1));
                jw.name("price_c").value(c.getLong(2));
                jw.name("quick").value(c.getInt(3));
                // A null image is written as JSON null, which str reads back as null on restore.
                jw.name("image").value(c.isNull(4) ? null : c.getString(4));
                jw.name("created_at").value(c.getLong(5));
                jw.name("codes").beginArray();
                // Rowid order preserves the order the codes were added, and restore reinserts them
                // in that order.
                Cursor bc = db.rawQuery("SELECT code FROM barcodes WHERE product_id=? ORDER BY rowid",
                        new String[]{String.valueOf(pid)});
                try {
                    while (bc.moveToNext()) jw.value(bc.getString(0));
                } finally {
                    bc.close();
                }
                jw.endArray();
                jw.endObject();
            }
        } finally {
            c.close();
        }
        jw.endArray();

        jw.name("invoices").beginArray();
        Cursor iv = db.rawQuery("SELECT id,seq,created_at,disc_type,disc_val,subtotal_c,discount_c,total_c,paid_c,change_c,status FROM invoices ORDER BY id", null);
        try {
            while (iv.moveToNext()) {
                jw.beginObject();
                long iid = iv.getLong(0);
                jw.name("id").value(iid);
                // A null seq is written as 0; apply turns any seq of 0 or less back into NULL, so
                // the value survives a round trip.
                jw.name("seq").value(iv.isNull(1) ? 0 : iv.getLong(1));
                jw.name("created_at").value(iv.getLong(2));
                jw.name("disc_type").value(iv.getInt(3));
                jw.name("disc_val").value(iv.getLong(4));
                jw.name("subtotal_c").value(iv.getLong(5));
                jw.name("discount_c").value(iv.getLong(6));
                jw.name("total_c").value(iv.getLong(7));
                jw.name("paid_c").value(iv.getLong(8));
                jw.name("change_c").value(iv.getLong(9));
                jw.name("status").value(iv.getInt(10));
                jw.name("items").beginArray();
                // Position then id fixes line order; apply renumbers positions from 0 in this
                // order, so stored positions 2, 5, 9 come back as 0, 1, 2.
                Cursor it = db.rawQuery("SELECT product_id,name,price_c,qty_m FROM invoice_items WHERE invoice_id=? ORDER BY position, id",
                        new String[]{String.valueOf(iid)});
                try {
                    while (it.moveToNext()) {
                        jw.beginObject();
                        // A null product_id becomes 0 here, and apply stores any value of 0 or
                        // less as NULL again.
                        jw.name("product_id").value(it.isNull(0) ? 0 : it.getLong(0));
                        jw.name("name").value(it.getString(1));
                        jw.name("price_c").value(it.getLong(2));
                        jw.name("qty_m").value(it.getLong(3));
                        jw.endObject();
                    }
                } finally {
                    it.close();
                }
                jw.endArray();
                jw.endObject();
            }
        } finally {
            iv.close();
        }
        jw.endArray();
        jw.endObject();
    }

    // ======== الاستعادة ========

    private static final class PData {
        /**
         * Mirrors one product object of data.json; a missing key leaves the field at 0 or null for
         * parseProduct to validate.
         */
        long id; String name; long priceC; int quick; String image; long createdAt;
        List<String> codes = new ArrayList<String>();
    }

    private static final class IData {
        long id; long seq; long createdAt; int discType; long discVal;
        long subtotalC; long discountC; long totalC; long paidC; long changeC; int status;
        /**
         * Invoice lines reuse Db.Line, filled with productId, name, priceC and qtyM by
         * parseInvoice.
         */
        List<Db.Line> lines = new ArrayList<Db.Line>();
    }

    /**
     * Holds the whole parsed backup, so a parse error is found before the database is touched;
     * null settings mean the key was absent.
     */
    private static final class Loaded {
        String shop, phone, addr, currency;
        List<PData> products = new ArrayList<PData>();
        List<IData> invoices = new ArrayList<IData>();
    }

    /**
     * Extracts to a temporary folder, validates, parses, then applies; the database is only
     * changed after every entry was read and the JSON parsed without error.
     */
    public static void restore(final MainActivity a, final Uri in, final Done cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                // A fixed name under the cache folder, cleared first in case an earlier run left
                // files behind.
                File tmp = new File(a.getCacheDir(), "restore_tmp");
                try {
                    deleteTree(tmp);
                    tmp.mkdirs();
                    File dataFile = new File(tmp, "data.json");
                    // Created even when the backup has no images, so apply always finds a folder
                    // to list.
                    File img = new File(tmp, "img"); img.mkdirs();

                    InputStream is = a.getContentResolver().openInputStream(in);
                    if (is == null) throw new IOException("تعذّر فتح الملف");
                    ZipInputStream z = new ZipInputStream(new BufferedInputStream(is));
                    // seen means a manifest carrying FORMAT was found, and hasData means data.json
                    // was extracted; both are required after the loop, in whatever order the
                    // entries appear.
                    boolean seen = false, hasData = false;
                    long total = 0;
                    try {
                        ZipEntry e;
                        while ((e = z.getNextEntry()) != null) {
                            String name = e.getName();
                            // Skips folders and any name with "..", a leading slash or a
                            // backslash, so every extracted file stays inside the temporary
                            // folder.
                            if (e.isDirectory() || name.contains("..") || name.startsWith("/") || name.contains("\\"))
                                continue;
                            File dst = null;
                            // Only three kinds of entry are kept; image names must be one flat
                            // segment of letters, digits, dot, underscore or hyphen, so
                            // "img/a/b.png" is ignored because of its slash.
                            if (name.equals("manifest.json")) dst = new File(tmp, "manifest.json");
                            else if (name.equals("data.json")) dst = dataFile;
                            else if (name.startsWith("img/") && name.substring(4).matches("[A-Za-z0-9._-]+"))
                                dst = new File(img, name.substring(4));
                            // Entries that are not kept are never read; getNextEntry skips past
                            // their bytes.
                            if (dst == null) continue;
                            FileOutputStream fos = new FileOutputStream(dst);
                            try {
                                byte[] buf = new byte[16384];
                                int n;
                                long per = 0;
                                // z.read returns only the current entry's bytes and ends at its
                                // boundary.
                                while ((n = z.read(buf)) > 0) {
                                    per += n; total += n;
                                    // Checked before each chunk is written; e.g. eleven 38 MB
                                    // images each pass the per-entry limit, but the running total
                                    // passes 400 MB during the eleventh, and the restore fails.
                                    if (per > MAX_ENTRY || total > MAX_TOTAL)
                                        throw new IOException("الملف كبير جداً أو غير سليم");
                                    fos.write(buf, 0, n);
                                }
                            } finally {
                                fos.close();
                            }
                            // The manifest is checked as soon as it is extracted, so a foreign
                            // archive stops there; a second data.json entry would overwrite the
                            // first.
                            if (name.equals("manifest.json")) {
                                if (!readAll(dst).contains(FORMAT))
                                    throw new IOException("ليس ملف نسخة احتياطية من «صندوقي».");
                                seen = true;
                            }
                            if (name.equals("data.json")) hasData = true;
                        }
                    } finally {
                        z.close();
                    }
                    if (!seen || !hasData)
                        throw new IOException("ليس ملف نسخة احتياطية من «صندوقي».");

                    // Parsing happens fully before apply, so malformed JSON or invalid rows leave
                    // the current data untouched.
                    Loaded d = parse(dataFile);
                    apply(a, d, img);
                } catch (Throwable t) {
                    // A Throwable without a message yields the text "null", which is swapped for
                    // the generic corrupt-file message below.
                    err = String.valueOf(t.getMessage());
                    if (err.contains("ENOSPC") || err.toLowerCase().contains("no space"))
                        err = "نفدت مساحة التخزين.";
                    else if (err.equals("null")) err = "الملف تالف أو غير صالح.";
                } finally {
                    // Runs on success and failure alike; on success apply has already moved the
                    // images out.
                    deleteTree(tmp);
                }
                post(cb, err);
            }
        }).start();
    }

    /**
     * Reads the whole file into memory as UTF-8; here it is only used for the manifest, whose size
     * MAX_ENTRY already bounds.
     */
    private static String readAll(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } finally {
            fis.close();
        }
    }

    /**
     * Deletes children before their parent, since a folder is only removed once it is empty; a
     * null or missing path does nothing, and delete failures are ignored.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        f.delete();
    }

    /**
     * Maps JSON null to Java null; Android's nextString also returns a number token as its text.
     */
    private static String str(JsonReader r) throws IOException {
        if (r.peek() == JsonToken.NULL) { r.nextNull(); return null; }
        return r.nextString();
    }

    /**
     * Unknown top-level keys are skipped; an absent products or invoices section leaves an empty
     * list, and apply then clears that table.
     */
    private static Loaded parse(File f) throws IOException {
        Loaded d = new Loaded();
        JsonReader r = new JsonReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(f)), "UTF-8"));
        try {
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                if (key.equals("settings")) {
                    r.beginObject();
                    while (r.hasNext()) {
                        // Key and value are read together, so every settings value must be a
                        // string, a number or null; an object or array there throws.
                        String k2 = r.nextName(), v = str(r);
                        if (k2.equals("shop_name")) d.shop = v;
                        else if (k2.equals("shop_phone")) d.phone = v;
                        else if (k2.equals("shop_addr")) d.addr = v;
                        else if (k2.equals("currency")) d.currency = v;
                    }
                    r.endObject();
                } else if (key.equals("products")) {
                    r.beginArray();
                    while (r.hasNext()) d.products.add(parseProduct(r));
                    r.endArray();
                } else if (key.equals("invoices")) {
                    r.beginArray();
                    while (r.hasNext()) d.invoices.add(parseInvoice(r));
                    r.endArray();
                } else r.skipValue();
            }
            r.endObject();
        } finally {
            r.close();
        }
        return d;
    }

    /**
     * Fields are read in any order and unknown keys skipped; validation runs only after the
     * closing brace, e.g. a missing id stays 0 and fails the check.
     */
    private static PData parseProduct(JsonReader r) throws IOException {
        PData p = new PData();
        r.beginObject();
        while (r.hasNext()) {
            String k = r.nextName();
            if (k.equals("id")) p.id = r.nextLong();
            else if (k.equals("name")) p.name = str(r);
            else if (k.equals("price_c")) p.priceC = r.nextLong();
            else if (k.equals("quick")) p.quick = r.nextInt();
            else if (k.equals("image")) p.image = str(r);
            else if (k.equals("created_at")) p.createdAt = r.nextLong();
            else if (k.equals("codes")) {
                r.beginArray();
                while (r.hasNext()) {
                    String v = str(r);
                    // Null or empty codes are dropped instead of failing the product.
                    if (v != null && !v.isEmpty()) p.codes.add(v);
                }
                r.endArray();
            } else r.skipValue();
        }
        r.endObject();
        // Any single invalid product aborts the whole restore, because the exception propagates
        // through parse.
        if (p.id <= 0 || p.name == null || p.name.trim().isEmpty() || p.priceC < 0)
            throw new IOException("بيانات منتجات غير صالحة في الملف");
        // An image name that is not one flat segment is cleared rather than rejected, so the
        // product loads without a picture.
        if (p.image != null && !p.image.matches("[A-Za-z0-9._-]+")) p.image = null;
        return p;
    }

    /**
     * Reads invoice fields in any order; each line is validated as soon as its object closes, and
     * the invoice itself after its own closing brace.
     */
    private static IData parseInvoice(JsonReader r) throws IOException {
        IData v = new IData();
        r.beginObject();
        while (r.hasNext()) {
            String k = r.nextName();
            if (k.equals("id")) v.id = r.nextLong();
            else if (k.equals("seq")) v.seq = r.nextLong();
            else if (k.equals("created_at")) v.createdAt = r.nextLong();
            else if (k.equals("disc_type")) v.discType = r.nextInt();
            else if (k.equals("disc_val")) v.discVal = r.nextLong();
            else if (k.equals("subtotal_c")) v.subtotalC = r.nextLong();
            else if (k.equals("discount_c")) v.discountC = r.nextLong();
            else if (k.equals("total_c")) v.totalC = r.nextLong();
            else if (k.equals("paid_c")) v.paidC = r.nextLong();
            else if (k.equals("change_c")) v.changeC = r.nextLong();
            else if (k.equals("status")) v.status = r.nextInt();
            else if (k.equals("items")) {
                r.beginArray();
                while (r.hasNext()) {
                    Db.Line ln = new Db.Line();
                    r.beginObject();
                    while (r.hasNext()) {
                        String k2 = r.nextName();
                        if (k2.equals("product_id")) ln.productId = r.nextLong();
                        else if (k2.equals("name")) ln.name = str(r);
                        else if (k2.equals("price_c")) ln.priceC = r.nextLong();
                        else if (k2.equals("qty_m")) ln.qtyM = r.nextLong();
                        else r.skipValue();
                    }
                    r.endObject();
                    // A line needs a name, a price of 0 or more and a qty_m above 0, e.g. a line
                    // with qty_m 0 fails the restore.
                    if (ln.name == null || ln.priceC < 0 || ln.qtyM <= 0)
                        throw new IOException("بيانات فواتير غير صالحة في الملف");
                    v.lines.add(ln);
                }
                r.endArray();
            } else r.skipValue();
        }
        r.endObject();
        // Only the known statuses, CUR to CANCELLED, are accepted.
        if (v.id <= 0 || v.status < Db.CUR || v.status > Db.CANCELLED)
            throw new IOException("بيانات فواتير غير صالحة في الملف");
        return v;
    }

    /**
     * Deletes dependent rows first (items, invoices, barcodes, products), then inserts everything
     * with its original ids; insertOrThrow on a duplicate id throws before
     * setTransactionSuccessful, so the whole replacement rolls back.
     */
    private static void apply(MainActivity a, Loaded d, File img) throws IOException {
        SQLiteDatabase db = Db.get(a).raw();
        db.beginTransaction();
        try {
            db.delete("invoice_items", null, null);
            db.delete("invoices", null, null);
            db.delete("barcodes", null, null);
            db.delete("products", null, null);

            for (PData p : d.products) {
                ContentValues cv = new ContentValues();
                cv.put("id", p.id);
                cv.put("name", p.name);
                // name_norm is not in the backup and is recomputed from the name with Money.norm.
                cv.put("name_norm", Money.norm(p.name));
                cv.put("price_c", p.priceC);
                // Any non-zero quick value is stored as 1.
                cv.put("quick", p.quick != 0 ? 1 : 0);
                if (p.image == null) cv.putNull("image"); else cv.put("image", p.image);
                cv.put("created_at", p.createdAt);
                db.insertOrThrow("products", null, cv);
                for (String code : p.codes) {
                    ContentValues bcv = new ContentValues();
                    bcv.put("code", code);
                    bcv.put("product_id", p.id);
                    // If the table rejects this barcode row, it is skipped instead of aborting the
                    // restore.
                    db.insertWithOnConflict("barcodes", null, bcv, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            for (IData iv : d.invoices) {
                ContentValues cv = new ContentValues();
                cv.put("id", iv.id);
                // 0 or less means the invoice had no seq, so NULL is stored.
                if (iv.seq > 0) cv.put("seq", iv.seq); else cv.putNull("seq");
                cv.put("created_at", iv.createdAt);
                cv.put("disc_type", iv.discType);
                cv.put("disc_val", iv.discVal);
                cv.put("subtotal_c", iv.subtotalC);
                cv.put("discount_c", iv.discountC);
                cv.put("total_c", iv.totalC);
                cv.put("paid_c", iv.paidC);
                cv.put("change_c", iv.changeC);
                cv.put("status", iv.status);
                db.insertOrThrow("invoices", null, cv);
                // Positions are rebuilt from the file's line order, starting at 0 for each
                // invoice.
                int pos = 0;
                for (Db.Line ln : iv.lines) {
                    ContentValues lcv = new ContentValues();
                    lcv.put("invoice_id", iv.id);
                    if (ln.productId > 0) lcv.put("product_id", ln.productId); else lcv.putNull("product_id");
                    lcv.put("name", ln.name);
                    lcv.put("price_c", ln.priceC);
                    lcv.put("qty_m", ln.qtyM);
                    lcv.put("position", pos++);
                    db.insertOrThrow("invoice_items", null, lcv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful this rolls back, and the exception then skips the
            // image and settings steps below.
            db.endTransaction();
        }

        // الصور: بعد نجاح المعاملة فقط.
        File dir = UI.imgDir(a);
        // Current images are deleted only after the database commit succeeded; delete results are
        // not checked.
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) f.delete();
        File[] in = img.listFiles();
        // Moves each extracted image into the live folder by rename; anything left behind is
        // removed with the temporary tree afterwards.
        if (in != null) for (File f : in) f.renameTo(new File(dir, f.getName()));
        UI.dropImage(null);

        // Only settings present in the backup are overwritten; absent keys keep their current
        // values.
        if (d.shop != null) Prefs.setShopName(d.shop);
        if (d.phone != null) Prefs.setShopPhone(d.phone);
        if (d.addr != null) Prefs.setShopAddr(d.addr);
        if (d.currency != null) Prefs.setCurrency(d.currency);
    }
}
