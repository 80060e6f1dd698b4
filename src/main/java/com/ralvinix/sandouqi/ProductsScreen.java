/*
 * Builds the products tab: a search field, a bar with the product count and CSV import and export
 * buttons, a paged product list inside a state frame, and a floating add button. Typing schedules
 * a fresh load 200 ms after the last keystroke. Each load queries the database on a background
 * thread and applies its result on the UI thread, where a token drops results from superseded
 * loads. Scrolling near the end appends the next page. Adding and editing products go through
 * Guard.require and pass reload, so the form can refresh the list.
 */
package com.ralvinix.sandouqi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Products tab: search, paged list and an "add" button. */
public final class ProductsScreen implements Screen {

    /**
     * Rows per query; a page with exactly this many rows sets hasMore, e.g. 100 rows means another
     * page may exist, 37 rows means none.
     */
    private static final int PAGE = 100;

    private final MainActivity a;
    private final Db db;
    private final FrameLayout root;
    private final UI.Field search;
    private final UI.StateFrame frame;
    private final ListView list;
    private final TextView countTv;

    /**
     * Every loaded row across pages. It is changed only in the UI-thread result callback, and its
     * size is the offset for the next page.
     */
    private final List<Db.Product> items = new ArrayList<Db.Product>();
    private final Adapter adapter = new Adapter();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String query = "";
    /**
     * hasMore and loading together gate scroll-triggered loads, so repeated onScroll calls do not
     * start duplicate page requests.
     */
    private boolean hasMore;
    private boolean loading;
    private int token; // bumps on every fresh load; stale loads check this
    /**
     * One shared instance, so handler.removeCallbacks can cancel a pending debounce; it also
     * serves as the retry action, the onShow refresh and the form callback.
     */
    private final Runnable reload = new Runnable() { public void run() { loadPage(true); } };

