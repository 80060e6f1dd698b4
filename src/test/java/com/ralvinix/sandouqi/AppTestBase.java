/*
 * Base for tests that run the whole app under Robolectric, with native graphics and a fixed
 * 411x891 dp screen. Before each test it clears the app's static state by reflection, so every
 * test begins from a cold launch. start() builds MainActivity and advances the main looper past
 * the splash. The view helpers walk the window's view tree to find, click and fill views by their
 * text, content description, hint or label. The camera helpers fake a back camera, hand the
 * scanner a preview surface, synthesise NV21 frames of a bar pattern and push them through the
 * preview callback. Call camera() before start(), and start() before any helper that uses act or
 * db.
 */
package com.ralvinix.sandouqi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the real app under Robolectric: starts MainActivity, finds, clicks and types. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTestBase {
    /**
     * These three are set by start(). The tests that build the activity themselves assign them
     * directly.
     */
    protected ActivityController<MainActivity> ctl;
    protected MainActivity act;
    protected Db db;

    /** The app's statics outlive a test in one sandbox. */
    @Before
    public void resetStatics() throws Exception {
        // The previous test's database is closed before its static reference is dropped, so Db.get
        // opens a fresh one. The splash, tab and lock fields are put back to zero or false in the
        // same way.
        Db old = (Db) get(Db.class, null, "inst");
        if (old != null) old.close();
        set(Db.class, "inst", null);
        set(Prefs.class, "sp", null);
        set(MainActivity.class, "splashShown", false);
        set(MainActivity.class, "reopenSettings", false);
        set(MainActivity.class, "lastTab", 0);
        set(Guard.class, "unlockedUntil", 0L);
        set(Guard.class, "fails", 0);
        set(Guard.class, "lockedUntil", 0L);
        UI.dropImage(null);
        // Without this, camera info registered by one test would still be present in the next.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Reads a possibly private field. Pass null for o to read a static field. A wrong name throws
     * NoSuchFieldException.
     */
    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes static fields only, because the target is always null.
     */
    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    protected Application app() { return RuntimeEnvironment.getApplication(); }

    /** A device with a back camera; CAMERA granted or not. */
    protected void camera(boolean granted) {
        // This reports that the device has a camera and registers id 0 as back-facing. The
        // permission is set explicitly either way, so the cashier shows either the scanner or its
        // permission prompt.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        if (granted) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the app as its launcher does and lets the splash end. */
    protected MainActivity start() {
        // setup() runs create, start and resume together.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        // 3400 ms of looper time is enough for the splash to end: job01 sees the splash text
        // before this idle and not after it.
        idle(3400);
        // The database is fetched only after the app has started.
        db = Db.get(act);
        return act;
    }

    /**
     * This advances the main looper's fake clock by ms and runs every task that becomes due, with
     * no real waiting.
     */
    protected void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    protected void idle() { idle(20); }

    /** Background work posts back: poll with an idle until it shows. */
    protected void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms real sleep, which gives background threads time, followed by
        // a 20 ms looper idle that runs what they posted back. That is about 5 s before the
        // assertion fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue("timed out", done.getAsBoolean());
    }

    // ---------- views ----------
    protected View screen() { return act.getWindow().getDecorView(); }

    protected Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** The sheet shown last, while it is showing. */
    protected View sheet() {
        // Looks at the latest dialog, since sheets are dialogs. The assertions fail clearly if
        // none was shown or it was already dismissed.
        Dialog d = dialog();
        assertNotNull("no sheet", d);
        assertTrue("sheet closed", d.isShowing());
        return d.getWindow().getDecorView();
    }

    protected boolean sheetOpen() { return dialog() != null && dialog().isShowing(); }

    /**
     * Pre-order: each parent comes before its children. Hidden views are included, and callers
     * filter them.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /** A shown view whose text contains s, or whose content description is s. */
    static View find(View root, String s) {
        // Hidden views are skipped. An exact description match wins first. Otherwise any
        // non-editable TextView whose text merely contains s matches, so "2" would match any shown
        // text with a 2 in it.
        for (View v : all(root)) {
            if (!v.isShown()) continue;
            if (s.equals(String.valueOf(v.getContentDescription()))) return v;
            // EditTexts are excluded so that text a test typed is never mistaken for a label.
            if (v instanceof TextView && !(v instanceof EditText)
                    && ((TextView) v).getText().toString().contains(s)) return v;
        }
        return null;
    }

    static boolean has(View root, String s) { return find(root, s) != null; }

    /** Clicks the first shown view with that text or description that can take a click. */
    protected void tap(View root, String s) {
        List<View> views = all(root);
        // Pass 0 tries exact content descriptions and pass 1 tries text containment. A description
        // match anywhere in the tree therefore beats an earlier view whose text happens to contain
        // s.
        for (int pass = 0; pass < 2; pass++) for (View v : views) {
            if (!v.isShown()) continue;
            boolean hit = pass == 0 ? s.equals(String.valueOf(v.getContentDescription()))
                    : v instanceof TextView && !(v instanceof EditText)
                    && ((TextView) v).getText().toString().contains(s);
            if (!hit) continue;
            View c = v;
            // A matched label is often a plain TextView inside a clickable row. The walk climbs to
            // the nearest clickable ancestor and clicks that instead.
            while (c != null && !c.isClickable())
                c = c.getParent() instanceof View ? (View) c.getParent() : null;
            // A match with no clickable ancestor is passed over, and the search continues.
            if (c == null) continue;
            c.performClick();
            // The click's posted work runs before the caller asserts.
            idle();
            return;
        }
        throw new AssertionError("nothing to tap: " + s);
    }

    /** An input by its hint or its label. */
    static EditText edit(View root, String s) {
        // Unlike find, this does not check isShown.
        for (View v : all(root)) {
            if (!(v instanceof EditText)) continue;
            EditText e = (EditText) v;
            // The hint must match exactly.
            if (s.equals(String.valueOf(e.getHint()))) return e;
            // Otherwise the field is matched by a label: the first child of its parent, when that
            // child is a TextView other than the field itself and its text equals s exactly. This
            // assumes the field's parent is a ViewGroup.
            ViewGroup p = (ViewGroup) e.getParent();
            if (p.getChildAt(0) instanceof TextView && p.getChildAt(0) != e
                    && s.equals(((TextView) p.getChildAt(0)).getText().toString())) return e;
        }
        throw new AssertionError("no field: " + s);
    }

    /**
     * The idle lets text watchers and anything they post take effect.
     */
    protected void type(View root, String field, String text) { edit(root, field).setText(text); idle(); }

    /** The text of the toast shown last, as the pill or as a system toast. */
    protected boolean toasted(String s) {
        // Both the app's own pill, which is a view inside the window, and Robolectric's record of
        // the latest system toast are checked by substring.
        return has(screen(), s) || (ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(s));
    }

    // ---------- data ----------
    protected Db.Product product(String name, long priceC, boolean quick, String... codes) {
        Db.Product p = new Db.Product();
        p.name = name;
        p.priceC = priceC;
        p.quick = quick;
        for (String c : codes) p.codes.add(c);
        // A null result from saveProduct is what the tests take as a successful save, so a
        // rejected product fails here.
        assertTrue(db.saveProduct(p) == null);
        return p;
    }

    protected Db.Invoice current() { return db.loadCurrent(); }

    protected CashierScreen cashier() throws Exception {
        return (CashierScreen) get(MainActivity.class, act, "cashier");
    }

    /** Adds a product to the invoice the way the cashier's keyboard entry does. */
    protected void manual(String code) {
        // This is the cashier's own path: open the manual entry sheet, fill the field by its hint,
        // then press the add button.
        tap(screen(), "إدخال الكودبار يدوياً");
        type(sheet(), "اكتب رقم الكودبار", code);
        tap(sheet(), "إضافة");
    }

    /** Answers the activity the app started last, as the other app would. */
    protected Intent answer(int resultCode, Intent data) {
        // Permission requests and other startActivityForResult calls are queued here. This takes
        // the oldest one that has not been answered yet.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull("no activity started", r);
        // The returned intent lets the caller check what was asked for.
        shadowOf(act).receiveResult(r.intent, resultCode, data);
        idle();
        return r.intent;
    }

    protected Intent answerOk(Intent data) { return answer(Activity.RESULT_OK, data); }

    // ---------- camera ----------
    /** Gives the scanner's preview its surface so it opens the camera; returns the scanner. */
    protected Object surface(View root) {
        for (View v : all(root))
            if (v instanceof TextureView) {
                TextureView.SurfaceTextureListener l = ((TextureView) v).getSurfaceTextureListener();
                // Texture 0 and a 720x1280 size are enough for the scanner to open its camera.
                // This runs in place of the system's callback.
                l.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
                idle();
                // The listener is the scanner object whose cam and busy fields feed() reads.
                return l;
            }
        throw new AssertionError("no preview");
    }

    /** An NV21 frame (w x h) whose luminance holds the bars of a module pattern, or is dark. */
    static byte[] frame(int w, int h, String pat) {
        // NV21 is a full-size luminance plane followed by half as many chroma bytes. The chroma
        // bytes are left at 0.
        byte[] b = new byte[w * h * 3 / 2];
        // Modules are 3 px wide, and the pattern plus 11 quiet modules on each side is centred.
        // For w = 720 and 95 modules, (720 - 117*3)/2 + 33 = 184 + 33 = 217, so the bars span x
        // 217..502.
        int m = 3, left = (w - (pat == null ? 0 : pat.length() + 22) * m) / 2 + 11 * m;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = (x - left) / m;
                boolean bar = pat != null && x >= left && i < pat.length() && pat.charAt(i) == '1';
                // Every row is the same, which gives vertical bars: 0 for a bar and 230 for a
                // space. With no pattern, the whole plane is 10, a dark frame.
                b[y * w + x] = (byte) (pat == null ? 10 : bar ? 0 : 230);
            }
        return b;
    }

    /** Feeds the open camera of a scanner two identical frames, as a held-still code gives. */
    protected void scan(Object scanner, String code) throws Exception {
        feed(scanner, code == null ? null : Money.ean13Pattern(code), 2);
    }

    protected void feed(Object scanner, String pattern, int frames) throws Exception {
        // The scanner's private camera field; it stays null until a surface has been given.
        Camera cam = (Camera) get(ZxingCameraScanner.class, scanner, "cam");
        assertNotNull("camera not open", cam);
        // The frame is sized to whatever preview size the scanner chose.
        Camera.Size s = cam.getParameters().getPreviewSize();
        byte[] f = frame(s.width, s.height, pattern);
        java.util.concurrent.atomic.AtomicBoolean busy = (java.util.concurrent.atomic.AtomicBoolean)
                get(ZxingCameraScanner.class, scanner, "busy");
        for (int k = 0; k < frames; k++) {
            // After each frame the loop waits up to 300 × 10 ms while the scanner's busy flag
            // stays set. That way the next frame is not dropped because decoding is still running.
            shadowOf(cam).invokePreviewCallback(f);
            for (int i = 0; i < 300 && busy.get(); i++) Thread.sleep(10);
        }
        // The final idle runs the results the scanner posted to the main thread.
        idle();
    }
}
