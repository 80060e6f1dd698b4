/*
 * Moves products between the database and CSV files chosen by content URI. Each transfer runs on a
 * new background thread and reports its outcome through a callback posted to the main thread via
 * MAIN. Export reads the database in pages of 1000 and writes a UTF-8 BOM, a header and one row
 * per barcode. Import reads the whole file through readBytes, decodes it as strict UTF-8 or else
 * Windows-1256, splits it with parse (whose delimiter comes from detectDelim), checks each row and
 * upserts by barcode inside one SQLite transaction. Bad rows are collected and skipped, while a
 * failed save rolls back the whole import.
 */
package com.ralvinix.sandouqi;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

/** Import and export products as CSV. */
public final class CsvIO {
    /**
     * The class has only static members, so instances are never needed.
     */
    private CsvIO() {}

    /** Refuse files larger than this. */
    private static final long MAX_BYTES = 25L * 1024 * 1024;

    /**
     * Both worker threads post their callbacks through this handler, so every done callback runs
     * on the UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * error is null on success, and count is the number of data rows written, not counting the
     * header.
     */
    public interface ExportDone { void done(String error, int count); }
    /**
     * rowErrors holds one message per skipped row, and notice is non-null only when the
     * Windows-1256 fallback was used.
     */
    public interface ImportDone { void done(String error, int added, int updated, List<String> rowErrors, String notice); }

