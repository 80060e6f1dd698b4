package com.ralvinix.sandouqi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Sheet extends Dialog {

    protected final MainActivity act;
    protected final LinearLayout body;
    private final LinearLayout root;
    private Runnable onDismiss;
    /**
     * Rule: a sheet adds at most one to act.sheetDelta while shown. show() sets this flag and
     * dismiss() clears it, so repeated show() calls, or a dismiss without a show, leave the count
     * balanced.
     */
    private boolean blocked; // هل احتُسبت اللوحة في act.sheetDelta

    public Sheet(MainActivity act, String title) {
        super(act);
        this.act = act;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.BOTTOM);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        float r = Theme.dpf(act, 16);
        GradientDrawable top = new GradientDrawable();
        top.setColor(Theme.SURFACE);
        // Radii come in x/y pairs, clockwise from top-left. Only the two top corners are rounded,
        // so the bottom edge sits flush with the screen.
        top.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(top);

        // مقبض (handle)
        View handle = new View(act);
        handle.setBackground(Theme.fill(Theme.DIVIDER, Theme.dp(act, 2)));
        LinearLayout.LayoutParams h = new LinearLayout.LayoutParams(Theme.dp(act, 40), Theme.dp(act, 4));
        h.gravity = Gravity.CENTER_HORIZONTAL;
        h.topMargin = Theme.dp(act, 8);
        root.addView(handle, h);

        // العنوان + زر الإغلاق
        LinearLayout head = UI.hbox(act);
        head.setPadding(Theme.dp(act, 16), Theme.dp(act, 4), Theme.dp(act, 4), 0);
        TextView t = UI.text(act, title, 18, Theme.TEXT, true);
        head.addView(t, UI.hw(UI.WRAP, 1f));
        FrameLayout x = UI.iconBtn(act, "ic_close", Theme.TEXT_DIM, 0, "إغلاق");
        x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });
        head.addView(x);
        root.addView(head);

        ScrollView sv = new ScrollView(act);
        sv.setFillViewport(false);
        body = UI.vbox(act);
        body.setPadding(Theme.dp(act, 16), Theme.dp(act, 8), Theme.dp(act, 16), Theme.dp(act, 24));
        sv.addView(body, new FrameLayout.LayoutParams(UI.MATCH, UI.WRAP));
        root.addView(sv, new LinearLayout.LayoutParams(UI.MATCH, UI.WRAP));

        // ملء العرض الكامل: الأبعاد تُضبط يدوياً بعرض الشاشة،
        // وحاوية الجذر تملأ عرض اللوحة.
        int sw = act.getResources().getDisplayMetrics().widthPixels;
        root.setMinimumWidth(sw);
        // Width is pinned to the display width in pixels as read at construction; show() applies
        // the current width again once the window is up.
        setContentView(root, new ViewGroup.LayoutParams(sw, UI.WRAP));
        w.setLayout(sw, UI.WRAP);
        w.setGravity(Gravity.BOTTOM);

        // A Dialog holds only one dismiss listener. Calling setOnDismissListener again elsewhere
        // would drop this one, so callers should go through onDismiss(Runnable).
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (onDismiss != null) onDismiss.run();
            }
        });
    }

    public Sheet onDismiss(Runnable r) { this.onDismiss = r; return this; }

    /**
     * The count drops here, not in the dismiss listener, which Android runs later from a queued
     * message: a message shown right after dismiss() then already sees the sheet gone.
     */
    @Override public void dismiss() {
        if (blocked) { blocked = false; act.sheetDelta(-1); }
        super.dismiss();
    }

    public void add(View v) { body.addView(v, UI.lp(UI.MATCH, UI.WRAP)); }
    public void add(View v, int topDp) { body.addView(v, UI.lpt(act, UI.MATCH, UI.WRAP, topDp)); }

    @Override public void show() {
        // The guard means calling show() on a sheet that is already showing does not count it a
        // second time.
        if (!blocked) { blocked = true; act.sheetDelta(1); }
        super.show();
        // إعادة ضبط العرض بعد الإظهار
        getWindow().setLayout(act.getResources().getDisplayMetrics().widthPixels,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // حركة ظهور سلسة
        root.setTranslationY(Theme.dp(act, 48));
        root.setAlpha(0f);
        root.animate().translationY(0).alpha(1f).setDuration(220).start();
    }

    /** ينقل التركيز لحقل ويُظهر لوحة المفاتيح. */
    public void focus(UI.Field f) {
        // This replaces the mode set in the constructor, so ADJUST_RESIZE is ORed back in to keep
        // the body resizing above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        f.et.requestFocus();
    }

    // ---------- حوارات بسيطة ----------

    /** مربع تأكيد. */
    public static void confirm(final MainActivity act, String title, String msg,
                               String okLabel, boolean danger, final Runnable onOk) {
        final Sheet s = new Sheet(act, title);
        s.add(UI.text(act, msg, 15, Theme.TEXT_DIM, false));
        LinearLayout btns = UI.hbox(act);
        LinearLayout cancel = UI.secondary(act, null, "إلغاء");
        LinearLayout ok = danger
                ? UI.btn(act, null, okLabel, Theme.ERROR,
                         Theme.dark ? 0xFF1A0507 : 0xFFFFFFFF, 48, 15)
                : UI.primary(act, null, okLabel, 48);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { s.dismiss(); } });
        ok.setOnClickListener(new View.OnClickListener() {
            // The sheet is dismissed before onOk runs. A null onOk just closes it.
            public void onClick(View v) { s.dismiss(); if (onOk != null) onOk.run(); }
        });
        // Both buttons carry weight 1 and share the row's spare width.
        btns.addView(cancel, UI.lpm(act, 0,UI.WRAP,0,0,8,0)); ((LinearLayout.LayoutParams)cancel.getLayoutParams()).weight = 1;
        btns.addView(ok, UI.hw(UI.WRAP, 1f));
        s.add(btns, 16);
        s.show();
    }

    /** رسالة إخبارية. */
    public static void message(final MainActivity act, String title, String msg) {
        final Sheet s = new Sheet(act, title);
        s.add(UI.text(act, msg, 15, Theme.TEXT, false));
        LinearLayout ok = UI.primary(act, null, "حسناً", 48);
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { s.dismiss(); }});
        s.add(ok, 16);
        s.show();
    }
}
