/*
 * Builds every Android view for the app in code: text, layout parameters, buttons, chips, input
 * fields, cards, dividers, product thumbnails and empty, loading and error screens, all in
 * right-to-left text with colours and fonts taken from Theme and Fonts. Product images are read
 * from an app-private folder, decoded at reduced size and kept in an in-memory LRU cache keyed by
 * file name plus target width. Field pairs an EditText with a label and an error line and redraws
 * its frame from its error flag and focus. StateFrame stacks content, an EmptyView, a spinner and
 * an error panel, and set shows exactly one of them, starting in LOADING.
 */
package com.ralvinix.sandouqi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * مصنع واجهات عربي RTL: لا كنترولز XML — كل شيء يُبنى في الكود.
 * يستخدم Theme/Icons/Fonts/ZexBadge للحصول على مظهر موحّد.
 */
public final class UI {
    private UI() {}

    /**
     * Every size in this class passes through here, so all pixel values come from Theme.dp and
     * track screen density.
     */
    public static int dp(Context c, int v) { return Theme.dp(c, v); }

    /* ===== Text ===== */
    public static TextView text(Context c, CharSequence t, int sp, int color, boolean bold) {
        // Every label in the class starts here, so font choice (bold or regular) and RTL direction
        // are set in one place.
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setTypeface(bold ? Fonts.bold() : Fonts.regular());
        v.setTextDirection(View.TEXT_DIRECTION_RTL); // اتجاه من اليمين لليسار دائماً
        return v;
    }

    /* ===== Layout helpers ===== */
    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Short aliases so call sites can pass MATCH or WRAP for either dimension of the LayoutParams
     * built below.
     */
    public static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    public static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Margins are given in dp and converted here, so lpm(c, WRAP, WRAP, 0, 4, 0, 0) yields a 4dp
     * top margin in pixels for the current density.
     */
    public static LinearLayout.LayoutParams lpm(Context c, int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    public static LinearLayout.LayoutParams lpt(Context c, int w, int h, int topMargin) {
        return lpm(c, w, h, 0, topMargin, 0, 0);
    }

    /**
     * Width is 0 so the weight alone decides how much horizontal space the view gets inside a
     * horizontal LinearLayout.
     */
    public static LinearLayout.LayoutParams hw(int h, float weight) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }

    /**
     * Height is 0 so the weight alone splits vertical space; EmptyView uses this to let its
     * message box fill the space above the badge.
     */
    public static LinearLayout.LayoutParams vw(int w, float weight) {
        return new LinearLayout.LayoutParams(w, 0, weight);
    }

