/*
 * Hosts the app's single screen: a right-to-left shell with a header, a content frame and a
 * three-item bottom bar for the cashier, invoices and products tabs, plus a settings page and a
 * payment overlay. onCreate builds the shell and the screens, then either plays the splash (once
 * per process) or calls startUp, which marks the activity ready and shows the remembered tab.
 * goTab, enterSettings and the lifecycle callbacks pair onHide and onShow calls so only the
 * visible screen is active. A shared counter of covering views blocks cashier scanning while
 * payment or sheets are open. Activity results are routed to per-launch callbacks, and short
 * messages appear as a timed pill over the shell.
 */
package com.ralvinix.sandouqi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * Receives the outcome of an activity started through launch; each callback is stored under
     * its own request code.
     */
    public interface ResultCb { void onResult(int resultCode, Intent data); }

    /**
     * Main-thread handler shared by the pill timer and the splash timer; a splash tap and
     * onDestroy both clear every callback posted on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout header, nav;
    private FrameLayout content, rootFrame;

    /**
     * Index into screens (0 cashier, 1 invoices, 2 products); while settingsOpen is true it still
     * names the tab to return to.
     */
    private int tab = 0;
    private boolean settingsOpen = false;
    /**
     * False until startUp runs, so goTab neither hides nor shows screens while the splash is still
     * covering the shell.
     */
    private boolean ready = false;

    /**
     * Number of open coverings (payment overlay and sheets) that must stop cashier scanning;
     * clamped so it never goes below zero.
     */
    private int scanBlocks = 0;
    /**
     * Sheets reported through sheetDelta; while positive, toast and toastAction use a system Toast
     * instead of the pill.
     */
    private int sheets = 0;
    private boolean paymentOpen = false;
    private ToneGenerator tone;

    private CashierScreen cashier;
    private InvoicesScreen invoices;
    private ProductsScreen products;
    private SettingsScreen settings;
    private PaymentScreen payment;
    private Screen[] screens;

    /**
     * Static, so these survive recreate: the splash plays only for the first activity in the
     * process, and reopenSettings tells the next instance to return to settings.
     */
    private static boolean splashShown = false;
    private static boolean reopenSettings = false;
    private View splashView;

    public static final int REQ_CAMERA = 77;

    /**
     * One-shot callback run and cleared on the next camera permission result, ahead of the
     * cashier's own handling.
     */
    public Runnable camPermCb;

    /**
     * Static copy of tab, restored in onCreate so a recreated activity returns to the same tab.
     */
    private static int lastTab = 0;


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Preferences, fonts and theme are initialised first because the Theme colours are read
        // immediately below.
        Prefs.init(this); Fonts.init(this);
        Theme.init(this);

        getWindow().setBackgroundDrawable(new ColorDrawable(Theme.BG));
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        applyBars(Theme.BG, Theme.SURFACE, !Theme.dark);

        rootFrame = new FrameLayout(this);
        rootFrame.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rootFrame.setBackgroundColor(Theme.BG);

        LinearLayout shell = UI.vbox(this);

        header = UI.hbox(this);
        header.setBackgroundColor(Theme.BG);
        // Header is 52dp high, content takes all remaining height through weight 1, and the bottom
        // bar is 64dp below a divider.
        shell.addView(header, UI.lp(UI.MATCH, UI.dp(this, 52)));

        content = new FrameLayout(this);
        shell.addView(content, UI.vw(UI.MATCH, 1));

        nav = UI.hbox(this);
        nav.setBackgroundColor(Theme.SURFACE);
        shell.addView(UI.divider(this));
        shell.addView(nav, UI.lp(UI.MATCH, UI.dp(this, 64)));

        rootFrame.addView(shell, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        setContentView(rootFrame);

        cashier = new CashierScreen(this);
        invoices = new InvoicesScreen(this);
        products = new ProductsScreen(this);
        settings = new SettingsScreen(this);
        payment = new PaymentScreen(this);
        // Only the three tabs are indexed here, matching tab; settings and payment are shown
        // through their own paths.
        screens = new Screen[]{cashier, invoices, products};
        tab = lastTab;

        // First launch shows the splash, whose finish step calls startUp; later instances start at
        // once.
        if (!splashShown) { splashShown = true; showSplash(); }
        else startUp();
    }

    /**
     * ready is set before goTab so the tab's onShow runs; a pending reopen enters settings
     * directly without going through Guard.require.
     */
    private void startUp() {
        ready = true;
        goTab(tab);
        if (reopenSettings) {
            reopenSettings = false;
            enterSettings();
        }
    }

    /**
     * setSystemUiVisibility replaces all flags, so with lightIcons false both bars return to their
     * default appearance. When true, the light status bar flag is added from API 23 and the light
     * navigation bar flag from API 26.
     */
    private void applyBars(int statusBg, int navBg, boolean lightIcons) {
        Window w = getWindow();
        w.setStatusBarColor(statusBg);
        w.setNavigationBarColor(navBg);
        int f = 0;
        if (lightIcons) {
            if (Build.VERSION.SDK_INT >= 23)
                f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26)
                f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        w.getDecorView().setSystemUiVisibility(f);
    }


    private static final String[] TAB_NAMES = {"الكاشير", "الفواتير", "المنتجات"};
    private static final String[] TAB_ICONS = {"ic_cart", "ic_receipt", "ic_inventory"};

    /**
     * Rebuilt on every tab or settings change; no item is highlighted while settings is open. A
     * tap first closes settings, then switches tab.
     */
    private void buildNav() {
        nav.removeAllViews();
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            boolean selected = !settingsOpen && tab == idx;
            LinearLayout item = UI.vbox(this);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            item.setContentDescription(TAB_NAMES[idx]);

            FrameLayout iconBox = new FrameLayout(this);
            // Selected items get the accent colour at alpha 51 of 255 (about 20%) behind the icon;
            // others get colour 0, a transparent fill.
            iconBox.setBackground(Theme.fill(selected ? Theme.alpha(Theme.ACCENT, 51) : 0,
                    UI.dp(this, 16)));
            iconBox.addView(Icons.image(this, TAB_ICONS[idx],
                            selected ? Theme.ACCENT_TEXT : Theme.TEXT_DIM, 24),
                    new FrameLayout.LayoutParams(UI.dp(this, 24),
                            UI.dp(this, 24), Gravity.CENTER));
            item.addView(iconBox, UI.lp(UI.dp(this, 60), UI.dp(this, 32)));

            TextView lbl = UI.text(this, TAB_NAMES[idx], 11,
                    selected ? Theme.ACCENT_TEXT : Theme.TEXT_DIM, true);
            lbl.setGravity(Gravity.CENTER);
            item.addView(lbl);

            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (settingsOpen) leaveSettings();
                    goTab(idx);
                }
            });
            nav.addView(item, UI.hw(UI.MATCH, 1));
        }
    }

    /**
     * On the cashier tab without a back button the header is hidden entirely. Otherwise the title
     * takes weight 1, pushing the back or settings button to the edges.
     */
    private void buildHeader(String title, boolean backBtn) {
        header.removeAllViews();
        if (!backBtn && tab == 0) { header.setVisibility(View.GONE); return; }
        header.setVisibility(View.VISIBLE);
        header.setPadding(UI.dp(this, backBtn ? 4 : 20), 0, UI.dp(this, 8), 0);

        if (backBtn) {
            FrameLayout back = UI.iconBtn(this, "ic_back", Theme.TEXT, 0, "رجوع");
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { closeSettings(); }
            });
            header.addView(back);
        }
        TextView t = UI.text(this, title, 22, Theme.TEXT, true);
        if (backBtn) t.setPadding(UI.dp(this, 4), 0, 0, 0);
        header.addView(t, UI.hw(UI.WRAP, 1));

        if (!backBtn) {
            FrameLayout st = UI.iconBtn(this, "ic_settings", Theme.TEXT, 0,
                    "الإعدادات");
            st.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { openSettings(); }
            });
            header.addView(st);
        }
    }


    /**
     * The previous tab is hidden only when ready and settings is closed, because enterSettings
     * already hid it. Example: settings open over tab 1, user taps products: leaveSettings hides
     * settings, onHide of tab 1 is skipped, settingsOpen becomes false, and tab 2 is shown.
     */
    public void goTab(int t) {
        if (ready && !settingsOpen && screens != null) screens[tab].onHide();
        tab = t;
        lastTab = t;
        settingsOpen = false;

        content.removeAllViews();
        content.addView(screens[t].view(), new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));

        buildHeader(t == 0 ? "صندوقي" : TAB_NAMES[t], false);
        buildNav();

        // Keep the screen awake while the cashier tab is visible.
        if (t == 0) getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Before startUp nothing is shown; startUp calls goTab again with ready set.
        if (ready) screens[t].onShow();
    }

    /**
     * enterSettings is handed to Guard.require as a Runnable instead of being called here.
     */
    public void openSettings() {
        Guard.require(this, new Runnable() {
            @Override public void run() { enterSettings(); }
        });
    }

    private void enterSettings() {
        // Guards against hiding the current tab twice on repeated calls.
        if (settingsOpen) return;
        screens[tab].onHide();
        settingsOpen = true;

        content.removeAllViews();
        content.addView(settings.view(), new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        buildHeader("الإعدادات", true);
        buildNav();
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        settings.onShow();
    }

    private void leaveSettings() {
        // The flag stays set, so goTab skips onHide of the tab that enterSettings already hid,
        // and clears it itself.
        settings.onHide();
    }

    /**
     * The keyboard is hidden before the settings view is removed, then the tab that was active
     * before settings is shown again.
     */
    private void closeSettings() {
        hideKeyboard();
        goTabAfterSettings();
    }

    private void goTabAfterSettings() {
        leaveSettings();
        goTab(tab);
    }

    /**
     * The static flag outlives this instance; the new instance's startUp sees it and reopens
     * settings.
     */
    public void recreateInSettings() {
        reopenSettings = true;
        recreate();
    }


    /**
     * The overlay goes on rootFrame above the whole shell, not into content. paymentOpen prevents
     * stacking a second copy, and the +1 scan block is undone only by closePayment.
     */
    public void openPayment(Db.Invoice inv) {
        if (paymentOpen) return;
        payment.show(inv);
        rootFrame.addView(payment.view(), new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        paymentOpen = true;
        blockScan(+1);
    }

    public void closePayment() {
        if (!paymentOpen) return;
        rootFrame.removeView(payment.view());
        paymentOpen = false;
        blockScan(-1);
    }

    /**
     * Closes the overlay and refreshes the cashier before the feedback, then offers the receipt
     * for inv through a 6000 ms pill action.
     */
    public void onPaid(final Db.Invoice inv) {
        closePayment();
        cashier.refresh();
        beep(); buzz();
        toastAction("تم الدفع · الباقي " + Money.cur(inv.changeC), "الوصل",
                new Runnable() { @Override public void run() {
                    Receipt.show(MainActivity.this, inv); } }, 6000);
    }


    public void onCatalogChanged() {
        if (cashier != null) cashier.invalidateProducts();
        // Products are reloaded now only when that tab is visible; otherwise nothing is reloaded
        // here.
        if (tab == 2 && !settingsOpen) products.reloadNow();
    }

    public void onDataRestored() {
        cashier.refresh();
        products.reloadNow();
    }


    /**
     * Example: a close with no open coverings gives max(0, 0 - 1) = 0, so a later open still
     * blocks scanning.
     */
    public void blockScan(int delta) {
        scanBlocks = Math.max(0, scanBlocks + delta);
        if (cashier != null) cashier.setScanBlocked(scanBlocks > 0);
    }


    /**
     * Each sheet counts both as a sheet and as a scan block, with the same delta.
     */
    public void sheetDelta(int delta) {
        sheets = Math.max(0, sheets + delta);
        blockScan(delta);
    }

    /**
     * Shows a non-cancelable sheet with an accent-tinted spinner; the caller keeps the returned
     * sheet to close it.
     */
    public Sheet progress(String title) {
        Sheet s = new Sheet(this, title);
        s.setCancelable(false);
        ProgressBar pb = new ProgressBar(this);
        pb.getIndeterminateDrawable().setColorFilter(Theme.ACCENT,
                PorterDuff.Mode.SRC_IN);
        LinearLayout box = UI.vbox(this);
        box.setGravity(Gravity.CENTER);
        box.addView(pb, UI.lp(UI.dp(this, 40), UI.dp(this, 40)));
        s.add(box, 8);
        s.show();
        return s;
    }


    /**
     * At most one pill exists; these hold it and its pending removal timer.
     */
    private View toastView;
    private Runnable toastHide;

    public void toast(String msg) {
        if (sheets > 0) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); return; }
        showPill(msg, null, null, 2600);
    }

    public void toastAction(String msg, String actName, final Runnable act) {
        toastAction(msg, actName, act, 5000);
    }

    public void toastAction(String msg, String actName, final Runnable act,
                            long durationMs) {
        if (sheets > 0) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); return; }
        showPill(msg, actName, act, durationMs);
    }

    private void showPill(String msg, String actName, final Runnable act,
                          long durationMs) {
        // Replaces any current pill and cancels its timer before building the new one.
        hidePill();
        boolean clickable = actName != null;
        LinearLayout pill = UI.hbox(this);
        pill.setBackground(Theme.fill(
                Theme.dark ? 0xFF2A3D38 : 0xFF1E2B27, UI.dp(this, 24)));
        pill.setPadding(UI.dp(this, 20), 0,
                UI.dp(this, clickable ? 8 : 20), 0);
        pill.setMinimumHeight(UI.dp(this, 48));
        pill.setElevation(UI.dp(this, 6));

        TextView t = UI.text(this, msg, 14, 0xFFFFFFFF, true);
        pill.addView(t, UI.lp(UI.WRAP, UI.WRAP));

        if (clickable) {
            TextView actView = UI.text(this, actName, 14, 0xFF4FE3B6, true);
            actView.setGravity(Gravity.CENTER);
            actView.setMinHeight(UI.dp(this, 48));
            actView.setPadding(UI.dp(this, 16), 0, UI.dp(this, 12), 0);
            actView.setClickable(true);
            actView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The pill is removed before the action runs, so a pill the action itself
                    // shows is not removed.
                    hidePill();
                    if (act != null) act.run();
                }
            });
            pill.addView(actView);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 80dp bottom margin keeps the pill above the 64dp bottom bar.
        lp.bottomMargin = UI.dp(this, 80);
        lp.leftMargin = UI.dp(this, 16);
        lp.rightMargin = UI.dp(this, 16);
        pill.setAlpha(0f);
        rootFrame.addView(pill, lp);
        pill.animate().alpha(1f).setDuration(180).start();
        toastView = pill;

        toastHide = new Runnable() {
            @Override public void run() { hidePill(); }
        };
        // The pill fades in over 180 ms and is removed after durationMs unless replaced or tapped
        // first.
        handler.postDelayed(toastHide, durationMs);
    }

    private void hidePill() {
        // Cancelling the timer stops an old timer from removing a newer pill.
        if (toastHide != null) handler.removeCallbacks(toastHide);
        toastHide = null;
        if (toastView != null) {
            rootFrame.removeView(toastView);
            toastView = null;
        }
    }


    /**
     * Does nothing when sound is off. The tone generator is created on first use at volume 70 on
     * the music stream and reused; a 90 ms beep plays, and any failure is ignored.
     */
    public void beep() {
        if (!Prefs.sound()) return;
        try {
            if (tone == null)
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
        } catch (Throwable e) {}
    }

    /**
     * Does nothing when vibration is off; otherwise a 40 ms vibration, with any failure ignored.
     */
    public void buzz() {
        if (!Prefs.vibrate()) return;
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) v.vibrate(40);
        } catch (Throwable e) {}
    }


    /**
     * Starts at 100 and is pre-incremented, so codes begin at 101 and never collide with
     * REQ_CAMERA (77).
     */
    private int reqSeq = 100;
    private final SparseArray<ResultCb> results = new SparseArray<ResultCb>();

    public void launch(Intent i, ResultCb cb) {
        int code = ++reqSeq;
        results.put(code, cb);
        // If starting fails, for example when no app handles the intent, the entry is removed and
        // a message is shown instead.
        try { startActivityForResult(i, code); }
        catch (Throwable e) {
            results.remove(code);
            toast("لا يوجد تطبيق يدعم هذه العملية على الهاتف");
        }
    }

    @Override protected void onActivityResult(int requestCode,
                                              int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The entry is removed whether or not it exists, so each callback runs at most once and
        // unknown codes are ignored.
        ResultCb cb = results.get(requestCode);
        results.remove(requestCode);
        if (cb != null) cb.onResult(resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int code,
            String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // A pending one-shot callback takes precedence over the cashier's own handling.
        if (code == REQ_CAMERA && camPermCb != null) {
            Runnable cb = camPermCb;
            camPermCb = null;
            cb.run();
        } else if (code == REQ_CAMERA && cashier != null
                && tab == 0 && !settingsOpen) {
            // The cashier handles the result itself only while it is the visible screen.
            cashier.onPermissionResult();
        }
    }


    @Override protected void onResume() {
        super.onResume();
        // Only the cashier tab follows the activity's resume and pause, and only while it is the
        // visible screen. A cashier that startUp in onCreate already showed is not shown again.
        if (ready && tab == 0 && !settingsOpen && !cashier.visible) cashier.onShow();
    }

    @Override protected void onPause() {
        // Mirrors onResume so the cashier is hidden whenever the activity pauses with it in front.
        if (ready && tab == 0 && !settingsOpen) cashier.onHide();
        super.onPause();
    }

    @Override protected void onStop() {
        // Locks Guard each time the activity stops.
        Guard.lock();
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (cashier != null) cashier.release();
        if (tone != null) tone.release();
        // Drops pending pill and splash timers so none run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Back closes the payment overlay first, then settings, then returns to the cashier tab, and
     * only on the cashier tab leaves the activity.
     */
    @Override public void onBackPressed() {
        if (paymentOpen) closePayment();
        else if (settingsOpen) closeSettings();
        else if (tab != 0) goTab(0);
        else super.onBackPressed();
    }

    private void hideKeyboard() { UI.hideKeyboard(content); }

    /**
     * Splash frame over the whole shell with the bars set to the gradient colours. It is clickable
     * so taps do not reach the shell beneath.
     */
    private void showSplash() {
        final int titleC = 0xFFFFFFFF, subC = 0xB3FFFFFF;

        final FrameLayout sp = new FrameLayout(this);
        sp.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Theme.SPLASH_TOP, Theme.SPLASH_BOTTOM}));
        sp.setClickable(true);

        applyBars(Theme.SPLASH_TOP, Theme.SPLASH_BOTTOM, false);

        LinearLayout mid = UI.vbox(this);
        mid.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(this);
        // Resolves the launcher drawable by name at runtime.
        icon.setImageDrawable(getResources().getDrawable(
                getResources().getIdentifier("ic_launcher", "drawable",
                        getPackageName())));
        mid.addView(icon, UI.lp(UI.dp(this, 128), UI.dp(this, 128)));

        TextView name = UI.text(this, "صندوقي", 28, titleC, true);
        name.setGravity(Gravity.CENTER);
        name.setAlpha(0f);
        mid.addView(name, UI.lpt(this, UI.WRAP, UI.WRAP, 16));

        TextView tag = UI.text(this, "كاشير بالكودبار", 14, subC, false);
        tag.setGravity(Gravity.CENTER);
        tag.setAlpha(0f);
        mid.addView(tag, UI.lpt(this, UI.WRAP, UI.WRAP, 2));

        sp.addView(mid, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH, Gravity.CENTER));

        ZexBadge badge = new ZexBadge(this, 36, ZexBadge.STYLE_EMERGE, subC, 0xFFFFFFFF,
                Theme.LOGO_LIGHT, Theme.LOGO_DARK);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        blp.bottomMargin = UI.dp(this, 48);
        sp.addView(badge, blp);

        rootFrame.addView(sp, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        splashView = sp;

        // Staggered entrance: icon fades and scales up over 600 ms, the name starts at 250 ms, and
        // the tag and badge at 450 ms.
        icon.setScaleX(0.85f); icon.setScaleY(0.85f); icon.setAlpha(0f);
        icon.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600).start();
        name.animate().alpha(1f).setStartDelay(250).setDuration(500).start();
        tag.animate().alpha(1f).setStartDelay(450).setDuration(500).start();
        badge.play(450);

        // Runs once, either on tap or after the delay, whichever comes first.
        final Runnable finish = new Runnable() {
            private boolean done = false;
            public void run() {
                if (done) return;
                done = true;
                startUp();
                // startUp runs first, then the bars are restored to the theme colours while the
                // splash fades out over 450 ms and is removed.
                applyBars(Theme.BG, Theme.SURFACE, !Theme.dark);
                sp.animate().alpha(0f).setDuration(450)
                        .withEndAction(new Runnable() { public void run() {
                            rootFrame.removeView(sp);
                            splashView = null; } }).start();
            }
        };

        sp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancels the delayed finish along with any other pending callbacks, so only the
                // tap runs it.
                handler.removeCallbacksAndMessages(null);
                finish.run();
            }
        });
        // If the user does not tap, the splash ends after 2800 ms.
        handler.postDelayed(finish, 2800);
    }
}
