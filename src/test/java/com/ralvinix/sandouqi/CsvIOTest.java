/*
 * Checks CsvIO's parser and quoting directly, then runs importFile on files written to the cache
 * dir and inspects the report its callback delivers. importText writes each input to a fresh file,
 * waits until the callback has added a report, and returns it as err, added, updated, rows and
 * note.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** CSV quoting, delimiter and header detection, encodings and row errors. */
public class CsvIOTest extends AppTestBase {

    @Test
    public void parseHandlesQuotesNewlinesAndSniffedDelimiters() {
        // A quoted field may hold commas, doubled quotes and a newline, and CRLF ends a row; here
        // the comma is the delimiter.
        List<String[]> rows = CsvIO.parse("a,\"b, \"\"c\"\"\nd\",e\r\nf,g,h");
        assertArrayEquals(new String[]{"a", "b, \"c\"\nd", "e"}, rows.get(0));
        assertArrayEquals(new String[]{"f", "g", "h"}, rows.get(1));
        // With a semicolon present it becomes the delimiter, so the quoted x,y and the decimal 2,5
        // stay whole; with a tab present the tab wins over the semicolon.
        assertArrayEquals(new String[]{"1", "x,y", "2,5"}, CsvIO.parse("1;\"x,y\";2,5\n").get(0));
        assertArrayEquals(new String[]{"1", "x;y", "2"}, CsvIO.parse("1\tx;y\t2").get(0));
        // quote adds quotes only to a field holding a quote or a comma, and doubles the quotes
        // inside.
        assertEquals("\"say \"\"hi\"\"\"", CsvIO.quote("say \"hi\""));
        assertEquals("\"a,b\"", CsvIO.quote("a,b"));
        assertEquals("plain", CsvIO.quote("plain"));
    }

    private final List<Object[]> reports = new ArrayList<>();

    private Object[] importText(byte[] bytes) throws Exception {
        // The name comes from the report count, so each call writes a new file.
        File f = new File(act.getCacheDir(), "t" + reports.size() + ".csv");
        Files.write(f.toPath(), bytes);
        int n = reports.size();
        CsvIO.importFile(act, Uri.fromFile(f), (err, added, updated, rows, note) ->
                reports.add(new Object[]{err, added, updated, rows, note}));
        // The wait is for the list to grow past its size before the call, which is the index of
        // this call's report.
        waitUntil(() -> reports.size() > n);
        return reports.get(n);
    }

    @Test
    public void importKeepsAHeaderlessFirstRowAndListsBadRows() throws Exception {
        start();
        String long201 = new String(new char[201]).replace('\0', 'x');
        Object[] r = importText(("6111000000014,زيت,350\n"
                + "6222000000012,,90\n"
                + "6333000000010," + long201 + ",1\n"
                + "12 34,سكر,5\n"
                + "6444,ناقص\n"
                + "\n"
                + ",خبز,15\n").getBytes("UTF-8"));
        assertNull(r[0]);
        assertEquals(2, r[1]);
        // Line numbers count from the file's first line. A 201-character name is too long, and a
        // code with a space is refused.
        assertEquals(List.of("السطر 2: اسم فارغ", "السطر 3: اسم طويل جداً",
                "السطر 4: كودبار غير صالح", "السطر 5: أعمدة ناقصة"), r[3]);
        assertNull(r[4]);
        assertEquals(35000, db.findByCode("6111000000014").priceC);
    }

    @Test
    public void importReadsWindows1256AndRefusesFilesItCannotUse() throws Exception {
        start();
        // The Arabic header is recognised in a Windows-1256 file, so one product is added and the
        // note names the encoding.
        Object[] r = importText("باركود,اسم,سعر\n6111000000014,قهوة,500\n"
                .getBytes(Charset.forName("windows-1256")));
        assertEquals(1, r[1]);
        assertEquals("قهوة", db.findByCode("6111000000014").name);
        assertEquals(true, ((String) r[4]).contains("Windows-1256"));
        // The empty file and the two-column file each end with an error text and add nothing, so
        // the final count stays at one.
        assertEquals("الملف فارغ.", importText(new byte[0])[0]);
        assertEquals("الأعمدة غير صحيحة. المطلوب ثلاثة أعمدة بالترتيب: كودبار، اسم، سعر.",
                importText("كود,اسم\n1,أ\n".getBytes("UTF-8"))[0]);
        assertEquals(1, db.productCount());
    }
}
