/*
 * Shows a stored image in a full-screen translucent dialog. A square frame sized from the screen
 * width holds the image, with an optional caption and a hint below it. The content scales in from
 * 35% and fades in. A tap anywhere reverses that animation and dismisses the dialog once the
 * animation ends.
 */
package com.ralvinix.sandouqi;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * معاينة الصورة: تظهر في إطار مربع في مركز الشاشة
 * فوق خلفية داكنة، والنقر يُصغّرها لتختفي بسلاسة. الحجم نسبة من عرض الشاشة
 * فيتكيّف مع حجم الجوال.
 */
public final class ImagePreview {

    private ImagePreview() {
    }

    public static void show(final MainActivity a, String fn, String caption) {
        // The image is loaded with a limit of 1024. If loading fails, nothing is shown.
        final Bitmap bmp = UI.loadImage(a, fn, 1024);
        if (bmp == null) {
            return;
        }

        final int screen = a.getResources().getDisplayMetrics().widthPixels;
        final int screenH = a.getResources().getDisplayMetrics().heightPixels;
        // A 1080 px wide screen gives 1080 × 0.88 = 950.4, which truncates to a 950 px square.
        final int sq = (int) (screen * 0.88f);

        final Dialog d = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only root's color show, 0xE6 alpha black, about 90%
        // opaque.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        FrameLayout root = new FrameLayout(a);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xE6000000);
        // The children are not clickable, so taps on the image or text also reach root's listener.
        root.setClickable(true);

        // الحاوية التي تُصغَّر (الإطار المربع + الاسم).
        final LinearLayout box = UI.vbox(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        // الإطار المربع للصورة.
        ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bmp);
        iv.setBackgroundColor(0x14FFFFFF);
        final float corner = UI.dp(a, 20);
        // The outline rounds the corners by 20 dp, and setClipToOutline clips both the image and
        // its faint background to that outline.
        iv.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
            }
        });
        iv.setClipToOutline(true);
        // FIT_CENTER keeps the aspect ratio inside the square, leaving background bands on the
        // shorter side.
        box.addView(iv, UI.lp(sq, sq));

        if (caption != null && !caption.isEmpty()) {
            TextView t = UI.text(a, caption, 17, 0xFFFFFFFF, true);
            t.setGravity(Gravity.CENTER);
            t.setMaxLines(2);
            t.setEllipsize(TextUtils.TruncateAt.END);
            // The height wraps the text. The width equals the square so long captions wrap to at
            // most two lines under it.
            box.addView(t, UI.lpm(a, sq, UI.WRAP, 0, 16, 0, 0));
        }

        TextView hint = UI.text(a, "اضغط للتصغير", 12, 0xB3FFFFFF, false);
        hint.setGravity(Gravity.CENTER);
        box.addView(hint, UI.lpm(a, sq, UI.WRAP, 0, 6, 0, 0));

        root.addView(box, new FrameLayout.LayoutParams(UI.WRAP, UI.WRAP, Gravity.CENTER));

        // حالة ابتدائية صغيرة ثم ظهور وتكبير سلس.
        box.setScaleX(0.35f);
        box.setScaleY(0.35f);
        box.setAlpha(0f);

        // A one-element array gives the anonymous listener a mutable flag. Repeated taps therefore
        // cannot restart the animation or dismiss twice.
        final boolean[] closing = new boolean[1];
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (closing[0]) {
                    return;
                }
                closing[0] = true;
                box.animate().scaleX(0.35f).scaleY(0.35f).alpha(0f).setDuration(180)
                        .withEndAction(new Runnable() {
                            public void run() {
                                d.dismiss();
                            }
                        }).start();
            }
        });

        // Explicit full-screen pixel sizes make root cover the display so CENTER places the box in
        // the middle of the screen.
        d.setContentView(root, new FrameLayout.LayoutParams(screen, screenH));
        d.getWindow().setLayout(screen, screenH);
        d.show();

        // Started after show so the 220 ms animation runs on the visible window from the 0.35
        // start state.
        box.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220).start();
    }
}