    /**
     * A field is wrapped in quotes, with inner quotes doubled, only when it holds a comma, quote,
     * CR or LF, so the text He said "hi" becomes "He said ""hi""". A null field becomes an empty
     * field.
     */
    static String quote(String s) {
        if (s == null) return "";
        if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    public static void export(final MainActivity act, final Uri uri, final ExportDone done) {
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                int count = 0;
                try {
                    OutputStream out = act.getContentResolver().openOutputStream(uri);
                    if (out == null) throw new IOException("تعذّر فتح الملف للكتابة");
                    try {
                        // UTF-8 BOM.
                        out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                        // A product with several codes exports one row per code.
                        out.write("barcode,name,price\r\n".getBytes("UTF-8"));
                        Db db = Db.get(act);
                        int offset = 0;
                        while (true) {
                            // Paging uses a limit of 1000 and moves the offset by the rows
                            // returned. For 2500 products the pages hold 1000, 1000 and 500 rows,
                            // then an empty page ends the loop.
                            List<Db.Product> page = db.search("", 1000, offset);
                            if (page.isEmpty()) break;
                            StringBuilder sb = new StringBuilder();
                            for (Db.Product p : page) {
                                if (p.codes.isEmpty()) {
                                    // A product with no codes keeps the three-column shape with an
                                    // empty first field, so re-importing it creates a product
                                    // without a code.
                                    sb.append(',').append(quote(p.name)).append(',')
                                      .append(Money.input(p.priceC)).append("\r\n");
                                    count++;
                                } else {
                                    for (String c : p.codes) {
                                        sb.append(quote(c)).append(',').append(quote(p.name))
                                          .append(',').append(Money.input(p.priceC)).append("\r\n");
                                        count++;
                                    }
                                }
                            }
                            out.write(sb.toString().getBytes("UTF-8"));
                            offset += page.size();
                        }
                        out.flush();
                    } finally { out.close(); }
                } catch (Throwable t) {
                    // String.valueOf turns a null message into the text "null". A message
                    // containing ENOSPC is replaced with a storage-full message.
                    err = String.valueOf(t.getMessage());
                    if (err.contains("ENOSPC")) err = "نفدت مساحة التخزين.";
                }
                final String fe = err; final int fc = count;
                MAIN.post(new Runnable() { public void run() { done.done(fe, fc); } });
            }
        }).start();
    }

    public static void importFile(final MainActivity act, final Uri uri, final ImportDone done) {
        new Thread(new Runnable() {
            public void run() {
                String err = null; int added = 0, updated = 0;
                String notice = null;
                List<String> errs = new ArrayList<String>();
                try {
                    // The whole file is buffered in memory, capped by readBytes.
                    byte[] bytes = readBytes(act, uri);
                    String text;
                    try {
                        // Strict UTF-8 first
                        text = Charset.forName("UTF-8").newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString();
                    } catch (CharacterCodingException e) {
                        // Not valid UTF-8: fall back to Windows-1256
                        text = new String(bytes, Charset.forName("windows-1256"));
                        // The REPORT actions make invalid bytes throw instead of being replaced,
                        // and that exception is the only path to this fallback and notice.
                        notice = "الملف ليس بترميز UTF-8؛ قُرئ بترميز Windows-1256 (عربي). تحقّق من الأسماء.";
                    }
                    // Files from export start with a BOM, which is dropped here so it does not
                    // stick to the first barcode.
                    if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
                    List<String[]> rows = parse(text);
                    if (rows.isEmpty()) throw new IOException("الملف فارغ.");
                    // Header detection without swallowing a real first row:
                    // skip it when it has fewer than three columns or its
                    // 3rd column is not a price.
                    int start = 0;
                    String[] first = rows.get(0);
                    if (first.length < 3 || Money.parseAmount(first[2]) < 0) start = 1;
                    // Guard against files with the wrong column shape being
                    // silently misread as names/prices.
                    int usable = 0;
                    // Rows after the header are counted only when they have at least three
                    // columns, and a file with none is rejected before any database work.
                    for (int k = start; k < rows.size(); k++) if (rows.get(k).length >= 3) usable++;
                    if (usable == 0) throw new IOException("الأعمدة غير صحيحة. المطلوب ثلاثة أعمدة بالترتيب: كودبار، اسم، سعر.");
                    Db db = Db.get(act);
                    // One transaction for the whole import: a failure midway
                    // rolls everything back.
                    SQLiteDatabase raw = db.raw();
                    raw.beginTransaction();
                    try {
                        for (int i = start; i < rows.size(); i++) {
                            String[] r = rows.get(i);
                            // A blank line parses as a single empty field and is skipped without
                            // an error.
                            if (r.length == 1 && r[0].trim().isEmpty()) continue;
                            String problem = null;
                            if (r.length < 3) problem = "أعمدة ناقصة";
                            // A missing price column gives -1, so the row would also fail the
                            // price check, but the column-count problem is reported first.
                            String bc = r.length > 0 ? Money.digits(r[0]).trim() : "";
                            String nm = r.length > 1 ? r[1].trim() : "";
                            long price = r.length > 2 ? Money.parseAmount(r[2]) : -1;
                            // Each check runs only while problem is still null, so only the first
                            // problem is reported. This also keeps r[2] in the price message in
                            // range, because short rows were caught earlier.
                            if (problem == null && nm.isEmpty()) problem = "اسم فارغ";
                            if (problem == null && nm.length() > 200) problem = "اسم طويل جداً";
                            // Reject negative or oversized prices.
                            if (problem == null && (price < 0 || price > Money.MAX_PRICE_C))
                                problem = "سعر غير صالح (" + r[2].trim() + ")";
                            // An empty barcode is allowed, but a barcode longer than 64 characters
                            // or containing whitespace is rejected.
                            if (problem == null && !bc.isEmpty() && (bc.length() > 64 || bc.matches(".*\\s.*")))
                                problem = "كودبار غير صالح";
                            // The row number is i + 1 over parsed records, header included, so a
                            // quoted field with line breaks makes it differ from the physical
                            // line.
                            if (problem != null) { errs.add("السطر " + (i + 1) + ": " + problem); continue; }
                            // A row whose barcode matches an existing product updates that
                            // product's name and price and keeps its other codes. A row without a
                            // barcode always creates a new product.
                            Db.Product existing = bc.isEmpty() ? null : db.findByCode(bc);
                            boolean isNew = (existing == null);
                            if (isNew) { existing = new Db.Product(); if (!bc.isEmpty()) existing.codes.add(bc); }
                            existing.name = nm; existing.priceC = price;
                            String saveErr = db.saveProduct(existing);
                            // Throwing here skips setTransactionSuccessful, so endTransaction
                            // rolls back every row saved so far.
                            if (saveErr != null) throw new IOException(saveErr);
                            if (isNew) added++; else updated++;
                        }
                        raw.setTransactionSuccessful();
                    } finally { raw.endTransaction(); }
                } catch (Throwable t) { err = String.valueOf(t.getMessage()); }
                final String fe = err; final int fa = added, fu = updated; final String fn = notice;
                MAIN.post(new Runnable() { public void run() { done.done(fe, fa, fu, errs, fn); } });
            }
        }).start();
    }

    /**
     * The file is read in 16 KiB chunks, and reading stops with an error as soon as the running
     * total passes MAX_BYTES, so an oversized file is never fully buffered. The stream is closed
     * in every case.
     */
    static byte[] readBytes(MainActivity act, Uri uri) throws IOException {
        InputStream in = act.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("تعذّر فتح الملف");
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n; long total = 0;
            while ((n = in.read(b)) > 0) {
                total += n;
                if (total > MAX_BYTES) throw new IOException("الملف كبير جداً (الحد 25 ميغابايت).");
                bos.write(b, 0, n);
            }
            return bos.toByteArray();
        } finally { in.close(); }
    }

    /** RFC-4180-ish parser supporting quotes, doubled quotes, and embedded newlines. */
    static List<String[]> parse(String text) {
        // Sniff the delimiter from the first line (outside quotes) so semicolon/
        // tab-separated files parse too.
        char d = detectDelim(text);
        List<String[]> rows = new ArrayList<String[]>();
        List<String> cur = new ArrayList<String>();
        StringBuilder f = new StringBuilder();
        // inQ marks being inside quotes, f collects the current field and cur collects the fields
        // of the current record.
        boolean inQ = false; int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (inQ) {
                if (c == '"') {
                    // Inside quotes, "" adds one literal quote and a lone quote ends quoting, so
                    // the field "a""b" yields a"b.
                    if (i + 1 < n && text.charAt(i + 1) == '"') { f.append('"'); i += 2; }
                    else { inQ = false; i++; }
                } else { f.append(c); i++; }
            } else {
                // A quote opens quoting wherever it appears in a field, not only at its start.
                if (c == '"') { inQ = true; i++; }
                else if (c == d) { cur.add(f.toString()); f.setLength(0); i++; }
                else if (c == '\n' || c == '\r') {
                    // CR, LF or CRLF each end a record, and CRLF is consumed as one break, so
                    // Windows line endings add no empty rows.
                    cur.add(f.toString()); f.setLength(0); rows.add(cur.toArray(new String[0])); cur = new ArrayList<String>();
                    i++; if (c == '\r' && i < n && text.charAt(i) == '\n') i++;
                } else { f.append(c); i++; }
            }
        }
        // A last record without a trailing newline is flushed here. Text ending in a newline adds
        // no extra row, and empty text gives no rows.
        if (f.length() > 0 || !cur.isEmpty()) { cur.add(f.toString()); rows.add(cur.toArray(new String[0])); }
        return rows;
    }

    /**
     * The function counts commas, semicolons and tabs outside quotes up to the first LF. Only a
     * strictly higher count replaces the current best, so ties and a line with none give a comma.
     * For a;b;c,d it counts two semicolons against one comma and returns ';'.
     */
    private static char detectDelim(String text) {
        int c = 0, s = 0, t = 0; boolean inQ = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') inQ = !inQ;
            else if (!inQ) {
                if (ch == '\n') break;
                if (ch == ',') c++; else if (ch == ';') s++; else if (ch == '\t') t++;
            }
        }
        char[] ds = {',', ';', '\t'}; int[] cs = {c, s, t}; int best = 0;
        for (int i = 1; i < 3; i++) if (cs[i] > cs[best]) best = i;
        return ds[best];
    }
}
