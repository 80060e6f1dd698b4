/*
 * Loads drawable resources by name as sized, optionally tinted drawables and builds small views
 * from them. get does the lookup, tint and bounds. image wraps get in an ImageView, and button and
 * badge compose image with a rounded ripple background or a circular fill. All sizes are given in
 * dp and converted through dp.
 */
package com.ralvinix.sandouqi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * يحمّل أيقونات res/drawable كـ Drawable جاهز للاستخدام
 * في أي عنصر، مع تلوين اختياري.
 */
public final class Icons {

    private Icons() {
    }

    public static int dp(Context c, int v) {
        // The cast truncates: 10 dp at density 2.625 gives 26.25, stored as 26 px.
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    /** يعيد Drawable لاسم أيقونة (مثلاً ic_camera) بلون وحجم بوحدة dp. */
    public static Drawable get(Context c, String name, int color, int sizeDp) {
        // Looks up the drawable by name at runtime. The id is 0 when the app package has no
        // drawable of that name, and then get returns null.
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        if (id == 0) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint below does not change other
        // drawables loaded from the same resource.
        Drawable d = c.getResources().getDrawable(id).mutate();
        // A color of 0 means keep the icon's own colors, so fully transparent black can never be
        // applied as a tint.
        if (color != 0) {
            d.setTint(color);
        }
        int s = dp(c, sizeDp);
        // The square bounds give the drawable its size when it is drawn directly rather than
        // measured by an ImageView.
        d.setBounds(0, 0, s, s);
        return d;
    }

    /** يُنشئ ImageView يعرض الأيقونة. */
    public static ImageView image(Context c, String name, int color, int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(get(c, name, color, sizeDp));
        // LinearLayout params are set, so the returned view expects a LinearLayout parent unless
        // the caller passes other params.
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** زر كبير بأيقونة + نص بلون معيّن. */
    public static LinearLayout button(Context c, String name, String text, int bg, int fg) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(dp(c, 12));
        // The ripple uses fg's RGB with alpha 0x33. For example, white 0xFFFFFFFF becomes
        // 0x33FFFFFF. With a null mask the ripple is confined to the rounded shape.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf((fg & 0x00ffffff) | 0x33000000),
                shape, null);
        b.setBackground(ripple);

        b.addView(image(c, name, fg, 20));
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(fg);
        t.setTextSize(15);
        t.setTypeface(Fonts.bold());
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Left padding separates the text from the icon added before it.
        t.setPadding(dp(c, 8), 0, 0, 0);
        b.addView(t);
        return b;
    }

    /** شارة دائرية: أيقونة داخل دائرة ملوّنة خلفية. */
    public static FrameLayout badge(Context c, String name, int iconColor, int ring, int sizeDp, int iconDp) {
        FrameLayout f = new FrameLayout(c);
        // The radius is half the side length, which makes the square background a circle. For
        // example, a 40 dp badge gets a 20 dp radius.
        f.setBackground(Theme.fill(ring, dp(c, sizeDp) / 2));
        f.addView(image(c, name, iconColor, iconDp),
                new FrameLayout.LayoutParams(dp(c, iconDp), dp(c, iconDp), Gravity.CENTER));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }
}
