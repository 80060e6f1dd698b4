/*
 * Scans barcodes from the back camera's preview using the legacy Camera API and ZXing, showing the
 * preview in a TextureView that attach puts behind the parent's other children. The camera opens
 * only once start() has been called and the surface exists, whichever of the two happens last, and
 * close runs on stop and when the surface is destroyed. Each preview frame is handed to a single
 * background thread, one at a time: it cuts out and rotates the middle strip of the luminance
 * plane, samples brightness, decodes, and confirms a code by repeated reads before posting it to
 * the listener on the main thread. release shuts the executor down, and a later start() creates a
 * new one.
 */
package com.ralvinix.sandouqi;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ZxingCameraScanner implements BarcodeScanner, TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    private final Activity act;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * True while a frame is queued or being decoded; frames arriving meanwhile are dropped rather
     * than piling up.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Not final because release shuts it down and start replaces it.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Filled in by open from the opened camera's flash modes, so it stays false until a camera has
     * been opened.
     */
    private boolean torchSupported;

    private TextureView tv;
    private Camera cam;
    private SurfaceTexture st;
    private int previewW, previewH;
    private int displayOri; // the angle the preview is rotated by

    /**
     * paused only stops frames from being decoded and results from being delivered; the camera
     * keeps running.
     */
    private boolean started, paused, torch, lowLight;
    /**
     * open resets this to 0, so the first decoded frame after opening always measures brightness.
     */
    private long lastLightCheck;
    /**
     * The last decoded text, how many matching reads in a row it has had, and when it was last
     * read; only decode touches these, on the executor thread.
     */
    private String pending;
    private int pendCount;
    private long pendTime;

    public ZxingCameraScanner(Activity act, Listener listener) {
        this.act = act;
        this.listener = listener;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> fmts = new ArrayList<>();
        fmts.add(BarcodeFormat.EAN_13);
        fmts.add(BarcodeFormat.EAN_8);
        fmts.add(BarcodeFormat.UPC_A);
        fmts.add(BarcodeFormat.CODE_128);
        fmts.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, fmts);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public void attach(ViewGroup parent) {
        tv = new TextureView(act);
        tv.setSurfaceTextureListener(this);
        parent.addView(tv, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void start() {
        started = true;
        // Needed after release, whose shutdownNow would otherwise make every execute in
        // onPreviewFrame fail.
        if (exec.isShutdown()) exec = Executors.newSingleThreadExecutor();
        // If the surface is not ready yet, onSurfaceTextureAvailable opens the camera later.
        if (st != null) open();
    }

    @Override
    public void stop() {
        started = false;
        close();
    }

    @Override
    public void release() {
        // stop closes the camera and clears its preview callback, so no new frames are queued
        // while the executor shuts down.
        stop();
        // A decode still queued is dropped without its finally, so busy is cleared here.
        if (!exec.shutdownNow().isEmpty()) busy.set(false);
    }

    @Override
    public void setPaused(boolean p) {
        paused = p;
    }

    @Override
    public boolean isTorchSupported() {
        return torchSupported;
    }

    @Override
    public boolean isTorchOn() {
        return torch;
    }

    @Override
    public void setTorch(boolean on) {
        // The requested state is kept even without a camera; open applies it when the camera is
        // next opened.
        torch = on;
        Camera c = cam;
        if (c == null) return;
        try {
            Camera.Parameters p = c.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
            p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            c.setParameters(p);
        } catch (Throwable ignored) {
            // this device's flash does not work; ignored quietly
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
        st = surface;
        // The surface can arrive before start(); in that case start opens the camera.
        if (started) open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
        applyTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera must stop using the texture before it goes away; returning true lets the
        // system release the SurfaceTexture.
        close();
        st = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private synchronized void open() {
        // Calling this twice, or before the surface exists, does nothing.
        if (cam != null || st == null) return;
        try {
            int n = Camera.getNumberOfCameras();
            if (n == 0) {
                listener.onState(STATE_NO_CAMERA, null);
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no camera faces back, the first camera (index 0) is used.
            int idx = 0;
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    idx = i;
                    break;
                }
            }
            // Read again because, when no back camera was found, info still holds the last camera
            // checked rather than camera idx.
            Camera.getCameraInfo(idx, info);
            Camera c = Camera.open(idx);
            Camera.Parameters p = c.getParameters();

            Camera.Size ps = chooseSize(p.getSupportedPreviewSizes());
            if (ps != null) {
                p.setPreviewSize(ps.width, ps.height);
                previewW = ps.width;
                previewH = ps.height;
            } else {
                previewW = p.getPreviewSize().width;
                previewH = p.getPreviewSize().height;
            }
            // NV21 puts the full-size Y plane first (w·h bytes), which is the only part decode
            // reads.
            p.setPreviewFormat(ImageFormat.NV21);

            List<String> focus = p.getSupportedFocusModes();
            if (focus != null) {
                // Continuous picture focus is preferred, then continuous video, then auto; if none
                // is offered, the default stays.
                if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                else if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                else if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<String> flash = p.getSupportedFlashModes();
            torchSupported = flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH);
            // Reapplies the torch state requested through setTorch, possibly before this camera
            // existed.
            if (torchSupported)
                p.setFlashMode(torch
                        ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

            c.setParameters(p);

            int rot = act.getWindowManager().getDefaultDisplay().getRotation();
            int deg = (rot == Surface.ROTATION_90) ? 90
                    : (rot == Surface.ROTATION_180) ? 180
                    : (rot == Surface.ROTATION_270) ? 270 : 0;
            // For example, a sensor orientation of 90 gives 90 with the display at rotation 0, and
            // 0 with the display at rotation 90. A front camera's preview is mirrored, so its
            // angle is counted the other way.
            displayOri = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + deg) % 360) % 360
                    : (info.orientation - deg + 360) % 360;
            c.setDisplayOrientation(displayOri);

            c.setPreviewTexture(st);
            // Frames now arrive in onPreviewFrame.
            c.setPreviewCallback(this);
            c.startPreview();
            // Set only after every setup step has succeeded.
            cam = c;
            lastLightCheck = 0;
            applyTransform();
            listener.onState(STATE_STARTED, null);
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null".
            close();
            listener.onState(STATE_OPEN_FAILED, String.valueOf(t.getMessage()));
        }
    }

    private synchronized void close() {
        Camera c = cam;
        // Clearing cam first makes a second close a no-op.
        cam = null;
        if (c == null) return;
        try {
            c.setPreviewCallback(null);
            c.stopPreview();
        } catch (Throwable ignored) {
        }
        try {
            c.release();
        } catch (Throwable ignored) {
        }
    }

    private Camera.Size chooseSize(List<Camera.Size> list) {
        if (list == null || list.isEmpty()) return null;
        // Closest in area to 1280x720 (at least 640 wide); otherwise the largest.
        final long target = 1280L * 720L;
        Camera.Size best = null;
        long bd = Long.MAX_VALUE;
        for (Camera.Size s : list) {
            if (s.width < 640) continue;
            // Computed in long so the product and difference cannot overflow.
            long d = Math.abs((long) s.width * s.height - target);
            if (d < bd) {
                bd = d;
                best = s;
            }
        }
        if (best != null) return best;
        for (Camera.Size s : list) {
            if (best == null || s.width * s.height > best.width * best.height) best = s;
        }
        return best;
    }

    // Scales the TextureView so the preview fills it without distorting its
    // proportions (the excess is cropped at the edges).
    private void applyTransform() {
        if (tv == null || previewW == 0) return;
        float vw = tv.getWidth(), vh = tv.getHeight();
        if (vw == 0 || vh == 0) return;
        boolean rotated = (displayOri == 90 || displayOri == 270);
        // at 90/270 the preview's on-screen width and height swap
        float nomW = rotated ? previewH : previewW;
        float nomH = rotated ? previewW : previewH;
        // Example: a 1080×2400 view with a 1280×720 preview at 90° gives a nominal 720×1280, scale
        // = max(1.5, 1.875) = 1.875, sx = 1.25 and sy = 1, so the stretched texture is restored to
        // its proportions and its sides are cropped.
        float scale = Math.max(vw / nomW, vh / nomH);
        float sx = nomW * scale / vw;
        float sy = nomH * scale / vh;
        Matrix m = new Matrix();
        m.setScale(sx, sy, vw / 2f, vh / 2f);
        tv.setTransform(m);
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!started || paused || data == null) return;
        // Only one frame is in flight at a time; this frame is skipped if another is still being
        // decoded.
        if (!busy.compareAndSet(false, true)) return;
        // Copied now so the task uses the size and angle that match this buffer.
        final int w = previewW, h = previewH, ori = displayOri;
        try {
            exec.execute(new Runnable() {
                public void run() {
                    try {
                        decode(data, w, h, ori);
                    } finally {
                        busy.set(false);
                    }
                }
            });
        } catch (Throwable t) {
            // execute can throw, for example on a shut-down executor; busy must be cleared or
            // every later frame would be skipped.
            busy.set(false);
        }
    }

    private void decode(byte[] data, int w, int h, int ori) {
        // A buffer smaller than the Y plane is ignored.
        if (data.length < w * h) return;
        // Only the middle strip of the frame (half its height) is decoded, in screen orientation.
        boolean rotated = (ori == 90 || ori == 270);
        int dispW = rotated ? h : w;   // frame width after rotation
        int dispH = rotated ? w : h;   // frame height after rotation
        // Example: w = 1280, h = 720, ori = 90 gives dispW = 720, dispH = 1280, crop = 320 and
        // dispH2 = 640, so a 720×640 strip is copied.
        int crop = dispH / 4;          // cut the top and bottom 25% after rotation
        int dispH2 = dispH - crop * 2;
        byte[] cropped = new byte[dispW * dispH2];
        // Screen coordinates of the strip -> coordinates in the preview buffer (luminance Y).
        for (int dy = 0; dy < dispH2; dy++) {
            int dispY = dy + crop; // row in the frame after rotation
            int rowOff = dy * dispW;
            for (int dx = 0; dx < dispW; dx++) {
                int bx, by;
                if (ori == 90) {
                    // preview rotated CW: dispY->buf_x ascending, dispX->buf_y descending
                    bx = dispY;
                    by = h - 1 - dx;
                } else if (ori == 270) {
                    // preview rotated CCW: dispY->buf_x descending, dispX->buf_y ascending
                    bx = w - 1 - dispY;
                    by = dx;
                } else if (ori == 180) {
                    // rotated 180
                    bx = w - 1 - dx;
                    by = h - 1 - dispY;
                } else {
                    bx = dx;
                    by = dispY;
                }
                // Only the Y plane is indexed, at row by and column bx of the w-wide buffer.
                cropped[rowOff + dx] = data[by * w + bx];
            }
        }
        checkLight(cropped);
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    cropped, dispW, dispH2, 0, 0, dispW, dispH2, false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            // decodeWithState keeps the format hints set in the constructor.
            Result r = reader.decodeWithState(bmp);
            final String text = r.getText();
            final String fmt = r.getBarcodeFormat().name();
            if (text == null || text.isEmpty()) return;
            long now = System.currentTimeMillis();
            // A repeat of the same text counts only within 1500 ms of the previous read; for
            // example, EAN_8 reads at 0, 400 and 900 ms reach a count of 3.
            if (text.equals(pending) && now - pendTime < 1500) pendCount++;
            else {
                pending = text;
                pendCount = 1;
            }
            pendTime = now;
            // EAN-8 is confirmed by three matching reads in a row, other formats by two.
            int need = "EAN_8".equals(fmt) ? 3 : 2;
            // The counter restarts, so the same code needs a fresh run of reads before it is
            // reported again.
            if (pendCount >= need) {
                pendCount = 0;
                pending = null;
                main.post(new Runnable() {
                    public void run() {
                        // Checked again on the main thread, because stop or pause may have
                        // happened after the post.
                        if (started && !paused) listener.onBarcode(text, fmt);
                    }
                });
            }
        } catch (ReaderException e) {
            // a frame without a code is normal
        } catch (Throwable ignored) {
        } finally {
            // Runs after every attempt, successful or not.
            reader.reset();
        }
    }

    // Rough mean brightness of every 37th pixel, at most once every 2 seconds; below 45 is "dark".
    private void checkLight(byte[] data) {
        long now = System.currentTimeMillis();
        if (now - lastLightCheck < 2000) return;
        lastLightCheck = now;
        long sum = 0;
        int cnt = 0;
        for (int i = 0; i < data.length; i += 37) {
            sum += data[i] & 0xFF;
            cnt++;
        }
        if (cnt == 0) return;
        // Example: a strip whose sampled bytes average 30 is dark, one averaging 60 is not.
        boolean dark = sum / cnt < 45;
        // The listener hears only about changes, not every check.
        if (dark != lowLight) {
            lowLight = dark;
            final int state = dark ? STATE_LOW_LIGHT : STATE_LIGHT_OK;
            main.post(new Runnable() {
                public void run() {
                    listener.onState(state, null);
                }
            });
        }
    }
}
