/*
 * Shows today's invoices as a list of cards, loading them on a background thread and switching a
 * state frame between loading, error, empty and content. Each load() call takes a new token value,
 * and only the most recent load's result is applied on the UI thread. Tapping a card re-reads that
 * invoice from the database and opens a sheet with its lines, totals and a receipt action. Paid
 * invoices also get a cancel action behind a guard and a confirmation, and the list reloads
 * afterwards. Cancelled invoices stay listed.
 */
package com.ralvinix.sandouqi;

import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * تبويب الفواتير: قائمة اليوم، وتفاصيل كل فاتورة مع إلغائها والوصل.
 * تُعرَض الفواتير الملغاة أيضاً.
 */
public final class InvoicesScreen implements Screen {

    private final MainActivity activity;
    private final Db db;
    private final UI.StateFrame frame;
    private final TextView header;
    private final ListView list;
    /**
     * Backing list for the adapter. It is changed only inside the UI-thread callback of load(),
     * which then calls notifyDataSetChanged.
     */
    private final List<Db.Invoice> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Generation counter for load(). If two loads start with values 1 and 2 and load 1 finishes
     * last, its captured value 1 no longer equals 2, so its result is dropped.
     */
    private int token;

    public InvoicesScreen(MainActivity a) {
        activity = a;
        db = Db.get(a);
        LinearLayout content = UI.vbox(a);
        header = UI.text(a, "", 14, Theme.TEXT_DIM, true);
        header.setPadding(UI.dp(a, 20), UI.dp(a, 12), UI.dp(a, 20), UI.dp(a, 4));
        content.addView(header);
        list = new ListView(a);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setClipToPadding(false);
        list.setPadding(UI.dp(a, 12), UI.dp(a, 4), UI.dp(a, 12), UI.dp(a, 16));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setAdapter(adapter);
        // Weight 1 lets the list take all the height left under the header.
        content.addView(list, UI.vw(UI.MATCH, 1));

        UI.EmptyView empty = new UI.EmptyView(a, "ic_receipt", "لا فواتير اليوم",
                "ستظهر هنا الفواتير المدفوعة اليوم.", true);
        // The runnable handed to the state frame simply reruns load().
        frame = new UI.StateFrame(a, content, empty, new Runnable() {
            public void run() {
                load();
            }
        });
        frame.setBackgroundColor(Theme.BG);
    }

    public View view() {
        return frame;
    }

    public void onShow() {
        load();
    }

    public void onHide() {
    }

