/*
 * A drawn toggle switch. A click flips the state through setChecked with notify on. setChecked
 * stores the new state at once, then animates pos from wherever it is toward 0 or 1. onDraw reads
 * only pos, so track colour, outline fade and knob position all follow the animation, not the raw
 * state.
 */
package com.ralvinix.sandouqi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** مفتاح تبديل مرسوم. */
public final class SwitchView extends View {

    public interface OnChange { void onChange(boolean on); }

    private boolean on;
    /**
     * Drawing fraction kept apart from on, so it can trail the state while the animator runs.
     */
    private float pos; // 0=مقفل، 1=مفعّل
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private OnChange cb;
    private ValueAnimator anim;

    public SwitchView(Context c, boolean checked, OnChange listener) {
        super(c);
        on = checked;
        pos = checked ? 1f : 0f;
        cb = listener;
        setClickable(true);
        setMinimumWidth(Theme.dp(c, 56));
        setMinimumHeight(Theme.dp(c, 48));
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setChecked(!on, true); }
        });
    }

    public boolean isChecked() { return on; }

    public void setChecked(boolean v, boolean notify) {
        on = v;
        // Cancelling the old animator stops two animators from writing pos at once, and starting
        // from the current pos makes a reversal mid-slide continue smoothly.
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(pos, v ? 1f : 0f);
        anim.setDuration(180);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator an) {
                pos = (Float) an.getAnimatedValue(); invalidate();
            }
        });
        anim.start();
        // The listener fires immediately with the new value, before the slide finishes.
        if (notify && cb != null) cb.onChange(v);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Measure specs are ignored, so the view is always 56x48 dp whatever its parent offers.
        setMeasuredDimension(Theme.dp(getContext(), 56), Theme.dp(getContext(), 48));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float sw = Theme.dpf(getContext(), 48), sh = Theme.dpf(getContext(), 28);
        float left = (w - sw) / 2f, top = (h - sh) / 2f;
        r.set(left, top, left + sw, top + sh);
        // المسار
        int track = blend(Theme.SURFACE_ALT, Theme.ACCENT, pos);
        p.setStyle(Paint.Style.FILL); p.setColor(track);
        c.drawRoundRect(r, sh/2, sh/2, p);
        // The outline fades as the switch turns on, for example pos 0.5 gives alpha (int)(0.5*255)
        // = 127, and it is skipped entirely at pos 1.
        if (pos < 1f) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Theme.dpf(getContext(), 1.5f));
            p.setColor(Theme.alpha(Theme.TEXT_DIM, (int)((1f - pos) * 255)));
            c.drawRoundRect(r, sh/2, sh/2, p);
        }
        // المقبض
        float kr = sh/2 - Theme.dpf(getContext(), 4);
        // With sh/2 = 14 dp and sw - sh = 20 dp, the knob centre moves from left+14 dp at pos 0 to
        // left+34 dp at pos 1, and its radius is 14 - 4 = 10 dp.
        float cx = left + sh/2 + (sw - sh) * pos;
        p.setStyle(Paint.Style.FILL);
        p.setColor(blend(Theme.TEXT_DIM, Theme.ON_ACCENT, pos));
        c.drawCircle(cx, h/2, kr, p);
    }

    /**
     * Linear blend per RGB channel with input alpha ignored and the result forced opaque; a =
     * black, b = white, t = 0.5 gives (int)(255*0.5) = 127 per channel, i.e. 0xFF7F7F7F.
     */
    private static int blend(int a, int b, float t) {
        int ar=(a>>16)&0xff, ag=(a>>8)&0xff, ab=a&0xff;
        int br=(b>>16)&0xff, bg=(b>>8)&0xff, bb=b&0xff;
        return 0xFF000000 | ((int)(ar+(br-ar)*t)<<16)
               | ((int)(ag+(bg-ag)*t)<<8) | (int)(ab+(bb-ab)*t);
    }
}
