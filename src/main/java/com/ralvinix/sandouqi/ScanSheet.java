/*
 * Opens a camera barcode scanner in a sheet and passes the first accepted code, as digits, to a
 * Result callback. open() creates an instance and calls begin(). begin() checks for a camera and
 * the CAMERA permission; without permission it stores a callback in act.camPermCb and requests
 * permission. show() builds the preview, overlay, torch button and status text, ties scanner
 * release to sheet dismissal and starts the scanner. The scanner reports back through onBarcode
 * and onState, and the done flag lets onBarcode act only once.
 */
package com.ralvinix.sandouqi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Camera barcode scanner shown in a sheet.
 *
 *  The scanning engine reports raw text plus the symbology name;
 *  normalization (digits only, UPC-A zero-pad) happens here.
 *
 *  Use: one instance per request — begin() asks for the camera permission
 *  through the MainActivity callback if needed. Auto-finishes after one
 *  accepted code. */
public final class ScanSheet implements BarcodeScanner.Listener {

    /** Receives the normalised barcode digits. */
    public interface Result { void onCode(String digits); }

    public static void open(MainActivity act, Result r) { new ScanSheet(act, r).begin(); }

    private final MainActivity act;
    private final Result result;
    private BarcodeScanner scanner;
    private Sheet sheet;
    private TextView msg;
    /**
     * Set on the first accepted code; every later onBarcode call returns immediately.
     */
    private boolean done;

    private ScanSheet(MainActivity a, Result r) { act = a; result = r; }

    private boolean hasCam() {
        // Below API 23 the permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < 23
                || act.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void begin() {
        // any camera, front or rear
        if (!act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            act.toast("لا توجد كاميرا في هذا الجهاز"); return;
        }
        if (!hasCam()) {
            Prefs.setCamAsked(true);
            // The callback re-checks hasCam instead of reading a request result, so the sheet
            // opens only if the permission is now held.
            act.camPermCb = new Runnable() { @Override public void run() {
                if (hasCam()) show();
                else act.toast("يلزم إذن الكاميرا للمسح (يمكنك تفعيله من إعدادات التطبيق)");
            }};
            // This check always passes here, because hasCam returns false only on API 23 and
            // above.
            if (Build.VERSION.SDK_INT >= 23)
                act.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        MainActivity.REQ_CAMERA);
            return;
        }
        show();
    }

    private void show() {
        sheet = new Sheet(act, "مسح الكودبار");
        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(0xFF000000);

        FrameLayout preview = new FrameLayout(act);
        root.addView(preview, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));
        // This instance is the listener, so barcode and state callbacks come back to onBarcode and
        // onState.
        scanner = new ZxingCameraScanner(act, this);
        scanner.attach(preview);

        ScanOverlay ov = new ScanOverlay(act);
        root.addView(ov, new FrameLayout.LayoutParams(UI.MATCH, UI.MATCH));

        // torch toggle (top-center)
        FrameLayout tb = UI.iconBtn(act, "ic_flash", 0xFFFFFFFF, 0x80000000, "المصباح", 56, 28);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(UI.dp(act,56), UI.dp(act,56), Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        tlp.topMargin = UI.dp(act, 8);
        root.addView(tb, tlp);
        tb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Reads the current torch state and sets the opposite.
            if (!scanner.isTorchSupported()) { act.toast("المصباح غير متاح"); return; }
            scanner.setTorch(!scanner.isTorchOn());
        }});

        msg = UI.text(act, "وجّه الكاميرا إلى الكودبار", 13, 0xFFFFFFFF, true);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(UI.dp(act,16), UI.dp(act,8), UI.dp(act,16), UI.dp(act,8));
        msg.setBackground(Theme.fill(0xCC000000, UI.dp(act,16)));
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mlp.bottomMargin = UI.dp(act, 8);
        root.addView(msg, mlp);

        sheet.add(root);
        ((LinearLayout.LayoutParams) root.getLayoutParams()).height = UI.dp(act, 300);
        // The scanner is released on any dismissal, including the one onBarcode triggers.
        sheet.onDismiss(new Runnable() { @Override public void run() { scanner.release(); } });
        sheet.show();
        scanner.start();
    }

    // ── engine callback ──
    @Override public void onBarcode(String raw, String symbology) {
        if (done) return;
        // Money.digits receives the trimmed raw text, following the class contract of digits-only
        // codes.
        String digits = Money.digits(raw.trim());
        // pad 12-digit UPC-A codes with a leading 0 to the 13-digit form
        if ("UPC_A".equals(symbology) && digits.length() == 12)
            digits = "0" + digits;
        // done is set before dismiss and the result callback, so any barcode arriving during them
        // is ignored.
        done = true;
        act.beep();
        act.buzz();
        sheet.dismiss();
        result.onCode(digits);
    }

    @Override public void onState(int s, String detail) {
        // State reports that arrive before show() has built the message view are dropped. States
        // not listed below leave the text unchanged.
        if (msg == null) return;
        if (s == BarcodeScanner.STATE_NO_CAMERA || s == BarcodeScanner.STATE_OPEN_FAILED)
            msg.setText("تعذّر تشغيل الكاميرا");
        else if (s == BarcodeScanner.STATE_LOW_LIGHT)
            msg.setText("الإضاءة ضعيفة — شغّل المصباح");
        else if (s == BarcodeScanner.STATE_LIGHT_OK || s == BarcodeScanner.STATE_STARTED)
            msg.setText("وجّه الكاميرا إلى الكودبار");
    }
}