    /* ===== Buttons ===== */
    /** زر مبني في الكود: أيقونة + نص بلونين (خلفية/نص) مع تموّج وارتداد. */
    public static LinearLayout btn(Context c, String icon, String label, int bg, int fg,
                                   int minHeightDp, int textSp) {
        // Starts from hbox so the icon and label sit in one row; gravity is then widened to centre
        // both axes.
        LinearLayout b = hbox(c);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        b.setMinimumHeight(dp(c, minHeightDp));
        b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // The ripple uses the text colour at 0x33 alpha over the rounded background, so pressed
        // feedback matches the button's foreground.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(fg, 0x33)),
                Theme.fill(bg, dp(c, 12)), null));
        // With a null icon only the label is added; the glyph is drawn six units larger than the
        // text size.
        if (icon != null)
            b.addView(Icons.image(c, icon, fg, textSp + 6));
        TextView tv = text(c, label, textSp, fg, true);
        // The tag lets setLabel find this TextView later without keeping a reference to it.
        tv.setTag("label");
        // Left padding separates the label from the icon only when an icon exists; without one the
        // label is flush.
        tv.setPadding(icon != null ? dp(c, 8) : 0, 0, 0, 0);
        b.addView(tv);
        Theme.pressable(b);
        return b;
    }

    /**
     * Only the primary variant takes a height from the caller; secondary and danger are fixed at
     * 48dp and 15sp.
     */
    public static LinearLayout primary(Context c, String icon, String label, int h) {
        return btn(c, icon, label, Theme.ACCENT, Theme.ON_ACCENT, h, 17);
    }

    public static LinearLayout secondary(Context c, String icon, String label) {
        return btn(c, icon, label, Theme.SURFACE_ALT, Theme.TEXT, 48, 15);
    }

    public static LinearLayout danger(Context c, String icon, String label) {
        return btn(c, icon, label, Theme.alpha(Theme.ERROR, 0x26), Theme.ERROR, 48, 15);
    }

    /**
     * Relies on the "label" tag set in btn; on a layout not built by btn nothing matches and the
     * call does nothing.
     */
    public static void setLabel(LinearLayout b, String label) {
        View v = b.findViewWithTag("label");
        if (v instanceof TextView)
            ((TextView) v).setText(label);
    }

    /** زر أيقونة بخلفية دائرية — هدف لمس 48dp. */
    public static FrameLayout iconBtn(Context c, String icon, int color, int fill,
                                      String desc) {
        // Defaults to a 48dp square with a 24dp glyph.
        return iconBtn(c, icon, color, fill, desc, 48, 24);
    }

    /**
     * زر أيقونة بحجم قابل للضبط (للأزرار داخل الصفوف الضيّقة).
     */
    public static FrameLayout iconBtn(Context c, String icon, int color, int fill,
                                      String desc, int sizeDp, int glyphDp) {
        FrameLayout b = new FrameLayout(c);
        b.setClickable(true);
        b.setFocusable(true);
        b.setContentDescription(desc);
        int sz = dp(c, sizeDp);
        // A fill of 0 means no background shape, leaving only the ripple; otherwise corner radius
        // sz / 2 makes the square a circle.
        GradientDrawable bg = fill != 0
                ? Theme.fill(fill, sz / 2)
                : null; // circle
        // القناع الدائري يحصر التموّج داخل حدود الزر
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(Theme.TEXT, 0x33)),
                bg, Theme.fill(0xFFFFFFFF, sz / 2)));
        // The glyph gets its own square size and is centred, so sizeDp can exceed glyphDp without
        // stretching the icon.
        b.addView(Icons.image(c, icon, color, glyphDp),
                new FrameLayout.LayoutParams(dp(c, glyphDp), dp(c, glyphDp), Gravity.CENTER));
        // The button sets its own LinearLayout size, so callers can add it to a row without
        // passing parameters.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        Theme.pressable(b);
        return b;
    }

    /** شارة سعر بخلفية لطيفة. */
    public static TextView pricePill(Context c, long cents) {
        // Money.cur turns the amount in cents into the displayed text; the pill is accent text on
        // a faint accent background.
        TextView t = text(c, Money.cur(cents), 13, Theme.ACCENT_TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        t.setBackground(Theme.fill(Theme.alpha(Theme.ACCENT, 0x24), dp(c, 12)));
        return t;
    }

    /* ===== Chips (فلاتر/فئات) ===== */
    public static TextView chip(Context c, String label, boolean selected) {
        TextView t = text(c, label, 14, Theme.TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(c, 48)); // هدف لمس كامل
        t.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        t.setClickable(true);
        // Colours come from styleChip so the same code can restyle the chip later when selection
        // changes.
        styleChip(t, selected);
        return t;
    }

    /**
     * Can be called again on an existing chip to toggle it: selected swaps to accent background
     * with ON_ACCENT text, unselected to SURFACE_ALT with TEXT, and the ripple follows the new
     * foreground.
     */
    public static void styleChip(TextView chip, boolean selected) {
        Context c = chip.getContext();
        int bg = selected ? Theme.ACCENT : Theme.SURFACE_ALT;
        int fg = selected ? Theme.ON_ACCENT : Theme.TEXT;
        chip.setTextColor(fg);
        chip.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.alpha(fg, 0x33)),
                Theme.fill(bg, dp(c, 12)), null));
    }

    /* ===== Field (إدخال موحّد بالإطار) ===== */
    public static final class Field {
        /**
         * root holds the optional label, the EditText and the error line in that vertical order;
         * callers add root to their layout and read or write through et.
         */
        public final LinearLayout root;
        public final EditText et;
        public final TextView err;
        private final Context c;
        /**
         * Set only by error(); while true the red frame wins over the focus frame in applyBg.
         */
        private boolean hasError;

        Field(Context c, String label, String hint, int inputType) {
            this.c = c;
            root = vbox(c);
            if (label != null)
                root.addView(text(c, label, 12, Theme.TEXT_DIM, false), lpm(c, WRAP, WRAP, 0, 0, 0, 4));
            et = new EditText(c);
            et.setTypeface(Fonts.regular());
            et.setTextSize(16);
            et.setTextColor(Theme.TEXT);
            et.setHintTextColor(Theme.TEXT_DIM);
            et.setHint(hint);
            et.setInputType(inputType);
            et.setSingleLine(true);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et.setMinHeight(dp(c, 48));
            et.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
            et.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            et.setTextDirection(View.TEXT_DIRECTION_RTL);
            // Draws the unfocused frame once before any focus event, then the listener redraws it
            // on each focus change.
            applyBg(false);
            et.setOnFocusChangeListener((v, has) -> applyBg(has));
            root.addView(et, lp(MATCH, WRAP));
            err = text(c, "", 12, Theme.ERROR, false);
            err.setVisibility(View.GONE);
            root.addView(err, lpm(c, WRAP, WRAP, 0, 4, 0, 0));
        }

        /**
         * Priority is error, then focus, then plain fill; all three keep the same corner radius so
         * only the border changes.
         */
        final void applyBg(boolean focused) {
            int pad = dp(c, 12);
            if (hasError)
                et.setBackground(Theme.stroke(Theme.SURFACE_ALT, Theme.ERROR, dp(c, 2), pad));
            else if (focused)
                et.setBackground(Theme.stroke(Theme.SURFACE_ALT, Theme.ACCENT, dp(c, 2), pad));
            else
                et.setBackground(Theme.fill(Theme.SURFACE_ALT, pad));
        }

        /**
         * Passing null clears the error: message emptied, line hidden, and the frame falls back to
         * focus or plain style.
         */
        public void error(String msg) {
            hasError = msg != null;
            err.setText(msg == null ? "" : msg);
            err.setVisibility(hasError ? View.VISIBLE : View.GONE);
            applyBg(et.hasFocus());
        }

        /**
         * Leading and trailing spaces are dropped, so an input of only spaces reads as an empty
         * string.
         */
        public String value() {
            return et.getText().toString().trim();
        }

        public void set(String v) {
            et.setText(v);
            // Moves the cursor to the end of the new text rather than leaving it at the start.
            et.setSelection(et.getText().length());
        }
    }

    public static Field field(Context c, String label, String hint, int inputType) {
        return new Field(c, label, hint, inputType);
    }

    /**
     * Input type presets for field(): IN_NUM allows a decimal point, IN_DIGITS only whole numbers,
     * IN_PIN hides digits as a numeric password.
     */
    public static final int IN_TEXT = InputType.TYPE_CLASS_TEXT;
    public static final int IN_NUM = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    public static final int IN_DIGITS = InputType.TYPE_CLASS_NUMBER;
    public static final int IN_PIN = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /* ===== Keyboard ===== */
    public static void showKeyboard(EditText et) {
        et.requestFocus();
        // The request to show the keyboard is posted 150 ms later instead of being made right
        // after requestFocus; nothing happens if the input service is unavailable.
        et.postDelayed(() -> {
            InputMethodManager im = (InputMethodManager) et.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null)
                im.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }, 150);
    }

    /**
     * Any view in the window works, since only its window token is used to close the keyboard.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager im = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null)
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /* ===== Card (بطاقة محتوى متدوّرة) ===== */
    public static LinearLayout card(Context c) {
        LinearLayout l = vbox(c);
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        // Theme.card applies the card styling with a 16dp value after the 16dp inner padding is
        // set.
        Theme.card(c, l, 16);
        return l;
    }

    /* ===== Divider ===== */
    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.DIVIDER);
        // Height is at least one pixel even if the dp conversion gives 0.
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c, 1))));
        return v;
    }

    /* ===== Images: تخزين محلي + تحميل بعرض مستهدف + كاش ذاكرة ===== */
    private static final LruCache<String, Bitmap> THUMBS =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override
        protected int sizeOf(String k, Bitmap v) {
            // The cache budget of 6 * 1024 * 1024 is counted in bytes, so a 300x300 bitmap at 4
            // bytes per pixel uses 360,000 of it.
            return v.getByteCount();
        }
    };

    /** ألوان مربّعات الحرف البديل للوضعين الداكن والفاتح. */
    private static final int[] TILE_DARK = {
            0xFF4FE3B6, 0xFFFFC857, 0xFF6BB6FF, 0xFFFF8FA3, 0xFFB69CFF, 0xFFFF9F68};
    /**
     * Six colours for each theme; productThumb picks the palette from Theme.dark and indexes it by
     * a hash of the product name.
     */
    private static final int[] TILE_LIGHT = {
            0xFF007A57, 0xFF9A5B00, 0xFF1F5FBF, 0xFFB3254B, 0xFF5B3FC4, 0xFFB5470C};

    /** مجلد الصور الداخلي (خاص بالتطبيق، لا في المعرض). */
    public static File imgDir(Context c) {
        // Creates the folder under the app's files directory when it is missing, so callers can
        // write into it right away.
        File d = new File(c.getFilesDir(), "img");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** يحمّل صورة منتج مصغّرة (باستهداف العرض لتوفير الذاكرة) مع كاش. */
    public static Bitmap loadImage(Context c, String fileName, int targetPx) {
        if (fileName == null) return null;
        // Target width is part of the key, so the same file loaded for two sizes is decoded and
        // cached as two separate bitmaps.
        String key = fileName + "@" + targetPx;
        Bitmap cached = THUMBS.get(key);
        if (cached != null) return cached;
        File f = new File(imgDir(c), fileName);
        if (!f.exists()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only the image dimensions without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // Sample doubles while the halved width still reaches the target: for a 1200px image
            // and target 256, sample goes 1, 2, 4 and stops, since 1200/8 = 150 is below 256, so
            // the decoded width is 300.
            int sample = 1;
            while (o.outWidth / (sample * 2) >= targetPx) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // A failed decode returns null and is not cached; any exception, out-of-memory
            // included, also yields null.
            if (b != null) THUMBS.put(key, b);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    public static void dropImage(String fileName) {
        // يفرّغ الكاش بأكمله
        THUMBS.evictAll();
    }

    /**
     * صورة مستديرة الزوايا أو حرف بديل (عندما لا توجد صورة).
     */
    public static View productThumb(Context c, Db.Product p, int sizeDp) {
        return productThumb(c, p, sizeDp, false);
    }

    /** @param openOnTap عند تعيين الخيار تصبح الصورة قابلة للضغط لعرضها بحجم كبير. */
    public static View productThumb(Context c, Db.Product p, int sizeDp, boolean openOnTap) {
        int px = dp(c, sizeDp);
        // Decodes at twice the displayed size, e.g. a 48dp thumb at 3x density asks for 288px
        // width.
        Bitmap bmp = p.image == null ? null : loadImage(c, p.image, px * 2);
        if (bmp != null) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(bmp);
            // The outline provider rounds the clip to the view's actual size at draw time with a
            // 12dp radius.
            final float r = dp(c, 12);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
                }
            });
            iv.setClipToOutline(true);
            iv.setLayoutParams(new LinearLayout.LayoutParams(px, px));
            // Tap-to-enlarge is only wired when the context is the MainActivity, since
            // ImagePreview.show needs it.
            if (openOnTap && c instanceof MainActivity) {
                iv.setClickable(true);
                iv.setContentDescription("تكبير الصورة");
                iv.setOnClickListener(v -> ImagePreview.show(
                        (MainActivity) c, p.image, p.name));
            }
            return iv;
        }
        String nm = p.name == null ? "" : p.name.trim();
        // offsetByCodePoints takes one whole code point, so a name starting with a character
        // outside the basic plane is not split; an empty or missing name shows "#".
        String ch = nm.isEmpty() ? "#" : nm.substring(0, nm.offsetByCodePoints(0, 1)).toUpperCase();
        int[] pal = Theme.dark ? TILE_DARK : TILE_LIGHT;
        // The remainder can be negative for negative hashes; Math.abs keeps the index in 0 to 5,
        // and equal names always get the same colour.
        int color = pal[Math.abs(nm.hashCode() % pal.length)];
        FrameLayout tile = new FrameLayout(c);
        tile.setBackground(Theme.fill(Theme.alpha(color, 0x2E), dp(c, 12)));
        // Tiles of 48dp and above use a 20sp letter, smaller ones 16sp.
        TextView t = text(c, ch, sizeDp >= 48 ? 20 : 16, color, true);
        t.setGravity(Gravity.CENTER);
        // MATCH in both directions makes the letter fill the tile, centred.
        tile.addView(t, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));
        tile.setLayoutParams(new LinearLayout.LayoutParams(px, px));
        return tile;
    }

    /* ===== Empty state ===== */
    public static final class EmptyView extends LinearLayout {
        /**
         * Stays null unless the constructor was asked to animate; play checks for that.
         */
        private ZexBadge badge;
        public EmptyView(Context c, String icon, String title, String sub, boolean animate) {
            super(c);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout box = vbox(c);
            box.setGravity(Gravity.CENTER);
            box.setPadding(dp(c, 32), dp(c, 16), dp(c, 32), dp(c, 16));
            box.addView(Icons.badge(c, icon, Theme.TEXT_DIM, Theme.SURFACE_ALT, 80, 40));
            TextView t1 = text(c, title, 18, Theme.TEXT, true);
            t1.setGravity(Gravity.CENTER);
            box.addView(t1, lpt(c, WRAP, WRAP, 16));
            TextView t2 = text(c, sub, 14, Theme.TEXT_DIM, false);
            t2.setGravity(Gravity.CENTER);
            box.addView(t2, lpt(c, WRAP, WRAP, 4));
            // The message box takes all remaining height via weight 1, so the optional badge sits
            // below it with a 24dp bottom margin.
            addView(box, vw(MATCH, 1));
            if (animate) {
                // Badge colours switch on Theme.dark when the view is built; the view is not
                // restyled if the theme changes later.
                badge = new ZexBadge(c, 30, ZexBadge.STYLE_WIPE,
                        Theme.dark ? 0xB3FFFFFF : 0xFF6B7280,
                        Theme.dark ? 0xFFFFFFFF : 0xFF111827,
                        Theme.LOGO_LIGHT, Theme.LOGO_DARK);
                addView(badge, lpm(c, WRAP, WRAP, 0, 0, 0, 24));
            }
        }

        /** يشغّل تحريك الشارة إن وُجدت. */
        public void play() {
            // Without an animated badge this does nothing, so StateFrame can call it for every
            // EmptyView.
            if (badge != null) badge.play(350);
        }
    }

    /* ============ حالة إطار التحميل/الفراغ/الخطأ ============ */
    public static final class StateFrame extends FrameLayout {
        /**
         * The four states are plain ints passed to set; any other value hides every layer except
         * content, which turns invisible.
         */
        public static final int LOADING = 0, CONTENT = 1, EMPTY = 2, ERROR = 3;
        private final View content;
        private final EmptyView empty;
        private final ProgressBar pb;
        private final LinearLayout errView;
        private final TextView errMsg;

        public StateFrame(Context c, View content, EmptyView empty, Runnable onRetry) {
            super(c);
            this.content = content;
            this.empty = empty;
            // Layers are added content, empty, spinner, error, so later ones draw above earlier
            // ones when visible.
            addView(content, new LayoutParams(MATCH, MATCH));
            addView(empty, new LayoutParams(MATCH, MATCH));
            pb = new ProgressBar(c);
            pb.getIndeterminateDrawable().setColorFilter(Theme.ACCENT,
                    PorterDuff.Mode.SRC_IN);
            // The spinner keeps a fixed 40dp size centred instead of filling the frame.
            addView(pb, new LayoutParams(dp(c, 40), dp(c, 40), Gravity.CENTER));
            // حالة خطأ مع زر إعادة المحاولة
            errView = vbox(c);
            errView.setGravity(Gravity.CENTER);
            errView.setPadding(dp(c, 32), dp(c, 16), dp(c, 32), dp(c, 16));
            errView.addView(Icons.badge(c, "ic_warning", Theme.ERROR,
                    Theme.alpha(Theme.ERROR, 0x26), 80, 40));
            errMsg = text(c, "", 15, Theme.TEXT, false);
            errMsg.setGravity(Gravity.CENTER);
            errView.addView(errMsg, lpt(c, WRAP, WRAP, 16));
            LinearLayout retry = secondary(c, "ic_refresh", "إعادة المحاولة");
            // A null onRetry leaves the retry button visible but inert.
            retry.setOnClickListener(v -> { if (onRetry != null) onRetry.run(); });
            errView.addView(retry, lpt(c, WRAP, WRAP, 16));
            addView(errView, new LayoutParams(MATCH, MATCH));
            set(LOADING, null);
        }

        /** يُظهر الحالة المطلوبة. */
        public void set(int state, String message) {
            // Content is made INVISIBLE rather than GONE, so it keeps its measured layout while
            // another state is shown.
            content.setVisibility(state == CONTENT ? View.VISIBLE : View.INVISIBLE);
            pb.setVisibility(state == LOADING ? View.VISIBLE : View.GONE);
            empty.setVisibility(state == EMPTY ? View.VISIBLE : View.GONE);
            errView.setVisibility(state == ERROR ? View.VISIBLE : View.GONE);
            if (state == ERROR)
                errMsg.setText(message == null ? "حدث خطأ غير متوقع." : message);
            // Entering EMPTY replays the badge animation each time, including repeated set(EMPTY)
            // calls.
            if (state == EMPTY) empty.play();
        }
    }

}
