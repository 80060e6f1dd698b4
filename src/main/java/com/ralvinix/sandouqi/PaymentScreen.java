/*
 * Builds a full-screen payment panel where the user enters the cash received on a keypad or with
 * quick chips. Every key goes through press or setEntry, which edit the entry buffer and then call
 * update. update refreshes the paid text, the change or shortfall warning, and the confirm
 * button's opacity. show must run before any input, because it sets and recalculates the invoice
 * whose total every comparison reads and clears the buffer. Confirming passes the invoice and paid
 * cents to Db.pay, then hands the result to the activity.
 */
package com.ralvinix.sandouqi;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PaymentScreen {
    private final MainActivity a;
    private final Db db;
    private final LinearLayout root, confirm;
    private final TextView totalTv, paidTv, changeTv, changeLabel, warn;
    /**
     * Holds raw typed text such as "125.5". press keeps it within parseAmount's pattern: one dot,
     * at most nine whole digits and two decimals.
     */
    private final StringBuilder entry = new StringBuilder();
    /**
     * Stays null until show is called.
     */
    private Db.Invoice inv;

    public PaymentScreen(MainActivity act) {
        a = act;
        db = Db.get(act);
        root = UI.vbox(act);
        root.setBackgroundColor(Theme.BG);
        // A clickable root consumes touches that land on empty areas of the panel.
        root.setClickable(true);

        // ===== أعلى: عودة + عنوان =====
        LinearLayout top = UI.hbox(act);
        top.setPadding(UI.dp(act, 4), UI.dp(act, 4), UI.dp(act, 16), UI.dp(act, 4));
        FrameLayout back = UI.iconBtn(act, "ic_back", Theme.TEXT, 0, "رجوع");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { a.closePayment(); }
        });
        top.addView(back);
        top.addView(UI.text(act, "الدفع", 20, Theme.TEXT, true),
                UI.lpm(act, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        root.addView(top);

        // ===== بطاقة المجاميع =====
        LinearLayout card = UI.vbox(act);
        card.setBackground(Theme.fill(Theme.SURFACE, UI.dp(act, 16)));
        card.setPadding(UI.dp(act, 16), UI.dp(act, 12), UI.dp(act, 16), UI.dp(act, 12));
        card.addView(UI.text(act, "المجموع المطلوب", 13, Theme.TEXT_DIM, false));
        totalTv = UI.text(act, "", 36, Theme.TEXT, true);
        totalTv.setIncludeFontPadding(false);
        card.addView(totalTv);
        card.addView(UI.divider(act), UI.lpm(act, UI.MATCH, 1, 0, 8, 0, 8));
        card.addView(UI.text(act, "المبلغ المدفوع", 13, Theme.TEXT_DIM, false));
        paidTv = UI.text(act, "", 32, Theme.ACCENT_TEXT, true);
        paidTv.setIncludeFontPadding(false);
        card.addView(paidTv);
        card.addView(UI.divider(act), UI.lpm(act, UI.MATCH, 1, 0, 8, 0, 8));
        changeLabel = UI.text(act, "الباقي للزبون", 13, Theme.TEXT_DIM, false);
        card.addView(changeLabel);
        changeTv = UI.text(act, "", 44, Theme.AMBER, true);
        changeTv.setIncludeFontPadding(false);
        card.addView(changeTv);
        warn = UI.text(act, "", 14, Theme.ERROR, true);
        warn.setVisibility(View.GONE);
        card.addView(warn);
        root.addView(card, UI.lpm(act, UI.MATCH, UI.WRAP, 12, 4, 12, 0));

        // ===== شريط فئات سريعة =====
        LinearLayout chips = UI.hbox(act);
        // The presets are in cents. Each chip shows Money.num and enters Money.input, so 20000
        // enters "200".
        long[] presets = {20000, 50000, 100000, 200000};     // 200,500,1000,2000 دج
        TextView exact = UI.chip(act, "بالضبط", false);
        exact.setOnClickListener(new View.OnClickListener() {
            // Enters the exact total, for example 12550 cents as "125.5", which update then
            // reports as zero change.
            @Override public void onClick(View v) { setEntry(Money.input(inv.totalC)); }
        });
        // A zero width with weight shares the row. The exact chip's weight of 1.3 makes it wider
        // than the presets, which have weight 1.
        chips.addView(exact, UI.lpm(act, 0, UI.WRAP, 3, 0, 3, 0));
        ((LinearLayout.LayoutParams) exact.getLayoutParams()).weight = 1.3f;
        for (int i = 0; i < presets.length; i++) {
            final long cents = presets[i];
            TextView c = UI.chip(act, Money.num(cents), false);
            c.setPadding(0, 0, 0, 0);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setEntry(Money.input(cents)); }
            });
            chips.addView(c, UI.lpm(act, 0, UI.WRAP, 3, 0, 3, 0));
            ((LinearLayout.LayoutParams) c.getLayoutParams()).weight = 1f;
        }
        root.addView(chips, UI.lpm(act, UI.MATCH, UI.WRAP, 9, 8, 9, 0));

        // ===== لوحة الأرقام الرقمية =====
        LinearLayout pad = UI.vbox(act);
        // Forced left-to-right so the keys read 1 2 3 from the left even inside a right-to-left
        // layout.
        pad.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String[][] keys = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {".", "0", "<"}
        };
        for (int i = 0; i < keys.length; i++) {
            LinearLayout row = UI.hbox(act);
            for (String k : keys[i]) {
                row.addView(key(k), UI.lpm(act, 0, UI.MATCH, 4, 0, 4, 0));
            }
            // Zero widths with equal weights make three equal columns. Each row has zero height
            // and weight 1, which splits the pad into four equal rows. The pad's own weight gives
            // it whatever height the card, chips and button leave.
            for (int j = 0; j < row.getChildCount(); j++) {
                ((LinearLayout.LayoutParams) row.getChildAt(j).getLayoutParams()).weight = 1f;
            }
            pad.addView(row, UI.lpm(act, UI.MATCH, 0, 0, 4, 0, 4));
            ((LinearLayout.LayoutParams) row.getLayoutParams()).weight = 1f;
        }
        root.addView(pad, UI.lpm(act, UI.MATCH, 0, 8, 4, 8, 0));
        ((LinearLayout.LayoutParams) pad.getLayoutParams()).weight = 1f;

        // ===== تأكيد =====
        confirm = UI.primary(act, "ic_check", "تأكيد الدفع", 60);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doConfirm(); }
        });
        root.addView(confirm, UI.lpm(act, UI.MATCH, UI.WRAP, 12, 4, 12, 12));
    }

    public View view() { return root; }

    /**
     * The backspace key gets an icon and the accessibility label for clearing. Every key routes
     * its click to press.
     */
    private View key(final String k) {
        View v;
        if (k.equals("<")) {
            FrameLayout f = new FrameLayout(a);
            int s = UI.dp(a, 26);
            f.addView(Icons.image(a, "ic_backspace", Theme.TEXT, 26),
                    new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
            v = f;
        } else {
            TextView t = UI.text(a, k, 26, Theme.TEXT, true);
            t.setGravity(Gravity.CENTER);
            v = t;
        }
        v.setClickable(true);
        v.setMinimumHeight(UI.dp(a, 48));
        v.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, UI.dp(a, 12)),
                Theme.ACCENT, UI.dp(a, 12)));
        v.setContentDescription(k.equals("<") ? "مسح" : k);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { press(k); }
        });
        if (k.equals("<")) {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View x) {
                    entry.setLength(0);
                    update();
                    // Returning true consumes the long press, so the normal click that removes one
                    // character does not also fire.
                    return true;
                }
            });
        }
        return v;
    }

    private void press(String k) {
        if (k.equals("<")) {
            if (entry.length() > 0) entry.setLength(entry.length() - 1);
        } else if (k.equals(".")) {
            if (entry.indexOf(".") >= 0) return;             // نقطة واحدة فقط
            // A dot typed on an empty entry becomes "0.", so the text always starts with a digit.
            if (entry.length() == 0) entry.append("0");
            entry.append('.');
        } else {
            // With a dot present, only the fraction length is limited. Without one, nine whole
            // digits match parseAmount, and a lone "0" is replaced, so typing 0 then 5 gives "5".
            int dot = entry.indexOf(".");
            if (dot >= 0) {
                if (entry.length() - dot - 1 >= 2) return;   // خانتان بعد الفاصلة
            } else {
                if (entry.length() >= 9) return;             // حدّ النطاق
                if (entry.toString().equals("0")) entry.setLength(0);  // لا أصفار بادئة
            }
            entry.append(k);
        }
        update();
    }

    /**
     * Replaces the buffer without press's checks. The callers pass Money.input text.
     */
    private void setEntry(String s) { entry.setLength(0); entry.append(s); update(); }

    public void show(Db.Invoice invoice) {
        inv = invoice;
        // The invoice is recalculated before its total is read, so the label shows the current
        // total.
        inv.recalc();
        entry.setLength(0);
        totalTv.setText(Money.cur(inv.totalC));
        update();
    }

    private long paid() {
        // Both empty text and unparseable text count as zero, so comparisons never see
        // parseAmount's -1.
        if (entry.length() == 0) return 0;
        long v = Money.parseAmount(entry.toString());
        return v >= 0 ? v : 0;
    }

    private void update() {
        long p = paid();
        // Shows the raw typed text, not the grouped form, so "12." appears exactly as typed.
        paidTv.setText((entry.length() == 0 ? "0 " : entry + " ") + Prefs.currency());
        // For a total of 12550, an entry of "120" shows a shortfall of 550 cents as 5.50, and
        // "130" shows 4.50 change.
        boolean enough = entry.length() > 0 && p >= inv.totalC;
        if (entry.length() == 0) {
            changeTv.setText("\u2014");
            warn.setVisibility(View.GONE);
        } else if (!enough) {
            changeTv.setText("\u2014");
            warn.setVisibility(View.VISIBLE);
            warn.setText("المبلغ أقل من المجموع بـ " + Money.cur(inv.totalC - p));
        } else {
            changeTv.setText(Money.cur(p - inv.totalC));
            warn.setVisibility(View.GONE);
        }
        // The button is only dimmed, not disabled, so doConfirm repeats the check itself.
        confirm.setAlpha(enough ? 1f : 0.4f);
    }

    private void doConfirm() {
        long p = paid();
        // Nothing typed, or an amount that is too small, makes the activity buzz and leaves the
        // invoice unpaid.
        if (entry.length() == 0 || p < inv.totalC) { a.buzz(); return; }
        Db.Invoice done = db.pay(inv, p);
        // A null from Db.pay leaves the screen open with a toast.
        if (done == null) { a.toast("تعذّر تأكيد الدفع"); return; }
        a.onPaid(done);
    }
}
