/*
 * Runs the cashier's sale screen: a camera preview at the top feeds barcodes into onBarcode, and a
 * cart panel below shows the open invoice held in cur. Scans, manual entry, name search and quick
 * tiles all reach handleCode or addProduct, which change cur.lines and call persist. persist saves
 * through Db and then calls render, which recalculates totals and refreshes the labels, the
 * held-invoice badge and the list adapter. Bottom sheets edit a line, create a product for an
 * unknown code, set a discount or restore held invoices, and each writes back into cur and
 * persists. Camera use is decided by ensureCamera, which runs on onShow and after a permission
 * result, while the scanner's onState callbacks switch the state card and the bottom hint.
 */
package com.ralvinix.sandouqi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * الشاشة الرئيسية: منطقة الكاميرا أعلى الشاشة مع أزرار الأدوات، ثم شريط الفاتورة
 * والسلة كاملة العرض في النصف السفلي مع زر الدفع عريضاً في الأسفل.
 */
public final class CashierScreen implements Screen, BarcodeScanner.Listener {

    private final MainActivity activity;
    private final Db db;
    private final LinearLayout root;
    /**
     * Created in the constructor with this screen as its listener, so onBarcode and onState arrive
     * here. ensureCamera starts it, onHide stops it, setScanBlocked pauses it and release frees
     * it.
     */
    private final BarcodeScanner scanner;
    private final ScanOverlay overlay;
    private final FrameLayout scanHost;
    private final FrameLayout flashBtn;
    private final ImageView flashImg;
    private final LinearLayout infoCard;
    private final TextView infoName;
    private final TextView infoPrice;
    private final TextView hint;

    /** حالة الكاميرا: نعرضها كبطاقة تغطي المعاينة عند المنع أو العطل أو غياب الكاميرا. */
    private final LinearLayout stateView;
    private final ImageView stateIcon;
    private final TextView stateMsg;
    private final LinearLayout stateBtn;
    /**
     * Runs when stateBtn is tapped. Each showState call replaces it, and it is null when the card
     * shows no button, which the click handler checks.
     */
    private Runnable stateAction;
    /**
     * Set by onShow and cleared by onHide. ensureCamera and idleHint return early while it is
     * false, so a pending idle post or a late permission result does nothing on a hidden screen.
     */
    boolean visible;
    private boolean lowLightHint; // الإشعار الحالي إضاءة → يحوّل زره إلى المصباح

    private final TextView countTv;
    private final TextView totalTv;
    private final TextView discTv;
    private final TextView titleTv;
    private final ListView list;
    private final FrameLayout heldWrap;
    private final TextView heldBadge;
    private final LinearLayout emptyHint;
    private final LinearLayout payBtn;
    /**
     * Initialised before the constructor body assigns cur; getCount returns 0 while cur is still
     * null, so the list can be attached before the first loadCurrent.
     */
    private final LineAdapter adapter = new LineAdapter();
    /**
     * Main-thread handler used only to post and cancel idleHint.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Normalised form of the last accepted code. onBarcode compares each new read against it to
     * drop repeated reads of the same barcode.
     */
    private String lastCode = "";
    private long lastSeen; // آخر لحظة رُصد فيها أي كود (حتى المكرر المكتوم)
    private long lastAccepted; // آخر لحظة قُبل فيها كود فعلياً

    /**
     * Invoice currently being rung up. loadCurrent, hold and restoreHeld replace it, so closures
     * that outlive a sheet compare its id or re-check its size before touching it.
     */
    private Db.Invoice cur;

