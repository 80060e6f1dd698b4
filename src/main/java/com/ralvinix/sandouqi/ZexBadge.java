package com.ralvinix.sandouqi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Animated "built by …" badge: a mark, a vertical bar and three captions.
 *
 * The composition is drawn in the logical coordinates of the source badge (1351×297) and
 * scaled by the factor s; it is centred in the view.
 */
public final class ZexBadge extends View {

    /* Logical size of the composition (px of the source badge image). */
    private static final float W = 1351f, H = 297f;

    /* Positions of the pieces in logical coordinates. */
    private static final float ORIGIN_X = 330f;
    private static final float MARK_W = 531f;                       // width of the mark
    private static final float DIV_X = 564f;                        // the vertical bar
    private static final float BUILT_X = DIV_X + 74f;               // 638
    private static final float ZEX_X = DIV_X + 69f;                 // 633
    private static final float STUDIO_X = DIV_X + 324f;             // 888
    private static final float DIV_Y = 22f, BUILT_Y = 36f;
    private static final float ZEX_Y = 113f, STUDIO_Y = 113f;

    /** Assembly styles: emerge, wipe, rise, zoom. */
    public static final int STYLE_EMERGE = 0;
    public static final int STYLE_WIPE = 1;   /* revealed left to right by the clip */
    public static final int STYLE_RISE = 2;
    public static final int STYLE_ZOOM = 3;

    private final Bitmap mark, div, built, zex, studio;
    /* 5 separate paints, each with its own ColorFilter and alpha. */
    private final Paint pMark = newPaint();    /* mark: accent filter */
    private final Paint pDiv = newPaint();     /* bar: accent filter */
    private final Paint pBuilt = newPaint();   /* «built by» */
    private final Paint pZex = newPaint();     /* "ZEX": accent filter */
    private final Paint pStudio = newPaint();  /* «studio» */
    private final RectF r = new RectF();
    private final float s;       /* scale from logical px to screen px */
    private final int style;
    private ValueAnimator anim;  /* for cancel() in onDetachedFromWindow */
    private float progress = 0f;


    /**
     * @param heightDp height of the badge in dp.
     * @param style    one of STYLE_*.
     */
    public ZexBadge(Context c, int heightDp, int style,
                    int inkBuilt, int inkStudio,
                    int blendAccentLight, int blendAccentDark) {
        super(c);
        this.style = style;
        mark = load(c, "zex_mark");
        div = load(c, "zex_div");
        built = load(c, "zex_built");
        zex = load(c, "zex_zex");
        studio = load(c, "zex_studio");
        /* Scale: the logical height H maps to heightDp. */
        s = (heightDp * c.getResources().getDisplayMetrics().density) / H;

        /* "built by" and "studio" are recoloured to the given inks. */
        pBuilt.setColorFilter(new PorterDuffColorFilter(inkBuilt, PorterDuff.Mode.SRC_IN));
        pStudio.setColorFilter(new PorterDuffColorFilter(inkStudio, PorterDuff.Mode.SRC_IN));
        /* Accent filter for the mark, the bar and "ZEX": from the darkened dark accent
         * to the lightened light accent. */
        ColorMatrixColorFilter markFilter = accentFilter(
                blend(blendAccentDark, 0xFF000000, 0.2f),
                blend(blendAccentLight, 0xFFFFFFFF, 0.25f));
        // The three paints share one filter object, but each keeps its own alpha, which piece()
        // and onDraw() set every frame.
        pMark.setColorFilter(markFilter);
        pDiv.setColorFilter(markFilter);
        pZex.setColorFilter(markFilter);
        // The composition is laid out in left-to-right logical coordinates. Forcing LTR keeps it
        // from being mirrored under an RTL locale.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        setContentDescription("Built by Example Studio");
    }

