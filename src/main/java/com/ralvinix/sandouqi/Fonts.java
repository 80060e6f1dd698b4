/*
 * Loads the Cairo regular and bold typefaces from the app assets once and hands them out through
 * static getters; before init, or if loading throws, the getters return the platform default
 * typefaces.
 */
package com.ralvinix.sandouqi;

import android.content.Context;
import android.graphics.Typeface;

/**
 * يحمّل خطوط Cairo من assets، ويرجع إلى خطوط النظام إن تعذّر التحميل.
 */
public final class Fonts {

    private static Typeface regular = Typeface.DEFAULT;
    private static Typeface bold = Typeface.DEFAULT_BOLD;
    private static boolean loaded = false;

    private Fonts() {}

    public static void init(Context ctx) {
        if (loaded) return;
        // Set before loading, so a failed attempt is not retried on later calls.
        loaded = true;
        try {
            regular = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo_regular.ttf");
            bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo_bold.ttf");
        } catch (Throwable t) {
            // Both are reset so a failure on the bold file does not pair Cairo regular with the
            // default bold.
            regular = Typeface.DEFAULT;
            bold = Typeface.DEFAULT_BOLD;
        }
    }

    public static Typeface regular() { return regular; }
    public static Typeface bold() { return bold; }
}