    public ProductsScreen(MainActivity activity) {
        a = activity;
        db = Db.get(activity);
        root = new FrameLayout(activity);
        root.setBackgroundColor(Theme.BG);

        LinearLayout col = UI.vbox(activity);
        search = UI.field(activity, null, "ابحث بالاسم أو الكودبار", UI.IN_TEXT);
        col.addView(search.root, UI.lpm(activity, UI.MATCH, UI.WRAP, 12, 8, 12, 0));
        search.et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int cnt, int aft) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                query = s.toString();
                // Cancelling and reposting on every keystroke means only one fresh load runs, 200
                // ms after typing stops.
                handler.removeCallbacks(reload);
                handler.postDelayed(reload, 200); // debounce keystrokes
            }
            public void afterTextChanged(Editable s) {}
        });

        LinearLayout bar = UI.hbox(activity);
        bar.setPadding(UI.dp(activity, 20), 0, UI.dp(activity, 8), 0);
        countTv = UI.text(activity, "", 13, Theme.TEXT_DIM, true);
        bar.addView(countTv, UI.hw(UI.WRAP, 1f));
        TextView bImport = flat("استيراد CSV");
        TextView bExport = flat("تصدير CSV");
        bar.addView(bImport);
        bar.addView(bExport);
        col.addView(bar);
        bImport.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Import is gated by Guard.require, while export below runs directly.
            Guard.require(a, new Runnable() { public void run() { importCsv(); } });
        }});
        bExport.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { exportCsv(); } });

        list = new ListView(activity);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setClipToPadding(false);
        // Bottom padding of 88 dp, with clipping off, lets the last row scroll clear of the 56 dp
        // button and its 16 dp margin (72 dp).
        list.setPadding(UI.dp(activity, 12), UI.dp(activity, 4), UI.dp(activity, 12), UI.dp(activity, 88));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int st) {}
            public void onScroll(AbsListView v, int first, int vis, int total) {
                // Prefetches six rows early, e.g. with 100 rows loaded, first 90 and 5 visible, 95
                // >= 94 triggers the next page.
                if (hasMore && !loading && first + vis >= total - 6) loadPage(false);
            }
        });

        UI.EmptyView ev = new UI.EmptyView(activity, "ic_inventory", "لا منتجات",
                "أضف منتجاً بزر «+» أو استورد ملف CSV.", true);
        frame = new UI.StateFrame(activity, list, ev, new Runnable() {
            public void run() { reload.run(); }
        });
        col.addView(frame, UI.vw(UI.MATCH, 1f));
        root.addView(col, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));

        FrameLayout fab = UI.iconBtn(activity, "ic_add", Theme.ON_ACCENT, Theme.ACCENT, "إضافة منتج");
        // START follows layout direction, so in a right-to-left layout the button sits at the
        // bottom right.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(UI.dp(activity, 56), UI.dp(activity, 56), Gravity.START | Gravity.BOTTOM);
        fp.setMargins(UI.dp(activity, 16), 0, UI.dp(activity, 16), UI.dp(activity, 16));
        // Relies on the icon being the first child of the iconBtn frame; it is resized to 28 dp
        // and centred.
        fab.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(UI.dp(activity, 28), UI.dp(activity, 28), Gravity.CENTER));
        // A fill radius of 28 dp, half the 56 dp size, makes the ripple background a circle.
        fab.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(Theme.ON_ACCENT, 0x33)),
                Theme.fill(Theme.ACCENT, UI.dp(activity, 28)), null));
        root.addView(fab, fp);
        fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Guard.require(a, new Runnable() { public void run() { ProductForm.open(a, null, reload); } });
        }});
    }

    private TextView flat(String label) {
        TextView t = UI.text(a, label, 13, Theme.ACCENT_TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(UI.dp(a, 48));
        t.setPadding(UI.dp(a, 12), 0, UI.dp(a, 12), 0);
        t.setClickable(true);
        t.setBackground(Theme.ripple(Theme.ACCENT, UI.dp(a, 12)));
        return t;
    }

    @Override public View view() { return root; }
    @Override public void onShow() { reload.run(); }
    @Override public void onHide() { UI.hideKeyboard(search.et); }

    /** Reloads the list from the first page. */
    public void reloadNow() { reload.run(); }

    /**
     * Runs a query for one page. fresh restarts from offset 0 and replaces items; otherwise the
     * next page is appended.
     */
    private void loadPage(final boolean fresh) {
        // A fresh load bumps the token, which invalidates any load still running. A page load
        // reuses the current token, so a later fresh load also discards it.
        final int myToken = fresh ? ++token : token;
        final int offset = fresh ? 0 : items.size();
        // Snapshot of the query, because the field can change while the thread runs.
        final String q = query;
        loading = true;
        // Only fresh loads switch the frame to LOADING, so the list stays visible while further
        // pages load.
        if (fresh) frame.set(UI.StateFrame.LOADING, null);
        new Thread(new Runnable() { public void run() {
            List<Db.Product> got = null;
            String err = null;
            int total = 0;
            try {
                got = db.search(q, PAGE, offset);
                // The count comes from db.productCount(), which takes no query.
                total = db.productCount();
            } catch (Throwable t) {
                err = "تعذّر تحميل المنتجات: " + t.getMessage();
            }
            final String fErr = err;
            final List<Db.Product> fGot = got;
            final int fTotal = total;
            a.runOnUiThread(new Runnable() { public void run() {
                if (myToken != token) return; // a newer load superseded this one
                // Only the current load clears loading; a superseded one leaves it as the newer
                // load set it.
                loading = false;
                if (fErr != null) {
                    // items and hasMore stay as they were; the frame's retry runs a fresh load.
                    frame.set(UI.StateFrame.ERROR, fErr);
                    return;
                }
                if (fresh) items.clear();
                items.addAll(fGot);
                hasMore = fGot.size() == PAGE;
                countTv.setText(fTotal + " منتج");
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) frame.set(UI.StateFrame.EMPTY, null);
                else frame.set(UI.StateFrame.CONTENT, null);
            }});
        }}).start();
    }

    /**
     * The picker accepts any type but lists CSV-like MIME types as preferred.
     */
    private void importCsv() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values",
                "text/plain", "application/csv", "application/vnd.ms-excel"});
        a.launch(i, new MainActivity.ResultCb() { public void onResult(int code, Intent data) {
            // Cancelling or getting no URI does nothing.
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
            final Sheet prog = a.progress("جارٍ استيراد المنتجات…");
            // When CsvIO reports done, this callback closes the progress sheet, shows the report,
            // reloads from the first page and notifies the activity that the catalog changed.
            CsvIO.importFile(a, data.getData(), new CsvIO.ImportDone() { public void done(
                    String err, int imported, int updated, List<String> rejected, String note) {
                prog.dismiss();
                showImportReport(err, imported, updated, rejected, note);
                reload.run();
                a.onCatalogChanged();
            }});
        }});
    }

    /**
     * On error only the message is shown. Otherwise rejected must be non-null; up to 50 rejected
     * lines are listed, e.g. 73 rejected show 50 lines plus "and 23 more".
     */
    private void showImportReport(String err, int imported, int updated, List<String> rejected, String note) {
        Sheet s = new Sheet(a, err != null ? "تعذّر الاستيراد" : "نتيجة الاستيراد");
        if (err != null) {
            s.add(UI.text(a, err, 15, Theme.ERROR, false));
            s.add(UI.text(a, "لم يتغيّر شيء في الكتالوج.", 13, Theme.TEXT_DIM, false), 8);
        } else {
            s.add(UI.text(a, "أُضيف " + imported + " منتج، وحُدّث " + updated + "، ورُفض " + rejected.size() + " سطر.", 15, Theme.TEXT, true));
            if (note != null) s.add(UI.text(a, note, 13, Theme.AMBER, false), 8);
            int shown = Math.min(rejected.size(), 50);
            for (int i = 0; i < shown; i++) s.add(UI.text(a, rejected.get(i), 13, Theme.TEXT_DIM, false), 4);
            if (rejected.size() > shown)
                s.add(UI.text(a, "… و" + (rejected.size() - shown) + " سطراً آخر", 13, Theme.TEXT_DIM, false), 4);
        }
        s.show();
    }

    /**
     * Asks the user for a destination with products.csv as the suggested name, then exports there
     * and reports the row count or the error in a toast.
     */
    private void exportCsv() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/csv");
        i.putExtra(Intent.EXTRA_TITLE, "products.csv");
        a.launch(i, new MainActivity.ResultCb() { public void onResult(int code, Intent data) {
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
            final Sheet prog = a.progress("جارٍ تصدير المنتجات…");
            CsvIO.export(a, data.getData(), new CsvIO.ExportDone() { public void done(String err, int count) {
                prog.dismiss();
                a.toast(err != null ? "تعذّر التصدير: " + err : "صُدّر " + count + " سطر");
            }});
        }});
    }

    /**
     * Reads items directly. getView builds a new row on every call and does not reuse the old
     * view; ids are product ids.
     */
    private final class Adapter extends BaseAdapter {
        public int getCount() { return items.size(); }
        public Object getItem(int i) { return items.get(i); }
        public long getItemId(int i) { return items.get(i).id; }
        public View getView(int pos, View old, ViewGroup parent) {
            final Db.Product p = items.get(pos);
            LinearLayout wrap = UI.vbox(a);
            wrap.setPadding(0, UI.dp(a, 3), 0, UI.dp(a, 3));

            LinearLayout r = UI.hbox(a);
            r.setMinimumHeight(UI.dp(a, 76));
            r.setPadding(UI.dp(a, 10), UI.dp(a, 8), UI.dp(a, 14), UI.dp(a, 8));
            r.setBackground(Theme.rippleOver(
                    Theme.stroke(Theme.SURFACE, Theme.DIVIDER, UI.dp(a, 1), UI.dp(a, 16)),
                    Theme.TEXT, UI.dp(a, 16)));
            r.setClickable(true);

            r.addView(UI.productThumb(a, p, 52, true));
            LinearLayout col = UI.vbox(a);
            TextView nm = UI.text(a, p.name, 15, Theme.TEXT, true);
            nm.setMaxLines(1);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(nm);
            // Shows the first barcode and how many more there are, e.g. three codes give the first
            // code followed by "+2".
            String code = p.codes.isEmpty() ? "بلا كودبار" : p.codes.get(0)
                    + (p.codes.size() > 1 ? "  +" + (p.codes.size() - 1) : "");
            col.addView(UI.text(a, code, 12, Theme.TEXT_DIM, false));
            LinearLayout.LayoutParams cp = UI.hw(UI.WRAP, 1f);
            cp.setMarginStart(UI.dp(a, 12));
            r.addView(col, cp);
            // Quick products get an amber star before the price pill.
            if (p.quick) {
                ImageView star = Icons.image(a, "ic_star", Theme.AMBER, 18);
                r.addView(star, UI.lpm(a, UI.dp(a, 18), UI.dp(a, 18), 0, 0, 8, 0));
            }
            r.addView(UI.pricePill(a, p.priceC));

            r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Guard.require(a, new Runnable() { public void run() {
                    // Fetches the product by id at click time, so the form receives the stored
                    // record rather than the list row.
                    ProductForm.open(a, db.getProduct(p.id), reload);
                }});
            }});

            wrap.addView(r, UI.lp(UI.MATCH, UI.WRAP));
            return wrap;
        }
    }
}