    private static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /** Without inScaled: the bitmap loads unscaled by screen density. */
    private static Bitmap load(Context c, String name) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inScaled off, each bitmap keeps its file pixel size, so width and height are
        // already in logical pixels. s is then the only scale applied in piece() and onDraw().
        o.inScaled = false;
        return BitmapFactory.decodeResource(c.getResources(), id, o);
    }

    /** Linear per-channel RGB mix of two colours by t∈[0..1]; the result is opaque. */
    public static int blend(int from, int to, float t) {
        // Source alpha is ignored and each channel is truncated. For example, a red of 51 blended
        // toward black at 0.2 gives 51 - 10.2 = 40.8, which becomes 40.
        int r0 = (from >> 16) & 0xFF, g0 = (from >> 8) & 0xFF, b0 = from & 0xFF;
        int r1 = (to >> 16) & 0xFF, g1 = (to >> 8) & 0xFF, b1 = to & 0xFF;
        return 0xFF000000
                | ((int) (r0 + (r1 - r0) * t) << 16)
                | ((int) (g0 + (g1 - g0) * t) << 8)
                | (int) (b0 + (b1 - b0) * t);
    }

    /** ColorMatrix on the source red channel: 0 → base, 255 → target; alpha unchanged. */
    private static ColorMatrixColorFilter accentFilter(int base, int target) {
        float br = (base >> 16) & 0xFF, bg = (base >> 8) & 0xFF, bb = base & 0xFF;
        float tr = (target >> 16) & 0xFF, tg = (target >> 8) & 0xFF, tb = target & 0xFF;
        // Only the source red channel drives all three outputs, so green and blue in the artwork
        // have no effect. For example, with base red 40 and target red 200, a source red of 128
        // gives 40 + 128·160/255 ≈ 120.
        ColorMatrix cm = new ColorMatrix(new float[]{
                (tr - br) / 255f, 0, 0, 0, br,
                (tg - bg) / 255f, 0, 0, 0, bg,
                (tb - bb) / 255f, 0, 0, 0, bb,
                0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(cm);
    }

    /** Sized to the composition: width W·s + 2 px, height H·s with a 10% margin. */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Both specs are ignored. The 10% height margin absorbs the mark's largest vertical
        // growth, 1.06 in EMERGE, scaled about the mark's centre.
        setMeasuredDimension((int) Math.ceil(W * s) + 2, (int) Math.ceil(H * s * 1.1f));
    }

    /** Driven by the ValueAnimator, which moves progress through 0..1. */
    public void setProgress(float p) {
        progress = p;
        invalidate();
    }

    /** Starts the animation after a delay. */
    public void play(long delayMs) {
        if (anim != null) anim.cancel();
        // Resetting to 0 keeps the view blank through the start delay. Every piece returns early
        // at k = 0, and the mark is transparent in WIPE, ZOOM and RISE.
        setProgress(0f);
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setStartDelay(delayMs);
        anim.setDuration(1300);
        anim.setInterpolator(new DecelerateInterpolator(1.2f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                setProgress((Float) a.getAnimatedValue());
            }
        });
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops update callbacks from invalidating a view that is no longer attached.
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    /** Progress of one piece after its delay, on an easeOutQuad curve. */
    private static float partProgress(float p, float delay) {
        // delay must stay below 1, or this divides by zero. For example, p = 0.5 and delay = 0.34
        // give u = 0.242 and a result of 1 - 0.758² ≈ 0.43.
        float u = (p - delay) / (1f - delay);
        if (u < 0) u = 0; else if (u > 1) u = 1;
        float inv = 1f - u;
        return 1f - inv * inv;  /* easeOutQuad, no overshoot */
    }

    /** One piece in logical coordinates: alpha plus offset or growth by style. */
    private void piece(Canvas cv, Bitmap bmp, Paint pt,
                       float xLogic, float yLogic, float delay,
                       float ox, float oy) {
        float k = partProgress(progress, delay);
        /* The wipe shows pieces whole; the clip in onDraw reveals them. */
        if (style == STYLE_WIPE) k = progress > 0f ? 1f : 0f;
        if (k <= 0f) return;
        float grow = 1f;
        float lineY = yLogic;
        if (style == STYLE_EMERGE) {
            /* Emerge: the piece slides out from ORIGIN_X, its alpha rising 1.5 times faster. */
            xLogic = (xLogic - ORIGIN_X) * k + ORIGIN_X;
            k = Math.min(1f, k * 1.5f);
        } else if (style == STYLE_RISE) {
            /* Rise from below while fading in. */
            lineY = yLogic + 50f * (1f - k);
        } else if (style == STYLE_ZOOM) {
            /* Zoom from 60%. */
            grow = 0.6f + 0.4f * k;
        } else {
            /* Other styles: the piece is opaque at once. */
            k = 1f;
        }
        pt.setAlpha((int) (255 * k));

        float pw = bmp.getWidth() * s;
        float ph = bmp.getHeight() * s;
        float px = ox + xLogic * s;
        float py = oy + lineY * s;
        r.set(px, py, px + pw, py + ph);
        if (grow == 1f) {
            cv.drawBitmap(bmp, null, r, pt);
        } else {
            /* Scale about the piece's centre. */
            int save = cv.save();
            cv.scale(grow, grow, px + pw / 2f, py + ph / 2f);
            cv.drawBitmap(bmp, null, r, pt);
            cv.restoreToCount(save);
        }
    }

    @Override
    protected void onDraw(Canvas cv) {
        final float p = progress;
        final float ox = (getWidth() - W * s) / 2f;       /* centres the composition */
        final float oy = (getHeight() - H * s) / 2f;

        /* The text is drawn under a clip: EMERGE keeps only x > 500 (the pieces slide out
         * from under the mark), WIPE a strip growing from left to right. */
        cv.save();
        if (style == STYLE_EMERGE) {
            cv.clipRect(ox + 500f * s, 0, getWidth(), getHeight());
        } else if (style == STYLE_WIPE) {
            // 477.9 + 873.1 = 1351, so the wipe ends exactly at W. For example, p = 0.5 gives q ≈
            // 0.69 and a cut of about 603 logical px.
            float revealX = 477.9f;
            float workWidth = 873.1f;  /* to the right edge of the composition */
            float cut = partProgress(p, 0.10f) * workWidth;
            // The extra 1 px keeps the right edge from being clipped off by rounding at full
            // progress.
            cv.clipRect(ox + revealX * s, 0, ox + (revealX + cut) * s + 1f, getHeight());
        }
        // The pieces are drawn inside the clip, and it is restored before the mark, so the mark is
        // never clipped. Because the mark is drawn last, in EMERGE it covers the pieces sliding
        // out from beneath it.
        piece(cv, div, pDiv, DIV_X, DIV_Y, 0.00f, ox, oy);
        piece(cv, built, pBuilt, BUILT_X, BUILT_Y, 0.12f, ox, oy);
        piece(cv, zex, pZex, ZEX_X, ZEX_Y, 0.22f, ox, oy);
        piece(cv, studio, pStudio, STUDIO_X, STUDIO_Y, 0.34f, ox, oy);
        cv.restore();

        /* Mark: alpha and scale by style; the pivot is the centre of the MARK_W×H area. */
        final float alpha;
        final float grow;
        if (style == STYLE_WIPE) {
            /* The mark fades in quickly over the first 20% of progress. */
            alpha = Math.min(1f, p * 5f);
            grow = 1f;
        } else if (style == STYLE_ZOOM) {
            // In ZOOM the mark becomes fully opaque and reaches full size at p = 0.5.
            alpha = Math.min(1f, p / 0.5f);
            grow = 0.6f + 0.4f * alpha;
        } else if (style == STYLE_RISE) {
            /* Grows 0.70→1.0 over the first 40% of progress with a ~8% bump midway. */
            float kk = Math.min(1f, p / 0.4f);
            // This is a bump above the linear path, not an overshoot: at kk = 0.5 grow is 0.93,
            // and it rises to exactly 1.0 at kk = 1.
            grow = 0.70f + 0.30f * kk + 0.08f * (float) Math.sin(kk * Math.PI);
            alpha = Math.min(1f, p * 4f);
        } else if (style == STYLE_EMERGE) {
            // The arc goes 0 → 1 → 0 while p runs from 0 to 0.714. grow peaks at 1.06 near p =
            // 0.357, then stays at 1.
            float arc = (float) Math.sin(Math.min(1f, p * 1.4f) * Math.PI);
            grow = 1f + 0.06f * arc;
            alpha = 1f;
        } else {
            alpha = 1f;
            grow = 1f;
        }
        pMark.setAlpha((int) (alpha * 255));
        cv.save();
        cv.scale(grow, grow, ox + MARK_W * s / 2f, oy + H * s / 2f);
        r.set(ox, oy, ox + MARK_W * s, oy + H * s);
        cv.drawBitmap(mark, null, r, pMark);
        cv.restore();
    }
}
