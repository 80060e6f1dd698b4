/*
 * Holds the app palette as mutable static ints that init fills from Prefs.theme() and the system
 * night mode, plus helpers that turn dp and sp into pixels, adjust colours, and build rounded
 * fill, stroke and ripple backgrounds. The palette fields are 0 until init has run, so init must
 * come before any helper that reads them, such as card. pressable adds a small shrink on touch
 * without taking over click handling.
 */
package com.ralvinix.sandouqi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * نظام الثيم: لوحة ألوان ديناميكية، دوال تلوين وأشكال بسيطة،
 * وأنماط مكوّنات شائعة. ديناميكي: يتبع تفضيل Prefs والنظام (أو يُفرض يدوياً).
 */
public final class Theme {
    private Theme() {}

    /**
     * Starts true but is overwritten by every init call.
     */
    public static boolean dark = true; // الثيم الفعّال الآن

    // لوحة الألوان (تُحسب في init)
    public static int BG, SURFACE, SURFACE_ALT, TEXT, TEXT_DIM;
    public static int ACCENT, ACCENT_TEXT, ON_ACCENT;
    public static int AMBER, SUCCESS, ERROR, DIVIDER;

    // ألوان لا تتبدل (هوية العلامة)
    public static final int LOGO_DARK = 0xFF0A7A5A;   // لون الشعار (داكن)
    public static final int LOGO_LIGHT = 0xFF2EE6B0;  // لون الشعار (فاتح)

    /**
     * تطبيق الثيم: يقرأ تفضيل Prefs (0 تلقائي، 2 داكن، غير ذلك فاتح) وحالة الجهاز.
     */
    public static void init(Context ctx) {
        int pref = Prefs.theme();
        boolean sysDark = (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Pref 2 forces dark, pref 0 follows the device night mode, and any other value gives
        // light.
        dark = (pref == 2) || (pref == 0 && sysDark);

        if (dark) {
            BG = 0xFF08110F;
            SURFACE = 0xFF111D1A;
            SURFACE_ALT = 0xFF1B2B27;
            TEXT = 0xFFF1F7F4;
            TEXT_DIM = 0xFF9DB2AB;
            ACCENT = 0xFF12C28F;
            ACCENT_TEXT = 0xFF4FE3B6;
            ON_ACCENT = 0xFF04140F;   // نص فوق لون التمييز
            AMBER = 0xFFFFC857;
            SUCCESS = 0xFF3DDC97;
            ERROR = 0xFFFF6B6B;
            DIVIDER = 0xFF22342F;
        } else {
            BG = 0xFFF1F6F4;
            SURFACE = 0xFFFFFFFF;
            SURFACE_ALT = 0xFFE6EFEC;
            TEXT = 0xFF0C1A16;
            TEXT_DIM = 0xFF4F655E;
            ACCENT = 0xFF007A57;
            ACCENT_TEXT = 0xFF007A57;
            ON_ACCENT = 0xFFFFFFFF;   // نص فوق لون التمييز
            AMBER = 0xFF9A5B00;
            SUCCESS = 0xFF0E8F5F;
            ERROR = 0xFFC62F3D;
            DIVIDER = 0xFFD5E2DD;
        }
    }

    // ألوان شاشة الافتتاح (لا تتبع الثيم)
    public static final int SPLASH_TOP = 0xFF0B3D31;
    public static final int SPLASH_BOTTOM = 0xFF03100C;

    public static int dp(Context c, int v) {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values, for example
        // density 2.625 and v = 1 gives 3.125, so 3 px.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float dpf(Context c, float v) {
        // Unrounded, for corner radii and drawing sizes where fractions matter.
        return v * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Unlike dp, this also follows the user font scale setting.
     */
    public static float sp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
                c.getResources().getDisplayMetrics());
    }

    /** يُظلّم لوناً بمعامل 0..1 (الشفافية تصبح كاملة). */
    public static int darken(int color, float f) {
        // Each channel is scaled by f and truncated, for example 0xFF12C28F with f = 0.5 gives
        // channels 9, 97, 71, i.e. 0xFF096147.
        int r = (int) (((color >> 16) & 0xFF) * f);
        int g = (int) (((color >> 8) & 0xFF) * f);
        int b = (int) ((color & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static int alpha(int color, int alpha) {
        // Replaces the alpha byte; alpha is expected in 0..255, so 0x33 gives about 20% opacity.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static GradientDrawable fill(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    public static GradientDrawable stroke(int fill, int strokeColor, int widthPx, int radius) {
        GradientDrawable d = fill(fill, radius);
        d.setStroke(widthPx, strokeColor);
        return d;
    }

    /** تموّج لمسي فوق تعبئة مدوّرة. */
    public static Drawable ripple(int color, int radius) {
        // No content layer, so only the ripple shows; the white rounded mask clips the ripple to
        // the given corner radius.
        return new RippleDrawable(ColorStateList.valueOf(alpha(color, 0x33)),
                null, fill(0xFFFFFFFF, radius));
    }

    /**
     * Same ripple and mask as ripple, but drawn over the supplied content drawable.
     */
    public static Drawable rippleOver(Drawable content, int rippleColor, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(alpha(rippleColor, 0x33)),
                content, fill(0xFFFFFFFF, radius));
    }

    /** خلفية بطاقة موحّدة. */
    public static void card(Context c, View v, int radiusDp) {
        // Reads SURFACE at call time, so a view styled before a theme change keeps the old colour.
        v.setBackground(fill(SURFACE, dp(c, radiusDp)));
    }

    /** تصغير بسيط عند الضغط (شعور حيّ). */
    public static void pressable(final View v) {
        // A view holds one touch listener, so this replaces any touch listener set on v earlier.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
                        break;
                    // Both UP and CANCEL restore the scale, so a drag off the view or an
                    // interrupted gesture does not leave it shrunk.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                        break;
                }
                return false; // يسمح أيضاً للنقر الأصلي بالمرور
            }
        });
    }
}
