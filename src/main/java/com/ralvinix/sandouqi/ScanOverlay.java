/*
 * Custom view that dims everything outside a centred aiming frame, draws corner brackets on the
 * frame and sweeps a gradient line up and down inside it. setActive, onAttachedToWindow and
 * onDetachedFromWindow start and stop a repeating ValueAnimator. That animator writes its 0..1
 * value into progress and redraws. pulse() sets a deadline before which onDraw uses the success
 * colour and keeps scheduling redraws.
 */
package com.ralvinix.sandouqi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Draws the dim surround, corner brackets, and a sweeping scan line over the camera preview. */
public final class ScanOverlay extends View {
    private final Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    /**
     * Position of the scan line within the frame, from 0 at the top to 1 at the bottom.
     */
    private float progress;
    /**
     * Null whenever no sweep is running; startAnim checks it so two animators never run at once.
     */
    private ValueAnimator anim;
    // until this instant the overlay is drawn in the success colour
    private long pulseUntil;
    /**
     * Starts true, so attaching the view begins the sweep without a call to setActive.
     */
    private boolean active = true;

    /**
     * Opens a 350 ms success window. The invalidate starts the redraw loop in onDraw that ends the
     * flash once the window passes.
     */
    public void pulse() { pulseUntil = System.currentTimeMillis() + 350; invalidate(); }

    public void setActive(boolean on) {
        active = on;
        if (on) startAnim(); else stopAnim();
        invalidate();
    }

    private void startAnim() {
        // Does nothing while detached; onAttachedToWindow calls this again at that point.
        if (anim != null || !isAttachedToWindow()) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1600);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        // INFINITE with REVERSE makes progress run 0→1 and then 1→0, each leg lasting 1600 ms, so
        // the line bounces.
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animator) {
                progress = (Float) animator.getAnimatedValue(); invalidate();
            }
        });
        anim.start();
    }

    private void stopAnim() { if (anim != null) { anim.cancel(); anim = null; } }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (active) startAnim(); }
    /**
     * The animator is cancelled before detaching so no later update invalidates a detached view.
     */
    @Override protected void onDetachedFromWindow() { stopAnim(); super.onDetachedFromWindow(); }

    public ScanOverlay(Context ctx) {
        super(ctx);
        scrim.setColor(0x73000000);
        corner.setStyle(Paint.Style.STROKE);
        corner.setStrokeWidth(Theme.dpf(ctx, 4));
        corner.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeWidth(Theme.dpf(ctx, 2));
        // the overlay is pure decoration
        setClickable(false);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Aim reticle: width-first (0.84w), since barcodes are wide
        // rectangles, with a height band for QR codes, capped so short
        // phones keep the top/bottom dim bands.
        float fw = w * 0.84f;
        float topClear = Theme.dpf(getContext(), 76), botClear = Theme.dpf(getContext(), 44);
        // Worked example (density 1, 1080×1800 view): fw = 907.2, fh = max(110, min(828, 498.96))
        // = 498.96, and top = max(650.52, 76) = 650.52.
        float fh = Math.max(Theme.dpf(getContext(), 110),
                Math.min(h * 0.46f, fw * 0.55f));
        float space = h - topClear - botClear;
        // If the frame is taller than the space between the two clearances, it shrinks to fit but
        // never below 80dp, so on a very short view it can overlap the clear bands.
        if (fh > space) fh = Math.max(Theme.dpf(getContext(), 80), space);
        float top = Math.max((h - fh) / 2f, topClear);
        frame.set((w - fw) / 2f, top, (w + fw) / 2f, top + fh);
        // The four rectangles tile the area outside the frame without overlapping, so no region
        // gets the scrim twice.
        c.drawRect(0, 0, w, frame.top, scrim);
        c.drawRect(0, frame.bottom, w, h, scrim);
        c.drawRect(0, frame.top, frame.left, frame.bottom, scrim);
        c.drawRect(frame.right, frame.top, w, frame.bottom, scrim);

        // armed = inside the pulse window → flash green
        boolean armed = System.currentTimeMillis() < pulseUntil;
        corner.setColor(armed ? Theme.SUCCESS : Theme.ACCENT_TEXT);
        float len = Theme.dpf(getContext(), 28);
        float l = frame.left, r = frame.right, t = frame.top, b = frame.bottom;
        // Each pair of lines forms an L-shaped bracket, len long on each side, at one corner.
        c.drawLine(l, t + len, l, t, corner); c.drawLine(l, t, l + len, t, corner);
        c.drawLine(r - len, t, r, t, corner); c.drawLine(r, t, r, t + len, corner);
        c.drawLine(l, b - len, l, b, corner); c.drawLine(l, b, l + len, b, corner);
        c.drawLine(r - len, b, r, b, corner); c.drawLine(r, b, r, b - len, corner);

        if (active) {
            float y = frame.top + Theme.dpf(getContext(), 8) + (fh - Theme.dpf(getContext(), 16)) * progress;
            int g = armed ? Theme.SUCCESS : Theme.ACCENT_TEXT;
            // The shader is rebuilt every frame because y moves. It fades from transparent at both
            // ends to full colour in the middle.
            line.setShader(new LinearGradient(l, y, r, y,
                    new int[]{Theme.alpha(g, 0), g, Theme.alpha(g, 0)},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
            c.drawLine(l + Theme.dpf(getContext(), 8), y, r - Theme.dpf(getContext(), 8), y, line);
        }
        // While armed, this keeps redrawing every 60 ms so the colour returns to normal once the
        // window ends, even when the sweep is inactive.
        if (armed) postInvalidateDelayed(60);
    }
}
