/*
 * Stores products, their barcodes and sales invoices in one SQLite database reached through a
 * single shared helper. Product queries select the same five columns, turn each row into a Product
 * with readProduct, then fill all codes with one batched barcode query; saveProduct rewrites a
 * product and its whole barcode set in one transaction. Invoices move through the statuses CUR,
 * HELD, PAID and CANCELLED: the till works on a CUR row, hold and pay archive it and insert a
 * fresh CUR row, and restoreHeld swaps a held invoice back in. Write methods returning String give
 * null on success or a user-facing message.
 */
package com.ralvinix.sandouqi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** قاعدة SQLite: الأصناف والكوديات والفواتير. */
public final class Db extends SQLiteOpenHelper {

    /**
     * With the version fixed at 1, onUpgrade only runs once this number is raised.
     */
    private Db(Context ctx) { super(ctx, "sandouqi.db", null, 1); }

    /**
     * The one helper shared by every caller; get creates it lazily under the class lock.
     */
    private static Db inst;
    public static synchronized Db get(Context ctx) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to a shorter-lived context such as an activity.
        if (inst == null) inst = new Db(ctx.getApplicationContext());
        return inst;
    }

    /**
     * SQLite leaves foreign keys off per connection, so they are enabled on every open; without
     * this the ON DELETE CASCADE clauses would not remove barcodes with their product or items
     * with their invoice.
     */
    @Override public void onConfigure(SQLiteDatabase d) { d.setForeignKeyConstraintsEnabled(true); }

    @Override public void onCreate(SQLiteDatabase d) {
        // name_norm holds Money.norm(name) and is what search matches and all product listings
        // sort on; the CHECK rejects a negative price_c.
        d.execSQL("CREATE TABLE products(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, name_norm TEXT NOT NULL, " +
                "price_c INTEGER NOT NULL CHECK(price_c>=0), quick INTEGER NOT NULL DEFAULT 0, " +
                "image TEXT, created_at INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX idx_prod_norm ON products(name_norm)");
        // code is the primary key, so a barcode can belong to at most one product; saveProduct
        // checks this beforehand to give a readable message instead of a constraint error.
        d.execSQL("CREATE TABLE barcodes(" +
                "code TEXT PRIMARY KEY, product_id INTEGER NOT NULL REFERENCES products(id) ON DELETE CASCADE)");
        d.execSQL("CREATE INDEX idx_bc_prod ON barcodes(product_id)");
        // seq stays NULL until pay assigns it, so MAX(seq) only sees invoices that were paid,
        // including later cancelled ones.
        d.execSQL("CREATE TABLE invoices(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, seq INTEGER, created_at INTEGER NOT NULL, " +
                "disc_type INTEGER NOT NULL DEFAULT 0, disc_val INTEGER NOT NULL DEFAULT 0, " +
                "subtotal_c INTEGER NOT NULL DEFAULT 0, discount_c INTEGER NOT NULL DEFAULT 0, " +
                "total_c INTEGER NOT NULL DEFAULT 0, paid_c INTEGER NOT NULL DEFAULT 0, " +
                "change_c INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0)");
        // Serves the status filters with created_at ordering used by heldList and todayInvoices.
        d.execSQL("CREATE INDEX idx_inv_status ON invoices(status, created_at)");
        // product_id has no foreign key, so a line keeps its copied name and price after its
        // product is deleted; position holds the order writeInvoice gives the lines.
        d.execSQL("CREATE TABLE invoice_items(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, invoice_id INTEGER NOT NULL REFERENCES invoices(id) ON DELETE CASCADE, " +
                "product_id INTEGER, name TEXT NOT NULL, price_c INTEGER NOT NULL, " +
                "qty_m INTEGER NOT NULL, position INTEGER NOT NULL)");
        d.execSQL("CREATE INDEX idx_items_inv ON invoice_items(invoice_id)");
    }

    @Override public void onUpgrade(SQLiteDatabase d, int o, int n) { /* إصدار أول */ }

    /**
     * Hands out the writable database directly for work outside this class's methods.
     */
    public SQLiteDatabase raw() { return getWritableDatabase(); }

    /** حالات الفاتورة. */
    public static final int CUR = 0, HELD = 1, PAID = 2, CANCELLED = 3;

    // ---------------- أدوات ----------------

    private static String esc(String s) {
        // The backslash is escaped first so the escapes added for % and _ are not doubled; paired
        // with ESCAPE '\' in search, a typed "50%" becomes %50\%% and matches the literal text
        // "50%" rather than anything containing 50.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String err(Throwable t) {
        // Full storage gets its own message; any other failure is reported with the exception's
        // message appended.
        if (t instanceof SQLiteFullException) return "نفدت مساحة التخزين على الهاتف.";
        return "تعذّر الحفظ: " + t.getMessage();
    }

    // ---------------- الأصناف ----------------

    public static final class Product {
        /**
         * 0 marks a product not yet inserted, which is how saveProduct tells an insert from an
         * update.
         */
        public long id;
        public String name = "";
        public long priceC;
        public boolean quick;
        public String image; // الصورة أو null
        /**
         * Filled by attachCodes on reads and written back as the complete barcode set by
         * saveProduct; readProduct leaves it empty.
         */
        public final List<String> codes = new ArrayList<>();
    }

    /**
     * Indices follow the column list id,name,price_c,quick,image used by every product query.
     */
    private Product readProduct(Cursor c) {
        Product p = new Product();
        p.id = c.getLong(0);
        p.name = c.getString(1);
        p.priceC = c.getLong(2);
        p.quick = c.getInt(3) != 0;
        p.image = c.isNull(4) ? null : c.getString(4);
        return p;
    }

    /** يملأ الكوديات لقائمة منتجات باستعلام واحد. */
    private void attachCodes(SQLiteDatabase d, List<Product> products) {
        // Returning early avoids building an invalid "IN ()" clause.
        if (products.isEmpty()) return;
        Map<Long, Product> map = new HashMap<>();
        // The ids are longs, so they are joined straight into the SQL; products 4 and 9 give "IN
        // (4,9)".
        StringBuilder ids = new StringBuilder();
        for (Product p : products) {
            map.put(p.id, p);
            if (ids.length() > 0) ids.append(',');
            ids.append(p.id);
        }
        // ORDER BY rowid returns codes in insertion order, which saveProduct makes the order of
        // the list it saved.
        Cursor c = d.rawQuery("SELECT product_id, code FROM barcodes WHERE product_id IN ("
                + ids + ") ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                Product p = map.get(c.getLong(0));
                if (p != null) p.codes.add(c.getString(1));
            }
        } finally { c.close(); }
    }

    /**
     * Uses the list-based attachCodes with a list of zero or one product; returns null when no row
     * has this id.
     */
    public Product getProduct(long id) {
        SQLiteDatabase d = getReadableDatabase();
        List<Product> l = new ArrayList<>();
        Cursor c = d.rawQuery("SELECT id,name,price_c,quick,image FROM products WHERE id=?",
                new String[]{String.valueOf(id)});
        try { if (c.moveToFirst()) l.add(readProduct(c)); } finally { c.close(); }
        attachCodes(d, l);
        return l.isEmpty() ? null : l.get(0);
    }

    public Product findByCode(String code) {
        SQLiteDatabase d = getReadableDatabase();
        long pid = 0;
        Cursor c = d.rawQuery("SELECT product_id FROM barcodes WHERE code=?", new String[]{code});
        try { if (c.moveToFirst()) pid = c.getLong(0); } finally { c.close(); }
        // AUTOINCREMENT ids start at 1, so 0 means no barcode matched; getProduct then returns the
        // product with all its codes, not just the scanned one.
        return pid == 0 ? null : getProduct(pid);
    }

    /**
     * Exact match on the whole code, unlike the substring match in search.
     */
    public boolean codeExists(String code) {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT 1 FROM barcodes WHERE code=?", new String[]{code});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Each space-separated token of the normalized query must appear in name_norm, or else the
     * query with spaces removed must appear inside one of the product's barcodes. If norm yields
     * "ab cd", the WHERE reads (name_norm LIKE '%ab%' AND name_norm LIKE '%cd%') OR id IN
     * (products with a code containing "abcd"). An empty normalized query lists every product.
     */
    public List<Product> search(String query, int limit, int offset) {
        String norm = Money.norm(query);
        SQLiteDatabase d = getReadableDatabase();
        StringBuilder sql = new StringBuilder(
                "SELECT id,name,price_c,quick,image FROM products");
        List<String> args = new ArrayList<>();
        if (!norm.isEmpty()) {
            sql.append(" WHERE (");
            String[] toks = norm.split(" ");
            boolean first = true;
            for (String t : toks) {
                // Empty pieces from consecutive spaces are skipped so they add no match-everything
                // term.
                if (t.isEmpty()) continue;
                if (!first) sql.append(" AND ");
                sql.append("name_norm LIKE ? ESCAPE '\\'");
                args.add("%" + esc(t) + "%");
                first = false;
            }
            // The parentheses make the OR apply to the token conjunction as a whole.
            sql.append(") OR id IN (SELECT product_id FROM barcodes WHERE code LIKE ? ESCAPE '\\')");
            args.add("%" + esc(norm.replace(" ", "")) + "%");
        }
        // id breaks ties between equal names, keeping a stable order so OFFSET pages neither
        // repeat nor skip rows.
        sql.append(" ORDER BY name_norm, id LIMIT ").append(limit).append(" OFFSET ").append(offset);
        List<Product> out = new ArrayList<>();
        Cursor c = d.rawQuery(sql.toString(), args.toArray(new String[0]));
        try { while (c.moveToNext()) out.add(readProduct(c)); } finally { c.close(); }
        attachCodes(d, out);
        return out;
    }

    /**
     * Products flagged quick, in the same order as search, with their codes attached.
     */
    public List<Product> quickProducts() {
        SQLiteDatabase d = getReadableDatabase();
        List<Product> out = new ArrayList<>();
        Cursor c = d.rawQuery(
                "SELECT id,name,price_c,quick,image FROM products WHERE quick=1 ORDER BY name_norm, id",
                null);
        try { while (c.moveToNext()) out.add(readProduct(c)); } finally { c.close(); }
        attachCodes(d, out);
        return out;
    }

    public int productCount() {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM products", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /** يحفظ الصنف (إضافة/تعديل) مع كوديات. يعيد رسالة خطأ أو null عند النجاح. */
    public synchronized String saveProduct(Product p) {
        SQLiteDatabase d = getWritableDatabase();
        boolean isNew = p.id == 0;
        d.beginTransaction();
        try {
            // All codes are checked before any write; a code owned by another product causes an
            // early return, and because setTransactionSuccessful is not reached the transaction
            // rolls back. For a new product p.id is 0, so any existing owner counts as a conflict.
            for (String code : p.codes) {
                Cursor c = d.rawQuery(
                        "SELECT p.id, p.name FROM barcodes b JOIN products p ON p.id=b.product_id"
                                + " WHERE b.code=?", new String[]{code});
                try {
                    if (c.moveToFirst() && c.getLong(0) != p.id) {
                        return "الكودبار " + code + " مستعمل في المنتج: " + c.getString(1);
                    }
                } finally { c.close(); }
            }
            ContentValues v = new ContentValues();
            v.put("name", p.name);
            v.put("name_norm", Money.norm(p.name));
            v.put("price_c", p.priceC);
            v.put("quick", p.quick ? 1 : 0);
            if (p.image == null) v.putNull("image"); else v.put("image", p.image);
            if (isNew) {
                v.put("created_at", System.currentTimeMillis());
                // The new row id goes into p.id before the barcode rows below need it.
                p.id = d.insertOrThrow("products", null, v);
            } else {
                d.update("products", v, "id=?", new String[]{String.valueOf(p.id)});
            }
            // The old set is deleted and the list reinserted, so codes dropped from p.codes
            // disappear; a code repeated in p.codes fails on the primary key and the whole save
            // rolls back.
            d.delete("barcodes", "product_id=?", new String[]{String.valueOf(p.id)});
            for (String code : p.codes) {
                ContentValues cv = new ContentValues();
                cv.put("code", code);
                cv.put("product_id", p.id);
                d.insertOrThrow("barcodes", null, cv);
            }
            d.setTransactionSuccessful();
            return null;
        } catch (SQLiteException e) {
            // The insert was rolled back, so a new product's id returns to 0 and a retry inserts
            // again instead of updating a row that does not exist.
            if (isNew) p.id = 0;
            return err(e);
        } finally {
            d.endTransaction();
        }
    }

    /** يحذف الصنف ويعيد قيمة صورته. */
    public synchronized String deleteProduct(long id) {
        // The image is read before the delete; barcodes go with the product through the cascade.
        // Returns null when there is no image or no such product.
        SQLiteDatabase d = getWritableDatabase();
        String img = null;
        Cursor c = d.rawQuery("SELECT image FROM products WHERE id=?", new String[]{String.valueOf(id)});
        try { if (c.moveToFirst() && !c.isNull(0)) img = c.getString(0); } finally { c.close(); }
        d.delete("products", "id=?", new String[]{String.valueOf(id)});
        return img;
    }

    // ---------------- الفواتير ----------------

    public static final class Line {
        public long productId;       // 0 = بدون صنف
        public String name = "";
        public long priceC;
        /**
         * 1000 is the quantity a new line starts with; Money.lineTotal combines it with priceC.
         */
        public long qtyM = 1000L;

        public long total() { return Money.lineTotal(priceC, qtyM); }
    }

    public static final class Invoice {
        public long id;
        /**
         * 0 means no sequence number yet and is stored as NULL.
         */
        public long seq;
        public long createdAt;
        public int discType;     // 0 = مبلغ، 1 = نسبة
        /**
         * Read as a plain amount or passed to Money.percent, depending on discType.
         */
        public long discVal;
        public long subtotalC;
        public long discountC;
        public long totalC;
        public long paidC;
        public long changeC;
        public int status;
        /**
         * Filled by the item-count subquery on reads, since headers leaves lines empty; recalc
         * sets it from lines.
         */
        public int lineCount;
        public final List<Line> lines = new ArrayList<>();

        public long piecesM() {
            long s = 0;
            for (Line l : lines) s += l.qtyM;
            return s;
        }

        /**
         * Derives subtotal, discount and total from the lines, clamping the discount to between 0
         * and the subtotal. Lines totalling 300 with discType 0 and discVal 500 give discountC 300
         * and totalC 0; discVal -20 gives discountC 0 and totalC 300.
         */
        public void recalc() {
            long sub = 0;
            for (Line l : lines) sub += l.total();
            subtotalC = sub;
            long d = discType == 1 ? Money.percent(sub, discVal) : discVal;
            if (d > sub) d = sub;
            if (d < 0) d = 0;
            discountC = d;
            totalC = sub - d;
            lineCount = lines.size();
        }
    }

    /**
     * Column order must match the indices in readInvoice; the twelfth column counts the invoice's
     * stored items.
     */
    private static final String INV_COLS =
            "id,seq,created_at,disc_type,disc_val,subtotal_c,discount_c,total_c,paid_c,change_c,status,"
            + "(SELECT COUNT(*) FROM invoice_items i WHERE i.invoice_id=invoices.id)";

    private Invoice readInvoice(Cursor c) {
        Invoice inv = new Invoice();
        inv.id = c.getLong(0);
        inv.seq = c.isNull(1) ? 0 : c.getLong(1);
        inv.createdAt = c.getLong(2);
        inv.discType = c.getInt(3);
        inv.discVal = c.getLong(4);
        inv.subtotalC = c.getLong(5);
        inv.discountC = c.getLong(6);
        inv.totalC = c.getLong(7);
        inv.paidC = c.getLong(8);
        inv.changeC = c.getLong(9);
        inv.status = c.getInt(10);
        inv.lineCount = c.getInt(11);
        return inv;
    }

    /**
     * Only timestamp and status are set; the other columns take their default of 0 and seq stays
     * NULL.
     */
    private long createRow(SQLiteDatabase d, int status) {
        ContentValues v = new ContentValues();
        v.put("created_at", System.currentTimeMillis());
        v.put("status", status);
        return d.insertOrThrow("invoices", null, v);
    }

    /** يحمّل فاتورة بأكملها (مع أسطرها). */
    public Invoice loadInvoice(long id) {
        SQLiteDatabase d = getReadableDatabase();
        Invoice inv = null;
        Cursor c = d.rawQuery("SELECT " + INV_COLS + " FROM invoices WHERE id=?",
                new String[]{String.valueOf(id)});
        try { if (c.moveToFirst()) inv = readInvoice(c); } finally { c.close(); }
        if (inv == null) return null;
        Cursor l = d.rawQuery("SELECT product_id,name,price_c,qty_m FROM invoice_items"
                + " WHERE invoice_id=? ORDER BY position, id", new String[]{String.valueOf(id)});
        try {
            while (l.moveToNext()) {
                Line line = new Line();
                line.productId = l.isNull(0) ? 0 : l.getLong(0);
                line.name = l.getString(1);
                line.priceC = l.getLong(2);
                line.qtyM = l.getLong(3);
                inv.lines.add(line);
            }
        } finally { l.close(); }
        return inv;
    }

    /** تحميل الفاتورة الحالية (ينشئها إن لزم). */
    public synchronized Invoice loadCurrent() {
        SQLiteDatabase d = getWritableDatabase();
        long id = 0;
        Cursor c = d.rawQuery("SELECT id FROM invoices WHERE status=" + CUR
                + " ORDER BY id DESC LIMIT 1", null);
        try { if (c.moveToFirst()) id = c.getLong(0); } finally { c.close(); }
        if (id == 0) id = createRow(d, CUR);
        return loadInvoice(id);
    }

    private void writeInvoice(SQLiteDatabase d, Invoice inv) {
        ContentValues v = new ContentValues();
        v.put("created_at", inv.createdAt);
        // Unpaid invoices keep seq NULL so pay's MAX(seq) ignores them.
        if (inv.seq > 0) v.put("seq", inv.seq); else v.putNull("seq");
        v.put("disc_type", inv.discType);
        v.put("disc_val", inv.discVal);
        v.put("subtotal_c", inv.subtotalC);
        v.put("discount_c", inv.discountC);
        v.put("total_c", inv.totalC);
        v.put("paid_c", inv.paidC);
        v.put("change_c", inv.changeC);
        v.put("status", inv.status);
        d.update("invoices", v, "id=?", new String[]{String.valueOf(inv.id)});
        // Items are replaced wholesale and positions renumbered from 0 in list order, so removed
        // or reordered lines are stored exactly as they are in memory.
        d.delete("invoice_items", "invoice_id=?", new String[]{String.valueOf(inv.id)});
        int pos = 0;
        for (Line l : inv.lines) {
            ContentValues lv = new ContentValues();
            lv.put("invoice_id", inv.id);
            // A productId of 0 is stored as NULL, which loadInvoice turns back into 0.
            if (l.productId > 0) lv.put("product_id", l.productId); else lv.putNull("product_id");
            lv.put("name", l.name);
            lv.put("price_c", l.priceC);
            lv.put("qty_m", l.qtyM);
            lv.put("position", pos++);
            d.insertOrThrow("invoice_items", null, lv);
        }
    }

    /** يحفظ الفاتورة (مسودّة). */
    public synchronized String saveInvoice(Invoice inv) {
        // Recalculating first keeps the stored totals in line with the lines being written.
        inv.recalc();
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            writeInvoice(d, inv);
            d.setTransactionSuccessful();
            return null;
        } catch (SQLiteException e) {
            return err(e);
        } finally { d.endTransaction(); }
    }

    /** يعلّق الفاتورة الحالية ويفتح جديدة. يعيد الجديدة. */
    public synchronized Invoice hold(Invoice inv) {
        // Archiving the old invoice and inserting the new CUR row share one transaction, so both
        // commit together; an SQLiteException is not caught here and reaches the caller.
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            inv.recalc();
            inv.status = HELD;
            writeInvoice(d, inv);
            long nid = createRow(d, CUR);
            d.setTransactionSuccessful();
            return loadInvoice(nid);
        } finally { d.endTransaction(); }
    }

    /** يستعيد فاتورة معلّقة ويجعل الحالية معلّقة (أو تُحذف إن كانت فارغة). */
    public synchronized Invoice restoreHeld(long heldId) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            // نظّف الفواتير الحالية: المعبأة تُعلَّق، الفارغة تُحذف
            Cursor c = d.rawQuery("SELECT id,(SELECT COUNT(*) FROM invoice_items i"
                    + " WHERE i.invoice_id=invoices.id) FROM invoices WHERE status=" + CUR, null);
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    if (c.getInt(1) > 0) {
                        ContentValues v = new ContentValues();
                        v.put("status", HELD);
                        d.update("invoices", v, "id=?", new String[]{String.valueOf(id)});
                    } else {
                        d.delete("invoices", "id=?", new String[]{String.valueOf(id)});
                    }
                }
            } finally { c.close(); }
            // This runs after the loop because the loop changes every CUR row; doing it first
            // would sweep the restored invoice back to HELD.
            ContentValues v = new ContentValues();
            v.put("status", CUR);
            d.update("invoices", v, "id=?", new String[]{String.valueOf(heldId)});
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
        return loadInvoice(heldId);
    }

    public synchronized void deleteHeld(long heldId) {
        SQLiteDatabase d = getWritableDatabase();
        // The status condition means only a HELD invoice is removed; its items follow through the
        // cascade.
        d.delete("invoices", "id=? AND status=" + HELD, new String[]{String.valueOf(heldId)});
    }

    public int heldCount() {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM invoices WHERE status=" + HELD, null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    public List<Invoice> heldList() {
        // Headers only; lines stay empty and lineCount carries the item count.
        return headers("status=" + HELD, null, "created_at DESC");
    }

    public List<Invoice> todayInvoices() {
        // Midnight in the device's default time zone; since pay resets createdAt, an invoice is
        // counted on the day it was paid.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        return headers("status IN (" + PAID + "," + CANCELLED + ") AND created_at>=?",
                new String[]{String.valueOf(start)}, "created_at DESC, id DESC");
    }

    /**
     * where and order are joined into the SQL as given; only values in args are bound.
     */
    private List<Invoice> headers(String where, String[] args, String order) {
        List<Invoice> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT " + INV_COLS + " FROM invoices WHERE "
                + where + " ORDER BY " + order, args);
        try { while (c.moveToNext()) out.add(readInvoice(c)); } finally { c.close(); }
        return out;
    }

    /**
     * دفع فاتورة الكاشير: يعيّن رقماً تسلسلياً، يؤرشفها، ويفتح فاتورة جديدة.
     * يُرجع الفاتورة المدفوعة بالأرقام النهائية، أو null إن كانت فارغة أو المدفوع أقل من الإجمالي.
     */
    public synchronized Invoice pay(Invoice cur, long paidC) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            cur.recalc();
            // Nothing has been written yet, and skipping setTransactionSuccessful ends the
            // transaction with no change.
            if (cur.lines.isEmpty() || paidC < cur.totalC) return null;
            long seq = 1;
            // One above the highest seq of any invoice, cancelled ones included, so numbers are
            // never reused; the first payment gets 1.
            Cursor c = d.rawQuery("SELECT COALESCE(MAX(seq),0)+1 FROM invoices", null);
            try { if (c.moveToFirst()) seq = c.getLong(0); } finally { c.close(); }
            cur.seq = seq;
            cur.paidC = paidC;
            // With totalC 750 and paidC 1000, changeC is 250.
            cur.changeC = paidC - cur.totalC;
            cur.status = PAID;
            // The payment time replaces the creation time, which is what todayInvoices filters on.
            cur.createdAt = System.currentTimeMillis();
            writeInvoice(d, cur);
            // The replacement CUR invoice commits together with the paid one.
            createRow(d, CUR);
            d.setTransactionSuccessful();
            return cur;
        } finally { d.endTransaction(); }
    }

    public synchronized boolean cancelInvoice(long id) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("status", CANCELLED);
        // Only a PAID invoice changes; false means the id is unknown or not PAID. seq and amounts
        // are kept.
        int n = d.update("invoices", v, "id=? AND status=" + PAID, new String[]{String.valueOf(id)});
        return n > 0;
    }
}