    /**
     * Builds the whole view tree once. Children added later to the preview FrameLayout draw above
     * earlier ones, so the order is scan host, overlay, tool buttons, settings, info card, hint,
     * and finally the state card, which covers everything when shown.
     */
    public CashierScreen(MainActivity activity) {
        this.activity = activity;
        db = Db.get(activity);
        scanner = new ZxingCameraScanner(activity, this);
        root = UI.vbox(activity);
        root.setBackgroundColor(Theme.BG);

        // منطقة المعاينة أعلى الشاشة.
        FrameLayout preview = new FrameLayout(activity);
        preview.setBackgroundColor(0xFF000000);
        scanHost = new FrameLayout(activity);
        preview.addView(scanHost, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        // Whatever the scanner puts into scanHost stays beneath the overlay and buttons, because
        // scanHost is the preview's first child.
        scanner.attach(scanHost);
        overlay = new ScanOverlay(activity);
        preview.addView(overlay, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        LinearLayout tools = UI.hbox(activity);
        flashBtn = UI.iconBtn(activity, "ic_flash", 0xFFFFFFFF, 0x80000000, "المصباح", 52, 26);
        // The first child of the icon button is its image. toggleTorch later swaps this drawable
        // to show the torch state.
        flashImg = (ImageView) flashBtn.getChildAt(0);
        FrameLayout keyBtn = UI.iconBtn(activity, "ic_keyboard", 0xFFFFFFFF, 0x80000000,
                "إدخال الكودبار يدوياً", 52, 26);
        FrameLayout searchBtn = UI.iconBtn(activity, "ic_search", 0xFFFFFFFF, 0x80000000,
                "بحث بالاسم", 52, 26);
        FrameLayout quickBtn = UI.iconBtn(activity, "ic_apps", 0xFFFFFFFF, 0x80000000,
                "أصناف سريعة", 52, 26);
        // Flash, keyboard, search and quick buttons sit in one row, each 52 dp square with 6 dp on
        // either side.
        for (View b : new View[]{flashBtn, keyBtn, searchBtn, quickBtn})
            tools.addView(b, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 6, 0, 6, 0));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP,
                Gravity.TOP | Gravity.START);
        tp.topMargin = UI.dp(activity, 8);
        tp.setMarginStart(UI.dp(activity, 4));
        preview.addView(tools, tp);

        // زر الإعدادات في الزاوية العليا المقابلة لمجموعة الأزرار، واضح على المعاينة.
        FrameLayout settingsBtn = UI.iconBtn(activity, "ic_settings", 0xFFFFFFFF, 0xB3000000,
                "الإعدادات", 52, 26);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(UI.dp(activity, 52),
                UI.dp(activity, 52), Gravity.TOP | Gravity.END);
        sp.topMargin = UI.dp(activity, 8);
        sp.setMarginEnd(UI.dp(activity, 10));
        preview.addView(settingsBtn, sp);
        settingsBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activity.openSettings();
            }
        });
        flashBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleTorch();
            }
        });
        keyBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showManual();
            }
        });
        searchBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showSearch();
            }
        });
        quickBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showQuick();
            }
        });

        // بطاقة خفيفة أسفل المعاينة تُظهر الصنف المضاف ثم تتلاشى.
        infoCard = UI.vbox(activity);
        infoCard.setBackground(Theme.fill(0xE6081410, UI.dp(activity, 12)));
        infoCard.setPadding(UI.dp(activity, 16), UI.dp(activity, 8),
                UI.dp(activity, 16), UI.dp(activity, 8));
        infoName = UI.text(activity, "", 15, 0xFFFFFFFF, true);
        infoName.setMaxLines(1);
        infoName.setEllipsize(TextUtils.TruncateAt.END);
        infoPrice = UI.text(activity, "", 14, 0xFF4FE3B6, true);
        infoCard.addView(infoName);
        infoCard.addView(infoPrice);
        // Starts transparent and invisible. showInfo makes it visible and fades it back out, so it
        // never hides the preview for long.
        infoCard.setAlpha(0f);
        infoCard.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ip.bottomMargin = UI.dp(activity, 10);
        ip.leftMargin = UI.dp(activity, 16);
        ip.rightMargin = UI.dp(activity, 16);
        preview.addView(infoCard, ip);

        hint = UI.text(activity, "", 12, 0xFFFFFFFF, true);
        hint.setGravity(Gravity.CENTER);
        hint.setMinHeight(UI.dp(activity, 36));
        hint.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 16), 0);
        hint.setBackground(Theme.fill(0xCC000000, UI.dp(activity, 24)));
        hint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = UI.dp(activity, 6);
        preview.addView(hint, hp);
        // The same pill serves two purposes. The lowLightHint flag chooses between the torch and
        // manual entry, and the pill hides itself after either action.
        hint.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // إشعار الإضاءة → زرّ مصباح. غيره → إدخال يدوي.
                if (lowLightHint) toggleTorch();
                else showManual();
                hint.setVisibility(View.GONE);
            }
        });

        // بطاقة حالة الكاميرا — تغطي المعاينة في وضع المنع أو العطل.
        stateView = UI.vbox(activity);
        stateView.setGravity(Gravity.CENTER);
        stateView.setBackgroundColor(Theme.SURFACE);
        stateView.setPadding(UI.dp(activity, 24), UI.dp(activity, 16),
                UI.dp(activity, 24), UI.dp(activity, 16));
        stateIcon = Icons.image(activity, "ic_camera_off", Theme.TEXT_DIM, 48);
        stateView.addView(stateIcon);
        stateMsg = UI.text(activity, "", 15, Theme.TEXT, false);
        stateMsg.setGravity(Gravity.CENTER);
        stateView.addView(stateMsg, UI.lpt(activity, UI.MATCH, UI.WRAP, 12));
        // Label and action are filled in per case by showState.
        stateBtn = UI.primary(activity, null, "", 48);
        stateBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (stateAction != null) stateAction.run();
            }
        });
        stateView.addView(stateBtn, UI.lpt(activity, UI.WRAP, UI.WRAP, 12));
        stateView.setVisibility(View.GONE);
        // Added last so it covers the scan host, overlay and all buttons whenever showState makes
        // it visible.
        preview.addView(stateView, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        root.addView(preview, UI.vw(UI.MATCH, 6));

        // السلة: شريط الفاتورة + الأصناف + زر الدفع (كاملة العرض أسفل الكاميرا)
        LinearLayout panel = UI.vbox(activity);
        root.addView(panel, UI.vw(UI.MATCH, 11));

        // بطاقة الإجمالي
        LinearLayout totalCard = UI.vbox(activity);
        totalCard.setBackground(Theme.fill(Theme.SURFACE, UI.dp(activity, 16)));
        totalCard.setPadding(UI.dp(activity, 16), UI.dp(activity, 8),
                UI.dp(activity, 16), UI.dp(activity, 8));
        LinearLayout countRow = UI.hbox(activity);
        countRow.addView(UI.text(activity, "المجموع", 13, Theme.TEXT_DIM, false),
                UI.hw(UI.WRAP, 1));
        countTv = UI.text(activity, "", 13, Theme.TEXT_DIM, false);
        countRow.addView(countTv);
        totalCard.addView(countRow);
        totalTv = UI.text(activity, "", 40, Theme.TEXT, true);
        totalTv.setSingleLine(true);
        totalTv.setIncludeFontPadding(false);
        totalCard.addView(totalTv, UI.lp(UI.MATCH, UI.WRAP));
        panel.addView(totalCard, UI.lpm(activity, UI.MATCH, UI.WRAP, 12, 8, 12, 0));
        // Created here but placed below the list further down. render shows it only while the
        // invoice has a discount.
        discTv = UI.text(activity, "", 13, Theme.AMBER, true);
        discTv.setVisibility(View.GONE);

        LinearLayout cartBar = UI.hbox(activity);
        cartBar.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 8), 0);
        titleTv = UI.text(activity, "الفاتورة الجارية", 14, Theme.TEXT, true);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        cartBar.addView(titleTv, UI.hw(UI.WRAP, 1));
        FrameLayout holdBtn = UI.iconBtn(activity, "ic_pause", Theme.TEXT, 0, "تعليق الفاتورة");
        FrameLayout heldBtn = UI.iconBtn(activity, "ic_list", Theme.TEXT, 0, "الفواتير المعلّقة");
        // Frame that stacks the count badge over the held-invoices button. render hides it while
        // no invoice is held.
        heldWrap = new FrameLayout(activity);
        heldWrap.addView(heldBtn, new FrameLayout.LayoutParams(
                UI.dp(activity, 48), UI.dp(activity, 48)));
        heldBadge = UI.text(activity, "0", 11, Theme.ON_ACCENT, true);
        heldBadge.setGravity(Gravity.CENTER);
        heldBadge.setBackground(Theme.fill(Theme.ACCENT, UI.dp(activity, 9)));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                UI.dp(activity, 18), UI.dp(activity, 18), Gravity.TOP | Gravity.END);
        bp.topMargin = UI.dp(activity, 4);
        bp.setMarginEnd(UI.dp(activity, 2));
        heldWrap.addView(heldBadge, bp);
        heldWrap.setVisibility(View.GONE);
        FrameLayout discBtn = UI.iconBtn(activity, "ic_percent", Theme.TEXT, 0, "خصم");
        FrameLayout clearBtn = UI.iconBtn(activity, "ic_delete", Theme.TEXT, 0, "تفريغ الفاتورة");
        cartBar.addView(holdBtn);
        cartBar.addView(heldWrap, new LinearLayout.LayoutParams(
                UI.dp(activity, 48), UI.dp(activity, 48)));
        cartBar.addView(discBtn);
        cartBar.addView(clearBtn);
        panel.addView(cartBar);
        holdBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                holdCurrent();
            }
        });
        heldBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showHeld();
            }
        });
        discBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDiscount();
            }
        });
        clearBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmClear();
            }
        });

        // Stacks emptyHint over the list. render shows the hint only when the invoice has no
        // lines.
        FrameLayout listWrap = new FrameLayout(activity);
        list = new ListView(activity);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setClipToPadding(false);
        list.setPadding(UI.dp(activity, 12), 0, UI.dp(activity, 12), UI.dp(activity, 4));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setAdapter(adapter);
        listWrap.addView(list, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        emptyHint = UI.vbox(activity);
        emptyHint.setGravity(Gravity.CENTER);
        emptyHint.addView(Icons.image(activity, "ic_barcode", Theme.TEXT_DIM, 32));
        TextView eh = UI.text(activity, "الفاتورة فارغة — وجّه الكاميرا إلى الكودبار",
                14, Theme.TEXT_DIM, false);
        eh.setGravity(Gravity.CENTER);
        emptyHint.addView(eh, UI.lpt(activity, UI.WRAP, UI.WRAP, 8));
        listWrap.addView(emptyHint, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        panel.addView(listWrap, UI.vw(UI.MATCH, 1));
        panel.addView(discTv, UI.lpm(activity, UI.WRAP, UI.WRAP, 16, 0, 16, 0));

        // زر الدفع — عريض بارز كاملة العرض أسفل السلة
        payBtn = UI.primary(activity, null, "دفع", 60);
        ((TextView) payBtn.findViewWithTag("label")).setTextSize(20);
        // تدرّج من لون أغمق من accent إلى accent + تموّج عند اللمس — لا علبة مسطّحة.
        GradientDrawable pbg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Theme.darken(Theme.ACCENT, 0.8f), Theme.ACCENT});
        pbg.setCornerRadius(UI.dp(activity, 18));
        // Ripple drawn over a left-to-right gradient from a darker accent to the accent colour.
        // The ripple colour is ON_ACCENT at low alpha so it stays visible on the gradient.
        payBtn.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Theme.alpha(Theme.ON_ACCENT, 0x33)),
                pbg, null));
        payBtn.setElevation(UI.dp(activity, 4));
        payBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pay();
            }
        });
        panel.addView(payBtn, UI.lpm(activity, UI.MATCH, UI.WRAP, 12, 4, 12, 12));

        // Loads the saved open invoice and renders it once, so totals and titles are filled before
        // the first onShow.
        cur = db.loadCurrent();
        render();
    }

    public View view() {
        return root;
    }

    /**
     * Reads cur again from Db each time the screen returns, instead of relying on the copy in
     * memory, then re-enables the overlay and lets ensureCamera decide whether to scan.
     */
    public void onShow() {
        visible = true;
        cur = db.loadCurrent();
        render();
        overlay.setActive(true);
        ensureCamera();
    }

    /**
     * Stops the camera and cancels any pending idle reminder. visible=false also makes a late
     * permission result ignore this screen.
     */
    public void onHide() {
        visible = false;
        scanner.stop();
        overlay.setActive(false);
        handler.removeCallbacks(idleHint);
    }

    public void release() {
        scanner.release();
    }

    /** حجب/إطلاق الكاميرا بسبب طبقة تغطّي مربّع المعاينة. */
    public void setScanBlocked(boolean blocked) {
        scanner.setPaused(blocked);
    }

    /**
     * Clears prodCache before reloading, so thumbnails are fetched again for the new state.
     */
    public void refresh() {
        prodCache.clear();
        cur = db.loadCurrent();
        render();
    }

    // ================== الكاميرا: منع، عطل، إضاءة ==================

    private boolean hasCam() {
        // Below API 23 permissions are granted at install time, so the camera counts as allowed
        // without asking.
        return Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** يُظهر بطاقة حالة فوق المعاينة + زر إجراء عند المنع/العطل/غياب الكاميرا. */
    private void showState(String icon, String msg, String btn, Runnable action) {
        // Icon, message, button and action are all reset on every call, so a card shown earlier
        // leaves nothing behind. Passing btn null hides the button entirely.
        stateIcon.setImageDrawable(Icons.get(activity, icon, Theme.TEXT_DIM, 48));
        stateMsg.setText(msg);
        stateAction = action;
        if (btn == null) stateBtn.setVisibility(View.GONE);
        else {
            stateBtn.setVisibility(View.VISIBLE);
            UI.setLabel(stateBtn, btn);
        }
        stateView.setVisibility(View.VISIBLE);
        // The scan overlay is hidden while the card is up; hideState restores it.
        overlay.setVisibility(View.INVISIBLE);
    }

    private void hideState() {
        stateView.setVisibility(View.GONE);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * يقرر ماذا يظهر: الماسح إن توفّر الإذن، أو طلبه (مرة)، أو شرح المنع الدائم
     * مع زر يأخذ للإعدادات، أو حالة "لا توجد كاميرا".
     */
    private void ensureCamera() {
        // Checks run in a fixed order: the screen must be visible, the device must have a camera,
        // and then a granted permission starts scanning. Only after those checks does the
        // permission wording depend on whether it was asked before and whether Android still
        // allows a rationale.
        if (!visible) return;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showState("ic_camera_off",
                    "لا توجد كاميرا في هذا الجهاز. استعمل الإدخال اليدوي أو البحث بالاسم.",
                    null, null);
            return;
        }
        if (hasCam()) {
            hideState();
            scanner.start();
            // Scanning starts the 12-second idle timer, so a cashier who gets no read is pointed
            // to manual entry.
            scheduleIdle();
            return;
        }
        // camAsked is false only before requestCam has run once, so this first card explains the
        // request before the system prompt appears.
        if (!Prefs.camAsked()) {
            // أول مرة: شرح مع زر لطلب الإذن.
            showState("ic_barcode", "نحتاج إذن الكاميرا لمسح الكودبار. لا تُحفظ أي صور.",
                    "السماح بالكاميرا", new Runnable() {
                public void run() {
                    requestCam();
                }
            });
        } else if (Build.VERSION.SDK_INT >= 23
                && activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showState("ic_camera_off", "رفضتَ إذن الكاميرا، وبدونه لا يعمل المسح.",
                    "طلب الإذن مجدداً", new Runnable() {
                public void run() {
                    requestCam();
                }
            });
        } else {
            // Asked before and no rationale allowed: on API 23 and above the system dialog will
            // not appear again. This branch opens the app's details page in system settings, where
            // the user can grant the permission.
            showState("ic_camera_off", "إذن الكاميرا مرفوض نهائياً. فعّله من إعدادات التطبيق.",
                    "فتح إعدادات التطبيق", new Runnable() {
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            });
        }
    }

    private void requestCam() {
        // Marked as asked before the request, so after a denial ensureCamera takes the rationale
        // or settings branch instead of the first-time card. The result comes back through the
        // activity into onPermissionResult.
        Prefs.setCamAsked(true);
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                    MainActivity.REQ_CAMERA);
        }
    }

    /** يستدعيها الـ Activity بعد نتيجة طلب الإذن. */
    public void onPermissionResult() {
        ensureCamera();
    }

    /** زرّ المصباح الظاهر على المعاينة: يُشعل/يُطفئ المصباح ويبدّل أيقونة زرّه. */
    private void toggleTorch() {
        // Devices without a torch get a toast, and the icon is left unchanged.
        if (!scanner.isTorchSupported()) {
            activity.toast("المصباح غير متاح");
            return;
        }
        // The state is read back after the toggle, so the icon follows what the scanner reports
        // rather than the requested value.
        scanner.setTorch(!scanner.isTorchOn());
        boolean on = scanner.isTorchOn();
        flashImg.setImageDrawable(Icons.get(activity, on ? "ic_flash_off" : "ic_flash", on ? Theme.AMBER : 0xFFFFFFFF, 24));
    }

    /** يُعاد مع كل قراءة ناجحة؛ إن لم يأتِ شيء لمدة يذكّر بالإدخال اليدوي. */
    private void scheduleIdle() {
        // Cancelling first keeps a single pending reminder. Each accepted code pushes it 12,000 ms
        // further away.
        handler.removeCallbacks(idleHint);
        handler.postDelayed(idleHint, 12000);
    }

    private final Runnable idleHint = new Runnable() {
        public void run() {
            // Skipped while the low-light hint is showing, so the idle reminder never replaces it
            // and never changes what tapping the pill does.
            if (!visible || lowLightHint) return;
            showHint("لا يُقرأ الكودبار؟ اضغط للإدخال اليدوي", false);
        }
    };

    private void showHint(String text, boolean lowLight) {
        // The flag is set together with the text, because the hint's click handler reads it to
        // choose between the torch and manual entry.
        lowLightHint = lowLight;
        hint.setText(text);
        hint.setVisibility(View.VISIBLE);
    }

    /** حالة الماسح: جاهز، لا كاميرا، عطل، إضاءة ضعيفة، عادت الإضاءة. */
    public void onState(int st, String msg) {
        // Maps scanner states to the UI. A start clears the card, a missing camera or a failed
        // open shows it, and the two light states only show or hide the hint pill.
        if (st == BarcodeScanner.STATE_STARTED) {
            hideState();
        } else if (st == BarcodeScanner.STATE_NO_CAMERA) {
            showState("ic_camera_off",
                    "لا توجد كاميرا في هذا الجهاز. استعمل الإدخال اليدوي أو البحث بالاسم.",
                    null, null);
        } else if (st == BarcodeScanner.STATE_OPEN_FAILED) {
            // The retry goes back through ensureCamera, so a permission or visibility change that
            // happened meanwhile is taken into account.
            showState("ic_camera_off", "تعذّر تشغيل الكاميرا. قد يكون تطبيق آخر يستعملها.",
                    "إعادة المحاولة", new Runnable() {
                public void run() {
                    ensureCamera();
                }
            });
        } else if (st == BarcodeScanner.STATE_LOW_LIGHT) {
            if (scanner.isTorchSupported())
                showHint("الإضاءة ضعيفة — اضغط لتشغيل المصباح", true);
            else
                showHint("الإضاءة ضعيفة — قرّب الكودبار من مصدر ضوء", true);
        } else if (st == BarcodeScanner.STATE_LIGHT_OK) {
            // The light-ok state hides the pill only when it carries the low-light message. An
            // idle reminder stays up.
            if (lowLightHint) {
                lowLightHint = false;
                hint.setVisibility(View.GONE);
            }
        }
    }

    // ================== قبول الكودبار ==================

    public void onBarcode(String raw, String format) {
        // Only the digits of the trimmed read are kept, so the repeat test and the lookup both use
        // one normalised form.
        String code = Money.digits(raw.trim());
        // A 12-digit UPC-A read such as 012345678905 becomes the 13-digit 0012345678905, which is
        // the same number written as EAN-13.
        if ("UPC_A".equals(format) && code.length() == 12) code = "0" + code; // توحيد EAN-13
        long now = System.currentTimeMillis();
        boolean sameAsLast = code.equals(lastCode);
        long sinceLastRead = now - lastSeen;
        long sinceAccept = now - lastAccepted;
        // Updated before the repeat test, so a code held in front of the lens keeps moving
        // lastSeen forward. Reads of one code at 0, 400 and 800 ms accept only the first, because
        // each gap is under 600 ms. A read 1,000 ms after the last sighting and 2,000 ms after
        // acceptance passes.
        lastSeen = now;
        // الكود نفسه لا يُقبل ما دام يُرصد متتابعاً (أقل من 600 مللي ثانية منذ آخر رصد)
        // أو قُبل قبل أقل من 1.5 ثانية. الكود المختلف يُعالَج فوراً.
        if (sameAsLast && (sinceLastRead < 600 || sinceAccept < 1500)) return;
        lastCode = code;
        lastAccepted = now;
        // An accepted code restarts the idle timer and hides any showing hint, including the
        // low-light one.
        scheduleIdle();
        hint.setVisibility(View.GONE);
        handleCode(code, true);
    }

    /**
     * Tries the code as given, then the 12/13-digit twin. For example, 0123456789012 also tries
     * 123456789012, and a 12-digit code also tries the form with a leading 0. A product saved
     * under either form is then found whichever way it is scanned.
     */
    private Db.Product lookup(String code) {
        Db.Product p = db.findByCode(code);
        if (p == null && code.length() == 13 && code.startsWith("0")) p = db.findByCode(code.substring(1));
        if (p == null && code.length() == 12) p = db.findByCode("0" + code);
        return p;
    }

    /**
     * Empty input is ignored. Known products go straight into the cart. Unknown ones open the
     * create-product sheet, with a vibration only when the code came from the camera.
     */
    private void handleCode(String code, boolean fromScan) {
        if (code.isEmpty()) return;
        Db.Product p = lookup(code);
        if (p != null) {
            addProduct(p, fromScan);
            return;
        }
        // غير مسجّل: نافذة لإنشاء صنف جديد بهذا الكود. الاهتزاز عند المسح فقط.
        if (fromScan) activity.buzz();
        showUnknown(code);
    }

    /**
     * A scan of a product already in the cart adds one unit to its line instead of creating a new
     * one. New lines start at qtyM 1000, which the rest of the code treats as one unit.
     */
    private void addProduct(Db.Product p, boolean fromScan) {
        Db.Line line = null;
        for (Db.Line l : cur.lines)
            if (l.productId == p.id && l.priceC == p.priceC) {
                line = l;
                break;
            }
        if (line != null) {
            // At the MAX_QTY_M cap the quantity stays as is, but the invoice is still saved and
            // the info card still shows.
            if (line.qtyM + 1000L <= Money.MAX_QTY_M) line.qtyM += 1000L;
        } else {
            line = new Db.Line();
            line.productId = p.id;
            line.name = p.name;
            line.priceC = p.priceC;
            line.qtyM = 1000L;
            cur.lines.add(line);
        }
        persist();
        // New lines are appended at the end of cur.lines, and the adapter lists them in reverse,
        // so position 0 is always the newest line.
        list.setSelection(0); // الأحدث مرئي دائماً
        if (fromScan) {
            activity.beep();
            activity.buzz();
            overlay.pulse();
        }
        // The "×quantity" suffix appears only once qtyM is above 1000, for example from the second
        // scan of the same item.
        showInfo(line.name, Money.cur(line.priceC)
                + (line.qtyM > 1000L ? "   ×" + Money.qty(line.qtyM) : ""));
    }

    // ================== الإشعار السريع ==================

    private void showInfo(String name, String price) {
        infoName.setText(name);
        infoPrice.setText(price);
        infoCard.setVisibility(View.VISIBLE);
        infoCard.animate().cancel();
        infoCard.setAlpha(1f);
        infoCard.animate().alpha(0f).setStartDelay(1400).setDuration(300).start();
    }

    // ================== الحفظ والعرض ==================

    private void persist() {
        String err = db.saveInvoice(cur);
        if (err != null) activity.toast(err);
        render();
    }

    private void render() {
        // recalc runs first, because totalC, discountC and piecesM read below depend on the
        // current lines and discount.
        cur.recalc();
        totalTv.setText(Money.cur(cur.totalC));
        int lines = cur.lines.size();
        titleTv.setText(lines == 0 ? "الفاتورة الجارية"
                : "الفاتورة · " + lines + (lines == 1 ? " صنف" : " أصناف"));
        UI.setLabel(payBtn, lines == 0 ? "دفع" : "دفع  " + Money.cur(cur.totalC));
        countTv.setText(lines == 0 ? ""
                : lines + (lines == 1 ? " صنف" : " أصناف") + " · "
                + Money.qty(cur.piecesM()) + " قطعة");
        // For the percentage type (discType 1) the entered value is shown next to the computed
        // amount. For a fixed amount only the amount is shown.
        if (cur.discountC > 0) {
            discTv.setVisibility(View.VISIBLE);
            discTv.setText("خصم −" + Money.cur(cur.discountC)
                    + (cur.discType == 1 ? "  (" + Money.input(cur.discVal) + "%)" : ""));
        } else {
            discTv.setVisibility(View.GONE);
        }
        emptyHint.setVisibility(lines == 0 ? View.VISIBLE : View.GONE);
        // The pay button is dimmed but still clickable on an empty invoice. pay itself refuses and
        // shows a toast.
        payBtn.setAlpha(lines == 0 ? 0.4f : 1f);
        // The held count is read from Db on every render, so holding, restoring or deleting held
        // invoices updates the badge.
        int held = db.heldCount();
        heldWrap.setVisibility(held > 0 ? View.VISIBLE : View.GONE);
        heldBadge.setText(String.valueOf(held));
        adapter.notifyDataSetChanged();
    }

    private void pay() {
        if (cur.lines.isEmpty()) {
            activity.toast("الفاتورة فارغة");
            return;
        }
        // Payment is handed to the activity with the current invoice object itself.
        activity.openPayment(cur);
    }

    // ================== تعليق / فواتير معلّقة ==================

    private void holdCurrent() {
        // With nothing to hold, the button opens the held list if any invoice is held, so it also
        // works as a shortcut to restore one.
        if (cur.lines.isEmpty()) {
            if (db.heldCount() > 0) showHeld();
            else activity.toast("لا يوجد ما يُعلَّق");
            return;
        }
        // Db.hold returns the invoice that becomes current afterwards, and it replaces cur before
        // rendering.
        cur = db.hold(cur);
        render();
        activity.toast("عُلّقت الفاتورة — ابدأ فاتورة جديدة");
    }

    private void confirmClear() {
        if (cur.lines.isEmpty()) {
            activity.toast("الفاتورة فارغة");
            return;
        }
        Sheet.confirm(activity, "تفريغ الفاتورة",
                "سيُحذف كل ما في الفاتورة الجارية. هل تريد المتابعة؟", "تفريغ",
                true, new Runnable() {
                    public void run() {
                        // Clearing removes the lines and also resets the discount type and value,
                        // so the next sale does not inherit the old discount.
                        cur.lines.clear();
                        cur.discType = 0;
                        cur.discVal = 0;
                        persist();
                    }
                });
    }

    /**
     * Removes the line at once and offers undo from the toast. The invoice id is captured so the
     * undo can tell whether cur still refers to the same invoice.
     */
    private void removeWithUndo(final int idx) {
        final Db.Line removed = cur.lines.remove(idx);
        final long invId = cur.id;
        persist();
        activity.toastAction("حُذف «" + removed.name + "»", "تراجع", new Runnable() {
            public void run() {
                // Once another invoice is current (held, restored or paid since), the line is not
                // put into it.
                if (cur.id != invId) return;
                // The line goes back at its old index, clamped to the current size. For example,
                // if it came from index 3 of 4 lines and another line was removed since, the list
                // has 2 lines and it returns at index 2.
                cur.lines.add(Math.min(idx, cur.lines.size()), removed);
                persist();
            }
        });
    }

    // ================== تحرير بند ==================

    // كاش خفيف للمنتجات لرسم مصغّرات السلة — يُمسح عند تعديل الكتالوج.
    private final Map<Long, Db.Product> prodCache = new HashMap<>();

    /** يُمسح الكاش عند تغيّر الكتالوج/الصور حتى تظهر الصورة الجديدة فوراً. */
    public void invalidateProducts() {
        prodCache.clear();
        adapter.notifyDataSetChanged();
    }

    /** يبني منتجاً للعرض باسم البند وصورة منتجه المخزّن إن وُجد. */
    private Db.Product thumbProduct(Db.Line line) {
        Db.Product p = null;
        if (line.productId > 0) {
            p = prodCache.get(line.productId);
            if (p == null) {
                p = db.getProduct(line.productId);
                // A missing product is cached as an empty Product, so its image is null and later
                // binds skip the database.
                if (p == null) p = new Db.Product();
                prodCache.put(line.productId, p);
            }
        }
        Db.Product view = new Db.Product();
        view.name = line.name;
        view.image = (p != null) ? p.image : null;
        return view;
    }

    /**
     * Opens a sheet for the line at idx. Quantity can always be changed. The price field is
     * editable only when price editing is enabled in Prefs and Guard reports no lock, and save
     * checks the same pair of flags.
     */
    private void editLine(final int idx) {
        final Db.Line line = cur.lines.get(idx);
        final Sheet sheet = new Sheet(activity, line.name);
        final UI.Field qty = UI.field(activity, "الكمية", "1", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        qty.set(Money.qty(line.qtyM));
        sheet.add(qty.root);
        final UI.Field price = UI.field(activity, "سعر الوحدة", "0", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        price.set(Money.input(line.priceC));
        final boolean enabled = Prefs.priceEdit();
        final boolean locked = Guard.needed();
        if (!enabled) {
            price.et.setEnabled(false);
            price.et.setAlpha(0.5f);
        } else if (locked) {
            price.et.setEnabled(false);
            price.et.setAlpha(0.5f);
        }
        sheet.add(price.root, 12);
        // When price editing is enabled but locked, this button asks for the code through
        // Guard.ask. On success the sheet is rebuilt by calling editLine again, so the flags are
        // read afresh.
        if (enabled && locked) {
            LinearLayout unlock = UI.secondary(activity, "ic_lock", "فتح تعديل السعر بالرمز");
            unlock.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Guard.ask(activity, "أدخل رمز الحماية", new Runnable() {
                        public void run() {
                            sheet.dismiss();
                            // The index is re-checked because the cart may have shrunk while the
                            // code prompt was open.
                            if (idx < cur.lines.size()) editLine(idx);
                        }
                    });
                }
            });
            sheet.add(unlock, 8);
        } else if (!enabled) {
            sheet.add(UI.text(activity, "تعديل السعر معطّل من الإعدادات.", 12,
                    Theme.TEXT_DIM, false), 4);
        }
        LinearLayout actions = UI.hbox(activity);
        LinearLayout delete = UI.danger(activity, "ic_delete", "حذف");
        LinearLayout save = UI.primary(activity, "ic_check", "حفظ", 48);
        actions.addView(delete, UI.lpm(activity, 0, UI.WRAP, 0, 0, 8, 0));
        ((LinearLayout.LayoutParams) delete.getLayoutParams()).weight = 1;
        actions.addView(save, UI.hw(UI.WRAP, 2));
        sheet.add(actions, 16);
        delete.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sheet.dismiss();
                removeWithUndo(idx);
            }
        });
        // Captured once when the sheet opens. A lock or Prefs change after that does not alter
        // what save accepts.
        final boolean editPrice = enabled && !locked;
        save.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // parseQty reports invalid input as a negative value, and the sheet stays open
                // with the error shown.
                long q = Money.parseQty(qty.value());
                if (q < 0) {
                    qty.error("كمية غير صالحة (أكبر من صفر وحتى 3 خانات عشرية)");
                    return;
                }
                // When the price is not editable, the line keeps its existing price, whatever the
                // disabled field shows.
                long c = line.priceC;
                if (editPrice) {
                    c = Money.parseAmount(price.value());
                    // Same price bounds as new products: 0 to MAX_PRICE_C minor units.
                    if (c < 0 || c > Money.MAX_PRICE_C) {
                        price.error("سعر غير صالح");
                        return;
                    }
                }
                // Quantity and price are written only after both pass validation, so a rejected
                // save leaves the line untouched.
                line.qtyM = q;
                line.priceC = c;
                sheet.dismiss();
                persist();
            }
        });
        sheet.show();
        sheet.focus(qty);
        qty.et.selectAll();
    }

    // ================== كودبار غير مسجّل ==================

    private void showUnknown(final String code) {
        final Sheet sheet = new Sheet(activity, "كودبار غير مسجّل");
        TextView cv = UI.text(activity, code, 18, Theme.ACCENT_TEXT, true);
        cv.setGravity(Gravity.CENTER);
        cv.setBackground(Theme.fill(Theme.SURFACE_ALT, UI.dp(activity, 12)));
        cv.setPadding(UI.dp(activity, 12), UI.dp(activity, 12),
                UI.dp(activity, 12), UI.dp(activity, 12));
        sheet.add(cv);
        final UI.Field name = UI.field(activity, "اسم المنتج", "مثال: حليب 1 لتر",
                InputType.TYPE_CLASS_TEXT);
        final UI.Field priceF = UI.field(activity, "السعر", "0",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sheet.add(name.root, 12);
        sheet.add(priceF.root, 12);
        // صورة اختيارية لهذا الصنف الجديد.
        final String[] pendingImg = {null};
        final LinearLayout imgBox = UI.hbox(activity);
        sheet.add(imgBox, 12);
        // Held in an array so the picker callback, declared before this Runnable exists, can call
        // it after each pick.
        final Runnable[] renderImg = new Runnable[1];
        final ImagePicker.Result picked = new ImagePicker.Result() {
            public void onImage(String filename) {
                if (filename == null) return; // ألغى المستخدم — لا تغيير
                // Picking a second image deletes the first file right away, so at most one unsaved
                // image exists per sheet.
                if (pendingImg[0] != null) // استبدال: نحذف الصورة السابقة فوراً
                    new File(UI.imgDir(activity), pendingImg[0]).delete();
                pendingImg[0] = filename;
                renderImg[0].run();
            }
        };
        // Rebuilds the image row from scratch each time: the thumbnail, the gallery and camera
        // buttons, and a remove button only while an image is pending.
        renderImg[0] = new Runnable() {
            public void run() {
                imgBox.removeAllViews();
                Db.Product np = new Db.Product();
                // The thumbnail takes the name typed at the moment of rendering. Later typing does
                // not redraw it until the image row is rendered again.
                np.name = name.value();
                np.image = pendingImg[0];
                imgBox.addView(UI.productThumb(activity, np, 64, true));
                FrameLayout gal = UI.iconBtn(activity, "ic_image", Theme.ACCENT_TEXT,
                        Theme.SURFACE_ALT, "اختيار صورة من المعرض", 52, 26);
                FrameLayout cam = UI.iconBtn(activity, "ic_camera", Theme.ACCENT_TEXT,
                        Theme.SURFACE_ALT, "التقاط صورة بالكاميرا", 52, 26);
                imgBox.addView(gal, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 0, 0, 0, 0));
                ((LinearLayout.LayoutParams) gal.getLayoutParams())
                        .setMarginStart(UI.dp(activity, 16));
                imgBox.addView(cam, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 0, 0, 0, 0));
                ((LinearLayout.LayoutParams) cam.getLayoutParams())
                        .setMarginStart(UI.dp(activity, 12));
                gal.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ImagePicker.gallery(activity, picked);
                    }
                });
                cam.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ImagePicker.camera(activity, picked);
                    }
                });
                if (pendingImg[0] != null) { // حذف الصورة (تأكيد)
                    FrameLayout del = UI.iconBtn(activity, "ic_close", Theme.ERROR,
                            Theme.alpha(Theme.ERROR, 0x22), "إزالة الصورة", 52, 26);
                    imgBox.addView(del, UI.lpm(activity, UI.dp(activity, 52), UI.dp(activity, 52), 0, 0, 0, 0));
                    ((LinearLayout.LayoutParams) del.getLayoutParams())
                            .setMarginStart(UI.dp(activity, 12));
                    del.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Sheet.confirm(activity, "حذف الصورة",
                                    "هل تريد حذف صورة هذا المنتج؟", "حذف", true,
                                    new Runnable() {
                                        public void run() {
                                            // After the user confirms, the file is deleted and the
                                            // slot cleared, and the row redraws without the remove
                                            // button.
                                            if (pendingImg[0] != null)
                                                new File(UI.imgDir(activity),
                                                        pendingImg[0]).delete();
                                            pendingImg[0] = null;
                                            renderImg[0].run();
                                        }
                                    });
                        }
                    });
                }
            }
        };
        renderImg[0].run();
        LinearLayout btns = UI.hbox(activity);
        LinearLayout skip = UI.secondary(activity, null, "تجاهل");
        final LinearLayout save = UI.primary(activity, "ic_check", "حفظ وإضافة", 48);
        btns.addView(skip, UI.lpm(activity, 0, UI.WRAP, 0, 0, 8, 0));
        ((LinearLayout.LayoutParams) skip.getLayoutParams()).weight = 1;
        btns.addView(save, UI.hw(UI.WRAP, 2));
        sheet.add(btns, 16);
        skip.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sheet.dismiss();
            }
        });
        // Set only after a successful save. Until then the dismiss handler treats any picked image
        // as unused.
        final boolean[] committed = {false};
        // Runs on every way the sheet closes, including "تجاهل", back and the save path. It
        // deletes the picked image unless the product was saved with it.
        sheet.onDismiss(new Runnable() {
            public void run() {
                // صورة اختيرت ولم تُحفظ مع منتج تصبح يتيمة، فتُحذف.
                if (!committed[0] && pendingImg[0] != null)
                    new File(UI.imgDir(activity), pendingImg[0]).delete();
            }
        });
        save.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Both errors are cleared first, so only the current problem is shown. The name is
                // checked before the price.
                final String n = name.value();
                final long c = Money.parseAmount(priceF.value());
                name.error(null);
                priceF.error(null);
                if (n.isEmpty()) {
                    name.error("اكتب اسم المنتج");
                    return;
                }
                // Prices are in minor units and allowed from 0 up to MAX_PRICE_C inclusive, so a
                // zero-price product is accepted.
                if (c < 0 || c > Money.MAX_PRICE_C) {
                    priceF.error("اكتب سعراً صالحاً");
                    return;
                }
                // The product is created only once Guard.require runs this callback. Validation
                // above happens before any code prompt.
                Guard.require(activity, new Runnable() {
                    public void run() {
                        Db.Product p = new Db.Product();
                        p.name = n;
                        p.priceC = c;
                        p.image = pendingImg[0];
                        p.codes.add(code);
                        String err = db.saveProduct(p);
                        // A save error from Db is shown on the name field and the sheet stays
                        // open, so the pending image is kept.
                        if (err != null) {
                            name.error(err);
                            return;
                        }
                        // committed is set before dismiss because dismiss triggers the onDismiss
                        // handler. Setting it afterwards would delete the image just saved with
                        // the product.
                        committed[0] = true;
                        sheet.dismiss();
                        // fromScan is false here, so adding the new product makes no beep or
                        // pulse. The activity is then told that the catalogue changed.
                        addProduct(p, false);
                        activity.onCatalogChanged();
                    }
                });
            }
        });
        sheet.show();
        sheet.focus(name);
    }

    // ================== إدخال يدوي + بحث ==================

    /** إدخال الكودبار يدوياً: إضافة سريعة عند تعذّر القراءة. */
    private void showManual() {
        final Sheet sheet = new Sheet(activity, "إدخال الكودبار يدوياً");
        final UI.Field code = UI.field(activity, null, "اكتب رقم الكودبار",
                InputType.TYPE_CLASS_TEXT);
        sheet.add(code.root);
        final LinearLayout go = UI.primary(activity, "ic_check", "إضافة", 56);
        sheet.add(go, 16);
        final Runnable submit = new Runnable() {
            public void run() {
                // Keeps only digits and removes any spaces, the same normalisation a scanned code
                // gets. The UPC-A padding applied in onBarcode is not applied here.
                String c = Money.digits(code.value()).replace(" ", "");
                if (c.isEmpty()) {
                    code.error("اكتب الكودبار");
                    return;
                }
                sheet.dismiss();
                handleCode(c, false);
            }
        };
        go.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                submit.run();
            }
        });
        // Any editor action, whatever its id, submits, and returning true consumes the event.
        code.et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                submit.run();
                return true;
            }
        });
        sheet.show();
        sheet.focus(code);
    }

    /** البحث بالاسم أو بجزء من الكودبار. */
    private void showSearch() {
        final Sheet sheet = new Sheet(activity, "بحث بالاسم");
        final UI.Field query = UI.field(activity, null, "اكتب جزءاً من الاسم أو الكودبار",
                InputType.TYPE_CLASS_TEXT);
        sheet.add(query.root);
        final LinearLayout results = UI.vbox(activity);
        sheet.add(results, 8);
        final Runnable load = new Runnable() {
            public void run() {
                results.removeAllViews();
                // Each query shows at most 30 matches starting from offset 0. An empty list shows
                // the "لا نتائج" text instead of rows.
                List<Db.Product> list = db.search(query.value(), 30, 0);
                if (list.isEmpty()) {
                    results.addView(UI.text(activity, "لا نتائج", 14, Theme.TEXT_DIM, false),
                            UI.lpt(activity, UI.WRAP, UI.WRAP, 12));
                    return;
                }
                for (final Db.Product p : list) {
                    LinearLayout row = UI.hbox(activity);
                    row.setMinimumHeight(UI.dp(activity, 68));
                    row.setPadding(UI.dp(activity, 8), UI.dp(activity, 6),
                            UI.dp(activity, 8), UI.dp(activity, 6));
                    row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE_ALT,
                            UI.dp(activity, 14)), Theme.TEXT, UI.dp(activity, 14)));
                    row.setClickable(true);
                    row.addView(UI.productThumb(activity, p, 52, true));
                    LinearLayout txt = UI.vbox(activity);
                    txt.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
                    TextView nm = UI.text(activity, p.name, 14, Theme.TEXT, true);
                    nm.setMaxLines(2);
                    nm.setEllipsize(TextUtils.TruncateAt.END);
                    txt.addView(nm);
                    if (!p.codes.isEmpty())
                        txt.addView(UI.text(activity, p.codes.get(0), 11, Theme.TEXT_DIM, false));
                    row.addView(txt, UI.hw(UI.WRAP, 1));
                    row.addView(UI.pricePill(activity, p.priceC));
                    // Picking a result closes the sheet and adds one unit without the scan beep.
                    row.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            sheet.dismiss();
                            addProduct(p, false);
                        }
                    });
                    results.addView(row, UI.lpt(activity, UI.MATCH, UI.WRAP, 6));
                }
            }
        };
        // The results are rebuilt on every text change, and also once before the sheet opens so
        // the list starts filled.
        query.et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                load.run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        load.run();
        sheet.show();
        sheet.focus(query);
    }

    // ================== الأصناف السريعة ==================

    private void showQuick() {
        final Sheet sheet = new Sheet(activity, "أصناف سريعة");
        List<Db.Product> quick = db.quickProducts();
        if (quick.isEmpty()) {
            sheet.add(UI.text(activity, "لا توجد أصناف سريعة بعد. "
                    + "فعّل «صنف سريع» من نموذج المنتج (مثل الخبز أو الأكياس).", 14,
                    Theme.TEXT_DIM, false));
            sheet.show();
            return;
        }
        // شبكة ثلاثية كبيرة الأزرار بصور — تغذّي البيع بلمسة سريعة، والـ Sheet يبقى
        // مفتوحاً حتى ضغطة «تم» فيُكمل المحاسب الإضافة بدل إغلاق النافذة كل مرة.
        final TextView hintTv = UI.text(activity, "اضغط على الصنف لإضافته", 13,
                Theme.TEXT_DIM, false);
        sheet.add(hintTv);
        // Counts taps during this sheet only, for the running message in hintTv.
        final int[] added = {0};
        LinearLayout row = null;
        int col = 0;
        for (int i = 0; i < quick.size(); i++) {
            // A new row starts whenever the column counter is back at 0. Each tile has weight 1,
            // so the three columns share the width.
            if (col == 0) {
                row = UI.hbox(activity);
                sheet.add(row, 8);
            }
            final Db.Product p = quick.get(i);
            LinearLayout tile = UI.vbox(activity);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setMinimumHeight(UI.dp(activity, 132));
            tile.setPadding(UI.dp(activity, 6), UI.dp(activity, 10),
                    UI.dp(activity, 6), UI.dp(activity, 8));
            // تموّج عند اللمس — أعطى الأصناف السريعة شعور أزرار حقيقية لا بطاقات.
            tile.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(
                            Theme.alpha(Theme.ACCENT, 0x44)),
                    Theme.stroke(Theme.SURFACE_ALT, Theme.DIVIDER, UI.dp(activity, 1),
                            UI.dp(activity, 16)), null));
            tile.setClickable(true);
            tile.addView(UI.productThumb(activity, p, 56));
            TextView nm = UI.text(activity, p.name, 12, Theme.TEXT, true);
            nm.setGravity(Gravity.CENTER);
            nm.setMaxLines(2);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(nm, UI.lpt(activity, UI.MATCH, UI.WRAP, 6));
            TextView pr = UI.text(activity, Money.num(p.priceC), 13, Theme.ACCENT_TEXT, true);
            pr.setGravity(Gravity.CENTER);
            tile.addView(pr, UI.lpt(activity, UI.MATCH, UI.WRAP, 2));
            tile.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Passing true gives each tile tap the same beep, vibration and overlay pulse
                    // as a camera scan.
                    addProduct(p, true);
                    added[0]++;
                    hintTv.setText("أُضيفت " + added[0] + " مرة — اضغط «تم» للإغلاق");
                }
            });
            row.addView(tile, UI.lpm(activity, 0, UI.WRAP, 4, 0, 4, 0));
            ((LinearLayout.LayoutParams) tile.getLayoutParams()).weight = 1;
            // The counter wraps after the third tile. For example, 5 products give col values 1,
            // 2, 0, 1, 2, ending at 2.
            if (++col == 3) col = 0;
        }
        // إكمال الصف الأخير بخلايا فارغة إن لم يكتمل، حفاظاً على عرض موحّد.
        for (int k = 0; col != 0 && k < 3 - col && row != null; k++) {
            View filler = new View(activity);
            row.addView(filler, UI.lpm(activity, 0, UI.WRAP, 4, 0, 4, 0));
            ((LinearLayout.LayoutParams) filler.getLayoutParams()).weight = 1;
        }
        LinearLayout done = UI.primary(activity, "ic_check", "تم", 48);
        done.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sheet.dismiss();
            }
        });
        sheet.add(done, 16);
        sheet.show();
    }

    // ================== خصم الفاتورة ==================

    private void showDiscount() {
        if (cur.lines.isEmpty()) {
            activity.toast("أضف منتجات أولاً");
            return;
        }
        final Sheet sheet = new Sheet(activity, "خصم على الفاتورة");
        // The chip choice is kept in an array so the click handlers can change it. It starts from
        // the invoice's current type, and the choice reaches cur only on apply.
        final int[] type = {cur.discType};
        LinearLayout pick = UI.hbox(activity);
        final TextView amt = UI.chip(activity, "مبلغ (" + Prefs.currency() + ")",
                type[0] == 0);
        final TextView pct = UI.chip(activity, "نسبة %", type[0] == 1);
        pick.addView(amt, UI.lpm(activity, 0, UI.WRAP, 0, 0, 8, 0));
        ((LinearLayout.LayoutParams) amt.getLayoutParams()).weight = 1;
        pick.addView(pct, UI.hw(UI.WRAP, 1));
        sheet.add(pick);
        final UI.Field val = UI.field(activity, null, "قيمة الخصم", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The field is pre-filled only when a discount is actually in effect (discountC above 0).
        if (cur.discountC > 0) {
            type[0] = cur.discType;
            val.set(Money.input(cur.discVal));
        }
        sheet.add(val.root, 12);
        amt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                type[0] = 0;
                UI.styleChip(amt, true);
                UI.styleChip(pct, false);
            }
        });
        pct.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                type[0] = 1;
                UI.styleChip(amt, false);
                UI.styleChip(pct, true);
            }
        });
        LinearLayout actions = UI.hbox(activity);
        LinearLayout clear = UI.danger(activity, null, "إزالة");
        LinearLayout apply = UI.primary(activity, "ic_check", "تطبيق", 48);
        actions.addView(clear, UI.lpm(activity, 0, UI.WRAP, 0, 0, 8, 0));
        ((LinearLayout.LayoutParams) clear.getLayoutParams()).weight = 1;
        actions.addView(apply, UI.hw(UI.WRAP, 2));
        sheet.add(actions, 16);
        clear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Removing the discount resets both fields to 0, so render hides the discount
                // label.
                cur.discType = 0;
                cur.discVal = 0;
                sheet.dismiss();
                persist();
            }
        });
        apply.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Zero, negative or unreadable values are all rejected, and the sheet stays open.
                long value = Money.parseAmount(val.value());
                if (value <= 0) {
                    val.error("اكتب قيمة أكبر من صفر");
                    return;
                }
                if (type[0] == 1) {
                    // A percentage above 10000 in parsed units is refused with the 100% message.
                    if (value > 10000) {
                        val.error("النسبة لا تتجاوز 100%");
                        return;
                    }
                } else {
                    // Recalculated first so a fixed amount is compared with the up-to-date
                    // subtotal. Any amount up to the full subtotal is accepted.
                    cur.recalc();
                    if (value > cur.subtotalC) {
                        val.error("الخصم أكبر من مجموع الفاتورة");
                        return;
                    }
                }
                cur.discType = type[0];
                cur.discVal = value;
                sheet.dismiss();
                persist();
            }
        });
        sheet.show();
        sheet.focus(val);
    }

    // ================== الفواتير المعلّقة ==================

    private void showHeld() {
        // The held list is read once when the sheet opens. Each row restores its invoice on tap,
        // and its delete icon removes it after a confirmation.
        final List<Db.Invoice> held = db.heldList();
        final Sheet sheet = new Sheet(activity, "الفواتير المعلّقة");
        if (held.isEmpty()) {
            sheet.add(UI.text(activity, "لا توجد فواتير معلّقة.", 14, Theme.TEXT_DIM, false));
            sheet.show();
            return;
        }
        for (final Db.Invoice inv : held) {
            LinearLayout row = UI.hbox(activity);
            row.setMinimumHeight(UI.dp(activity, 64));
            row.setPadding(UI.dp(activity, 12), UI.dp(activity, 4),
                    UI.dp(activity, 4), UI.dp(activity, 4));
            row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE_ALT,
                    UI.dp(activity, 12)), Theme.TEXT, UI.dp(activity, 12)));
            row.setClickable(true);
            LinearLayout txt = UI.vbox(activity);
            txt.addView(UI.text(activity, "معلّقة " + Money.time(inv.createdAt), 15,
                    Theme.TEXT, true));
            txt.addView(UI.text(activity, inv.lineCount + " أصناف", 12, Theme.TEXT_DIM, false));
            row.addView(txt, UI.hw(UI.WRAP, 1));
            row.addView(UI.text(activity, Money.cur(inv.totalC), 15, Theme.ACCENT_TEXT, true));
            FrameLayout del = UI.iconBtn(activity, "ic_delete", Theme.ERROR, 0, "حذف الفاتورة المعلّقة");
            row.addView(del);
            row.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Restoring replaces cur with the invoice returned by Db, then redraws the
                    // cart.
                    cur = db.restoreHeld(inv.id);
                    sheet.dismiss();
                    render();
                }
            });
            del.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The list sheet closes before the confirmation opens, so after a delete the
                    // list is not reopened. render refreshes only the badge.
                    sheet.dismiss();
                    Sheet.confirm(activity, "حذف الفاتورة المعلّقة",
                            "ستُحذف هذه الفاتورة المعلّقة نهائياً.", "حذف", true,
                            new Runnable() {
                                public void run() {
                                    db.deleteHeld(inv.id);
                                    render();
                                }
                            });
                }
            });
            sheet.add(row, 8);
        }
        sheet.show();
    }

    // ================== قائمة السلة ==================

    private final class LineAdapter extends BaseAdapter {
        public int getCount() {
            return cur == null ? 0 : cur.lines.size();
        }

        public Object getItem(int position) {
            // Positions are mirrored onto the list. With lines [A, B, C], position 0 gives C
            // (index 2) and position 2 gives A (index 0).
            return cur.lines.get(cur.lines.size() - 1 - position); // الأحدث أولاً
        }

        public long getItemId(int position) {
            // The id is the position only, not the line itself.
            return position;
        }

        public View getView(int position, View convert, ViewGroup parent) {
            Holder h;
            View row;
            // A new row is built only when the list offers nothing to recycle. The Holder is
            // stored as the view's tag so recycled rows skip building.
            if (convert == null) {
                h = new Holder();
                row = h.build();
                row.setTag(h);
            } else {
                h = (Holder) convert.getTag();
                row = convert;
            }
            // Same mirroring as getItem. The index and line are captured by this bind's listeners,
            // so a recycled row never acts on a line from an earlier bind.
            final int idx = cur.lines.size() - 1 - position;
            final Db.Line line = cur.lines.get(idx);
            // The thumbnail view is replaced on every bind, because a recycled row may have held
            // another product's image.
            h.thumb.removeAllViews();
            h.thumb.addView(UI.productThumb(activity, thumbProduct(line), 56, true),
                    new FrameLayout.LayoutParams(UI.dp(activity, 56), UI.dp(activity, 56)));
            h.name.setText(line.name);
            h.price.setText(Money.cur(line.priceC));
            h.qty.setText(Money.qty(line.qtyM));
            h.total.setText(Money.cur(line.total()));
            h.info.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    editLine(idx);
                }
            });
            h.plus.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Plus adds one unit (1000) up to MAX_QTY_M. It saves even when the cap leaves
                    // the value unchanged.
                    if (line.qtyM + 1000L <= Money.MAX_QTY_M) line.qtyM += 1000L;
                    persist();
                }
            });
            h.minus.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Minus lowers the quantity only while it is above one unit. At 1000 or below,
                    // for example a fractional 0.5 set in editLine, the line is removed with undo.
                    if (line.qtyM > 1000L) {
                        line.qtyM -= 1000L;
                        persist();
                    } else {
                        removeWithUndo(idx); // إنقاص تحت الواحد = حذف الصنف (مع تراجع)
                    }
                }
            });
            return row;
        }
    }

    /**
     * Holds the views of one cart row. build creates them once, and getView refills the texts and
     * re-binds the listeners on each use.
     */
    private final class Holder {
        FrameLayout thumb;
        TextView name;
        TextView price;
        TextView qty;
        TextView total;
        View minus;
        View plus;
        View info;

        View build() {
            LinearLayout wrap = UI.vbox(activity);
            wrap.setPadding(0, UI.dp(activity, 5), 0, UI.dp(activity, 5));
            LinearLayout card = UI.hbox(activity);
            card.setBackground(Theme.stroke(Theme.SURFACE, Theme.DIVIDER,
                    UI.dp(activity, 1), UI.dp(activity, 16)));
            card.setMinimumHeight(UI.dp(activity, 88));
            card.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                    UI.dp(activity, 12), UI.dp(activity, 10));
            // مصغّرة صورة الصنف في بداية البطاقة.
            thumb = new FrameLayout(activity);
            card.addView(thumb, UI.lp(UI.dp(activity, 56), UI.dp(activity, 56)));
            LinearLayout txt = UI.vbox(activity);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setClickable(true);
            txt.setBackground(Theme.ripple(Theme.TEXT, UI.dp(activity, 8)));
            txt.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
            name = UI.text(activity, "", 13, Theme.TEXT, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setTextDirection(View.TEXT_DIRECTION_RTL);
            name.setGravity(Gravity.START);
            txt.addView(name, UI.lp(UI.MATCH, UI.WRAP));
            price = UI.text(activity, "", 12, Theme.TEXT_DIM, false);
            price.setTextDirection(View.TEXT_DIRECTION_RTL);
            price.setGravity(Gravity.START);
            txt.addView(price, UI.lpt(activity, UI.MATCH, UI.WRAP, 4));
            // The whole name-and-price block is the tap target that opens editLine.
            info = txt;
            card.addView(txt, UI.hw(UI.MATCH, 1));
            LinearLayout endCol = UI.vbox(activity);
            total = UI.text(activity, "", 15, Theme.TEXT, true);
            total.setTextDirection(View.TEXT_DIRECTION_RTL);
            total.setGravity(Gravity.END);
            endCol.addView(total, UI.lp(UI.MATCH, UI.WRAP));
            // ضوابط الكمية مجموعة في كبسولة واحدة — لا يلتبس معها العدد بأرقام المجموع.
            LinearLayout step = UI.hbox(activity);
            // The stepper is forced left-to-right so minus stays on the left and plus on the
            // right, even in a right-to-left layout.
            step.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            step.setGravity(Gravity.CENTER);
            step.setBackground(Theme.fill(Theme.SURFACE_ALT, UI.dp(activity, 20)));
            minus = UI.iconBtn(activity, "ic_remove", Theme.TEXT, 0, "إنقاص الكمية", 40, 20);
            plus = UI.iconBtn(activity, "ic_add", Theme.ACCENT_TEXT, 0, "زيادة الكمية", 40, 20);
            qty = UI.text(activity, "", 15, Theme.ACCENT_TEXT, true);
            qty.setGravity(Gravity.CENTER); // الرقم وسط الكبسولة بين الزرين المتماثلين
            qty.setMinWidth(UI.dp(activity, 28));
            step.addView(minus);
            step.addView(qty);
            step.addView(plus);
            endCol.addView(step, UI.lpt(activity, UI.WRAP, UI.WRAP, 8));
            ((LinearLayout.LayoutParams) step.getLayoutParams()).gravity = Gravity.END;
            card.addView(endCol, UI.lp(UI.WRAP, UI.WRAP));
            wrap.addView(card, UI.lp(UI.MATCH, UI.WRAP));
            return wrap;
        }
    }
}
