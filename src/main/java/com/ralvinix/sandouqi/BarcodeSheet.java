/*
 * Draws a product's barcode into a white bitmap and shows it on a sheet with a share button. The
 * bitmap has the name at the top, bars in the middle and the code digits at the bottom. It is
 * drawn once per call to show, and that same bitmap is both displayed and handed to
 * Receipt.sharePng when the button is pressed.
 */
package com.ralvinix.sandouqi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** Shows the EAN-13 symbol of a product's code on a white page and shares it as a PNG. */
public final class BarcodeSheet {
    private BarcodeSheet() {}

    /** The symbol: 95 modules of Money.ean13Pattern with quiet zones, the digits and the name. */
    private static Bitmap bitmap(String code, String name) {
        // Each module is 4 px wide and each quiet zone is 11 modules (44 px), so the width is 95*4
        // + 88 = 468 px.
        int m = 4, quiet = 11 * m, pad = 24;
        int w = 95 * m + quiet * 2, barsTop = 64, barsH = 180;
        // The height is 64 px above the bars, 180 px of bars and 56 px below them for the digits,
        // so 300 px in all.
        Bitmap bmp = Bitmap.createBitmap(w, barsTop + barsH + 56, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(0xFF000000);
        ink.setTypeface(Fonts.bold());
        ink.setTextSize(26);
        ink.setTextAlign(Paint.Align.CENTER);
        // The name is cut with an ellipsis to fit 468 - 48 = 420 px. The TextPaint copies the bold
        // 26 px settings so it measures the same way it draws.
        if (name != null && !name.isEmpty())
            c.drawText(TextUtils.ellipsize(name, new TextPaint(ink), w - pad * 2,
                    TextUtils.TruncateAt.END).toString(), w / 2f, 40, ink);
        String pattern = Money.ean13Pattern(code);
        // Each '1' becomes a full-height 4 px bar after the left quiet zone. Module 0 fills x
        // 44..48, and module 94 fills 420..424, which leaves 44 px of quiet zone on the right.
        for (int i = 0; i < pattern.length(); i++)
            if (pattern.charAt(i) == '1')
                c.drawRect(quiet + i * m, barsTop, quiet + (i + 1) * m, barsTop + barsH, ink);
        ink.setTypeface(Fonts.regular());
        ink.setTextSize(30);
        // The paint is still centre-aligned, so the digits sit under the middle of the bars with
        // their baseline at 64 + 180 + 38 = 282.
        c.drawText(code, w / 2f, barsTop + barsH + 38, ink);
        return bmp;
    }

    public static void show(final MainActivity act, final String code, final String name) {
        // The bitmap is built before the sheet so the click listener below can share the exact
        // image on screen.
        final Bitmap bmp = bitmap(code, name);
        Sheet s = new Sheet(act, "صورة الكودبار");
        ImageView iv = new ImageView(act);
        iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true);
        iv.setContentDescription(code);
        s.add(iv);
        LinearLayout share = UI.primary(act, "ic_share", "مشاركة الصورة", 48);
        share.setOnClickListener(v -> {
            // Any failure while sharing becomes a toast, and the sheet stays open.
            try { Receipt.sharePng(act, bmp, "barcode_" + code + ".png", "مشاركة الكودبار"); }
            catch (Throwable t) { act.toast("تعذّر إنشاء صورة الكودبار"); }
        });
        s.add(share, 16);
        s.show();
    }
}
