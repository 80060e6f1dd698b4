/*
 * Runs Db directly against a fresh instance each test: open closes any earlier instance, clears
 * Db's static inst field by reflection and calls Db.get again. product saves and fails the test on
 * any error text, and line builds an invoice line for a product with a quantity in thousandths.
 * The tests cover code uniqueness with rollback, token search, paying and cancelling, holding, and
 * discount clamping.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the catalogue and the invoices rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {
    private Db db;

    @Before
    public void open() throws Exception {
        // Clearing inst after close means Db.get cannot hand back the closed instance.
        Db old = (Db) AppTestBase.get(Db.class, null, "inst");
        if (old != null) old.close();
        AppTestBase.set(Db.class, "inst", null);
        db = Db.get(RuntimeEnvironment.getApplication());
    }

    private Db.Product product(String name, long price, String... codes) {
        Db.Product p = new Db.Product();
        p.name = name;
        p.priceC = price;
        for (String c : codes) p.codes.add(c);
        // saveProduct returns null on success and an error text otherwise; on success p.id is set
        // and is used later by line and deleteProduct.
        assertNull(db.saveProduct(p));
        return p;
    }

    private Db.Line line(Db.Product p, long qtyM) {
        Db.Line l = new Db.Line();
        l.productId = p.id;
        l.name = p.name;
        l.priceC = p.priceC;
        // qtyM is in thousandths, so 1500 means 1.5 units.
        l.qtyM = qtyM;
        return l;
    }

    @Test
    public void saveProductRefusesTakenOrRepeatedCodesAndRollsBack() {
        Db.Product a = product("حليب", 100, "111", "222");
        Db.Product b = new Db.Product();
        b.name = "لبن";
        b.codes.add("333");
        b.codes.add("222");
        // 222 already belongs to حليب, so b is refused, keeps id 0, and its 333 is not stored
        // either: the whole save rolls back.
        assertEquals("الكودبار 222 مستعمل في المنتج: حليب", db.saveProduct(b));
        assertEquals(0, b.id);
        assertFalse(db.codeExists("333"));
        assertEquals(1, db.productCount());

        b.codes.clear();
        b.codes.add("444");
        b.codes.add("444");
        // A code repeated within one product gives a generic save-failed text instead, and still
        // leaves one product.
        assertTrue(db.saveProduct(b).startsWith("تعذّر الحفظ"));
        assertEquals(0, b.id);
        assertEquals(1, db.productCount());

        a.codes.add(0, "555");                           // re-saving keeps its own codes
        a.priceC = 150;
        assertNull(db.saveProduct(a));
        Db.Product again = db.findByCode("222");
        assertEquals(150, again.priceC);
        // The codes come back in list order, with the new code first.
        assertEquals(List.of("555", "111", "222"), again.codes);
        db.deleteProduct(a.id);
        // Deleting the product removes its codes too.
        assertFalse(db.codeExists("111"));
    }

    @Test
    public void searchNeedsEveryTokenEscapesLikeAndMatchesCodeParts() {
        product("حليب نيدو كامل الدسم", 100, "6111000000014");
        product("حليب خالي الدسم", 100);
        product("خصم 50%", 100);
        product("كيس 500 غ", 100);
        product("a_b", 100);
        product("axb", 100);
        // Every token must match, in any order. % and _ match only themselves, so 50% misses كيس
        // 500 غ and a_b misses axb. A token may match part of a code: 611 and 100 are both inside
        // 6111000000014.
        assertEquals(1, db.search("كامل حليب", 10, 0).size());
        assertEquals(1, db.search("50%", 10, 0).size());
        assertEquals("a_b", db.search("a_b", 10, 0).get(0).name);
        assertEquals(1, db.search("a_b", 10, 0).size());
        assertEquals("حليب نيدو كامل الدسم", db.search("611 100", 10, 0).get(0).name);
        // An empty query lists all six products; offset 4 with limit 10 leaves the last two.
        assertEquals(6, db.search("", 10, 0).size());
        assertEquals(2, db.search("", 10, 4).size());
    }

    @Test
    public void payNumbersOnAndRefusesEmptyOrShortPayments() {
        // 40000 per unit times 1.5 units is 60000, so 59999 is one short and 60000 pays with no
        // change.
        Db.Product p = product("زيت", 40000);
        Db.Invoice cur = db.loadCurrent();
        assertNull(db.pay(cur, 100000));                 // empty
        cur.lines.add(line(p, 1500));
        assertNull(db.pay(cur, 59999));                  // short
        // A refused payment creates no invoice for today.
        assertEquals(0, db.todayInvoices().size());
        Db.Invoice paid = db.pay(cur, 60000);
        assertEquals(1, paid.seq);
        assertEquals(0, paid.changeC);
        assertTrue(db.cancelInvoice(paid.id));
        assertFalse(db.cancelInvoice(paid.id));          // only a paid one
        Db.Invoice next = db.loadCurrent();
        // After paying, loadCurrent gives a new, empty invoice.
        assertTrue(next.id != paid.id && next.lines.isEmpty());
        // The current, unpaid invoice cannot be cancelled.
        assertFalse(db.cancelInvoice(next.id));
        next.lines.add(line(p, 1000));
        assertEquals(2, db.pay(next, 50000).seq);        // a cancelled number is not reused
    }

    @Test
    public void holdAndRestoreSwapCurrentInvoices() {
        Db.Product p = product("تمر", 30000);
        // hold stores a and returns a new current b. Restoring a makes it current again and holds
        // b, because b has a line.
        Db.Invoice a = db.loadCurrent();
        a.lines.add(line(p, 2000));
        Db.Invoice b = db.hold(a);
        b.lines.add(line(p, 1000));
        db.saveInvoice(b);
        Db.Invoice back = db.restoreHeld(a.id);
        assertEquals(2000, back.lines.get(0).qtyM);
        assertEquals(a.id, db.loadCurrent().id);
        assertEquals(b.id, db.heldList().get(0).id);     // the filled current was held
        // Holding back leaves an empty current; restoring b then discards it instead of holding
        // it, so loadInvoice finds nothing for its id.
        Db.Invoice empty = db.hold(back);
        db.restoreHeld(b.id);                            // the empty current goes
        assertNull(db.loadInvoice(empty.id));
        db.deleteHeld(b.id);                             // not held any more: stays
        assertEquals(b.id, db.loadCurrent().id);
    }

    @Test
    public void discountIsClampedToTheSubtotal() {
        // The one line gives a 500 subtotal. A fixed 800 is cut to 500, leaving 0, and a negative
        // value gives 0. With discType 1, discVal is in hundredths of a percent: 1250 is 12.5%,
        // 62.5 of 500 rounds to 63, and the total is 437.
        Db.Invoice inv = new Db.Invoice();
        Db.Line l = new Db.Line();
        l.priceC = 500;
        inv.lines.add(l);
        inv.discVal = 800;
        inv.recalc();
        assertEquals(500, inv.discountC);
        assertEquals(0, inv.totalC);
        inv.discVal = -10;
        inv.recalc();
        assertEquals(0, inv.discountC);
        inv.discType = 1;
        inv.discVal = 1250;
        inv.recalc();
        assertEquals(63, inv.discountC);
        assertEquals(437, inv.totalC);
    }
}