    public void load() {
        // The token is bumped before the thread starts, so any callback still pending from an
        // earlier load becomes stale at once.
        final int my = ++token;
        frame.set(UI.StateFrame.LOADING, null);
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                List<Db.Invoice> data = null;
                try {
                    // Any Throwable from the query, not just exceptions, becomes an error message,
                    // so a failing read never leaves the frame stuck in loading.
                    data = db.todayInvoices();
                } catch (Throwable t) {
                    err = "تعذّر تحميل الفواتير: " + t.getMessage();
                }
                final String ferr = err;
                final List<Db.Invoice> fdata = data;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A newer load() has started since this one, so its result is ignored and
                        // nothing on screen changes.
                        if (my != token) return;
                        if (ferr != null) {
                            frame.set(UI.StateFrame.ERROR, ferr);
                            return;
                        }
                        // The list is replaced, not appended, so a reload never duplicates rows.
                        items.clear();
                        items.addAll(fdata);
                        // The header date is taken when the result is shown, not when the query
                        // ran.
                        header.setText("فواتير اليوم · " + Money.date(System.currentTimeMillis()));
                        adapter.notifyDataSetChanged();
                        // An empty result from a successful query shows the empty view, not an
                        // error.
                        frame.set(items.isEmpty() ? UI.StateFrame.EMPTY : UI.StateFrame.CONTENT,
                                null);
                    }
                });
            }
        }).start();
    }

    // =============================================================
    //  تفاصيل الفاتورة
    // =============================================================

    private void open(long invoiceId) {
        // The invoice is read again here, on the calling thread, instead of reusing the list row,
        // so the sheet reflects the current status.
        final Db.Invoice inv = db.loadInvoice(invoiceId);
        // If the invoice no longer exists, the list is reloaded so its stale card disappears.
        if (inv == null) {
            activity.toast("لم تعد الفاتورة موجودة");
            load();
            return;
        }
        // The title gets a cancelled suffix only for cancelled invoices. Paid ones show just the
        // sequence number.
        final Sheet sheet = new Sheet(activity, "فاتورة " + inv.seq
                + (inv.status == Db.CANCELLED ? " (ملغاة)" : ""));

        LinearLayout card = UI.vbox(activity);
        card.setBackground(Theme.fill(Theme.SURFACE_ALT, UI.dp(activity, 16)));
        card.setPadding(UI.dp(activity, 16), UI.dp(activity, 12),
                UI.dp(activity, 16), UI.dp(activity, 12));
        card.addView(UI.text(activity, Money.dateTime(inv.createdAt), 12, Theme.TEXT_DIM, false));
        for (Db.Line l : inv.lines) {
            LinearLayout row = UI.hbox(activity);
            LinearLayout texts = UI.vbox(activity);
            texts.addView(UI.text(activity, l.name, 14, Theme.TEXT, true));
            texts.addView(UI.text(activity, Money.qty(l.qtyM) + " × " + Money.num(l.priceC),
                    12, Theme.TEXT_DIM, false));
            row.addView(texts, UI.hw(UI.WRAP, 1));
            row.addView(UI.text(activity, Money.num(l.total()), 14, Theme.TEXT, true));
            card.addView(row, UI.lpt(activity, UI.MATCH, UI.WRAP, 8));
        }
        card.addView(UI.divider(activity), UI.lpm(activity, UI.MATCH, 1, 0, 12, 0, 8));
        // Subtotal and discount rows appear only when the discount is above zero. Otherwise the
        // total stands alone.
        if (inv.discountC > 0) {
            card.addView(line("المجموع الفرعي", Money.cur(inv.subtotalC), false));
            card.addView(line("الخصم", "−" + Money.cur(inv.discountC), false));
        }
        card.addView(line("المجموع", Money.cur(inv.totalC), true));
        card.addView(line("المدفوع", Money.cur(inv.paidC), false));
        card.addView(line("الباقي", Money.cur(inv.changeC), false));
        sheet.add(card);

        LinearLayout actions = UI.hbox(activity);
        LinearLayout receipt = UI.primary(activity, "ic_share", "الوصل", 48);
        receipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sheet is closed before the receipt is shown, so the two are never open
                // together.
                sheet.dismiss();
                Receipt.show(activity, inv);
            }
        });
        // الفاتورة المدفوعة وحدها قابلة للإلغاء
        if (inv.status == Db.PAID) {
            LinearLayout voidBtn = UI.danger(activity, null, "إلغاء الفاتورة");
            voidBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The sheet is closed first, then Guard.require decides whether the
                    // confirmation step runs.
                    sheet.dismiss();
                    Guard.require(activity, new Runnable() {
                        public void run() {
                            Sheet.confirm(activity, "إلغاء الفاتورة " + inv.seq,
                                    "تبقى الفاتورة مسجّلة بحالة «ملغاة» ولا تُحذف. "
                                            + "هل تريد المتابعة؟", "إلغاء الفاتورة",
                                    true, new Runnable() {
                                        public void run() {
                                            // The success toast depends on cancelInvoice returning
                                            // true. The list reloads either way, so it shows
                                            // whatever status the database now holds.
                                            if (db.cancelInvoice(inv.id)) {
                                                activity.toast("أُلغيت الفاتورة " + inv.seq);
                                            }
                                            load();
                                        }
                                    });
                        }
                    });
                }
            });
            // Zero width plus weight 1 makes the cancel button share the row with the receipt
            // button, which also has weight 1.
            actions.addView(voidBtn, UI.lpm(activity, 0, UI.WRAP, 0, 0, 8, 0));
            ((LinearLayout.LayoutParams) voidBtn.getLayoutParams()).weight = 1;
        }
        // When there is no cancel button, the receipt button's weight lets it fill the row alone.
        actions.addView(receipt, UI.hw(UI.WRAP, 1));
        sheet.add(actions, 16);
        sheet.show();
    }

    /**
     * Builds one label/value row of the totals card. The label takes the spare width, and the
     * strong style is larger and uses the accent colour for the value.
     */
    private View line(String label, String value, boolean strong) {
        LinearLayout row = UI.hbox(activity);
        row.addView(UI.text(activity, label, strong ? 16 : 13,
                strong ? Theme.TEXT : Theme.TEXT_DIM, strong), UI.hw(UI.WRAP, 1));
        row.addView(UI.text(activity, value, strong ? 18 : 14,
                strong ? Theme.ACCENT_TEXT : Theme.TEXT, true));
        row.setPadding(0, UI.dp(activity, 2), 0, UI.dp(activity, 2));
        return row;
    }

    // =============================================================
    //  المهايئ — بطاقة لكل فاتورة
    // =============================================================

    private final class Adapter extends BaseAdapter {
        public int getCount() {
            return items.size();
        }

        public Object getItem(int p) {
            return items.get(p);
        }

        /**
         * Row ids are invoice ids, not positions.
         */
        public long getItemId(int p) {
            return items.get(p).id;
        }

        /**
         * A fresh card is built for every call and the recycled view is not used, so no old state
         * from another invoice can carry over.
         */
        public View getView(int position, View reuse, ViewGroup parent) {
            final Db.Invoice inv = items.get(position);

            LinearLayout wrap = UI.vbox(activity);
            // Vertical padding on the wrapper spaces the cards apart, because the list divider is
            // removed.
            wrap.setPadding(0, UI.dp(activity, 3), 0, UI.dp(activity, 3));

            LinearLayout card = UI.hbox(activity);
            card.setMinimumHeight(UI.dp(activity, 64));
            card.setPadding(UI.dp(activity, 16), UI.dp(activity, 8),
                    UI.dp(activity, 16), UI.dp(activity, 8));
            card.setBackground(Theme.rippleOver(
                    Theme.stroke(Theme.SURFACE, Theme.DIVIDER,
                            UI.dp(activity, 1), UI.dp(activity, 16)),
                    Theme.TEXT, UI.dp(activity, 16)));
            // Being clickable lets the ripple background react to touches on the card.
            card.setClickable(true);

            LinearLayout texts = UI.vbox(activity);
            texts.addView(UI.text(activity, "فاتورة " + inv.seq, 16, Theme.TEXT, true));
            texts.addView(UI.text(activity,
                    Money.time(inv.createdAt) + " · " + inv.lineCount + " أصناف",
                    12, Theme.TEXT_DIM, false));
            card.addView(texts, UI.hw(UI.WRAP, 1));

            LinearLayout amounts = UI.vbox(activity);
            // Gravity END aligns the amount and the cancelled label to the row's end side.
            amounts.setGravity(Gravity.END);
            TextView total = UI.text(activity, Money.cur(inv.totalC), 16,
                    inv.status == Db.CANCELLED ? Theme.TEXT_DIM : Theme.ACCENT_TEXT, true);
            // Cancelled invoices stay listed. Their total is dimmed, struck through and
            // labelled, so they are not read as takings.
            if (inv.status == Db.CANCELLED) {
                total.setPaintFlags(total.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            amounts.addView(total);
            if (inv.status == Db.CANCELLED) {
                amounts.addView(UI.text(activity, "ملغاة", 12, Theme.ERROR, true));
            }
            card.addView(amounts);

            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the id is passed, so open() works from a fresh database read rather
                    // than from this list item.
                    open(inv.id);
                }
            });
            wrap.addView(card, UI.lp(UI.MATCH, UI.WRAP));
            return wrap;
        }
    }
}
